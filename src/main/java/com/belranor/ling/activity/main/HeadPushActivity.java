/*
 * Shows the push_head layout and logs the "title" string extra from the starting intent; the title
 * has no other use here.
 */
package com.belranor.ling.activity.main;

import android.app.Activity;
import android.os.Bundle;

import com.belranor.ling.R;
import com.belranor.ling.utils.LogUtils;

public class HeadPushActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_head);
		String title = getIntent().getStringExtra("title");
		LogUtils.d("title:" + title);
	}
}
