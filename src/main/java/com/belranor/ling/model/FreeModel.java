/*
 * Holds a name, a store text, an id, an end time and a price; name and store have getters and
 * setters, while id, end_time and price have only setters.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 附近免费
 */
public class FreeModel implements Serializable {

	private int id;
	private String name;
	private String store;
	/**
	 * end_time is a long, so large epoch values fit without overflow.
	 */
	private long end_time;
	private double price;

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public void setEnd_time(long end_time) {
		this.end_time = end_time;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
