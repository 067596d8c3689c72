/*
 * Read-only request summary for store-side lists: id, an int isQiang, an embedded Menu, title,
 * daytime, fabu_time, address, details and coordinates.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 商家看到的附近需求
 */
public class UserFabuModel implements Serializable {

	private int id;
	/**
	 * isQiang is an int, not a boolean, and the values it takes are decided outside this class.
	 */
	private int isQiang;
	private Menu menu;
	private String title;
	private int daytime;
	private int fabu_time;
	private String address;
	private String details;
	private double longitude;
	private double latitude;

	public int getId() {
		return id;
	}

	public int getIsQiang() {
		return isQiang;
	}

	public Menu getMenu() {
		return menu;
	}

	public String getTitle() {
		return title;
	}

	public int getDaytime() {
		return daytime;
	}

	public int getFabu_time() {
		return fabu_time;
	}

	public String getAddress() {
		return address;
	}

	public String getDetails() {
		return details;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
}
