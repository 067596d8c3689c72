/*
 * Pairs one ModelNearStore with the list of Cart entries returned for it, read and written only
 * through getters and setters.
 */
package com.belranor.ling.model;

import java.io.Serializable;
import java.util.List;

/**
 * 购物车商品数据
 *
 */
public class CartResult implements Serializable{

	private ModelNearStore store;
	
	private List<Cart> product_list;

	public List<Cart> getProduct_list() {
		return product_list;
	}

	public void setProduct_list(List<Cart> product_list) {
		this.product_list = product_list;
	}

	public ModelNearStore getStore() {
		return store;
	}

	public void setStore(ModelNearStore store) {
		this.store = store;
	}
}
