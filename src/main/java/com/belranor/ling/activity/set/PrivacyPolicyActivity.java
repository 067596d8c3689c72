/*
 * Shows the activity_privacy_policy layout and does nothing else; its only behaviour is the
 * rl_goback bar, which finishes the activity and returns to whichever screen started it.
 */
package com.belranor.ling.activity.set;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.belranor.ling.R;

/**
 * 隐私政策: a page of text.
 */
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
