/*
 * Shows the static activity_user_coupon_help layout. The only code is a back control that finishes
 * the activity, so the page text comes entirely from the layout.
 */
package com.belranor.ling.activity.user.coupon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.belranor.ling.R;

/**
 * 红包使用说明: a page of text.
 */
public class UserCouPonHelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_coupon_help);
        RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
