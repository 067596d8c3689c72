/*
 * Read-only order record: order number, store id, a price breakdown, status and payment codes, two
 * timestamps, delivery contact fields and a buyer note. No setters exist, so every value comes
 * from deserialization or reflection, and OrderResult embeds it as its order part.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 订单 order表
 */
public class Order implements Serializable {

	private String order_number;
	private int store_id;
	/**
	 * total_price, redpacket_money, freight and pay_money are stored separately; no relation among
	 * them is computed or checked here.
	 */
	private double total_price;
	private double redpacket_money;
	private double freight;
	private double pay_money;
	private int order_status;
	private int pay_way;
	/**
	 * Times are epoch seconds; long, so callers multiplying by 1000 stay in long arithmetic.
	 */
	private long create_time;
	private long pay_time;
	private String address_name;
	private String address_phone;
	private String address_address;
	private String buyer_note;

	public String getOrder_number() {
		return order_number;
	}

	public int getStore_id() {
		return store_id;
	}

	public double getTotal_price() {
		return total_price;
	}

	public double getRedpacket_money() {
		return redpacket_money;
	}

	public double getFreight() {
		return freight;
	}

	public double getPay_money() {
		return pay_money;
	}

	public int getOrder_status() {
		return order_status;
	}

	public int getPay_way() {
		return pay_way;
	}

	public long getCreate_time() {
		return create_time;
	}

	public long getPay_time() {
		return pay_time;
	}

	public String getAddress_name() {
		return address_name;
	}

	public String getAddress_phone() {
		return address_phone;
	}

	public String getAddress_address() {
		return address_address;
	}

	public String getBuyer_note() {
		return buyer_note;
	}
}
