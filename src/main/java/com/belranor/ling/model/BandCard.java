/*
 * Read-only card record: with no setters and no constructor arguments, id, number and name are
 * filled only through reflection or deserialization.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 银行卡
 */
public class BandCard implements Serializable {

	private int id;
	private String card_number;
	private String real_name;

	public int getId() {
		return id;
	}

	public String getCard_number() {
		return card_number;
	}

	public String getReal_name() {
		return real_name;
	}
}
