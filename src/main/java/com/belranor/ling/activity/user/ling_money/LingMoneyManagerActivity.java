/*
 * Shows the user's coin balance and lets a user who has not yet entered an invite code submit one.
 * onCreate wires the back and submit buttons, then starts two GET requests: one copies the balance
 * into the shared UserLingMoney singleton and shows it with two decimals, the other reads the
 * invite code the user already entered and reveals the entry panel when the server returns an
 * empty one. Submitting checks the input against empty and against the user's own code, posts it,
 * and on code 1 hides the panel and reloads the balance. The invite requests treat Constant.key
 * equal to "-1" as not logged in and stop with a toast.
 */
package com.belranor.ling.activity.user.ling_money;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.model.User;
import com.belranor.ling.model.UserLingMoney;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;

import java.text.DecimalFormat;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LingMoneyManagerActivity extends Activity {

	private RelativeLayout back;
	private LinearLayout ll_invite;

	private TextView tv_money;//令币显示框
	private Button btn_submit;//提交邀请码
	private EditText et_ma;//邀请码输入框
	DecimalFormat df;
	/**
	 * Stays null until findInviteCode parses a response; an empty string from the server means no
	 * code has been entered yet.
	 */
	private String invite_code;//自己被邀请的邀请码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ling_money_manager);

		df = new DecimalFormat("0.00");

		back = findViewById(R.id.rl_goback);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		et_ma = findViewById(R.id.et_ma);
		btn_submit = findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String ma = et_ma.getText().toString();
				// Only the exact empty string is rejected; there is no trim, so spaces are sent as
				// typed.
				if ("".equals(ma)) {
					Toast.makeText(LingMoneyManagerActivity.this, "请填写邀请码", Toast.LENGTH_SHORT).show();
				} else if (User.getInstance().getMy_code().equals(ma)) {
					Toast.makeText(LingMoneyManagerActivity.this, "不能填写自己的邀请码", Toast.LENGTH_SHORT).show();
				} else {
					addUserInviteMa(ma);
				}
			}
		});

		ll_invite = findViewById(R.id.ll_invite);
		tv_money = findViewById(R.id.tv_money);

		//获取令币
		findUserLingMoney();
		// Both requests are asynchronous, so their responses may arrive in either order.
		findInviteCode();
	}

	/**
	 * 获取自己被邀请的邀请码
	 */
	private void findInviteCode() {
		if ("-1".equals(Constant.key)) {
			Toast.makeText(LingMoneyManagerActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
			return;
		}
		OkGo.<String>get(Constant.SERVER_HOST + "/mobile/invite/findUserInviteCode.html?key=" + Constant.key)
				.execute(new StringCallback() {
					public void onSuccess(String s, Call call, Response response) {
						if (s != null) {
							LogUtils.d("邀请码返回:" + s);
							try {
								JSONObject jsonObject = new JSONObject(s);
								invite_code = jsonObject.getString("invite_code");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// If parsing failed, invite_code keeps its earlier value (null at
							// first), so the panel stays hidden.
							if ("".equals(invite_code)) {
								ll_invite.setVisibility(View.VISIBLE);
							}
						}
					}
					@Override
					public void onError(Call call, Response response, Exception e) {
						super.onError(call, response, e);
					}
			});
	}

	/**
	 * 添加邀请码
	 */
	private void addUserInviteMa(String ma) {
		if ("-1".equals(Constant.key)) {
			Toast.makeText(LingMoneyManagerActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
			return;
		}
		OkGo.<String>post(Constant.SERVER_HOST + "/mobile/invite/addUserInviteMa.html")
				.tag(this)
				.params("key", Constant.key)
				.params("invite_code", ma)
				.execute(new StringCallback() {
					@Override
					public void onSuccess(String s, Call call, Response response) {
						if (s != null) {
							LogUtils.d("添加邀请码返回:" + s);
							// With these defaults, a response that cannot be parsed neither hides
							// the panel nor shows a toast.
							int code = 0;
							String msg = "";
							try {
								JSONObject jsonObject = new JSONObject(s);
								code = jsonObject.getInt("code");
								msg = jsonObject.getString("msg");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Code 1 means the code was accepted; the balance is fetched again so
							// the shown amount matches the server.
							if (code == 1) {
								ll_invite.setVisibility(View.GONE);

								//获取令币
								findUserLingMoney();
							}
							if (!"".equals(msg)) {
								Toast.makeText(LingMoneyManagerActivity.this, msg, Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
					}
				});
	}

	/**
	 * 获取用户的电子令币信息
	 */
	private void findUserLingMoney() {
		LogUtils.d("findUserLingMoney");

		// Unlike the invite requests, this one does not check for the "-1" key before sending.
		OkGo.<String> get(Constant.SERVER_HOST + "/mobile/wallet/findUserLingMoney.html")
				.tag(this)
				.params("key", Constant.key)
		        .execute(new StringCallback() {
				    @Override
				    public void onSuccess(String s, Call call, Response response) {
					    LogUtils.d("获取令币回调成功:" + s);
					   if (s != null) {
						   JSONObject jsonObject;
						   UserLingMoney model = null;
						   try {
							   jsonObject = new JSONObject(s);
							   // The nested "model" object is turned back into a JSON string and
							   // mapped by Gson; if it cannot be read, model stays null and
							   // nothing is shown.
							   model = new Gson().fromJson(jsonObject.get("model").toString(), UserLingMoney.class);
						   } catch (JSONException e) {
							   e.printStackTrace();
						   }
						   if (model != null) {
							   // The fields are copied into the existing singleton instead of
							   // replacing it, so other code holding that instance sees the new
							   // values.
							   UserLingMoney.getInstance().setId(model.getId());
							   UserLingMoney.getInstance().setLing_money(model.getLing_money());
							   UserLingMoney.getInstance().setUser_id(model.getUser_id());
							   UserLingMoney.getInstance().setStatus(model.getStatus());
							   LogUtils.d("令币余额：" + UserLingMoney.getInstance().getLing_money() + " id:" + UserLingMoney.getInstance().getId());

							   DecimalFormat df = new DecimalFormat("0.00");
							   // The value is rounded to two places, for example 3.456 is shown as
							   // "3.46" and 5 as "5.00".
							   tv_money.setText(df.format(UserLingMoney.getInstance().getLing_money()));
						   }
					   }
				    }
				    @Override
				    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
				    }
			    });
	}


	@Override
	public void onStart() {
		super.onStart();
	}

}
