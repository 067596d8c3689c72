/*
 * Mutable delivery contact entry: name, phone, address text, longitude and latitude, and an int
 * moren, each with a plain getter and setter.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 用户收货地址
 */
public class UserAddress implements Serializable {

	/**
	 * The three address_ fields share their names with those in Order, so values can be copied
	 * field by field between the two.
	 */
	private String address_name;
	private String address_phone;
	private String address_address;
	private double longitude;
	private double latitude;
	/**
	 * moren is an int code, not a boolean, and any int is stored as given.
	 */
	private int moren;

	public String getAddress_name() {
		return address_name;
	}

	public void setAddress_name(String address_name) {
		this.address_name = address_name;
	}

	public String getAddress_phone() {
		return address_phone;
	}

	public void setAddress_phone(String address_phone) {
		this.address_phone = address_phone;
	}

	public String getAddress_address() {
		return address_address;
	}

	public void setAddress_address(String address_address) {
		this.address_address = address_address;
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

	public int getMoren() {
		return moren;
	}

	public void setMoren(int moren) {
		this.moren = moren;
	}
}
