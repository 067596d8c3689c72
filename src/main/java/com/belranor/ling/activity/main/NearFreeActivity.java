/*
 * Shows a list of five locally built free-offer entries under a row of eight tab buttons. onCreate
 * wires the tabs and list through iniVariable, then marks the first tab selected. A tab click only
 * moves the selected state from one button to another and leaves the list contents unchanged.
 */
package com.belranor.ling.activity.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.belranor.ling.R;
import com.belranor.ling.adapter.NearFreeAdapter;
import com.belranor.ling.model.FreeModel;
import com.belranor.ling.utils.common;

import java.util.ArrayList;
import java.util.List;

public class NearFreeActivity extends Activity implements View.OnClickListener {

	/**
	 * Filled once by initList before the adapter is created, and this same list is handed to the
	 * adapter.
	 */
	public List<FreeModel> list = new ArrayList<FreeModel>();
	private RadioButton btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8;
	private ListView lvNearfree;
	private NearFreeAdapter adapter;
	private RelativeLayout back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearfree);
		iniVariable();
		// Comes after iniVariable, because that is where btn1 is assigned.
		btn1.setSelected(true);

		back = (RelativeLayout) findViewById(R.id.rl_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Binds all eight tabs to this activity's onClick, then builds the entries before attaching
	 * the adapter so the list shows them at once.
	 */
	private void iniVariable() {
		btn1 = (RadioButton) findViewById(R.id.btn1);
		btn1.setOnClickListener(this);
		btn2 = (RadioButton) findViewById(R.id.btn2);
		btn2.setOnClickListener(this);
		btn3 = (RadioButton) findViewById(R.id.btn3);
		btn3.setOnClickListener(this);
		btn4 = (RadioButton) findViewById(R.id.btn4);
		btn4.setOnClickListener(this);
		btn5 = (RadioButton) findViewById(R.id.btn5);
		btn5.setOnClickListener(this);
		btn6 = (RadioButton) findViewById(R.id.btn6);
		btn6.setOnClickListener(this);
		btn7 = (RadioButton) findViewById(R.id.btn7);
		btn7.setOnClickListener(this);
		btn8 = (RadioButton) findViewById(R.id.btn8);
		btn8.setOnClickListener(this);

		lvNearfree = (ListView) findViewById(R.id.lvNearfree);
		initList();
		adapter = new NearFreeAdapter(this, list);
		lvNearfree.setAdapter(adapter);
	}

	private void initList() {
		// Example: i = 2 gives id 2, name "免费抢2", store "店铺2", price 0, and an end time 200000
		// past common.getNowTime(), in whatever unit that method returns.
		for (int i = 0; i < 5; i++) {
			FreeModel m = new FreeModel();
			m.setId(i);
			m.setName("免费抢" + i);
			m.setStore("店铺" + i);
			m.setEnd_time(common.getNowTime() + 200000);
			m.setPrice(0);
			list.add(m);
		}
	}

	/**
	 * Clears all eight tabs and then selects tab t, so exactly one tab is selected for t from 1 to
	 * 8; any other t leaves none selected.
	 */
	private void changeTab(int t) {
		btn1.setSelected(false);
		btn2.setSelected(false);
		btn3.setSelected(false);
		btn4.setSelected(false);
		btn5.setSelected(false);
		btn6.setSelected(false);
		btn7.setSelected(false);
		btn8.setSelected(false);
		switch (t) {
		case 1:
			btn1.setSelected(true);
			break;
		case 2:
			btn2.setSelected(true);
			break;
		case 3:
			btn3.setSelected(true);
			break;
		case 4:
			btn4.setSelected(true);
			break;
		case 5:
			btn5.setSelected(true);
			break;
		case 6:
			btn6.setSelected(true);
			break;
		case 7:
			btn7.setSelected(true);
			break;
		case 8:
			btn8.setSelected(true);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Maps each tab id to its 1-based index for changeTab; clicks on any other view are
		// ignored.
		switch (v.getId()) {
		case R.id.btn1:
			changeTab(1);
			break;
		case R.id.btn2:
			changeTab(2);
			break;
		case R.id.btn3:
			changeTab(3);
			break;
		case R.id.btn4:
			changeTab(4);
			break;
		case R.id.btn5:
			changeTab(5);
			break;
		case R.id.btn6:
			changeTab(6);
			break;
		case R.id.btn7:
			changeTab(7);
			break;
		case R.id.btn8:
			changeTab(8);
			break;
		}
	}

}
