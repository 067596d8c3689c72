/*
 * Fills two text views when the screen opens: the label from the application info, and this
 * package's versionName from PackageManager.
 */
package com.belranor.ling.activity.main;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belranor.ling.R;

/**
 * 关于我们: the app's name and version, read from the package manager.
 */
public class AboutUsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_app_name = (TextView) findViewById(R.id.tv_app_name);
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        PackageManager pm = getPackageManager();
        // loadLabel falls back to the package name when no label is set, so the view is not left
        // blank.
        tv_app_name.setText(getApplicationInfo().loadLabel(pm));
        // The lookup is for the app's own package; if it still fails, the version view keeps its
        // layout text.
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            tv_version.setText("版本 " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
