/*
 * Product entry for a store page, carrying product and store ids, store name, product name, a
 * type_parent code, an embedded Menu, three prices, a unit, one picture string and a sales count.
 * Most fields pair a getter with a setter; menu and unit can only be read, and user_id,
 * create_time and new_price can only be written.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 店铺主页的商品数据实体类
 */
public class ModelStoreHomeProduct implements Serializable {

	private int product_id;
	private int store_id;
	private String store_name;
	private int user_id;
	private String create_time;
	private String product_name;
	private int type_parent;
	/**
	 * menu has no setter, so it stays null unless deserialization fills it; check for null before
	 * reading its fields.
	 */
	private Menu menu;
	/**
	 * service_price, door_price and new_price are independent doubles; no total or consistency
	 * check among them is computed here.
	 */
	private double service_price;
	private double door_price;
	private double new_price;
	private String unit;
	private String pic1;
	private int sales;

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

	public String getStore_name() {
		return store_name;
	}

	public void setStore_name(String store_name) {
		this.store_name = store_name;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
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

	public void setType_parent(int type_parent) {
		this.type_parent = type_parent;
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

	public void setNew_price(double new_price) {
		this.new_price = new_price;
	}

	public String getUnit() {
		return unit;
	}

	public String getPic1() {
		return pic1;
	}

	public void setPic1(String pic1) {
		this.pic1 = pic1;
	}

	public int getSales() {
		return sales;
	}

	public void setSales(int sales) {
		this.sales = sales;
	}
}
