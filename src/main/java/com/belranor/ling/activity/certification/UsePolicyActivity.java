/*
 * Shows the agreement layout with no logic beyond closing on the back row. It sets no result, so
 * the caller learns nothing about acceptance from this screen.
 */
package com.belranor.ling.activity.certification;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belranor.ling.R;

/**
 * The usage agreement the enterprise accepts on QiYeActivity: a page of text.
 */
public class UsePolicyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_policy);
        findViewById(R.id.rl_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
