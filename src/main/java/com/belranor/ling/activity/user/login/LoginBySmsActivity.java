/*
 * First step of SMS login: collects a phone number, asks the server to send a code and, when the
 * server answers 1, opens LoginBySms2Activity with that number. The activity registers itself with
 * BaseApplication under "LoginBySmsActivity", so the second screen can destroy it after a
 * successful login. getDataTask sends a GET whose callback fills two fields, polls them from its
 * background thread for up to 20 seconds, and then reacts on the UI thread in onPostExecute.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;
import com.belranor.ling.BaseApplication;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.squareup.picasso.Picasso;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信登录
 */



public class LoginBySmsActivity extends AppCompatActivity {

    private PromptDialog promptDialog;
    private RelativeLayout goBack;
    private EditText phoneText;
    private Button reg;
    /**
     * Copied from the EditText on each tap of btn_reg and trimmed by getDataTask before it is
     * sent.
     */
    private String phone;
    private ImageView img_bg;
    private InputMethodManager imm;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login_sms);
        img_bg = (ImageView) findViewById(R.id.img_bg);
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        Picasso.with(this).load(Constant.SERVER_FILE_HOST+"/files/images/moren/bg_login_sms.jpg").resize(width,height).into(img_bg);

        //活动管理集合
        BaseApplication.addDestoryActivity(this, "LoginBySmsActivity");
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        goBack = (RelativeLayout) findViewById(R.id.rl_goback);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        phoneText = (EditText) findViewById(R.id.et_phone);
        phoneText.setInputType(InputType.TYPE_CLASS_PHONE);
        // A tap makes the field focusable, enables it and requests focus.
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneText.setFocusable(true);
                phoneText.setEnabled(true);
                phoneText.setFocusableInTouchMode(true);
                phoneText.requestFocus();
            }
        });
        //发送
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(1000);
        reg = (Button) findViewById(R.id.btn_reg);
        reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phone = phoneText.getText().toString();
                // Only the exact empty string is rejected. Text made only of spaces passes this
                // check and is then sent trimmed, as an empty phone number.
                if("".equals(phone)){
                    Toast.makeText(LoginBySmsActivity.this,"请输入有效的手机号",Toast.LENGTH_SHORT).show();
                }else{
                    // The dialog stays up until getDataTask.onPostExecute dismisses it.
                    promptDialog.showLoading("正在发送");
                    new getDataTask().execute();
                }

            }
        });
        setStatusBar();
    }

    /**
     * Same status-bar treatment as the code-entry screen: a translucent bar on API 19 and 20, and
     * a transparent bar with content drawn behind it on API 21 and later.
     */
    public void setStatusBar(){
        if(Build.VERSION.SDK_INT>=19){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if(Build.VERSION.SDK_INT>=21){
            View decorView = getWindow().getDecorView();
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

        }
    }

    //发送短信验证码
    private class getDataTask extends AsyncTask<Void, Void, String> {

        /**
         * -1 means no answer yet. onSuccess stores the server's code and onError stores 0, and
         * either ends the wait below.
         */
        int str = -1;
        String msg = null;
        @Override
        protected String doInBackground(Void... params) {

            GetRequest request = OkGo.get(Constant.SERVER_HOST + "/mobile/user/setPwdSendSms.html")
                    .params("key", Constant.key)
                    .params("phone", phone.trim());
            request.execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    if(s!=null){
                        LogUtils.d("发送验证码返回 s："+s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            str = (int) jsonObject.get("code");
                            msg = jsonObject.getString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    msg = "发送失败，请稍后重试";
                    str = 0;
                }
            });
            //最多等待20秒返回结果
            for(int i = 0 ;i< 20;i++){
                // Waits one second per try for at most 20 tries, and ends early once a callback
                // has replaced -1.
                if(str>-1){
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            return null;
        }
        @Override
        protected void onPostExecute(final String backStr) {
            // Dismissed before any outcome is handled, so the overlay also closes after a timeout.
            promptDialog.dismiss();
            // A failure message, from the server or from onError, is shown only when the code is
            // not 1.
            if(str!=1&&msg!=null){
                Toast.makeText(LoginBySmsActivity.this,msg,Toast.LENGTH_SHORT).show();
            }
            if(str == 1){
                Intent intent = new Intent(LoginBySmsActivity.this,LoginBySms2Activity.class);
                // Reads the field's current text again here rather than using phone, and passes it
                // as the "phone" extra that the next screen requires.
                intent.putExtra("phone",phoneText.getText().toString());
                startActivity(intent);
            }
            super.onPostExecute(backStr);

        }
    }


}
