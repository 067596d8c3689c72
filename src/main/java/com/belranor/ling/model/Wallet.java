/*
 * Wallet fields for one user, kept in one shared instance. getInstance creates it on its first
 * call and returns that same object afterwards, so every caller reads and writes the same fields.
 */
package com.belranor.ling.model;

/**
 * 钱包实体类
 *
 */
public class Wallet{

	/**
	 * Stays null until the first getInstance call; a value set through any reference is seen by
	 * every holder until it is overwritten.
	 */
	private static Wallet walletInstance = null;
	
	public static Wallet getInstance() {
		if(walletInstance == null){
			walletInstance = new Wallet();
		}
		return walletInstance;
	}
	
	private int wallet_id;
	private int user_id;
	private String alipay_user;
	private double wallet_money;
	private   String pay_pwd;

	public int getWallet_id() {
		return wallet_id;
	}

	public void setWallet_id(int wallet_id) {
		this.wallet_id = wallet_id;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public String getAlipay_user() {
		return alipay_user;
	}

	public void setAlipay_user(String alipay_user) {
		this.alipay_user = alipay_user;
	}

	public double getWallet_money() {
		return wallet_money;
	}

	public void setWallet_money(double wallet_money) {
		this.wallet_money = wallet_money;
	}
	
	public String getPay_pwd() {
		return pay_pwd;
	}

	public void setPay_pwd(String pay_pwd) {
		this.pay_pwd = pay_pwd;
	}
}
