/*
 * Holds one wallet record. It has getters but no setters and no constructor arguments, so nothing
 * in this class assigns its fields; they keep the Java defaults (0, 0.0, null) unless something
 * outside fills them, such as reflection. Serializable lets a record go through Java
 * serialization.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 钱包明细
 */
public class WalletOrder implements Serializable {

	private int id;
	private String order_name;
	private int order_type;
	private int order_status;
	private int enter_out;
	private double order_money;
	private int order_time;
	private int date_time;
	private String pay_number;
	private String note;

	public int getId() {
		return id;
	}

	public String getOrder_name() {
		return order_name;
	}

	public int getOrder_type() {
		return order_type;
	}

	public int getOrder_status() {
		return order_status;
	}

	public int getEnter_out() {
		return enter_out;
	}

	public double getOrder_money() {
		return order_money;
	}

	public int getOrder_time() {
		return order_time;
	}

	public int getDate_time() {
		return date_time;
	}

	public String getPay_number() {
		return pay_number;
	}

	public String getNote() {
		return note;
	}
}
