/*
 * Reads the invite code from the User singleton once when the screen opens and shows it. On tap it
 * sends a plain-text message built from a string resource with the app name and the code, and lets
 * the user choose the target app.
 */
package com.belranor.ling.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belranor.ling.R;
import com.belranor.ling.model.User;

/**
 * 分享应用: shows the user's invite code and shares the app with it through the system share sheet.
 */
public class AppShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_share);
        RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing user and a missing code both become an empty string, so neither the text view
        // nor the formatted message receives null.
        final String code = User.getInstance() == null || User.getInstance().getMy_code() == null
                ? "" : User.getInstance().getMy_code();
        TextView tv_code = (TextView) findViewById(R.id.tv_code);
        tv_code.setText(code);
        Button btn_share = (Button) findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, getString(R.string.activity_app_share_text, getString(R.string.app_name), code));
                // createChooser shows the picker even when the user has a default app for plain
                // text.
                startActivity(Intent.createChooser(send, getString(R.string.activity_app_share_button)));
            }
        });
    }
}
