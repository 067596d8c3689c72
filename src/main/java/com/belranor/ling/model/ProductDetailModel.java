/*
 * Read-only pair of a title string and a logo string, with no setters.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 商品详情模板
 */
public class ProductDetailModel implements Serializable {

	private String title;
	private String logo;

	public String getTitle() {
		return title;
	}

	public String getLogo() {
		return logo;
	}
}
