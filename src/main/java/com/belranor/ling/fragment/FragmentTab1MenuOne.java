/*
 * Shows a page of service tiles inflated from tab1_menu1 and opens MenuActivity when one is
 * tapped. onActivityCreated looks up ten tiles and registers this fragment as their click
 * listener. onClick passes the tapped tile's view id to changeTab, which turns that id into an
 * integer category and sends it to MenuActivity as the int extra "type". The tiles can only be
 * looked up after onCreateView has returned the inflated layout.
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

public class FragmentTab1MenuOne extends Fragment implements View.OnClickListener {
	private RelativeLayout layout_ZhuangXiu, layout_AnZhuang, layout_JiaZheng,
			layout_BanJia;
	private RelativeLayout layout_WeiXiu, layout_JiJiu, layout_ShuiGuo,
			layout_XianHua;
	private RelativeLayout layout_DanGao, layout_NearFree, layout_Job,
			layout_ErShou;
	private RelativeLayout layout_JianLi, layout_ZuFang, layout_More;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself, and attaching it here as well would give the view two parents.
		return inflater.inflate(R.layout.tab1_menu1, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() is non-null here because onCreateView has already returned the layout; if an
		// id were missing from tab1_menu1, findViewById would return null and the
		// setOnClickListener call would throw.
		layout_ZhuangXiu = (RelativeLayout) getView().findViewById(
				R.id.layout_menuZhuangXiu);
		layout_ZhuangXiu.setOnClickListener(this);
		layout_AnZhuang = (RelativeLayout) getView().findViewById(
				R.id.layout_menuAnZhuang);
		layout_AnZhuang.setOnClickListener(this);
		layout_JiaZheng = (RelativeLayout) getView().findViewById(
				R.id.layout_menuJiaZheng);
		layout_JiaZheng.setOnClickListener(this);
		layout_BanJia = (RelativeLayout) getView().findViewById(
				R.id.layout_menuBanJia);
		layout_BanJia.setOnClickListener(this);

		layout_WeiXiu = (RelativeLayout) getView().findViewById(
				R.id.layout_menuWeiXiu);
		layout_WeiXiu.setOnClickListener(this);
		layout_JiJiu = (RelativeLayout) getView().findViewById(
				R.id.layout_menuJiJiu);
		layout_JiJiu.setOnClickListener(this);
		layout_ShuiGuo = (RelativeLayout) getView().findViewById(
				R.id.layout_menuShuiGuo);
		layout_ShuiGuo.setOnClickListener(this);
		layout_XianHua = (RelativeLayout) getView().findViewById(
				R.id.layout_menuXianHua);
		layout_XianHua.setOnClickListener(this);

		layout_DanGao = (RelativeLayout) getView().findViewById(
				R.id.layout_menuDanGao);
		layout_DanGao.setOnClickListener(this);
		layout_ErShou = (RelativeLayout) getView().findViewById(
				R.id.layout_menuErShou);
		layout_ErShou.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Each case passes on the id it matched, so all the id-to-type mapping lives in changeTab;
		// a view id not listed here does nothing.
		switch (v.getId()) {
		case R.id.layout_menuZhuangXiu:
			changeTab(R.id.layout_menuZhuangXiu);
			break;
		case R.id.layout_menuAnZhuang:
			changeTab(R.id.layout_menuAnZhuang);
			break;
		case R.id.layout_menuJiaZheng:
			changeTab(R.id.layout_menuJiaZheng);
			break;
		case R.id.layout_menuBanJia:
			changeTab(R.id.layout_menuBanJia);
			break;
		case R.id.layout_menuWeiXiu:
			changeTab(R.id.layout_menuWeiXiu);
			break;
		case R.id.layout_menuJiJiu:
			changeTab(R.id.layout_menuJiJiu);
			break;
		case R.id.layout_menuShuiGuo:
			changeTab(R.id.layout_menuShuiGuo);
			break;
		case R.id.layout_menuXianHua:
			changeTab(R.id.layout_menuXianHua);
			break;
		case R.id.layout_menuDanGao:
			changeTab(R.id.layout_menuDanGao);
			break;
		case R.id.layout_menuErShou:
			changeTab(R.id.layout_menuErShou);
			break;

		}
	}

	private void changeTab(int resId) {
		// Starts at 1, so an id without a case below still opens MenuActivity with type 1, the
		// same value the ZhuangXiu tile gets.
		int type = 1;
		Intent intent_menu = new Intent(getContext(), MenuActivity.class);
		// Example: a tap on layout_menuAnZhuang sets type to 364, so MenuActivity is started with
		// extra "type" = 364.
		switch (resId) {

		case R.id.layout_menuDanGao:
			type = 14;
			break;
		case R.id.layout_menuBanJia:
			type = 3;
			break;
		case R.id.layout_menuAnZhuang:
			type = 364;
			break;
		case R.id.layout_menuWeiXiu:
			type = 6;
			break;
		case R.id.layout_menuJiJiu:
			type = 4;
			break;
		case R.id.layout_menuJiaZheng:
			type = 2;
			break;
		case R.id.layout_menuShuiGuo:
			type = 12;
			break;
		case R.id.layout_menuErShou:
			type = 7;
			break;
		case R.id.layout_menuXianHua:
			type = 13;
			break;
		case R.id.layout_menuZhuangXiu:
			type = 1;
			break;
		}
		// The value goes in as an int extra, so the receiving activity has to read it as an int.
		intent_menu.putExtra("type", type);
		startActivity(intent_menu);

	}

	@Override
	public void onPause() {
		super.onPause();

	}

}
