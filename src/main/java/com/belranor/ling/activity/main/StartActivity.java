/*
 * Sets the start layout and, on first creation only, adds FragmentStartImage3 into fl_start; when
 * recreated with saved state the fragment manager restores the fragment it already had, so none is
 * added twice.
 */
package com.belranor.ling.activity.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.belranor.ling.R;
import com.belranor.ling.fragment.FragmentStartImage3;

/**
 * 启动页：显示引导页（FragmentStartImage3），其按钮进入主页面
 */
public class StartActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_start, new FragmentStartImage3()).commit();
        }
    }
}
