/*
 * Mutable content block with its own id, a sort position, an int type code and a content string;
 * ProductDetailView extends it to attach a View.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 商品详情块（图片、文字、分界线）
 */
public class ProductDetail implements Serializable {

	private int detail_id;
	/**
	 * sort is stored only, and sorting by it is done by callers.
	 */
	private int sort;
	private int type;
	private String content;

	public int getDetail_id() {
		return detail_id;
	}

	public void setDetail_id(int detail_id) {
		this.detail_id = detail_id;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
