/*
 * Read-only payment log entry holding arder_number, an int pay_time, a money amount and three
 * further strings, trade_type, buyer_log_id and trade_no; none of them has a setter.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 支付记录
 */
public class Paylog implements Serializable {

	private String arder_number;
	private int pay_time;
	private double money;
	private String trade_type;
	private String buyer_log_id;
	private String trade_no;

	public String getArder_number() {
		return arder_number;
	}

	public int getPay_time() {
		return pay_time;
	}

	public double getMoney() {
		return money;
	}

	public String getTrade_type() {
		return trade_type;
	}

	public String getBuyer_log_id() {
		return buyer_log_id;
	}

	public String getTrade_no() {
		return trade_no;
	}
}
