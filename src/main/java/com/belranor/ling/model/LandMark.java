/*
 * Location marker with an id, name, address, coordinates and an embedded ModelNearStore; address
 * and coordinates can be overwritten, while id, name and store are read-only.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 店铺地标
 */
public class LandMark implements Serializable {

	private int id;
	private String name;
	private String address;
	/**
	 * Longitude is declared before latitude here, while AddressModel uses lat and lon, so keep the
	 * pairing straight when copying between them.
	 */
	private double longitude;
	private double latitude;
	private ModelNearStore store;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public ModelNearStore getStore() {
		return store;
	}
}
