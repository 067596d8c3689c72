/*
 * Holds an ad type's number and name, read through getters only.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 广告类型及价格
 */
public class AdPrice implements Serializable {

	private int ad_type;
	private String ad_name;

	public int getAd_type() {
		return ad_type;
	}

	public String getAd_name() {
		return ad_name;
	}
}
