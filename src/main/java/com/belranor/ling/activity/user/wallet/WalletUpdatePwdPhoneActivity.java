/*
 * Lets the user prove control of their stored phone number with an SMS code before changing the
 * wallet pay password. Tapping the send label starts a background task that requests a code from
 * the server and, at the same moment, a 60-second on-screen countdown. The dian flag blocks
 * further sends until that countdown ends. The task's reply sets smsSent and code. The confirm
 * button accepts at most one attempt every 5 seconds, needs numeric input and a sent code, and
 * then hands the typed code to WalletUpdatePwdPhone2Activity.
 */
package com.belranor.ling.activity.user.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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

public class WalletUpdatePwdPhoneActivity extends Activity {

	private RelativeLayout goBack;
	/**
	 * tv_sendsms is the tappable send label; tv_sendsms2 shows the remaining seconds while the
	 * countdown runs.
	 */
	private TextView tv_sendsms, tv_sendsms2,tv_policy;// 手机验证码按钮
	private PromptDialog promptDialog;
	private String phone;

	private EditText et_sms;// 验证码
	private Button reg;
	private TextView phoneText;

	private boolean smsSent; // whether a code was sent; only the server knows the code and checks the typed one

	/**
	 * Becomes false on a send tap and true again only when the countdown reaches zero, so repeated
	 * taps start no second request or timer.
	 */
	private boolean dian = true;
	private Timer time;
	/**
	 * Seconds left in the countdown; it is reset to 60 when the countdown finishes.
	 */
	private int i = 60;

	/**
	 * 点击上次时间
	 */
	private long clickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallet_updatepwd_phone);
		promptDialog = new PromptDialog(this);
		promptDialog.getDefaultBuilder().touchAble(true).round(3)
				.loadingDuration(3000);
		goBack = (RelativeLayout) this.findViewById(R.id.rl_goback);
		goBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		phoneText = (TextView) this.findViewById(R.id.et_phone);
		phoneText.setText(User.getInstance().getPhone());
		et_sms = (EditText) this.findViewById(R.id.et_mama);
		tv_sendsms2 = (TextView) this.findViewById(R.id.tv_sendsms2);
		tv_sendsms = (TextView) this.findViewById(R.id.tv_sendsms);
		tv_sendsms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dian) {
					dian = false;
					// 手机号码
					phone = phoneText.getText().toString();
					if (phone != null && !phone.trim().equals("")) {
						tv_sendsms2.setVisibility(View.VISIBLE);
						tv_sendsms.setText("秒后可再次发送");
						tv_sendsms.setTextColor(getResources().getColor(
								R.color.colorGrayMenu));
						// The request runs in the background while the countdown starts right
						// away, so the countdown does not wait for the server's reply.
						new getDataTask().execute();
						time = new Timer();
						// With no delay and a 1000 ms period, the first tick shows 60 at once.
						// Each tick shows the current value and then decrements it, so the display
						// counts down one step per second.
						time.schedule(new TimerTask() {
							@Override
							public void run() {
								LogUtils.d("i " + i);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										tv_sendsms2.setText(Integer.toString(i--));
									}
								});
								if (i == 0) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											tv_sendsms.setText("发送验证码");
											tv_sendsms
													.setTextColor(getResources().getColor(
															R.color.colorPrimary));
											tv_sendsms2
													.setVisibility(View.INVISIBLE);
											dian = true;
											i = 60;
										}
									});

									// Stops further ticks; the next send tap creates a new Timer.
									time.cancel();
								}
							}
						}, 0, 1000);
					} else {
						Toast.makeText(WalletUpdatePwdPhoneActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		reg = (Button) this.findViewById(R.id.btn_reg);
		reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				final long now = System.currentTimeMillis();
				// clickTime changes only on accepted taps. For example, a tap at 0 s is accepted,
				// one at 3 s is rejected, and one at 6 s is accepted.
				if (clickTime > 0 && now - clickTime < (5 * 1000)) {
					Toast.makeText(WalletUpdatePwdPhoneActivity.this, "操作太频繁", Toast.LENGTH_SHORT).show();
				} else {
					clickTime = now;
					int rand;
					try {
						// Empty or non-numeric input fails to parse and gets the same error toast
						// as a code that was never sent.
						rand = Integer.parseInt(et_sms.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(WalletUpdatePwdPhoneActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
						return;
					}
					if (!smsSent) {
						Toast.makeText(WalletUpdatePwdPhoneActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
					} else {
						// the server checks the typed code when the new pay password is set
						Intent intent = new Intent(WalletUpdatePwdPhoneActivity.this, WalletUpdatePwdPhone2Activity.class);
						intent.putExtra("rand", rand + "");
						startActivity(intent);
						// Finishing this screen removes it from the back stack, so going back from
						// the next screen skips it.
						finish();
					}
				}
			}
		});
	}

	/**
	 * 短信发送
	 */
	private class getDataTask extends AsyncTask<Void, Void, String> {
		/**
		 * Stays -1 until the server replies; onSuccess sets it from the reply's "code" field, and
		 * doInBackground polls it.
		 */
		int code = -1;

		@Override
		protected String doInBackground(Void... params) {
			// OkGo's execute with a callback returns at once, so doInBackground has to wait for
			// the reply itself in the loop below.
			OkGo.get(Constant.SERVER_HOST
					+ "/mobile/user/setPwdSendSms.html?key=" + Constant.key+"&phone="+phone)
					.execute(
							new StringCallback() {
								@Override
								public void onSuccess(String result, Call call,
													  Response response) {
									if (result != null) {
										LogUtils.d("发短信返回:" + result);
										try {
											JSONObject jsonObject = new JSONObject(
													result);
											code = (int) jsonObject.get("code");
											// A code is treated as sent only when the server
											// returns 1.
											smsSent = code == 1;
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}

								@Override
								public void onError(Call call,
													Response response, Exception e) {
									// After an error, code stays -1, so the loop below waits the
									// full 20 seconds.
									super.onError(call, response, e);
								}
							});
			// 最多等待20秒，直到收到返回码
			for (int i = 0; i < 20; i++) {
				if (code > -1) {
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
		protected void onPostExecute(String backStr) {
			// Runs on the UI thread after the wait; only code 3 produces a message here.
			if (code == 3) {
				Toast.makeText(WalletUpdatePwdPhoneActivity.this, "该用户不存在", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(backStr);
		}
	}
}
