/*
 * One order line: a product id, a quantity and an embedded Product, all read-only; OrderResult
 * holds a list of these.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 订单中的商品
 */
public class OrderProduct implements Serializable {

	private int product_id;
	private int product_num;
	private Product product;

	public int getProduct_id() {
		return product_id;
	}

	public int getProduct_num() {
		return product_num;
	}

	public Product getProduct() {
		return product;
	}
}
