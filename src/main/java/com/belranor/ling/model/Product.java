/*
 * Full product record with ids, name, a type_parent code, an embedded Menu, three prices, sales,
 * status, note, four numbered picture slots, a unit, a ProductDetail list and a creation time.
 * Name, prices, sales, pictures, unit and product_id have setters; store_id, type_parent, menu,
 * status, note, the detail list and create_time are read-only.
 */
package com.belranor.ling.model;

import java.io.Serializable;
import java.util.List;

/**
 * 商品实体类
 */
public class Product implements Serializable {

	private int product_id;
	private int store_id;
	private String product_name;
	private int type_parent;
	/**
	 * menu is read-only and stays null unless deserialization fills it; guard before
	 * dereferencing.
	 */
	private Menu menu;
	private double service_price;
	private double door_price;
	private double new_price;
	private int sales;
	private int status;
	private String note;
	/**
	 * pic1 to pic4 are four independent fields rather than a list, so code that walks them must
	 * handle a null in each slot separately.
	 */
	private String pic1;
	private String pic2;
	private String pic3;
	private String pic4;
	private String unit;
	/**
	 * getDetail_list returns the stored list itself, so changes made through it affect this
	 * Product, and it is null if never populated.
	 */
	private List<ProductDetail> detail_list;
	/**
	 * create_time is an int, so widen it to long before multiplying by 1000, as with
	 * ChatHistoryModel.
	 */
	private int create_time;

	public int getProduct_id() {
		return product_id;
	}

	public void setProduct_id(int product_id) {
		this.product_id = product_id;
	}

	public int getStore_id() {
		return store_id;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public int getType_parent() {
		return type_parent;
	}

	public Menu getMenu() {
		return menu;
	}

	public double getService_price() {
		return service_price;
	}

	public void setService_price(double service_price) {
		this.service_price = service_price;
	}

	public double getDoor_price() {
		return door_price;
	}

	public void setDoor_price(double door_price) {
		this.door_price = door_price;
	}

	public double getNew_price() {
		return new_price;
	}

	public void setNew_price(double new_price) {
		this.new_price = new_price;
	}

	public int getSales() {
		return sales;
	}

	public void setSales(int sales) {
		this.sales = sales;
	}

	public int getStatus() {
		return status;
	}

	public String getNote() {
		return note;
	}

	public String getPic1() {
		return pic1;
	}

	public void setPic1(String pic1) {
		this.pic1 = pic1;
	}

	public String getPic2() {
		return pic2;
	}

	public void setPic2(String pic2) {
		this.pic2 = pic2;
	}

	public String getPic3() {
		return pic3;
	}

	public void setPic3(String pic3) {
		this.pic3 = pic3;
	}

	public String getPic4() {
		return pic4;
	}

	public void setPic4(String pic4) {
		this.pic4 = pic4;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public List<ProductDetail> getDetail_list() {
		return detail_list;
	}

	public int getCreate_time() {
		return create_time;
	}
}
