/*
 * Completes registration by setting a password. It reads the phone and user_id from the
 * verification step, checks that both password fields match and the first is not empty, then posts
 * them in registerTask. On a response with code 1 it starts MainService with action "userAction",
 * method 21 and the phone and password, using a foreground start from Android O on, and then
 * closes. On creation it also asks BaseApplication to destroy the activities registered under the
 * earlier login and registration screen names.
 */
package com.belranor.ling.activity.user.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.BaseApplication;
import com.belranor.ling.R;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.squareup.picasso.Picasso;

import java.util.Timer;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *   第三步：设置密码
 */
public class RegisterSetPwdActivity extends AppCompatActivity {

    private Button reg;
    private Timer time;
    private InputMethodManager imm;
    private String       phone;
    /**
     * Server-side id of the registering user, taken from the Intent; it is 0 if the extra is
     * missing.
     */
    private int user_id;
    private boolean dian = true;
    private ImageView img_bg;
    private EditText pwdText;
    private EditText pwdText2;

    //防止点击太频繁
    private long clickTime = 0L;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_register_setpwd);
        img_bg = (ImageView) findViewById(R.id.img_bg);
        //获取当前屏幕的大小
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // The background is resized to the default display's reported size so the image fills the
        // screen.
        Picasso.with(this).load(Constant.SERVER_FILE_HOST+"/files/images/moren/bg_register_setpwd.jpg").resize(width,height).into(img_bg);

        Intent intent=getIntent();
        phone = intent.getStringExtra("phone");
        user_id = intent.getIntExtra("user_id",0);
        LogUtils.d("设置密码启动 phone:"+phone);
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        pwdText= (EditText) findViewById(R.id.et_pwd);
        pwdText2= (EditText) findViewById(R.id.et_pwd2);
        // Both fields are set to masked text input, and their click listeners reapply the same
        // input type on every tap.
        pwdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pwdText2.setTransformationMethod(PasswordTransformationMethod.getInstance());

        pwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

        pwdText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

        //注册按钮
        reg=(Button)findViewById(R.id.btn_reg);
        // Accepted clicks are at least 2000 ms apart. With one accepted at t=1000, a click at
        // t=2500 only shows a toast and one at t=3000 is accepted. The very first click always
        // passes because clickTime starts at 0, and clickTime is updated even when validation then
        // fails.
        reg.setOnClickListener(new View.OnClickListener() {
            @Override
                  public void onClick(View view){
                long now=System.currentTimeMillis();
                //2秒内不能重复点击
                if(clickTime>0&&((now-clickTime)<2000)){
                    Toast.makeText(RegisterSetPwdActivity.this,"操作太频繁",Toast.LENGTH_SHORT).show();
               }else{
                    clickTime = now;
                    String pwd = pwdText.getText().toString();
                    String pwd2 = pwdText2.getText().toString();
                    // Only the first field is checked for emptiness. An empty second field with a
                    // non-empty first one is reported as a mismatch.
                    if("".equals(pwd)){
                        Toast.makeText(RegisterSetPwdActivity.this,"密码不能为空",Toast.LENGTH_SHORT).show();
                    }else if(!pwd.equals(pwd2)){
                        Toast.makeText(RegisterSetPwdActivity.this,"两次密码不一样",Toast.LENGTH_SHORT).show();
                    }else{
                        //设置密码
                        new registerTask(pwd).execute();
                    }
               }
            }
        });

        //设置状态栏透明
        setStatusBar();

        //清空过程activity
        BaseApplication.destoryActivity("LoginActivity");
        // The earlier screens are closed by the names they registered under, here and in
        // RegisterSendSmsActivity.
        BaseApplication.destoryActivity("RegisterActivity");
        BaseApplication.destoryActivity("RegisterSendSmsActivity");


    }

    /**
     * Same status bar handling as in the verification step: translucent on KitKat, a transparent
     * drawn status bar from API 21.
     */
    public void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            android.view.Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //添加Flag把状态栏设为可绘制模式
            window.setStatusBarColor(Color.TRANSPARENT);
            //设置状态栏颜色为透明，SDK>=21方可使用
        }
    }

    //设置密码事件，成功后启动后台服务登录
    private class registerTask extends AsyncTask<Void, Void, String> {
        /**
         * str doubles as the signal that a callback has run. code stays 0 until a response has
         * been parsed.
         */
        String str = null;
        int code = 0;
        String pwd;
        /**
         * Keeps the password validated at click time; after success it is also handed to
         * MainService.
         */
        public registerTask(String password){
            this.pwd=password;
        }

        @Override
        protected String doInBackground(Void... params) {
            LogUtils.d("调用服务端方法："+Constant.SERVER_HOST+"/mobile/user/registerSetPwd.html");
            // Sends the phone, the password and the user_id received from the verification step.
            OkGo.<String>post(Constant.SERVER_HOST+"/mobile/user/registerSetPwd.html")
                    .tag(this)
                    .params("phone",phone)
                    .params("pwd",pwd)
                    .params("user_id",user_id)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.d("设置密码回调成功:"+s);
                            if (s != null) {
                                try {
                                    JSONObject dataJson = new JSONObject(s);
                                    code = (Integer) dataJson.get("code");
                                    str = (String)dataJson.get("msg");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    code = 0;
                                    str = "设置密码失败";
                                }
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // A network failure sets only the message, so code stays 0 and the
                            // failure path runs.
                            str = "设置密码失败";
                        }

                        @Override
                        public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                        }
                    });
            //等待回调结果，最多等待20秒
            for (int i = 0; i < 20; i++) {
                // Checks once a second, up to 20 times, for a result. With no callback by then,
                // str is still null.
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

        @Override
        protected void onPostExecute(String backStr) {
            super.onPostExecute(backStr);
            // When no message arrived, the fallback text is shown, so the toast never receives
            // null.
            if(code!=1){
                Toast.makeText(RegisterSetPwdActivity.this,str != null ? str : "设置密码失败",Toast.LENGTH_SHORT).show();
            }else{
                LogUtils.d("设置密码结果："+str);
                //启动后台服务登录
                Intent intent = new Intent(RegisterSetPwdActivity.this, MainService.class);
                intent.setAction("userAction");
                // The service gets the action, method code 21 and the credentials in plain extras.
                intent.putExtra("method",21);
                intent.putExtra("phone",phone);
                intent.putExtra("pwd",pwd);
                // From API 26 the service is started with startForegroundService, and on older
                // versions with startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                //原有activity结束
                finish();
                finish();
            }
        }
    }
}
