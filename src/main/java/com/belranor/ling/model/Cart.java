/*
 * Cart line linking a product id to an embedded ModelNearProduct; only the quantity can be changed
 * after loading.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 购物车商品
 */
public class Cart implements Serializable {

	private int id;
	private int product_id;
	/**
	 * setCart_num stores any int exactly as given.
	 */
	private int cart_num;
	private ModelNearProduct product;

	public int getId() {
		return id;
	}

	public int getProduct_id() {
		return product_id;
	}

	public int getCart_num() {
		return cart_num;
	}

	public void setCart_num(int cart_num) {
		this.cart_num = cart_num;
	}

	public ModelNearProduct getProduct() {
		return product;
	}
}
