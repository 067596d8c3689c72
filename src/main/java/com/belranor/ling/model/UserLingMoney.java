/*
 * Mutable record with id, user_id, ling_money and status that getInstance exposes as a single
 * lazily created shared object.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 用户令币（当前用户为单例）
 */
public class UserLingMoney implements Serializable {

	private static UserLingMoney userLingMoneyInstance = null;

	/**
	 * With no setInstance, the shared object is never replaced; callers update it in place through
	 * its setters, and the first call yields id 0, user_id 0 and ling_money 0.0.
	 */
	public static UserLingMoney getInstance() {
		if(userLingMoneyInstance == null){
			userLingMoneyInstance = new UserLingMoney();
		}
		return userLingMoneyInstance;
	}

	private int id;
	private int user_id;
	private double ling_money;
	private int status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public double getLing_money() {
		return ling_money;
	}

	public void setLing_money(double ling_money) {
		this.ling_money = ling_money;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
