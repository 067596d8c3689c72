/*
 * Groups one Order with its Store, its User and the list of OrderProduct lines; each getter
 * returns the stored reference as is, so edits to the returned list affect this object.
 */
package com.belranor.ling.model;

import java.io.Serializable;
import java.util.List;

/**
 * 订单详细信息
 */
public class OrderResult implements Serializable {

	private Order order;
	private Store store;
	private User user;
	private List<OrderProduct> product_list;

	public Order getOrder() {
		return order;
	}

	public Store getStore() {
		return store;
	}

	public User getUser() {
		return user;
	}

	public List<OrderProduct> getProduct_list() {
		return product_list;
	}
}
