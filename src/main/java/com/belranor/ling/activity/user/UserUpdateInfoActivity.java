/*
 * Edits the User singleton's nick, email, gender and birthday. onCreate copies the current values
 * into the form. chooseBirth keeps the birth field in step with the date picker. submit writes the
 * form back into the same User object and hands it to MainService as the "model" extra. The save
 * is not awaited: right after starting the service, the screen broadcasts update_user, shows a
 * success toast and finishes.
 */
package com.belranor.ling.activity.user;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belranor.ling.R;
import com.belranor.ling.model.User;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.common;

import java.util.Calendar;

/**
 * 个人资料: edits nick, gender, birthday and email of the logged-in user; MainService (217)
 * saves them on the server.
 */
public class UserUpdateInfoActivity extends Activity {

    private EditText et_nick, et_email;
    private RadioButton rb_man, rb_woman;
    private TextView tv_birth;
    /** Birthday in epoch seconds, 0 = not set. */
    private int birth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_update_info);
        RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et_nick = (EditText) findViewById(R.id.et_nick);
        et_email = (EditText) findViewById(R.id.et_email);
        rb_man = (RadioButton) findViewById(R.id.rb_man);
        rb_woman = (RadioButton) findViewById(R.id.rb_woman);
        tv_birth = (TextView) findViewById(R.id.tv_birth);
        User user = User.getInstance();
        if (user != null) {
            et_nick.setText(user.getNick());
            et_email.setText(user.getEmail());
            // Gender 1 checks the man button and 2 checks the woman button; any other value leaves
            // both unchecked.
            rb_man.setChecked(user.getGender() == 1);
            rb_woman.setChecked(user.getGender() == 2);
            // A birth of 0 leaves tv_birth showing its inflated text.
            birth = user.getBirth();
            if (birth != 0) {
                tv_birth.setText(common.timeToBirth(birth));
            }
        }
        tv_birth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseBirth();
            }
        });
        Button btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void chooseBirth() {
        final Calendar c = Calendar.getInstance();
        // Multiplying by 1000L makes the product a long, so seconds become milliseconds without
        // int overflow. With no stored birthday, the picker opens on 1990, month index 0 (Calendar
        // months are 0-based), day 1.
        if (birth != 0) {
            c.setTimeInMillis(birth * 1000L);
        } else {
            c.set(1990, 0, 1);
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Clears hour, minute and second, so birth is the start of the chosen day in the
                // device's time zone. The millisecond field is not cleared, but the division by
                // 1000 drops it; for example, 1234 ms becomes 1 s.
                c.set(year, month, day, 0, 0, 0);
                birth = (int) (c.getTimeInMillis() / 1000);
                tv_birth.setText(common.timeToBirth(birth));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void submit() {
        User user = User.getInstance();
        // Checked before the form is read, so a logged-out user's User object is not changed.
        if ("-1".equals(Constant.key) || user == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        String nick = et_nick.getText().toString().trim();
        if (nick.equals("")) {
            Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The form is written into the shared singleton itself, so other readers of
        // User.getInstance() get the edited values at once.
        user.setNick(nick);
        user.setEmail(et_email.getText().toString().trim());
        // If neither radio button is checked, the previous gender stays.
        if (rb_man.isChecked()) {
            user.setGender(1);
        } else if (rb_woman.isChecked()) {
            user.setGender(2);
        }
        user.setBirth(birth);

        Intent in = new Intent(this, MainService.class);
        in.setAction("userAction");
        in.putExtra("method", 217);
        in.putExtra("model", user);
        // On API level 26 and above, the foreground variant of the start call is used.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(in);
        } else {
            startService(in);
        }
        // The broadcast and the toast go out without waiting for the service.
        sendBroadcast(new Intent("update_user"));
        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
        finish();
    }
}
