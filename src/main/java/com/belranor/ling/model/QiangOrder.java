/*
 * Read-only record linking an order number and a store to a UserFabu, with an embedded
 * ModelNearStore, creation time, two separate status ints, an amount and a note.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 抢单
 */
public class QiangOrder implements Serializable {

	private int id;
	private String order_number;
	private int store_id;
	private ModelNearStore store;
	/**
	 * fabu refers to a UserFabu, which can refer back to QiangOrder objects through qiang and
	 * qiang_list, so the object graph may loop and recursive walks must stop.
	 */
	private UserFabu fabu;
	private int create_time;
	private int order_status;
	private int status;
	private double order_money;
	private String note;

	public int getId() {
		return id;
	}

	public String getOrder_number() {
		return order_number;
	}

	public int getStore_id() {
		return store_id;
	}

	public ModelNearStore getStore() {
		return store;
	}

	public UserFabu getFabu() {
		return fabu;
	}

	public int getCreate_time() {
		return create_time;
	}

	public int getOrder_status() {
		return order_status;
	}

	public int getStatus() {
		return status;
	}

	public double getOrder_money() {
		return order_money;
	}

	public String getNote() {
		return note;
	}
}
