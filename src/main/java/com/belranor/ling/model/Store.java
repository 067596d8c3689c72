/*
 * Store record that also serves as a process-wide current-store holder through the static
 * storeInstance. getInstance lazily creates an empty Store on its first call, setInstance replaces
 * or clears the shared reference, and both methods read and write the same field. Most fields are
 * read-only; work_status, type, the coordinates and km can be changed in place.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 店铺实体类（当前用户的店铺为单例）
 */
public class Store implements Serializable {

	private static Store storeInstance = null;

	/**
	 * Never returns null: after setInstance(null), the next call builds a fresh Store whose id is
	 * 0.
	 */
	public static Store getInstance() {
		if(storeInstance == null){
			storeInstance = new Store();
		}
		return storeInstance;
	}

	/**
	 * Replaces the shared reference without copying, so later edits to the passed object show
	 * through getInstance.
	 */
	public static void setInstance(Store store) {
		storeInstance = store;
	}

	/**
	 * 0 until a store is loaded: callers test getId() == 0 or > 0 for "no store".
	 */
	private Integer id = 0;
	private int user_id;
	private String store_name;
	private String store_logo;
	private String store_sale;
	private String store_phone;
	private int certification;
	private int support_redpacket;
	private int work_status;
	private int type;
	private double longitude;
	private double latitude;
	/**
	 * km has a setter, so it can be assigned after the record is loaded.
	 */
	private double km;
	/**
	 * Both comment counts are read-only ints; nothing here derives a ratio from them, and
	 * allCommentsCount can be 0.
	 */
	private int goodCommentsCount;
	private int allCommentsCount;

	public Integer getId() {
		return id;
	}

	public int getUser_id() {
		return user_id;
	}

	public String getStore_name() {
		return store_name;
	}

	public String getStore_logo() {
		return store_logo;
	}

	public String getStore_sale() {
		return store_sale;
	}

	public String getStore_phone() {
		return store_phone;
	}

	public int getCertification() {
		return certification;
	}

	public int getSupport_redpacket() {
		return support_redpacket;
	}

	public int getWork_status() {
		return work_status;
	}

	public void setWork_status(int work_status) {
		this.work_status = work_status;
	}

	public void setType(int type) {
		this.type = type;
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

	public double getKm() {
		return km;
	}

	public void setKm(double km) {
		this.km = km;
	}

	public int getGoodCommentsCount() {
		return goodCommentsCount;
	}

	public int getAllCommentsCount() {
		return allCommentsCount;
	}
}
