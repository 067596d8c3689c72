/*
 * Serializable refund row carrying the order number, product and store ids, refund amount, visit
 * and receipt flags, a status code, reason text and the related Order. The status codes are listed
 * on their field, but nothing here enforces moves between them. Every member is a plain stored
 * value.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 *退款 order_tuikuan表
 *
 */
public class OrderTuiKuan implements Serializable{

	private static final long serialVersionUID = 1L;
	private int tui_id;
	
	/**
	 * order_number is a string while product_id and store_id are ints, so an unset order number is
	 * null but unset ids read as 0.
	 */
	private String order_number;//order_number
	private int product_id; //product_id
	private int store_id; //store_id
	private double tui_money;//退款金额
	private int is_shangmen;//上门状态：0没上门 1:上门
	private int is_shouhuo; //0:没收货 1:已收货
	/**
	 * 0 is also the default of an unset int, so a newly built object already reads as a fresh
	 * refund request.
	 */
	private int status ;  //0:申请退款     1:店铺已经同意 2：店铺拒绝，已发给平台仲裁  3:店铺同意，二次申请退款，已发给平台仲裁
	private String tui_why;
	

	private Order order;
	public int getTui_id() {
		return tui_id;
	}

	public void setTui_id(int tui_id) {
		this.tui_id = tui_id;
	}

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

	public double getTui_money() {
		return tui_money;
	}

	public void setTui_money(double tui_money) {
		this.tui_money = tui_money;
	}

	public int getIs_shangmen() {
		return is_shangmen;
	}

	public void setIs_shangmen(int is_shangmen) {
		this.is_shangmen = is_shangmen;
	}

	public int getIs_shouhuo() {
		return is_shouhuo;
	}

	public void setIs_shouhuo(int is_shouhuo) {
		this.is_shouhuo = is_shouhuo;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTui_why() {
		return tui_why;
	}

	public void setTui_why(String tui_why) {
		this.tui_why = tui_why;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	
}
