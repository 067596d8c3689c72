/*
 * Shows a second tile page inflated from tab1_menu2, where only the ZhuanRang tile is given a
 * click listener. A tap on it goes through onClick to changeTab, which starts MenuActivity with
 * the int extra "type" set to 8.
 */
package com.belranor.ling.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belranor.ling.R;
import com.belranor.ling.activity.MenuPage.MenuActivity;

public class FragmentTab1MenuTwo extends Fragment implements View.OnClickListener {
	private RelativeLayout layout_ZhuanRang, layout_LianMeng, layout_ShuiGuo,
			layout_XianHua, layout_DanGao;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab1_menu2, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This runs after onCreateView, so getView() returns the inflated tab1_menu2 layout that
		// holds this id.
		layout_ZhuanRang = (RelativeLayout) getView().findViewById(
				R.id.layout_menuZhuanRang);
		layout_ZhuanRang.setOnClickListener(this);

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_menuZhuanRang:
			changeTab(R.id.layout_menuZhuanRang);
			break;

		}
	}

	private void changeTab(int resId) {
		// The default of 4 is only sent for an id with no case; the one wired tile replaces it
		// with 8.
		int type = 4;
		Intent intent_menu = new Intent(getContext(), MenuActivity.class);
		switch (resId) {
		case R.id.layout_menuZhuanRang:
			type = 8;
			break;

		}
		intent_menu.putExtra("type", type);
		startActivity(intent_menu);

	}
}
