/*
 * Read-only record with id, title, money and man amounts, a menu_id plus an embedded Menu, and an
 * int end_time.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 红包
 */
public class RedPacket implements Serializable {

	private int id;
	private String title;
	private double money;
	private double man;
	/**
	 * menu_id and menu are separate fields, and nothing here keeps them in agreement.
	 */
	private int menu_id;
	private Menu menu;
	private int end_time;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public double getMoney() {
		return money;
	}

	public double getMan() {
		return man;
	}

	public int getMenu_id() {
		return menu_id;
	}

	public Menu getMenu() {
		return menu;
	}

	public int getEnd_time() {
		return end_time;
	}
}
