/*
 * Posted request record with ids, a menu_id plus an embedded Menu, title, phone, an int daytime,
 * an int fabu_time, status, note, details, two address strings, coordinates, and attached
 * QiangOrder data as a single qiang and a qiang_list. Most fields are mutable; id, user_id, menu,
 * note, qiang and qiang_list are read-only.
 */
package com.belranor.ling.model;

import java.io.Serializable;
import java.util.List;

/**
 * 用户发布的需求
 */
public class UserFabu implements Serializable {

	private int id;
	private int user_id;
	/**
	 * setMenu_id does not update menu, so after a call the two can point at different categories.
	 */
	private int menu_id;
	private Menu menu;
	private String title;
	private String phone;
	private int daytime;
	private int fabu_time;
	private int status;
	private String note;
	private String details;
	private String address;
	private String address_detail;
	private double longitude;
	private double latitude;
	/**
	 * qiang and qiang_list are filled independently, so one can be null while the other holds
	 * data.
	 */
	private QiangOrder qiang;
	/**
	 * getQiang_list returns the stored list itself, possibly null, so check it before iterating
	 * and expect edits to affect this object.
	 */
	private List<QiangOrder> qiang_list;

	public int getId() {
		return id;
	}

	public int getUser_id() {
		return user_id;
	}

	public int getMenu_id() {
		return menu_id;
	}

	public void setMenu_id(int menu_id) {
		this.menu_id = menu_id;
	}

	public Menu getMenu() {
		return menu;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getDaytime() {
		return daytime;
	}

	public void setDaytime(int daytime) {
		this.daytime = daytime;
	}

	public int getFabu_time() {
		return fabu_time;
	}

	public void setFabu_time(int fabu_time) {
		this.fabu_time = fabu_time;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getNote() {
		return note;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress_detail() {
		return address_detail;
	}

	public void setAddress_detail(String address_detail) {
		this.address_detail = address_detail;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public QiangOrder getQiang() {
		return qiang;
	}

	public List<QiangOrder> getQiang_list() {
		return qiang_list;
	}
}
