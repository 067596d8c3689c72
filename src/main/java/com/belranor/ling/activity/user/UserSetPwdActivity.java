/*
 * Lets the user set a new password by typing it twice, then sends it together with the phone and
 * rand values from the launching intent to the server's password reset endpoint. The button
 * handler limits taps to one every 3 seconds, checks that both fields are filled and equal, shows
 * a loading dialog and starts registerTask. The task posts the form through OkGo, and the callback
 * stores the reply in task fields. Meanwhile the background thread checks those fields once a
 * second. onPostExecute then reports success and closes the screen, or shows an error.
 */
package com.belranor.ling.activity.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSetPwdActivity extends Activity {

	private EditText pwdText,pwdText2;
	private RelativeLayout goBack;
	private Button reg;
	/**
	 * Both values come from intent extras and are sent unchanged in the request.
	 */
	private String phone,rand;

	private PromptDialog promptDialog;
	/**
	 * Time of the last accepted tap; 0 means no tap yet, so the first tap always passes.
	 */
	private long clickTime = 0;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_set_pwd);

		phone = getIntent().getStringExtra("phone");
		rand = getIntent().getStringExtra("rand");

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
        
        pwdText = findViewById(R.id.et_pwd);
        pwdText2 = findViewById(R.id.et_pwd2);

		pwdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pwdText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		pwdText2.setTransformationMethod(PasswordTransformationMethod.getInstance());


		reg = findViewById(R.id.btn_reg);
        reg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				long now = System.currentTimeMillis();
				// For example, a tap at 1000 ms is accepted, a tap at 3500 is rejected (2500 <
				// 3000) without moving clickTime, and a tap at 4000 is accepted.
				if (clickTime > 0 && (now - clickTime) < 3000) {
					Toast.makeText(UserSetPwdActivity.this, "操作太频繁", Toast.LENGTH_SHORT).show();
					return;
				}else{
					clickTime = now;
				}
				String pwd = pwdText.getText().toString();
				String pwd2 = pwdText2.getText().toString();
				if (pwd == null || pwd.equals("")){
					Toast.makeText(UserSetPwdActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				}else{
					if (pwd2 == null || pwd2.equals("")){
						Toast.makeText(UserSetPwdActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
					}else{
						// The request is sent only when both fields are filled and identical;
						// every other case shows a toast and sends nothing.
						if (!pwd.equals(pwd2)){
							Toast.makeText(UserSetPwdActivity.this, "两次密码不一样", Toast.LENGTH_SHORT).show();
						}else{
							promptDialog.showLoading("正在提交");
							new registerTask(pwd).execute();
						}
					}
				}
			}
		});


    }

	@Override
	protected void onPause() {
		super.onPause();

	}
    private class registerTask extends AsyncTask<Void, Void, String> {
		/**
		 * The network callback writes result and code, doInBackground reads result, and
		 * onPostExecute reads code; code stays 0 unless a reply is parsed.
		 */
		String result = null;
		int code = 0;
		String pwd;

		public registerTask(String password){

			this.pwd = password;
			LogUtils.d("phone:"+phone+" rand:"+rand);
		}

		@Override
		protected String doInBackground(Void... params) {

			OkGo.<String>post(Constant.SERVER_HOST+"/mobile/user/resetPwd.html")
					.tag(this)
					.params("key", Constant.key)
					.params("phone", phone)
					.params("rand", rand)
					.params("pwd", pwd)
					.execute(new StringCallback() {
						@Override
						public void onSuccess(String body, Call call, Response response) {
							LogUtils.d("回调成功:"+body);
							if (body != null){
								try
								{
									JSONObject dataJson = new JSONObject(body);
									code = (Integer)dataJson.get("code");
									// result is set only after code is read, so a body that is not
									// JSON or has no code field leaves result null and the wait
									// loop runs to its limit.
									result = body;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						}

						@Override
						public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {


						}

					});

			int count = 0;
			// Waits through at most 20 one-second sleeps, about 20 seconds, for the callback to
			// fill result; returns null if it never does.
			while (count < 20 && result == null) {
				try {
					// 每秒检测一次
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String backStr) {

			// Only code decides the outcome, not backStr: 1 is success, and any other value,
			// including 0 after a timeout, is failure.
			if (code == 1){
				promptDialog.showSuccess("修改成功");
				finish();
			}else{
				promptDialog.showError("修改失败");
			}
			super.onPostExecute(backStr);
		}
	}
}
