/*
 * Serializable store record used in category listings, holding an id, name, flags, comment counts,
 * coordinates, logo, sales, distance and a top flag. Every member is a plain stored value with a
 * getter and setter; nothing is derived or validated here.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 美妆，美食分类,下面却各种店铺实体类
 *
 */
public class ModelTypeStore implements Serializable {

	private static final long serialVersionUID = 1L;
	private int id;
	private String store_name;
	/**
	 * Certification and red-packet support are ints used as yes/no values, so any number the
	 * server sends passes through unchanged.
	 */
	private int certification;//是否是认证商家
	
	private int goodCommentsCount;
	private int allCommentsCount;
	/**
	 * An unset coordinate reads as 0.0, which is itself a real position, so an unfilled store
	 * cannot be told apart from one at that point by value alone.
	 */
	private double longitude;//经度
	private double latitude;//纬度
	private int support_redpacket;//红包
	private String store_logo;//店铺logo
	/**
	 * store_sale and sales are strings, so sorting or comparing them numerically needs parsing
	 * first and must cope with null or non-numeric text.
	 */
	private String store_sale;//是否是推荐商家
	private String sales;//销量
	private double km; //距离
	/**
	 * Exposed as isTop by bean convention, and false until set.
	 */
	private boolean top;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getStore_name() {
		return store_name;
	}
	public void setStore_name(String store_name) {
		this.store_name = store_name;
	}
	public int getCertification() {
		return certification;
	}
	public void setCertification(int certification) {
		this.certification = certification;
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
	public int getSupport_redpacket() {
		return support_redpacket;
	}
	public void setSupport_redpacket(int support_redpacket) {
		this.support_redpacket = support_redpacket;
	}
	
	public String getStore_logo() {
		return store_logo;
	}
	public void setStore_logo(String store_logo) {
		this.store_logo = store_logo;
	}
	public String getStore_sale() {
		return store_sale;
	}
	public void setStore_sale(String store_sale) {
		this.store_sale = store_sale;
	}
	public String getSales() {
		return sales;
	}
	public void setSales(String sales) {
		this.sales = sales;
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
	public boolean isTop() {
		return top;
	}
	public void setTop(boolean top) {
		this.top = top;
	}
}
