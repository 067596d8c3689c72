/*
 * Holds one ad: its store, menu and city, its start and end times, sort, payment number, money,
 * image, price type, and view and click counts. It is Serializable, so the CityModel and AdPrice
 * it holds must also be Serializable for it to serialize.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 广告实体类
 */
public class Ad implements Serializable {

	private int id;
	private int store_id;
	private int menu_id;
	private String menu_name;
	private String city_name;
	/**
	 * Kept apart from city_name; setCity_name does not change this object.
	 */
	private CityModel city;
	private int start_time;
	private int end_time;
	private int sort;
	private String pay_number;
	private double money;
	private String img_path;
	/**
	 * Gives the ad's type and name; it is null when unset.
	 */
	private AdPrice adPrice;
	/**
	 * watch_num and click_num have getters only, so they are filled in when the object is built
	 * from data.
	 */
	private int watch_num;
	private int click_num;

	public int getId() {
		return id;
	}

	public int getStore_id() {
		return store_id;
	}

	public void setStore_id(int store_id) {
		this.store_id = store_id;
	}

	public int getMenu_id() {
		return menu_id;
	}

	public void setMenu_id(int menu_id) {
		this.menu_id = menu_id;
	}

	public String getMenu_name() {
		return menu_name;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public CityModel getCity() {
		return city;
	}

	public int getStart_time() {
		return start_time;
	}

	public void setStart_time(int start_time) {
		this.start_time = start_time;
	}

	public int getEnd_time() {
		return end_time;
	}

	public void setEnd_time(int end_time) {
		this.end_time = end_time;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getPay_number() {
		return pay_number;
	}

	public void setPay_number(String pay_number) {
		this.pay_number = pay_number;
	}

	public double getMoney() {
		return money;
	}

	public String getImg_path() {
		return img_path;
	}

	public AdPrice getAdPrice() {
		return adPrice;
	}

	public int getWatch_num() {
		return watch_num;
	}

	public int getClick_num() {
		return click_num;
	}
}
