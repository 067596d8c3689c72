/*
 * Lets the user choose between individual and enterprise certification: the two rows open
 * GeTiActivity or QiYeActivity and close this chooser, and the back row just finishes.
 */
package com.belranor.ling.activity.certification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.belranor.ling.R;

/**
 * Listens for the two choice rows itself; the back row has its own anonymous listener.
 */
public class AddStoreActivity extends Activity implements View.OnClickListener{
    private RelativeLayout back,rl_geti,rl_qiye;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_add_store);

        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rl_geti = (RelativeLayout) findViewById(R.id.rl_geti);
        rl_geti.setOnClickListener(this);

        rl_qiye = (RelativeLayout) findViewById(R.id.rl_qiye);
        rl_qiye.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Any id other than the two rows falls through and does nothing.
        switch (v.getId()){
            case R.id.rl_geti:
                Intent geti = new Intent(this,GeTiActivity.class);
                startActivity(geti);
                // Finishing after the start takes this chooser off the back stack, so backing out
                // of the next step skips it.
                finish();
                break;
            case R.id.rl_qiye:
                Intent qiye = new Intent(this,QiYeActivity.class);
                startActivity(qiye);
                finish();
                break;
        }
    }
}
