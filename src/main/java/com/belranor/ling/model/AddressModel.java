/*
 * Mutable holder for a picked map location: a name, an address text and a latitude/longitude pair,
 * each with a plain getter and setter that performs no checks.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 地图上选中的地址
 */
public class AddressModel implements Serializable {

	private String name;
	private String address;
	/**
	 * Unset coordinates read as 0.0, not null.
	 */
	private double lat;
	private double lon;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}
}
