/*
 * Second step of a password reset: it takes the phone and rand values from the previous screen,
 * has the user enter the new password twice and submits it. The submit listener throttles taps,
 * checks that both fields are filled and equal, shows a loading dialog and starts registerTask.
 * That task posts the reset request through OkGo, whose callback fills the shared code and str
 * fields while the background thread polls str. onPostExecute then reads code to either close the
 * screen with a success message or show an error. On success the callback also rewrites the local
 * account and login records through DBManager.
 */
package com.belranor.ling.activity.set;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.database.DBManager;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.User;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码界面2
 */

public class SetPassword2Activity extends Activity {
    private EditText pwdText,pwdText2;
    private Button reg;
    /**
     * Both come from the launching Intent extras "phone" and "rand" and are sent unchanged as
     * request parameters; either is null if its extra is missing.
     */
    private String rand, phone;
    private RelativeLayout goBack;
    private PromptDialog promptDialog;
    private long clickTime = 0;//记录上次点击提交按钮的时间

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.set_password2);
        //获取上一页面传来的Intent
        Intent intent;
        intent = this.getIntent();
        phone = intent.getStringExtra("phone");
        rand = intent.getStringExtra("rand");
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        goBack = findViewById(R.id.rl_goback);
        goBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                finish();
            }
        });
        pwdText = findViewById(R.id.et_pwd);
        pwdText2 = findViewById(R.id.et_pwd2);
        // Only the first field gets the password input type; both fields get the masking
        // transformation, so typed characters are hidden in each.
        pwdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pwdText2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        reg = (Button) findViewById(R.id.btn_reg);
        reg.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                long currentTime = System.currentTimeMillis(); //获取系统时间
                // clickTime is stored before the field checks, so a tap rejected for an empty or
                // mismatched password still opens the 3000 ms window: after a tap at 10000, a tap
                // at 12500 shows the too-frequent toast, while one at 13000 goes through.
                if (clickTime > 0 && (currentTime - clickTime) < 3000) {//判断与上次点击时间差
                    Toast.makeText(SetPassword2Activity.this, "操作太频繁", Toast.LENGTH_SHORT).show();
                } else {
                    clickTime = currentTime;
                    String pwd = pwdText.getText().toString();
                    String pwd2 = pwdText2.getText().toString();
                    // Each field must be non-empty, and the two must match exactly, including case
                    // and spaces, before anything is sent.
                    if (pwd == null || pwd.equals("")) {
                        Toast.makeText(SetPassword2Activity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (pwd2 == null || pwd2.equals("")) {
                        Toast.makeText(SetPassword2Activity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!pwd.equals(pwd2)) {
                        Toast.makeText(SetPassword2Activity.this, "两次密码不一样", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    promptDialog.showLoading("正在提交");
                    new registerTask(pwd).execute();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 提交新密码
     */
    private class registerTask extends AsyncTask<Void, Void, String> {
        /**
         * Filled by the network callback and read by the wait loop in doInBackground and by
         * onPostExecute; str stays null and code stays 0 until a response parses as JSON.
         */
        String str = null;

        int code = 0;
        String pwd;

        public registerTask(String pwd) {
            this.pwd = pwd;
            LogUtils.d("phone:" + phone + " rand:" + rand);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            LogUtils.d("调用服务端方法：" + (Constant.SERVER_HOST + "/mobile/user/resetPwd.html"));
            // execute with a callback returns without waiting, so the response arrives later in
            // onSuccess rather than as the result of this call.
            OkGo.post(Constant.SERVER_HOST + "/mobile/user/resetPwd.html")
                    .tag(this)
                    .params("key", Constant.key)
                    .params("phone", phone)
                    .params("rand", rand)
                    .params("pwd", pwd).execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    LogUtils.d("回调成功:" + s);
                    if (s != null) {
                        JSONObject dataJson;
                        try {
                            dataJson = new JSONObject(s);
                            // code is set before str, so when the wait loop sees a non-null str,
                            // code already holds the server's value; a JSON error leaves both
                            // unchanged.
                            code = (int) dataJson.get("code");
                            str = s;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //修改成功后更新本地数据库
                        if (code == 1) {
                            // Runs only when the server answered code 1. The stored user and login
                            // rows are deleted first and then rewritten from the User singleton,
                            // with the login row taking the new pwd.
                            DBManager md = new DBManager(SetPassword2Activity.this);
                            md.delete();
                            md.deleteLogin();
                            //先删除旧的账号及登录信息，再写入新的
                            md.add(User.getInstance());
                            md.addLogin(User.getInstance().getPhone(), pwd, User.getInstance().getJiguang_username(), User.getInstance().getJiguang_password());
                        }
                    }
                }

                @Override
                public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                    //这里回调上传进度(该回调在主线程,可以直接更新ui)
                }
            });
            // Polls once a second for up to 20 tries, so with no parseable response the task ends
            // after about 20 seconds and returns null.
            for (int i = 0; i < 20; i++) {
                if (str != null) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return str;
        }

        protected void onPostExecute(String backStr) {
            // Any code other than 1, including 0 after a timeout or an unparseable reply, is
            // reported as a failure, and the screen stays open for another attempt.
            if (code == 1) {
                promptDialog.showSuccess("修改成功");
                finish();
            } else {
                promptDialog.showError("修改失败");
            }

            super.onPostExecute(backStr);
        }

    }
}
