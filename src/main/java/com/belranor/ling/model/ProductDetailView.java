/*
 * ProductDetail subclass that adds a mutable android View reference alongside the inherited block
 * data.
 */
package com.belranor.ling.model;

import android.view.View;

/**
 * 编辑中的商品详情块及其视图
 */
public class ProductDetailView extends ProductDetail {

	private View view;

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}
}
