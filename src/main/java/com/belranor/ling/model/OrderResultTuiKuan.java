/*
 * Bundles the details of one refund: the store, the refund record, the ordered products and the
 * user. Each is exposed through a getter and setter with no checks.
 */
package com.belranor.ling.model;

import java.io.Serializable;
import java.util.List;

/**
 * 退款详细信息
 */
public class OrderResultTuiKuan implements Serializable{

	private Store store;
	private OrderTuiKuan tuikuan;
	/**
	 * Held by reference exactly as given, and null until set.
	 */
	private List<OrderProduct> product_list;
	private User user;
	
	public Store getStore() {
		return store;
	}
	public void setStore(Store store) {
		this.store = store;
	}
	public List<OrderProduct> getProduct_list() {
		return product_list;
	}
	public void setProduct_list(List<OrderProduct> product_list) {
		this.product_list = product_list;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public OrderTuiKuan getTuikuan() {
		return tuikuan;
	}
	public void setTuikuan(OrderTuiKuan tuikuan) {
		this.tuikuan = tuikuan;
	}
}
