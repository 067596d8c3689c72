/*
 * Activates a store for the logged-in user from a shop name, a phone number and a main category
 * picked from common.initMenuParent. The submit handler validates the three inputs and the login
 * key, then runs updateInfoTask. That task posts to addStore, updates the nickname in JMessage and
 * polls once per second, for up to 20 seconds, for the HTTP callback to set resultStatus.
 * onPostExecute treats a positive store_id as success: it starts MainService with a "userAction"
 * intent, opens MerchantBackActivity and finishes; otherwise it shows an error.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;
import cn.qqtheme.framework.picker.SinglePicker;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.Menu;
import com.belranor.ling.model.User;
import com.belranor.ling.picker.GoodsCategory;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreActiveActivity extends Activity {


    private PromptDialog promptDialog;

    private RelativeLayout back;
    private Button btn_submit;
    private EditText et_name;
    private EditText et_phone;

    private RelativeLayout rl_choose_type;
    private TextView tv_type;

    // 门店类型
    private Menu menu;

    // 用户信息
    User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_active);


        promptDialog = new PromptDialog(this);
        // The dialog accepts touches, uses a 3-pixel corner radius and a 3000 ms loading duration,
        // as configured on its builder.
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);

        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        et_name = (EditText) findViewById(R.id.et_name);
        et_phone = (EditText) findViewById(R.id.et_phone);

        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = et_name.getText().toString();
                String phone = et_phone.getText().toString();
                // Checks run in order (name, phone, then category), and only the first failure is
                // reported in a toast.
                if ("".equals(name)) {
                    Toast.makeText(StoreActiveActivity.this, "店铺名不能为空", Toast.LENGTH_SHORT).show();
                } else if ("".equals(phone)) {
                    Toast.makeText(StoreActiveActivity.this, "联系电话不能为空", Toast.LENGTH_SHORT).show();
                } else if(menu == null){
                    Toast.makeText(StoreActiveActivity.this, "请选择店铺主要类型", Toast.LENGTH_SHORT).show();
                }else {
                    // A key of "-1" is treated as not logged in, and the user is asked to log in
                    // first.
                    if ("-1".equals(Constant.key)) {
                        Toast.makeText(StoreActiveActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                    } else {
                        promptDialog.showLoading("正在激活");

                        new updateInfoTask(name, phone).execute();
                    }
                }
            }
        });

        rl_choose_type = (RelativeLayout) findViewById(R.id.rl_choose_type);
        rl_choose_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectTypePicker();
            }
        });
        tv_type = (TextView) findViewById(R.id.tv_type);
    }


    public void onSelectTypePicker() {

        List<GoodsCategory> data = new ArrayList<>();

        final List<Menu> list = common.initMenuParent();
        for (int i = 0; i < list.size(); i++) {
            // Each picker item's id is its index in list, so onItemPicked can map the chosen item
            // back to its Menu through list.get.
            data.add(new GoodsCategory(i, list.get(i).getName()));
        }

        SinglePicker<GoodsCategory> picker = new SinglePicker<GoodsCategory>(this, data);
        picker.setCanceledOnTouchOutside(false);
        picker.setSelectedIndex(11);
        picker.setCycleDisable(true);
        picker.setOnItemPickListener(new SinglePicker.OnItemPickListener<GoodsCategory>() {
            @Override
            public void onItemPicked(int index, GoodsCategory item) {
                menu = list.get(item.getId());
                tv_type.setText(menu.getName());
                LogUtils.d("type id:"+menu.getId());
            }
        });

        picker.show();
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


	private class updateInfoTask extends AsyncTask<Void, Void, String> {
		String name;
		String phone;

		/**
		 * Stays null until the HTTP callback sets it, and the polling loop in doInBackground waits
		 * on exactly that change.
		 */
		String resultStatus = null;

		/**
		 * Stays 0 unless the response has code 1, so onPostExecute reads 0 as failure.
		 */
		int store_id;
		String address;
		public updateInfoTask(String name, String phone) {
			this.name = name;
			this.phone = phone;
		}
		@Override
		protected String doInBackground(Void... params) {
			if ("-1".equals(Constant.key)) {
				return null;
			} else {
				// execute here is asynchronous and returns at once; the result arrives in
				// onSuccess on another thread while this method continues.
				OkGo.<String>post(Constant.SERVER_HOST + "/mobile/store/addStore.html")
						.tag(this)
						.params("key", Constant.key)
						.params("name", name)
						.params("phone", phone)
						.params("menu_id", menu.getId())
						.execute(new StringCallback() {
							@Override//有可能不成功
							public void onSuccess(String body, Call call, Response response) {
								LogUtils.d("回调成功:"+body);

								if (body != null) {

									try {

										JSONObject dataJson = new JSONObject(body);
										// Any non-null body sets resultStatus to "ok", even when
										// code is not 1 or parsing fails, so success is decided by
										// store_id and not by resultStatus.
										if ((int) dataJson.get("code") == 1) {
											store_id = (int) dataJson.get("store_id");
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
									resultStatus = "ok";

								}

							}

							@Override
							public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

							}

						});


                // 同步到极光
                UserInfo myInfo = JMessageClient.getMyInfo();
                // The JMessage nickname update runs before the store request finishes, using the
                // shop name entered here.
                if(myInfo != null){

                    myInfo.setNickname(name);
                    JMessageClient.updateMyInfo(UserInfo.Field.nickname, myInfo, new BasicCallback() {
                        @Override
                        public void gotResult(int i, String s) {
                            if(i == 0){
                                LogUtils.d("极光更新昵称");
                            }else{
                                LogUtils.d("极光更新昵称失败");
                            }
                        }
                    });
                }

				// 最多等待 20 秒服务器返回
				int time = 0;
				// With no response, the loop ends after 20 one-second sleeps and returns null,
				// which onPostExecute ignores without a message.
				while (resultStatus == null) {
					time += 1;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (time >= 20) {
						break;
					}

				}
			}

			return resultStatus;
		}


		@Override
		protected void onPostExecute(String backStr) {

			if (backStr != null) {
				// Success requires a positive store_id, which exists only when the server answered
				// with code 1.
				if(store_id >0){
					promptDialog.showSuccess("激活成功");

					Intent startIntent = new Intent(StoreActiveActivity.this, MainService.class);
					startIntent.setAction("userAction");
					startIntent.putExtra("method", 215);

					// On API 26 and above, the service is started with startForegroundService;
					// older versions use startService.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService(startIntent);
					} else {
						startService(startIntent);
					}

					Intent backIntent = new Intent(StoreActiveActivity.this, MerchantBackActivity.class);
					startActivity(backIntent);
					finish();
				}else{
					promptDialog.showError("激活失败");
				}

			}
			super.onPostExecute(backStr);

		}
	}
}
