/*
 * Serializable product record as returned by the API, carrying ids, name, type codes, comment
 * counts, a picture, sales, two prices, a distance, an optional Menu and the owning
 * ModelNearStore. No value is computed from another, and no setter validates its input, so unset
 * numbers stay 0 and unset objects stay null.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 接口返回的商品数据实体类
 *
 */
public class ModelNearProduct implements Serializable {

	/**
	 * A fixed version id keeps serialized instances readable while the field set stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int product_id;
	/**
	 * store_id is kept apart from the nested store object, and nothing here keeps the two in step.
	 */
	private int store_id;
	private String product_name;
	private int type1;
	private int type_parent;
	
	/**
	 * These are raw counts, so a rating must be worked out by the caller: 8 good of 10 gives 0.8.
	 * A caller must guard against allCommentsCount being 0 before dividing.
	 */
	private int goodCommentsCount;
	private int allCommentsCount;
	
	
	private String pic1;
	private int sales;
	private Menu menu;
	
	private double door_price;//上门价格
	private double service_price;//服务价格
	private double km; //距离
	
	/**
	 * Stays null unless setStore is called or the parsed response fills it in.
	 */
	private ModelNearStore store;

	public int getStore_id() {
		return store_id;
	}

	public void setStore_id(int store_id) {
		this.store_id = store_id;
	}

	public int getSales() {
		return sales;
	}

	public void setSales(int sales) {
		this.sales = sales;
	}

	public int getType1() {
		return type1;
	}

	public void setType1(int type1) {
		this.type1 = type1;
	}
	
	public String getPic1() {
		return pic1;
	}

	public void setPic1(String pic1) {
		this.pic1 = pic1;
	}

	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public int getProduct_id() {
		return product_id;
	}

	public void setProduct_id(int product_id) {
		this.product_id = product_id;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public ModelNearStore getStore() {
		return store;
	}

	public void setStore(ModelNearStore store) {
		this.store = store;
	}

	public double getDoor_price() {
		return door_price;
	}

	public void setDoor_price(double door_price) {
		this.door_price = door_price;
	}

	public double getService_price() {
		return service_price;
	}

	public void setService_price(double service_price) {
		this.service_price = service_price;
	}
	
	public int getType_parent() {
		return type_parent;
	}

	public void setType_parent(int type_parent) {
		this.type_parent = type_parent;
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

	public void setGoodCommentsCount(int goodCommentsCount) {
		this.goodCommentsCount = goodCommentsCount;
	}

	public int getAllCommentsCount() {
		return allCommentsCount;
	}

	public void setAllCommentsCount(int allCommentsCount) {
		this.allCommentsCount = allCommentsCount;
	}
}
