/*
 * Login screen that supports phone-and-password login and QQ login. For password login,
 * checkLoginTask's doInBackground starts an asynchronous OkGo post, then polls once a second, up
 * to 20 times, for the resultMsg that the callback sets. onPostExecute turns the failed flag, the
 * result and the code into a toast or, on code 1, starts MainService with method 22 and closes the
 * screen. For QQ login, Tencent.login reports to BaseUiListener, which stores the token through
 * initOpenIdAndToken and then calls getUserInfo; that sends the nickname and avatar to MainService
 * with method 23. onActivityResult must forward the QQ result to baseUIListener, or the QQ flow
 * never completes. onCreate also fills the fields from the last login saved by DBManager.
 */
package com.belranor.ling.activity.user.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.BaseApplication;
import com.belranor.ling.R;
import com.belranor.ling.activity.user.UserFindPwdActivity;
import com.belranor.ling.database.DBManager;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.User;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private RelativeLayout goBack;
    private EditText phoneText;
    private EditText pwdText;
    private TextView tvReg;
    private Button btLogin;
    private ImageView img_qq;//QQ登录按钮
    private ImageView img_wechat;//微信登录按钮
    private ImageView img_bg;//登录界面背景图片
    private TextView tv_forget_pwd;//忘记密码

    private ImageView img_del;//删除历史登录账号

    private TextView tv_login_sms;//短信验证码登录

    private IWXAPI api;

    private Tencent mTencent;
    private UserInfo mInfo;
    private IUiListener baseUIListener;

    /**
     * Time of the last login tap that was accepted; 0 means there has been no tap yet.
     */
    private long clickTime = 0;

    private PromptDialog promptDialog;//加载数据，进度提示框

    private String name;
    /**
     * The network callback and the polling loop share these fields; resultMsg equal to null means
     * no answer has arrived yet.
     */
    private class checkLoginTask extends AsyncTask<Void, Void, String> {
        String resultMsg = null;
        User user;
        /**
         * Stays -1 until a response is parsed, so the onPostExecute checks fall into the code <= 0
         * branch when there is no parsed code.
         */
        int code = -1;
        boolean failed = false;
        String name;
        String pwd;
        public checkLoginTask(String phone, String password) {
            this.name = phone;
            this.pwd = password;
        }

        @Override
        protected String doInBackground(Void... voids) {
            //登录
            LogUtils.d("name：" + name);

            // execute returns at once and the result arrives in the callback, which is why
            // doInBackground polls afterwards.
            OkGo.<String>post(Constant.SERVER_HOST + "/mobile/user/login.html")
                    .tag(this)
                    .params("phone", name)
                    .params("pwd", pwd)
                    .params("device", "安卓")
                    .params("version", common.getVersionCode(LoginActivity.this))
                    .params("device_id", common.getAndroidId(LoginActivity.this))
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            //接口回调,json数据处理
                            LogUtils.d("回调成功:" + s);
                            if (s != null) {
                                try {
                                    JSONObject dataJson=new JSONObject(s);
                                    code = (int) dataJson.get("code");
                                    String msg = (String) dataJson.get("msg");
                                    // The User singleton and Constant.key are replaced only on
                                    // code 1; other codes leave the previous session values in
                                    // place.
                                    if (code == 1) {
                                        user = new Gson().fromJson(dataJson.get("data").toString(), User.class);
                                        User.setInstance(user);
                                        // Other screens compare this key with "-1" to decide
                                        // whether the user is logged in.
                                        Constant.key = dataJson.getString("key");
                                        LogUtils.d("key received");
                                        LogUtils.d("user:" + user.toString());
                                    }
                                    // Any non-null message, even an empty one, ends the polling
                                    // loop.
                                    resultMsg = msg;

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    failed = true;
                                    // The empty string marks a failure and also stops the poll,
                                    // because it is not null.
                                    resultMsg = "";
                                }
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            failed = true;
                            resultMsg = "";
                        }

                        @Override
                        public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                        }
                    });


            // Each pass checks for a result before sleeping 1 s, so the wait lasts about 20 s at
            // most; for example, an answer after 2.5 s is found on the fourth check. When time
            // runs out, null is returned.
            int delay = 0;
            while (delay < 20) {  //最大延迟20秒
                try {

                    if (resultMsg != null) {
                        return resultMsg;
                    }
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                delay++;
            }

            return resultMsg;

        }

        @Override
        protected void onPostExecute(String backStr) {
            promptDialog.dismiss();

            // failed or null (time ran out) gives the network toast and code <= 0 gives the
            // credentials toast. Code 1 starts the service, while another positive code such as 2
            // only closes the dialog with no toast.
            if (failed || backStr == null) {
                Toast.makeText(LoginActivity.this, "登录失败，请检查网络", Toast.LENGTH_SHORT).show();

            } else if (code <= 0) {
                Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();

            } else if (code == 1) {
                // Hands the phone and password to MainService through action "userAction" with
                // method 22; the activity finishes without waiting for the service.
                Intent intent = new Intent(LoginActivity.this, MainService.class);
                intent.setAction("userAction");
                intent.putExtra("method", 22);
                intent.putExtra("name", name);
                intent.putExtra("pwd", pwd);
                startService(intent);
                finish();
            }

            super.onPostExecute(backStr);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);
        img_bg = findViewById(R.id.img_bg);
        // The screen size is used to resize the remote background image so it fills the display.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        Picasso.with(this).load(Constant.SERVER_FILE_HOST + "/files/images/moren/bg_login.jpg")
                .resize(width, height).into(img_bg);

        setStatusBar();

        BaseApplication.addDestoryActivity(this, "LoginActivity");

        promptDialog = new PromptDialog(this);
        // Setup for the loading dialog shown while checkLoginTask runs.
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);

        goBack = findViewById(R.id.rl_goback);
        goBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        phoneText = findViewById(R.id.login_phone);
        phoneText.setInputType(InputType.TYPE_CLASS_PHONE);
        pwdText = findViewById(R.id.login_pwd);
        pwdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdText.setTransformationMethod(PasswordTransformationMethod.getInstance());//密码隐藏
        tvReg = findViewById(R.id.tv_reg);
        tvReg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Registration needs a phone number, which is trimmed before use and passed to the
                // SMS registration screen.
                String phone = phoneText.getText().toString().trim();
                if (phone.equals("")) {
                    Toast.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent i = new Intent(LoginActivity.this, RegisterSendSmsActivity.class);
                i.putExtra("phone", phone);
                startActivity(i);
            }

        });

        btLogin = findViewById(R.id.btn_login);
        btLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Taps less than 3 s apart are refused: with taps at 10000 ms and 12000 ms the
                // second is rejected, and one at 13500 ms is accepted. clickTime is updated even
                // when the fields are empty.
                long now = System.currentTimeMillis();
                if (clickTime > 0) {
                    if ((now - clickTime) < 3000) {
                        Toast.makeText(LoginActivity.this, "操作太频繁", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                clickTime = now;
                String email = phoneText.getText().toString();
                String pwd = pwdText.getText().toString();

                // If either field is empty, nothing happens; the phone value is not trimmed.
                if (email != null && !email.equals("") && pwd != null && !pwd.equals("")) {
                    promptDialog.showLoading("正在登录");
                    checkLoginTask task = new checkLoginTask(email, pwd);
                    task.execute();
                }
            }

        });

        img_del = findViewById(R.id.img_del);
        img_del.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                phoneText.setText("");
                pwdText.setText("");
                img_del.setVisibility(View.GONE);
            }
        });

        tv_login_sms = findViewById(R.id.tv_login_sms);
        tv_login_sms.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, LoginBySmsActivity.class);
                startActivity(intent);
            }
        });

        tv_forget_pwd = findViewById(R.id.tv_forget_pwd);
        tv_forget_pwd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, UserFindPwdActivity.class));
            }
        });

        // The QQ SDK instance is built with the app id taken from string resources.
        mTencent = Tencent.createInstance(getString(R.string.acct_qq_app_id), getApplicationContext());
        baseUIListener = new BaseUiListener();
        img_qq = findViewById(R.id.img_qq);
        img_qq.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the "all" scope; the result comes back through onActivityResult to
                // baseUIListener.
                mTencent.login(LoginActivity.this, "all", baseUIListener);
            }
        });

        // Prefills from the login that was saved locally; with no saved login the fields stay
        // empty and no text watcher is attached.
        DBManager db = new DBManager(this);
        User user = db.queryLogin();

        if (user != null) {
            phoneText.setText(user.getPhone());
            // A saved password that contains "***_" is not put into the field, so the user must
            // type one.
            if (user.getPassword() != null && user.getPassword().indexOf("***_") == -1) {
                pwdText.setText(user.getPassword());
            }
            if (user.getPhone() != null && !"".equals(user.getPhone())) {
                img_del.setVisibility(View.VISIBLE);
            }
            phoneText.addTextChangedListener(editclick); //监听输入框，若有历史账号则显示删除按钮
        }
    }

    private TextWatcher editclick = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any change to the phone field shows the delete button; only clicking that button
            // hides it again.
            if (img_del != null) {
                img_del.setVisibility(View.VISIBLE);
            }

        }
    };

    //设置沉浸式效果
    public void setStatusBar() {
        // On API 19–20 the status bar is made translucent. On 21+ that flag is cleared again, and
        // the layout extends under a status bar made fully transparent.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * 自定义监听器实现IUiListener接口后，需要实现的3个方法
     * onComplete完成 onError错误 onCancel取消
     */
    private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
            // A null or empty JSON reply is logged and ignored, so the user stays on this screen.
            if (null == response) {
                LogUtils.d("返回为空" + "---登录失败");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                LogUtils.d("返回为空" + "---登录失败");
                return;
            }
            LogUtils.d("登录成功");
            doComplete((JSONObject)response);
		}

        /**
         * The token must be set before getUserInfo, because that method reads it back through
         * getQQToken.
         */
        protected void doComplete(JSONObject values) {
            initOpenIdAndToken(values);
            getUserInfo();

        }

		@Override
		public void onError(UiError e) {
			LogUtils.d("onError: " + e.errorDetail);
		}

		@Override
		public void onCancel() {
			LogUtils.d("onCancel ");
		}
    }

    private void initOpenIdAndToken(JSONObject jsonObject) {
        try {

            // All three values are read before anything is set, so a missing key leaves the
            // Tencent instance unchanged.
            String openID = jsonObject.getString("openid");
            String access_token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            mTencent.setOpenId(openID);
            mTencent.setAccessToken(access_token, expires);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void getUserInfo() {
        QQToken qqToken = mTencent.getQQToken();
        mInfo = new UserInfo(this, qqToken);
        mInfo.getUserInfo(new IUiListener() {

            @Override
            public void onComplete(Object o) {
                JSONObject jb =  (JSONObject) o;
                LogUtils.d("qq登录 jb:" + jb.toString());
                // A missing nickname leaves name null and shows an error toast. If only the avatar
                // is missing, figureurl stays "" and login goes on.
                String name = null;
                String figureurl = "";
                try {
                    name = jb.getString("nickname");
                    figureurl =  jb.getString("figureurl_qq_2");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(name == null) {
                    Toast.makeText(LoginActivity.this, "无法获取用户信息", Toast.LENGTH_SHORT).show();
                }else {

                    Intent intent = new Intent(LoginActivity.this, com.belranor.ling.service.MainService.class);
                    intent.setAction("userAction");
                    intent.putExtra("method", 23);
                    intent.putExtra("nick", name);
                    intent.putExtra("figureurl", figureurl);
                    // From Android 8.0 the service is started with startForegroundService; older
                    // versions use startService.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  //android8.0以上必须以下方法启动service
                        startForegroundService(intent);
                    }else {
                        startService(intent);
                    }
                    finish();
                }
            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding the QQ login result would never reach baseUIListener.
        Tencent.onActivityResultData(requestCode, resultCode, data,baseUIListener);
    }
}
