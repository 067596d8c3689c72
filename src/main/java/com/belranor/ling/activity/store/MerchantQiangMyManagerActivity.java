/*
 * Shows a merchant's grabbed orders as a list and reloads them from the server each time the
 * screen starts, provided the store id is positive. findMyQiangDanList fills fabuList with
 * QiangOrder objects parsed by Gson, then creates or notifies the inner adapter. The adapter
 * builds each row and picks the refund button, the navigation or delete button and the phone row
 * from the order status. Refund and delete go through a confirm dialog and a POST, then reload the
 * list when the reply parses. The phone flow asks for CALL_PHONE, binds a masked middle number
 * through bindAxb, dials it and records the call; fabuList, adapter and lastClickTime are shared
 * by the rows, click handlers and network callbacks.
 */
package com.belranor.ling.activity.store;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.belranor.ling.R;
import com.belranor.ling.activity.map.MapRoutLineActivity;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.AddressModel;
import com.belranor.ling.model.QiangOrder;
import com.belranor.ling.model.Store;
import com.belranor.ling.model.User;
import com.belranor.ling.model.UserFabu;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomDialog;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家：我的抢单管理
 */
public class MerchantQiangMyManagerActivity extends Activity implements View.OnClickListener {

	private RelativeLayout back;
	private LinearLayout ll_shaixuan;


	private ListView lv_list;

	/**
	 * Created by the first successful list load, not in onCreate, so lv_list has no adapter until
	 * a reply arrives.
	 */
	private MerchantQiangAdapter adapter;
	/**
	 * The adapter reads this list by position; findMyQiangDanList clears and refills the same
	 * instance, so the adapter's reference stays valid across reloads.
	 */
	private List<QiangOrder> fabuList = new ArrayList<>();


	private PromptDialog promptDialog;
	/**
	 * Zero means no call tap has been accepted yet. The value is shared by every row, so a tap on
	 * any row's phone within 5000 ms of the last accepted tap is ignored.
	 */
	private long lastClickTime;//上次点击时间
	/**
	 * Sent to the server as the string "1" in the out_type parameter of bindAxb, next to the order
	 * id as out_id.
	 */
	public static final int out_type=1;//商家抢单列表打电话

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_qiangmy_manager);

		back = (RelativeLayout) findViewById(R.id.rl_goback);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		lv_list = (ListView) findViewById(R.id.lv_list);

		promptDialog = new PromptDialog(this);
		promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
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
	public void onStart() {
		super.onStart();

		// Runs on every start, so returning from the map or dialer screen refreshes the rows; with
		// a store id of 0 or less no request is made and the list stays as it was.
		if(Store.getInstance().getId()>0) {
			findMyQiangDanList();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id to one of three product screens; any other id does
		// nothing.
		switch (v.getId()) {
			case R.id.tv_addproduct:
				Intent addIntent = new Intent(this, MerchantProductAddActivity.class);
				startActivity(addIntent);
				break;
			case R.id.tv_cangku:
				Intent cangkuIntent = new Intent(this, MerchantProductCangkuActivity.class);
				startActivity(cangkuIntent);
				break;
			case R.id.tv_morecaozuo:
				Intent caozuoIntent = new Intent(this, MerchantProductCaozuoActivity.class);
				startActivity(caozuoIntent);
				break;
			default:
				break;
		}
	}

	ImageView img_logo;
	TextView tv_type,tv_address,tv_price,tv_name,tv_endtime;

	/**
	 * Rows are identified by position only: getItemId returns 0 for every row.
	 */
	class MerchantQiangAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MerchantQiangAdapter() {
			this.mInflater = LayoutInflater.from(MerchantQiangMyManagerActivity.this);
		}

		@Override
		public int getCount() {
			return fabuList.size();
		}

		@Override
		public QiangOrder getItem(int position) {
			return fabuList.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * A recycled convertView keeps its old texts, visibility and listeners. This method sets
		 * listeners anew on each call so the handlers capture the current row's model, fabu and
		 * addressModel.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.merchant_qiangmy_item, null);
			}

			TextView tv_type = (TextView) convertView.findViewById(R.id.tv_type);
			TextView tv_km = (TextView) convertView.findViewById(R.id.tv_km);
			TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			TextView tv_tasktime = (TextView) convertView.findViewById(R.id.tv_tasktime);
			TextView tv_address = (TextView) convertView.findViewById(R.id.tv_address);
			TextView tv_detail = (TextView) convertView.findViewById(R.id.tv_detail);
			TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);

			TextView tv_daohang = (TextView) convertView.findViewById(R.id.tv_daohang);
			TextView tv_phone=(TextView) convertView.findViewById(R.id.tv_phone);
			LinearLayout ll_phone=(LinearLayout)convertView.findViewById(R.id.ll_phone);
			LinearLayout ll_call=(LinearLayout)convertView.findViewById(R.id.ll_call);
			LinearLayout ll_tuikuan_note=(LinearLayout)convertView.findViewById(R.id.ll_tuikuan_note);
			TextView tv_tuikuan_why=(TextView) convertView.findViewById(R.id.tv_tuikuan_why);

			Button tuikuan=(Button) convertView.findViewById(R.id.tuikuan);

			final QiangOrder model = fabuList.get(position);
			final UserFabu fabu = model.getFabu();

			tv_type.setText(fabu.getMenu().getName());
			// Distance is from the device position held in Constant.nowLon and nowLat to the
			// post's coordinates, with "km" appended to whatever common.getDistance returns.
			tv_km.setText(common.getDistance(Constant.nowLon, Constant.nowLat,fabu.getLongitude(),fabu.getLatitude())+"km");
			tv_title.setText(fabu.getTitle());
			// daytime and create_time are Unix seconds; multiplying by 1000L in long arithmetic
			// gives milliseconds, e.g. 1700000000 becomes 1700000000000 without int overflow.
			tv_tasktime.setText(common.getTimeDay(fabu.getDaytime()*1000L));
			tv_address.setText(fabu.getAddress());
			tv_detail.setText(fabu.getDetails());
			tv_time.setText(common.getTimeDay(model.getCreate_time()*1000L));
			tv_detail.setText(fabu.getDetails());

			// Final so the navigation listeners below can capture it; it is passed to
			// MapRoutLineActivity under the "address" extra.
			final AddressModel addressModel=new AddressModel();
			addressModel.setLat(fabu.getLatitude());
			addressModel.setLon(fabu.getLongitude());
			addressModel.setAddress(fabu.getAddress());

			// For status 2 this listener stays but the view is hidden further down; every other
			// status replaces it with the delete or navigation handler.
			tv_daohang.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent p=new Intent(MerchantQiangMyManagerActivity.this, MapRoutLineActivity.class);
					p.putExtra("address", addressModel);
					startActivity(p);
				}
			});

			LogUtils.d("抢单order_status:"+model.getOrder_status()+" status:"+model.getStatus());
			// Order status values handled here: 1 paid, refund possible; 2 refund requested; 3
			// refund refused, with the reason shown; -1 refunded. A recycled row starts from the
			// layout's red button without the refusal note.
			tuikuan.setBackgroundResource(R.drawable.btn_red_bg);
			ll_tuikuan_note.setVisibility(View.GONE);
			if(model.getOrder_status()==2){
				tuikuan.setText("退款申请中");
				tuikuan.setBackgroundResource(R.drawable.btn_gray_bg);
			}else if(model.getOrder_status()==3){
				tuikuan.setText("退款￥"+model.getOrder_money());

				ll_tuikuan_note.setVisibility(View.VISIBLE);
				tv_tuikuan_why.setText(model.getNote());
			}else if(model.getOrder_status()==1){
				tuikuan.setText("退款￥"+model.getOrder_money());

				ll_tuikuan_note.setVisibility(View.GONE);
			}else if(model.getOrder_status()==-1){
				tuikuan.setText("已退款￥"+model.getOrder_money());
				tuikuan.setBackgroundResource(R.drawable.btn_gray_bg);
			}
			// Statuses 2 and -1 hide the number and the call row. The empty handler replaces any
			// dialing handler a recycled row still carries.
			if(model.getOrder_status()==2
					||model.getOrder_status()==-1){
				tv_phone.setText("-");
				ll_call.setVisibility(View.GONE);
				ll_phone.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
			}else {
				String str = fabu.getPhone();
				// split("") yields one element per character, with no leading empty string.
				// Example: "13812345678" shows "138******78". A phone shorter than three
				// characters throws.
				String[] strArr = str.split("");
				tv_phone.setText(strArr[0] + strArr[1] + strArr[2] + "******" + strArr[strArr.length - 2] + strArr[strArr.length - 1]);
				ll_call.setVisibility(View.VISIBLE);
				ll_phone.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						//拨打电话需要CALL_PHONE 权限
						if(lastClickTime>0&&(System.currentTimeMillis()-lastClickTime<5000)){
							LogUtils.d("点击频繁");
						}else {
							lastClickTime=System.currentTimeMillis();
							// The permission request with code 139 does not block, and bindAxb
							// runs at once. bindAxb sends nothing while CALL_PHONE is not granted,
							// so the call goes through only on a later tap, at least 5 s on, once
							// the permission is granted.
							ActivityCompat.requestPermissions(MerchantQiangMyManagerActivity.this,
									new String[]{Manifest.permission.CALL_PHONE},139);
							/*虚拟中间号交互*/
							bindAxb(fabu,fabu.getPhone(),model.getId()+"",out_type+"");
						}
					}
				});
			}

			// Status 2 hides the button; -1 turns it into a grey delete action with a confirm
			// dialog; every other status shows a blue navigation button.
			if(model.getOrder_status()==2){//申请退款中，不显示导航
				tv_daohang.setVisibility(View.GONE);
			}else if(model.getOrder_status()==-1){//已退款，改为删除抢单
				tv_daohang.setVisibility(View.VISIBLE);
				tv_daohang.setText("删除抢单");
				tv_daohang.setBackgroundResource(R.drawable.btn_gray_bg);
				tv_daohang.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ShowDialogDelete(model);
					}
				});
			}else{
				tv_daohang.setVisibility(View.VISIBLE);
				tv_daohang.setText("导航");
				tv_daohang.setBackgroundResource(R.drawable.btn_blue_bg);
				tv_daohang.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent p=new Intent(MerchantQiangMyManagerActivity.this, MapRoutLineActivity.class);
						p.putExtra("address", addressModel);
						startActivity(p);
					}
				});
			}

			// Current time in seconds, truncated to int, matching create_time's unit, so 1800 is
			// 30 minutes. For an order created at t, at t+1799 the background set above stays, and
			// at t+1800 it turns grey.
			int createtime = (int) (System.currentTimeMillis() / 1000);
			// Past the window the button is only greyed; the click handler below checks the time
			// again and refuses, so both checks use the same limit.
			if (createtime - model.getCreate_time() >= 1800) {//超过30分钟不能申请退款
				tuikuan.setBackgroundResource(R.drawable.btn_gray_bg);
			}
			tuikuan.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Status 2 only shows a toast, and -1 does nothing. Every other status
					// rechecks the 30-minute window at click time, because the row may have been
					// drawn before the limit passed.
					if (model.getOrder_status() == 2) {
						Toast.makeText(MerchantQiangMyManagerActivity.this,"您已经申请了退款，请耐心等待",Toast.LENGTH_SHORT).show();
					}else if(model.getOrder_status() == -1){

					} else {
						int createtime = (int) (System.currentTimeMillis() / 1000);
						if (createtime - model.getCreate_time() < 1800) {
							ShowCustomDialog(model);
						} else {
							Toast.makeText(MerchantQiangMyManagerActivity.this,"已超时，30分钟后不能申请退款",Toast.LENGTH_SHORT).show();
							// Reloading redraws the rows, so the button picks up the grey
							// background from the time check in getView.
							findMyQiangDanList();
						}
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * 虚拟中间号交互
	 */
	private void bindAxb(final UserFabu fabu, final String bPhone, String out_id, String out_type){
		//------>>>>>>>>>>>>>>>>>虚拟小号交互
		String aPhone=common.getNativePhoneNumber(MerchantQiangMyManagerActivity.this);

		// The device's own number is preferred; a null value falls back to the logged-in user's
		// phone.
		if(aPhone==null){
			//获取手机号为null待处理
			aPhone=User.getInstance().getPhone();
		}

		// "-1" marks a missing permission, per the inline note. The method requests phone-state,
		// SMS and phone-number permissions with code 178 and returns, so the user has to tap again
		// once they are granted.
		if(("-1").equals(aPhone)){//"-1"---->>无权限
			LogUtils.d("aPhone=-1没有权限");
			ActivityCompat.requestPermissions(MerchantQiangMyManagerActivity.this,
					new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_SMS,
							Manifest.permission.READ_PHONE_NUMBERS
					},178);
			return;
		}

		// Without CALL_PHONE nothing is sent to the server; this is the check that the request
		// made in the row click feeds.
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
			return;
		}
		// A final copy of the caller number, so the callback can pass it to addCallHistory.
		final String phone=aPhone;

		LogUtils.d("绑定虚拟中间号 aPhone="+aPhone+"  bPhone="+bPhone);

		// aPhone is the caller and bPhone the post's phone; the server is expected to answer with
		// JSON holding code, msg and secretNo, the number actually dialled.
		PostRequest request = OkGo.post(Constant.SERVER_HOST + "/mobile/user/bindAxb.html").tag(this)
				.params("key", Constant.key,new boolean[0])
				.params("aPhone",aPhone,new boolean[0])
				.params("bPhone",bPhone,new boolean[0])
				.params("out_id",out_id,new boolean[0])
				.params("out_type",out_type,new boolean[0])
				;
		request.execute(new StringCallback() {
			@Override
			public void onSuccess(String s, Call call, Response response) {
				LogUtils.d("绑定手机号回调成功:" + s);
				if (s == null || ("").equals(s)){
					return;
				}
				String msg = null;
				int code=0;
				String secretNo=null;
				// The fields are read in the order code, msg, secretNo; a JSONException leaves
				// every field not yet read at its initial value, 0 or null.
				try {
					JSONObject dataJson = new JSONObject(s);
					code = (Integer) dataJson.get("code");
					msg = dataJson.getString("msg");
					secretNo = dataJson.getString("secretNo");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (code != 1) {
					Toast.makeText(MerchantQiangMyManagerActivity.this, msg, Toast.LENGTH_SHORT).show();
				}else{
					//拨打电话
					Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + secretNo));
					// Permission is checked again at reply time. The call history is added only
					// after the dial intent has been started.
					if (ActivityCompat.checkSelfPermission(MerchantQiangMyManagerActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						startActivity(dialIntent);
						addCallHistory(fabu,phone,secretNo,bPhone);
					}
				}
			}

			@Override
			public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

			}
		});
	}

	/**
	 * 增加呼叫记录
	 */
	private void addCallHistory(UserFabu fabu,String aPhone,String xPhone,String bPhone) {
		// The reply is ignored. call_type 2 and the note are fixed for calls from this screen;
		// xPhone is the secretNo returned by bindAxb, and call_phone repeats the post's phone.
		LogUtils.d("增加呼叫记录，id:" + fabu.getId() + " user_id：" + fabu.getUser_id()+" store_id:"+Store.getInstance().getId()+" call_phone:"+fabu.getPhone());
		PostRequest request = OkGo.post(Constant.SERVER_HOST + "/mobile/store/addCallHistory.html").tag(this)
				.params("key", Constant.key,new boolean[0])
				.params("user_id", fabu.getUser_id(),new boolean[0])
				.params("store_id", Store.getInstance().getId().intValue(),new boolean[0])
				.params("call_phone", fabu.getPhone(),new boolean[0])
				.params("call_type", 2,new boolean[0])
				.params("note","商家抢单呼叫",new boolean[0])
				.params("aPhone", aPhone,new boolean[0])
				.params("xPhone", xPhone,new boolean[0])
				.params("bPhone", bPhone,new boolean[0])
				;
		request.execute(new StringCallback() {
			@Override
			public void onSuccess(String s, Call call, Response response) {

			}

			@Override
			public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

			}
		});
	}

	/**
	 * 对话框
	 */
	private void ShowDialogDelete(final QiangOrder model) {
		// The delete request is sent only from the positive button, after the dialog is dismissed;
		// the negative button only dismisses.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("删除抢单不可恢复");
		builder.setMessage("是否删除本次抢单？");
		builder.setPositiveButton("删除",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteQiangOrder(model);
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 对话框
	 */
	private void ShowCustomDialog(final QiangOrder model) {
		// Confirms a refund; the positive button dismisses and sends the refund request, the
		// negative one only dismisses.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("确认退款");
		builder.setMessage("是否取消本次抢单？");
		builder.setPositiveButton("退款",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						tuikuanQiangOrder(model);
					}
				});
		builder.setNegativeButton("不退款",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}


	//删除抢单
	private void deleteQiangOrder(final QiangOrder model) {
		// A key of "-1" is treated as not logged in: a toast is shown and no request is made.
		if(("-1").equals(Constant.key)){
			Toast.makeText(this,"请先登录",Toast.LENGTH_SHORT).show();
		}else {
			OkGo.post(Constant.SERVER_HOST + "/mobile/order/deleteQiangOrder.html").tag(this)
					.params("key", Constant.key, new boolean[0])
					.params("order_number", model.getOrder_number(), new boolean[0])
					.execute(new StringCallback() {
						@Override
						public void onSuccess(String s, Call call, Response response) {
							LogUtils.d("删除抢单回调成功:" + s);
							if (s == null || ("").equals(s)) {
								return;
							}

							try {
								JSONObject dataJson = new JSONObject(s);
								int code = (Integer) dataJson.get("code");
								String msg = dataJson.getString("msg");
								// Success shows nothing; on either code the list is reloaded, so
								// the row disappears or shows the server's current state.
								if (code == 1) {
								} else {
									Toast.makeText(MerchantQiangMyManagerActivity.this, msg, Toast.LENGTH_SHORT).show();
								}
								findMyQiangDanList();//刷新数据
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						@Override
						public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

						}
					});

		}
	}
	//订单退款
	private void tuikuanQiangOrder(final QiangOrder model) {
		// Same login check as deleteQiangOrder; the order is identified to the server only by its
		// order_number.
		if(("-1").equals(Constant.key)){
			Toast.makeText(this,"请先登录",Toast.LENGTH_SHORT).show();
		}else {
			OkGo.post(Constant.SERVER_HOST + "/mobile/order/tuikuanQiangOrder.html").tag(this)
					.params("key", Constant.key, new boolean[0])
					.params("order_number", model.getOrder_number(), new boolean[0])
					.execute(new StringCallback() {
						@Override
						public void onSuccess(String s, Call call, Response response) {
							LogUtils.d("退款回调成功:" + s);
							if (s == null || ("").equals(s)) {
								return;
							}

							try {
								JSONObject dataJson = new JSONObject(s);
								int code = (Integer) dataJson.get("code");
								String msg = dataJson.getString("msg");
								// After a successful refund the reload brings back the new status
								// from the server, which changes the button to the
								// refund-requested or refunded form.
								if (code == 1) {
									Toast.makeText(MerchantQiangMyManagerActivity.this, "退款成功,已退款到账号余额", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(MerchantQiangMyManagerActivity.this, msg, Toast.LENGTH_SHORT).show();
								}
								findMyQiangDanList();//刷新数据
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						@Override
						public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

						}
					});

		}
	}

	//我的抢单列表
	private void findMyQiangDanList() {
			// The key and store id go in the query string. The reply must be a bare JSON array;
			// anything else throws JSONException before fabuList is cleared, so the old rows stay.
			OkGo.get(Constant.SERVER_HOST + "/mobile/store/findMyQiangDanList.html?key=" + Constant.key+"&store_id="+ Store.getInstance().getId())
					.execute(new StringCallback() {
						@Override
						public void onSuccess(String s, Call call, Response response) {
							if (s != null) {
								try {
									JSONArray jsonArray = new JSONArray(s);
									LogUtils.d("抢列表"+jsonArray.toString());
									// fabuList is initialised at declaration; the check only
									// matters if it was set to null.
									if (fabuList == null) {
										fabuList = new ArrayList<QiangOrder>();
									}
									fabuList.clear();
									for (int i = 0; i < jsonArray.length(); i++) {
										Gson gson=new Gson();
										fabuList.add(gson.fromJson(jsonArray.getString(i), QiangOrder.class));
									}

									// The first reply attaches the adapter. Later replies notify
									// it, which works because fabuList was refilled in place.
									if (adapter == null) {
										adapter = new MerchantQiangAdapter();
										lv_list.setAdapter(adapter);
									} else {
										adapter.notifyDataSetChanged();
									}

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
	}

}
