/*
 * Mutable rating record tied to an order number, a product id and a store id, with a date,
 * separate product and store star counts, text content, an anonymous code and an embedded User.
 * Every field except user has a setter.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 商品评价
 */
public class ProductComments implements Serializable {

	private String order_number;
	private int product_id;
	private int store_id;
	private int date;
	/**
	 * Star counts are bare ints; the setters enforce no range.
	 */
	private int product_stars;
	private int store_stars;
	private String content;
	/**
	 * anonymous is an int code rather than a boolean, and its values are interpreted by callers.
	 */
	private int anonymous;
	/**
	 * user has no setter and stays null unless it is filled during loading, so check it before
	 * reading.
	 */
	private User user;

	public String getOrder_number() {
		return order_number;
	}

	public void setOrder_number(String order_number) {
		this.order_number = order_number;
	}

	public int getProduct_id() {
		return product_id;
	}

	public void setProduct_id(int product_id) {
		this.product_id = product_id;
	}

	public int getStore_id() {
		return store_id;
	}

	public void setStore_id(int store_id) {
		this.store_id = store_id;
	}

	public int getDate() {
		return date;
	}

	public void setDate(int date) {
		this.date = date;
	}

	public int getProduct_stars() {
		return product_stars;
	}

	public void setProduct_stars(int product_stars) {
		this.product_stars = product_stars;
	}

	public int getStore_stars() {
		return store_stars;
	}

	public void setStore_stars(int store_stars) {
		this.store_stars = store_stars;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getAnonymous() {
		return anonymous;
	}

	public void setAnonymous(int anonymous) {
		this.anonymous = anonymous;
	}

	public User getUser() {
		return user;
	}
}
