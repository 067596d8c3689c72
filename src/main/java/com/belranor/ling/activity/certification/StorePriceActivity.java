package com.belranor.ling.activity.certification;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belranor.ling.R;

/**
 * The enterprise store's yearly fee, shown by QiYeActivity when the fee is not yet paid
 * (year_money 0): a page of text.
 */
public class StorePriceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_price);
        findViewById(R.id.rl_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
