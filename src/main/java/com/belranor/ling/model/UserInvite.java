/*
 * Read-only pairing of an embedded User with a double ling_money amount.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 邀请记录
 */
public class UserInvite implements Serializable {

	private User user;
	private double ling_money;

	public User getUser() {
		return user;
	}

	public double getLing_money() {
		return ling_money;
	}
}
