/*
 * Requests a password-reset SMS code for a typed phone number, then opens UserSetPwdActivity with
 * that phone and the typed code. Tapping send starts getDataTask, which asks the server for a code
 * and sets smsSent when the reply code is 1. The same tap starts a one-second Timer countdown that
 * allows sending again when it reaches zero. The reset button accepts one click per second and
 * needs a numeric code and smsSent set before it moves on. The typed code is not compared with
 * anything on this screen.
 */
package com.belranor.ling.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFindPwdActivity extends Activity {

	private EditText phoneText;
	private RelativeLayout goBack;
	private Button reg;
	private TextView tv_policy,tv_sendsms,tv_sendsms2;
	private Timer time;
	private EditText et_sms;

	private PromptDialog promptDialog;
	/**
	 * True when a send tap may start a request; cleared on the tap and set again on an empty phone
	 * or when the countdown ends.
	 */
	private boolean dian = true;
	private String phone;
	/**
	 * Seconds left in the countdown; put back to 60 when it reaches zero.
	 */
	private int i = 60;
	private boolean smsSent; // whether a code was sent; only the server knows the code and checks the typed one
	/**
	 * Time of the last accepted reset click; 0 means none yet, so the first click always passes.
	 */
	private long clickTime = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_find_pwd);
        
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder()
        .touchAble(true)
        .round(3)
        .loadingDuration(3000);
       
        goBack = findViewById(R.id.rl_goback);
        
        goBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        phoneText = findViewById(R.id.et_phone);
        phoneText.setInputType(InputType.TYPE_CLASS_PHONE);
        et_sms = findViewById(R.id.et_mama);
        tv_sendsms2 = findViewById(R.id.tv_sendsms2);
        tv_sendsms = findViewById(R.id.tv_sendsms);
        tv_sendsms.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// While dian is false, extra taps do nothing, so only one task and one timer run
				// during a countdown.
				if (dian){
					dian = false;
					phone = phoneText.getText().toString();
					if (phone == null || phone.trim().equals("")){
						Toast.makeText(UserFindPwdActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
						dian = true;
						return;
					}else{
						tv_sendsms2.setVisibility(View.VISIBLE);
						tv_sendsms.setText("秒后可再次发送");
						tv_sendsms.setTextColor(getResources().getColor(R.color.colorGrayMenu));
						new getDataTask().execute();
						time = new Timer();
						// With delay 0 and period 1000, the first tick shows 60 at once; each tick
						// posts the current value and then decrements it.
						time.schedule(new TimerTask() {
							@Override
							public void run() {
								LogUtils.d("i "+i);
								runOnUiThread(new Runnable() {     // UI thread
									@Override
									public void run() {
										tv_sendsms2.setText(Integer.toString(i--));
									}
								});
								if (i == 0){
									runOnUiThread(new Runnable() {     // UI thread
										@Override
										public void run() {
											tv_sendsms.setText("发送验证码");
											tv_sendsms.setTextColor(getResources().getColor(R.color.colorPrimary));
											tv_sendsms2.setVisibility(View.INVISIBLE);
											dian = true;
											i = 60;
										}
									});
									// Cancelling stops further ticks, while the posted runnable
									// restores the label, dian and i on the UI thread.
									time.cancel();
								}
							}
						}, 0, 1000);
					}
					
					// The phone field can no longer take focus, so the number that was sent stays
					// the one passed on later.
					phoneText.setFocusable(false);
					et_sms.setFocusable(true);

				}
			}
		});
        reg = findViewById(R.id.btn_reg);
        reg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				long now = System.currentTimeMillis();
				// Example: clicks at 1000 ms and 1600 ms differ by 600, so the second is refused
				// and clickTime stays 1000.
				if (clickTime > 0 && (now - clickTime) < 1000) {
					Toast.makeText(UserFindPwdActivity.this, "操作太频繁", Toast.LENGTH_SHORT).show();
					return;
				}else{
					clickTime = now;
				}
				if ("".equals(et_sms.getText().toString())){
					Toast.makeText(UserFindPwdActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
				}else{
					int rand;
					try {
						// Non-digit or too-long text fails here. Leading zeros are lost, so "0123"
						// is passed on as "123".
						rand = Integer.parseInt(et_sms.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(UserFindPwdActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
						return;
					}
					// smsSent is only true after a server reply whose code was 1.
					if (!smsSent){
						Toast.makeText(UserFindPwdActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
					}else{
						// the server checks the typed code when the new password is set
						Intent intent = new Intent(UserFindPwdActivity.this,UserSetPwdActivity.class);
						intent.putExtra("rand",""+rand);
						intent.putExtra("phone", phone);
						startActivity(intent);
						finish();
					}
				}
			}
		});


    }

	@Override
	protected void onPause() {
		super.onPause();
	}

    private class getDataTask extends AsyncTask<Void, Void, String> {
		int code = -1;

		@Override
		protected String doInBackground(Void... params) {
			// OkGo's execute with a callback returns before the reply, so the loop below waits for
			// the callback to set code.
			OkGo.<String>get(Constant.SERVER_HOST + "/mobile/user/setPwdSendSms.html?key="+Constant.key+"&phone"+"="+phone).execute(new StringCallback(){
				@Override
				public void onSuccess(String body, Call call, Response response) {
					if (body != null){
						LogUtils.d("发短信返回:"+body);
						try
						{
							JSONObject jsonObject = new JSONObject(body);
							// A JSON parse failure leaves code at -1.
							code = (Integer)jsonObject.get("code");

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

			int count = 0;
			// 最多等待20秒服务器返回结果
			while (count < 20 && code <= -1) {
				try {
					// 每秒检测一次
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String backStr) {
			// Only code 3 shows a message, saying the user does not exist; other codes show
			// nothing.
			if (code == 3){
				Toast.makeText(UserFindPwdActivity.this, "该用户不存在", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(backStr);
		}
	}



}
