/*
 * Second step of changing the account phone number: the user types a new number, requests an SMS
 * code for it, enters the code, and submits it along with the old phone and old code from the
 * launching intent. A send tap runs getDataTask, which posts the new number and records in smsSent
 * whether the server answered code 1. A Timer meanwhile counts down 60 seconds before another send
 * is allowed. Submitting runs registerTask, which posts everything to the update endpoint; on code
 * 1 it rewrites the stored login with the new number, asks MainService to act, and closes the
 * screen. Each task blocks its background thread polling a field that the network callback fills
 * in.
 */
package com.belranor.ling.activity.set;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.database.DBManager;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.User;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneSms2Activity extends AppCompatActivity {

    private RelativeLayout goBack;
    private EditText et_sms;
    private Button reg;
    private TextView tv_sendsms;
    /**
     * New number captured when the send button is tapped; the submit passes this value on, not
     * whatever the text field holds later.
     */
    private String phone;
    private TextView tv_sendsms2;
    /**
     * Gate for the send button: false from a tap until the countdown ends or the number turns out
     * to be blank.
     */
    private boolean dian = true;
    private Timer time;
    /**
     * Seconds left in the resend countdown; decremented on the UI thread and set back to 60 when
     * the countdown ends.
     */
    private int i = 60;
    private PromptDialog promptDialog;
    private InputMethodManager imm;
    /**
     * Time of the last accepted submit tap, used to refuse taps under two seconds apart; zero
     * means no tap has been accepted yet.
     */
    private long clickTime =0;
    private EditText phoneText;
    private Button btLogin;
    /**
     * Old number and old code from the first step's intent, sent unchanged to the update endpoint
     * alongside the new pair.
     */
    private String oldRand;
    private String oldPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_change_phone_sms2);
        Intent intent = getIntent();
        oldPhone=intent.getStringExtra("phone");
        oldRand=intent.getStringExtra("rand");

        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);


        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        goBack = (RelativeLayout) findViewById(R.id.rl_goback);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        phoneText = (EditText) findViewById(R.id.et_phone);
        phoneText.setInputType(InputType.TYPE_CLASS_PHONE);


        et_sms =(EditText) findViewById(R.id.et_mama);
        et_sms.setInputType(InputType.TYPE_CLASS_PHONE);

        tv_sendsms2 =(TextView) findViewById(R.id.tv_sendsms2);
        tv_sendsms =(TextView) findViewById(R.id.tv_sendsms);

        tv_sendsms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dian){
                    dian = false;
                    phone = phoneText.getText().toString();
                    // Only a non-blank number starts the request and the countdown; otherwise the
                    // else branch sets dian back to true so another tap works after the toast.
                    if(phone != null && !phone.trim().equals("")){
                        tv_sendsms2.setVisibility(View.VISIBLE);
                        tv_sendsms.setText("秒后可再次发送");
                        tv_sendsms.setTextColor(getResources().getColor(R.color.colorGrayMenu));
                        getDataTask getDataTask = new getDataTask();
                        getDataTask.execute();
                        time= new Timer();
                        // Fires at once and then every 1000 ms. Each tick posts a decrement to the
                        // UI thread, so the label reads 60, 59, and so on. When the timer thread
                        // sees i at 0, it posts the reset that restores the label, reopens dian
                        // and sets i back to 60, then cancels this timer.
                        time.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                LogUtils.d("i "+i);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv_sendsms2.setText(Integer.toString(i--));
                                    }
                                });
                                if(i == 0){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tv_sendsms.setText("发送验证码");
                                            tv_sendsms.setTextColor(getResources().getColor(R.color.colorPrimary));
                                            tv_sendsms2.setVisibility(View.INVISIBLE);
                                            dian =true;
                                            i=60;
                                        }
                                    });
                                    time.cancel();
                                }
                            }
                        },0,1000);
                        // Locks the number field while a code is pending; tapping the field makes
                        // it focusable again through the listener below.
                        phoneText.setFocusable(false);

                        et_sms.setFocusable(true);
                    }else {
                        dian = true;
                        Toast.makeText(ChangePhoneSms2Activity.this,"手机号不能为空",Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        // Restores focusability, enabled state and touch focus together, then requests focus so
        // the user can edit the number again.
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneText.setFocusable(true);
                phoneText.setEnabled(true);
                phoneText.setFocusableInTouchMode(true);
                phoneText.requestFocus();
            }
        });

        reg = (Button) findViewById(R.id.btn_reg);
        reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long now = System.currentTimeMillis();
                // Example: taps at 10000 ms and 11500 ms differ by 1500, under 2000, so the second
                // is refused and clickTime stays at 10000.
                if(clickTime > 0 && now - clickTime < 2000 ){
                    Toast.makeText(ChangePhoneSms2Activity.this,"操作太频繁",Toast.LENGTH_SHORT).show();
                }else {
                    clickTime = now;
                    if ("".equals(et_sms.getText().toString())) {
                        Toast.makeText(ChangePhoneSms2Activity.this,"请输入验证码",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int rand;
                    try {
                        // Parsed only to reject non-numeric input; the raw text, not rand, is what
                        // registerTask sends.
                        rand = Integer.parseInt(et_sms.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(ChangePhoneSms2Activity.this,"验证码错误",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // smsSent only says a code was sent for the number; whether the typed code
                    // matches is decided by the server during the update.
                    if(!smsSent){
                        Toast.makeText(ChangePhoneSms2Activity.this,"验证码错误",Toast.LENGTH_SHORT).show();
                    }else {
                        promptDialog.showLoading("正在提交");
                        // Hands over the number captured at send time, so edits made to the field
                        // after sending are not submitted.
                        registerTask registerTask = new registerTask(phone);
                        registerTask.execute();
                    }
                }
            }
        });

        }
    private boolean smsSent; // whether a code was sent; only the server knows the code and checks the typed one
    /**
     * Posts key and the new number to the send-SMS endpoint. code starts at -1 so the polling loop
     * can tell "no reply yet" from any parsed server reply.
     */
    private class getDataTask extends AsyncTask<Void, Void, String> {
        int code =-1;
        @Override
        protected String doInBackground(Void... voids) {

            LogUtils.d("调用服务端方法："+Constant.SERVER_HOST+"/mobile/user/registerSendSms.html");
            OkGo.<String>post(Constant.SERVER_HOST+"/mobile/user/registerSendSms.html")
                    .params("key", Constant.key)//
                    .params("phone", phone)//
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String body, Call call, Response response) {
                            if (body != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(body);
                                    // If the body is not JSON or has no code, the JSONException is
                                    // printed and code stays at -1, so the loop below waits its
                                    // full 20 seconds.
                                    code = (int)  jsonObject.get("code");
                                    smsSent = code == 1;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                        }
                    });
            // wait up to 20 seconds for the callback to set the code
            for (int i = 0; i < 20 ;i++) {
                if(code > -1){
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
        protected void onPostExecute(String s) {
          // Code 3 is reported as the number already being registered; other codes show nothing
          // here, and the countdown keeps running either way.
          if(code==3){
              Toast.makeText(ChangePhoneSms2Activity.this,"该手机号已注册过",Toast.LENGTH_SHORT).show();
          }
            super.onPostExecute(s);
        }
    }
    /**
     * Submits the change. result stays null until the callback reads msg, which ends the polling
     * loop; code stays 0 unless the server sends one, so a timeout shows as failure in
     * onPostExecute.
     */
    private class registerTask extends AsyncTask<Void, Void, String> {
        String result =null;
        int code =0;
        String phone;
        public registerTask(String phone){
            this.phone = phone;
        }
        @Override
        protected String doInBackground(Void... voids) {
            LogUtils.d("调用服务端方法："+Constant.SERVER_HOST+"/mobile/user/updateUserPhone.html");
            OkGo.<String>post(Constant.SERVER_HOST+"/mobile/user/updateUserPhone.html")
                    .tag(this)
                    .params("key",Constant.key)
                    .params("phone", phone)//
                    .params("rand", et_sms.getText().toString())//
                    .params("oldPhone",oldPhone)//
                    .params("oldRand",oldRand)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String body, Call call, Response response) {

                            LogUtils.d("回调成功:"+body);

                            if (body != null) {
                                try {
                                    JSONObject dataJson = new JSONObject(body);
                                    // If code parses but msg does not, code is already set while
                                    // result stays null, so the loop still waits all 20 seconds
                                    // before onPostExecute sees the code.
                                    code = (int)  dataJson.get("code");
                                    String msg= (String) dataJson.get("msg");
                                    result = msg;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                //修改成功后把新手机号写入本地登录信息
                                if (code == 1) {
                                    // Reads the stored login first so its password and both
                                    // jiguang values carry over. It then deletes that login and
                                    // adds it back under the new number.
                                    DBManager md = new DBManager(ChangePhoneSms2Activity.this);
                                    User login = md.queryLogin();
                                    md.deleteLogin();
                                    md.addLogin(phone, login.getPassword(), login.getJiguang_username(), login.getJiguang_password());
                                }
                            }

                        }

                        @Override
                        public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                        }
                    });

            // wait up to 20 seconds for the callback to set the result
            for (int i = 0; i < 20 ;i++) {
                if(result != null){
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            if(code==1){
                LogUtils.d("注册结果："+result);
                promptDialog.showSuccess("修改成功");

                // On success, sends MainService an intent with action userAction and method 215;
                // on API 26 and above the service is started as a foreground service.
                Intent intent = new Intent(ChangePhoneSms2Activity.this, MainService.class);
                intent.setAction("userAction");
                intent.putExtra("method",215);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }

                // Leaves this screen; the first step already finished itself after launching this
                // one, so the user goes back to whatever was open before it.
                finish();
            }else {
                promptDialog.showError("更换失败");
            }

            super.onPostExecute(s);
        }
    }
}
