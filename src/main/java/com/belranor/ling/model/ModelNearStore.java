/*
 * Read-only store summary: ids, store name, two int codes, coordinates and a creation time kept as
 * a String, filled only through deserialization or reflection.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 接口返回的店铺数据实体类
 */
public class ModelNearStore implements Serializable {

	private int id;
	private int user_id;
	private String store_name;
	private int certification;
	private int support_redpacket;
	private double longitude;
	private double latitude;
	/**
	 * create_time is a String here but numeric in other models, so parse it before comparing.
	 */
	private String create_time;

	public int getId() {
		return id;
	}

	public int getUser_id() {
		return user_id;
	}

	public String getStore_name() {
		return store_name;
	}

	public int getCertification() {
		return certification;
	}

	public int getSupport_redpacket() {
		return support_redpacket;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getCreate_time() {
		return create_time;
	}
}
