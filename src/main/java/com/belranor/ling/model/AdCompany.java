/*
 * Holds an ad company's id, menu id, logo and url, read through getters only.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 广告公司
 */
public class AdCompany implements Serializable {

	private int id;
	private int menu_id;
	private String logo;
	private String url;

	public int getId() {
		return id;
	}

	public int getMenu_id() {
		return menu_id;
	}

	public String getLogo() {
		return logo;
	}

	public String getUrl() {
		return url;
	}
}
