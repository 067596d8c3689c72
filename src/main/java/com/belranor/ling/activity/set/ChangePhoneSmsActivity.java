/*
 * First step of changing the account phone number, proving control of the current number before a
 * new one is entered. The current number from User.getInstance() is shown masked. A send tap runs
 * getDataTask to request a code for that number and starts a 60-second resend countdown. The next
 * button checks that the typed code is numeric and that a send succeeded. It then passes the
 * current number and the typed code to ChangePhoneSms2Activity as phone and rand and finishes,
 * leaving the server to check the code during the final update.
 */
package com.belranor.ling.activity.set;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.User;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneSmsActivity extends Activity implements View.OnClickListener {
    private RelativeLayout back;
    private EditText et_sms;
    private Button btn_next;
    private TextView tv_sendsms;
    /**
     * Current number, set on the send tap and forwarded as the phone extra; smsSent can only be
     * true after a send, so this is set whenever it is forwarded.
     */
    private String phone;
    private TextView tv_sendsms2;
    private boolean dian = true;
    private Timer time;
    /**
     * Seconds left in the resend countdown; decremented on the UI thread and reset to 60 when it
     * ends.
     */
    private int i = 60;
    private PromptDialog promptDialog;
    private InputMethodManager imm;
    /**
     * Time of the last accepted next tap; taps within one second of it are refused.
     */
    private long clickTime =0;
    private TextView phoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_change_phone_sms);
        back =  (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        btn_next = (Button) findViewById(R.id.btn_next);

        btn_next.setOnClickListener(this);

        phoneText = (TextView) findViewById(R.id.et_phone);
        // Masks the number: when the split gives more than seven pieces, the first three and last
        // two pieces frame six asterisks. Shorter numbers leave the view's text as the layout set
        // it.
        if (User.getInstance() != null) {
            String[] phoneStrs = User.getInstance().getPhone().split("");
            LogUtils.d("phoneStrs length:" + phoneStrs.length);
            if (phoneStrs.length > 7)
                phoneText.setText(phoneStrs[0] + phoneStrs[1] + phoneStrs[2] + "******" + phoneStrs[phoneStrs.length - 2] + phoneStrs[phoneStrs.length - 1]);
        }
        et_sms =(EditText) findViewById(R.id.et_mama);
        et_sms.setInputType(InputType.TYPE_CLASS_PHONE);

        tv_sendsms2 =(TextView) findViewById(R.id.tv_sendsms2);
        tv_sendsms =(TextView) findViewById(R.id.tv_sendsms);

        tv_sendsms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dian){
                    dian = false;
                    // The number comes from the logged-in user rather than a text field, so this
                    // step can only send a code to the current number.
                    phone = User.getInstance().getPhone();
                    if(phone != null && !phone.trim().equals("")){
                        tv_sendsms2.setVisibility(View.VISIBLE);
                        tv_sendsms.setText("秒后可再次发送");
                        tv_sendsms.setTextColor(getResources().getColor(R.color.colorGrayMenu));
                        getDataTask getDataTask = new getDataTask();
                        getDataTask.execute();
                        time= new Timer();
                        // Same countdown as the second step: an immediate tick, then one tick per
                        // second, with each decrement posted to the UI thread. When i reaches 0
                        // the send label, colour and gate are restored, i is reset and the timer
                        // is cancelled.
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

                        et_sms.setFocusable(true);
                    }else {
                        Toast.makeText(ChangePhoneSmsActivity.this,"手机号不能为空",Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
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
    public void onClick(View view) {
            switch (view.getId()) {
            case R.id.btn_next:
                long now = System.currentTimeMillis();
                // Example: a tap 500 ms after an accepted one is under 1000, so it gets the toast
                // and clickTime keeps the earlier value.
                if(clickTime > 0 && now - clickTime < 1000 ){
                    Toast.makeText(ChangePhoneSmsActivity.this,"操作太频繁",Toast.LENGTH_SHORT).show();
                }else {
                    clickTime = now;
                    if ("".equals(et_sms.getText().toString())) {
                        Toast.makeText(ChangePhoneSmsActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                    } else {
                        int rand;
                        try {
                            // rand+"" below turns the parsed int back into text, so input such as
                            // 0123 is forwarded as 123.
                            rand = Integer.parseInt(et_sms.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
                            // Leaves the switch at once, so no activity is started for non-numeric
                            // input.
                            break;
                        }
                        if(!smsSent){
                            Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
                        }else {
                            // the typed code goes on to the phone update, where the server checks it
                            Intent intent = new Intent(this, ChangePhoneSms2Activity.class);
                            intent.putExtra("phone",phone);
                            intent.putExtra("rand",rand+"");
                            startActivity(intent);
                            // Removing this step means going back from the second screen skips it.
                            finish();
                        }
                    }
                }
                break;
            default:
        }
    }
    private boolean smsSent; // whether a code was sent; only the server knows the code and checks the typed one
    /**
     * Requests a code for the current number with a GET whose key and phone are joined into the
     * query string; code starts at -1 so the loop stops as soon as any reply is parsed.
     */
    private class getDataTask extends AsyncTask<Void, Void, String> {

        int code =-1;
        @Override
        protected String doInBackground(Void... voids) {

            LogUtils.d("调用服务端方法："+Constant.SERVER_HOST+"/mobile/user/setPwdSendSms.html");
            OkGo.<String>get(Constant.SERVER_HOST+"/mobile/user/setPwdSendSms.html?key="+Constant.key+"&phone="+phone)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String body, Call call, Response response) {
                            if (body != null) {
                                LogUtils.d("发短信返回");
                                try {
                                    JSONObject jsonObject = new JSONObject(body);
                                    code = (int)  jsonObject.get("code");
                                    // Only code 1 counts as sent; any other parsed code sets
                                    // smsSent false, and a parse failure leaves it as it was.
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
            super.onPostExecute(s);
        }
    }
}
