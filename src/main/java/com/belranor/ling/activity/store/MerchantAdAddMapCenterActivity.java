/*
 * Lets a logged-in merchant buy a paid ad slot for one city and one service menu over a chosen
 * date range, then pay by wallet password or through the Alipay SDK. onCreate wires up the form.
 * The city and menu pickers set city_name, menu and server_city, and they call
 * findAdHomeListByCity, which loads the slots already booked for that pair into ad_list and its
 * ListView. The date pickers fill start_time, end_time and days, and the submit button checks the
 * form against the booked slots before filling the shared ad object and opening the payment popup.
 * Wallet payment goes through showWalletPwdPopup and checkWallet, other ways straight to addAd,
 * whose reply either finishes the screen or hands an order string to payV2; payment results come
 * back to the main thread through mHandler.
 */
package com.belranor.ling.activity.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qqtheme.framework.entity.City;
import cn.qqtheme.framework.entity.County;
import cn.qqtheme.framework.entity.Province;
import cn.qqtheme.framework.picker.DatePicker;
import cn.qqtheme.framework.picker.SinglePicker;
import cn.qqtheme.framework.util.ConvertUtils;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.Ad;
import com.belranor.ling.model.AdPrice;
import com.belranor.ling.model.CityModel;
import com.belranor.ling.model.Menu;
import com.belranor.ling.model.PayResult;
import com.belranor.ling.model.Store;
import com.belranor.ling.model.Wallet;
import com.belranor.ling.picker.AddressPickTask;
import com.belranor.ling.picker.GoodsCategory;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.MD5;
import com.belranor.ling.utils.common;
import com.belranor.ling.view.GlideImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in fields that the click listeners, picker callbacks and network callbacks read
 * and write in place, so the order in which the user touches the rows decides what each step sees.
 */
public class MerchantAdAddMapCenterActivity extends Activity{
	private RelativeLayout back;
	private RelativeLayout rl_start_time,rl_end_time,rl_select_city,rl_select_menu;
	
	private TextView tv_start_time,tv_end_time;
	
	private ImageView img_ad,img_add;
	
	private ListView lv_list;
	
	private ImagePicker imagePicker;

	private String path;
	
	private TextView tv_days,tv_price,tv_total_money;
	
	private PromptDialog promptDialog;
	
	private TextView tv_city,tv_menu,text1;
	
	private float mDensity;
	private int mWidth,mHeight;
	
	private int location = 1;
	/**
	 * Replaced when a start date is picked, so an end date picked first counts its days from the
	 * moment the screen was built.
	 */
	private int start_time = (int) (System.currentTimeMillis() / 1000);//上传的开始时间 时间戳，精确到秒
	/**
	 * Zero means no end date has been picked yet; the start picker recomputes days only once this
	 * is positive.
	 */
	private int end_time = 0;//上传的结束时间 时间戳，精确到秒
	private int days = 0;//广告选择的天数
	
	/**
	 * Milliseconds of the last submit that passed every check; 0 means none yet, which skips the
	 * 10-second throttle.
	 */
	private long clickTime = 0;
	
	/**
	 * Holds only the city part of the pick, without the province, and is what the booked-slot
	 * request, the price request and the order all send.
	 */
	private String city_name;//选择的城市
	
	/**
	 * Taken from bigList by picker position; findAdHomeListByCity does nothing while this is null.
	 */
	private Menu menu;//选择的菜单
	
	/**
	 * The initial value is replaced with "wallet" whenever showPopwindow opens, and each row in
	 * that popup switches it again.
	 */
	private String payWay = "alipay";
	
	/**
	 * Set from the findCityPriceByCity reply; the price label, the total and the wallet balance
	 * check use its price only while it is non-null.
	 */
	private CityModel server_city;//服务器上此城市的参数
	
	//钱包密码
	int pwdCount = 0;
	/**
	 * The six wallet digits are filled in entry order by the keypad handlers, reset to -1 by
	 * delete or a wrong password, and joined into one string by checkWallet.
	 */
	int pwdDigit1; //第一位
	int pwdDigit2; //第二位
	int pwdDigit3; //第三位
	int pwdDigit4; //第四位
	int pwdDigit5; //第五位
	int pwdDigit6 = -1; //第六位
	
	private ImageView img_dot1,img_dot2,img_dot3,img_dot4,img_dot5,img_dot6;
	
	private Button btn_submit;
	
	/**
	 * The single order object: submit writes its fields, and both payment paths pass it to addAd.
	 */
	private Ad ad = new Ad();
	
	private PopupWindow mPopupWindow,mPopupWindow2;
	
	private ListAdapter listAdapter;
	
	/**
	 * Null until the first booked-slot reply; each reply clears and refills it, and both the
	 * adapter and the submit check read it live.
	 */
	private List<Ad> ad_list;//广告集合
	
	/**
	 * Filled once, lazily, by initBigMenuList; picker positions index straight into it.
	 */
	private List<Menu> bigList = new ArrayList<>();
	
	private LinearLayout ll_location3,ll_location2,ll_location1;
	private ImageView img_location3_danxuan,img_location2_danxuan,img_location1_danxuan;
	
	private AdPrice ad1,ad2,ad3;
	
	/**
	 * Message codes for mHandler: ad_home carries the Alipay result map from the pay thread,
	 * FINISH_ACTIVITY is sent delayed after the server reports success.
	 */
	private static final int ad_home = 1;
	private final int FINISH_ACTIVITY = 2;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		    switch (msg.what) {
		    	case ad_home:
		    		// The map is the one PayTask.payV2 returned; only resultStatus decides which
		    		// message is shown.
		    		PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                    	// Success closes the screen; failure keeps the form and the ad object as
                    	// they were, so the user can submit again after the throttle.
                    	Toast.makeText(MerchantAdAddMapCenterActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    	finish();
                    } else {
                    	Toast.makeText(MerchantAdAddMapCenterActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
		    	case FINISH_ACTIVITY:
		    		// Reached 3 seconds after addAd saw code 1 in a reply with an empty pay_way.
		    		promptDialog.showSuccess("支付成功", true);
		    		finish();
		    		break;
		    }
		}
		
	};
	
	
	/**
	 * Builds the form: reads screen metrics, binds each row to its picker, configures the image
	 * picker and sets up the submit checks, then asks for booked slots.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_ad_add_map_center);
		
		// Screen metrics are read once here, before initImagePicker, which logs the width and
		// height.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		// 屏幕宽度（像素）
		mWidth = dm.widthPixels;
		// 屏幕高度（像素）
		mHeight = dm.heightPixels;
		
		back = (RelativeLayout) findViewById(R.id.rl_goback);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		img_ad = (ImageView) findViewById(R.id.img_logo);
		img_ad.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 200 is the one onActivityResult checks before taking the picked
				// image.
				Intent intent_add = new Intent(MerchantAdAddMapCenterActivity.this, ImageGridActivity.class);
                startActivityForResult(intent_add, 200);
			}
		});
		
		tv_city = (TextView) findViewById(R.id.tv_city);
		tv_menu = (TextView) findViewById(R.id.tv_menu);
		rl_select_city = (RelativeLayout) findViewById(R.id.rl_select_city);
		rl_select_city.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onAddressPicker();
			}
		});
		
		rl_select_menu = (RelativeLayout) findViewById(R.id.rl_select_menu);
		rl_select_menu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSinglePicker();
			}
		});
		

		rl_start_time = (RelativeLayout) findViewById(R.id.rl_start_time);
		rl_start_time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onYearMonthDayPicker();
			}
		});
		
		rl_end_time = (RelativeLayout) findViewById(R.id.rl_end_time);
		rl_end_time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onYearMonthDayPicker2();
			}
		});
		
		tv_start_time = (TextView) findViewById(R.id.tv_start_time);
		tv_end_time = (TextView) findViewById(R.id.tv_end_time);
		
		text1 = (TextView) findViewById(R.id.text1);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_total_money = (TextView) findViewById(R.id.tv_total_money);
		tv_days = (TextView) findViewById(R.id.tv_days);
		// One dialog instance is reused for the loading and success states shown during submit and
		// payment.
		promptDialog = new PromptDialog(this);
		promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
		
		initImagePicker();
		
		lv_list = (ListView) findViewById(R.id.lv_list);

		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A second submit within 10 000 ms of the last one that passed every check is
				// refused; the checks below return before clickTime is set, so a failed check does
				// not start that window.
				long now = System.currentTimeMillis();
				if(clickTime > 0){
					if((now - clickTime < 10*1000)){
						Toast.makeText(MerchantAdAddMapCenterActivity.this, "操作太频繁", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// path is set only by onActivityResult, so an image must have been picked first.
				if(path == null){
					Toast.makeText(MerchantAdAddMapCenterActivity.this, "请上传广告图片", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(city_name == null || city_name.equals("")){
					Toast.makeText(MerchantAdAddMapCenterActivity.this, "请选择城市", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(menu == null){
					Toast.makeText(MerchantAdAddMapCenterActivity.this, "请选择菜单", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The label texts are checked rather than start_time, because start_time already
				// holds the current second before any date is picked.
				String st_time = tv_start_time.getText().toString();
				if(st_time == null || st_time.equals("")){
					Toast.makeText(MerchantAdAddMapCenterActivity.this, "请选择开始时间", Toast.LENGTH_SHORT).show();
					return;
				}
				
				String e_time = tv_end_time.getText().toString();
				if(e_time == null || e_time.equals("")){
					Toast.makeText(MerchantAdAddMapCenterActivity.this, "请选择结束时间", Toast.LENGTH_SHORT).show();
					return;
				}
				
				LogUtils.d("menu:"+menu.getName()+" id:"+menu.getId());
				LogUtils.d("city_name:"+city_name);
				LogUtils.d("start_time:"+start_time+" end_time:"+end_time);
				
				// Each booked slot in ad_list is compared; with no reply yet (null list) or an
				// empty one the loop is skipped. The loop's local ad shadows the field ad that is
				// filled after the loop.
				for(int i = 0;ad_list != null && i<ad_list.size();i++){
					Ad ad = ad_list.get(i);
					
					LogUtils.d("ad_city_name:"+ad.getCity_name());
					
					// Any listed slot whose city differs from city_name stops the submit, so a
					// list still showing another city's slots blocks it until it is reloaded.
					if(!city_name.equals(ad.getCity().getCity())){
						Toast.makeText(MerchantAdAddMapCenterActivity.this, "请重新选择城市", Toast.LENGTH_SHORT).show();
						return;
					}
					
					int start = ad.getStart_time();
					int end = ad.getEnd_time();
					
					LogUtils.d("start:"+start+" end:"+end);
					
					//先按照开始时间比较
					if(start_time >= start){
						if(end_time <= end){
							Toast.makeText(MerchantAdAddMapCenterActivity.this, "该时间段广告已抢光，请重新选择时间", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					
					// Covering is tested first, then any overlap, then a start inside the slot.
					// With a booked slot 100..200, a request 150..250 is rejected here (250 > 100
					// and 150 < 200), while 200..300 passes all three tests, so ranges that only
					// touch at an end are allowed.
					if(end_time > start && start_time < end){
						Toast.makeText(MerchantAdAddMapCenterActivity.this, "该时间段广告已抢光，请重新选择时间", Toast.LENGTH_SHORT).show();
						return;
					}
					
					if(start_time > start && start_time <end){
						Toast.makeText(MerchantAdAddMapCenterActivity.this, "该时间段广告已抢光，请重新选择时间", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// Reached only when every check passed; the field ad filled here is what addAd
				// later sends.
				ad.setMenu_id(menu.getId());
				ad.setStart_time(start_time);
				ad.setEnd_time(end_time);
				ad.setSort(1);
				// The pay number is the store id and the current second joined as text, e.g. id 12
				// at second 1000 gives "121000".
				ad.setPay_number(""+Store.getInstance().getId()+(int) (System.currentTimeMillis() / 1000));
				ad.setCity_name(city_name);
				ad.setStore_id(Store.getInstance().getId());
				
				// clickTime is set only now, just before the payment popup opens.
				clickTime = now;
				showPopwindow();
			}
		});
		// menu is still null at this point, because only onSinglePicker sets it, so this call
		// returns without a request; the first real load follows the first menu pick.
		findAdHomeListByCity();
	}
	
	/**
	 * Gives the ListView a fixed height that shows every row at once: each row is inflated and
	 * measured unconstrained, and the heights are summed. With three 80 px rows and 2 px dividers
	 * the result is 240 + 4 + 100 = 344. listAdapter must already be set, which is why it is
	 * called only after the adapter exists.
	 */
	private void updateCartListHeight() {
	    // 固定列表高度
	    int totalHeight = 0;
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	        // listAdapter.getCount()返回数据项的数目
	        View listItem = listAdapter.getView(i, null, lv_list);
	        // 计算子项View 的宽高
	        listItem.measure(0, 0);
	        // 统计所有子项的总高度
	        totalHeight += listItem.getMeasuredHeight();
	    }

	    // listView.getDividerHeight()获取子项间分隔符占用的高度
	    ViewGroup.LayoutParams params = lv_list.getLayoutParams();
	    // params.height最后得到整个ListView完整显示需要的高度
	    /**
	     * 等于所有子项的高度相加 + 分隔符的高度相加 再加上额外的100
	     */
	    params.height = totalHeight + (lv_list.getDividerHeight() * (listAdapter.getCount() - 1))+100;
	    // 设置listView的布局参数
	    lv_list.setLayoutParams(params);
	}
	
	//根据城市和菜单获取广告集合
	private void findAdHomeListByCity(){
		// Nothing happens until a menu is chosen. With no city picked yet, city_name falls back to
		// Constant.nowCity. The request itself also needs Constant.nowCity to be non-null and a
		// key other than "-1", which is treated as not logged in.
		LogUtils.d("nowCity:"+Constant.nowCity);
		if(menu != null){
			if(city_name == null){
				city_name = Constant.nowCity;
				// the ad is then for the phone's city: its price is shown and checked as for a picked one
				if(city_name != null) findCityPriceByCity();
			}
			
			if(Constant.nowCity != null){

				if("-1".equals(Constant.key)){
					Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				}else{
					// The key, the city, the menu id and ad_type 2 are posted; the reply's data
					// array holds the slots already booked.
					OkGo.post(Constant.SERVER_HOST+"/mobile/ad/findAdMapCenterByCity2.html")
					.tag(this)
					.params("key", Constant.key)
					.params("city", city_name)
					.params("menu_id", menu.getId())
					.params("ad_type", 2)
					.execute(new StringCallback() {
						
						@Override
						public void onSuccess(String s, okhttp3.Call call, okhttp3.Response response) {
							LogUtils.d("首页广告回调成功:"+s);
							JSONObject jsonObject = null;
							try {
								jsonObject = new JSONObject(s);
							} catch (JSONException e) {
								e.printStackTrace();
							} 
							if(jsonObject != null){
								// The list object is created once and cleared on every reply, so
								// the adapter keeps the same list and the slots are replaced, not
								// appended.
								if(ad_list == null){
									ad_list = new ArrayList<>();
								}
								ad_list.clear();
								
								try {
									// Each array entry is parsed by Gson into an Ad; a JSON error
									// partway keeps the entries parsed so far.
									JSONArray jsonArray = jsonObject.getJSONArray("data");
									for(int i = 0;i<jsonArray.length();i++){
										ad_list.add(new Gson().fromJson(jsonArray.getString(i), Ad.class));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								// An empty reply only refreshes an existing adapter, so old rows
								// disappear.
								if(listAdapter != null && ad_list.size() == 0){
									listAdapter.notifyDataSetChanged();
								}
								// The adapter is created on the first non-empty reply and notified
								// after that, and the list height is recomputed to fit the new
								// rows.
								if(ad_list.size() != 0){
									if(listAdapter == null){
										listAdapter = new ListAdapter();
										lv_list.setAdapter(listAdapter);
									}else{
										listAdapter.notifyDataSetChanged();
									}
									//改变广告列表ListView的高度
							        updateCartListHeight();
								}
								
							}
						}

						@Override
						public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
						    
						}


					});
				}
			}
		}

	}
	//选择菜单
	public void onSinglePicker() {
		// bigList is built on first use only.
		if(bigList.size() == 0){
			initBigMenuList();
		}
		// Each entry's id is its position in bigList, not the menu id, so onItemPicked maps back
		// by index: the second entry has id 1 and gives the menu whose id is 364.
		List<GoodsCategory> data = new ArrayList<>();
		for(int i = 0;i<bigList.size();i++){
			data.add(new GoodsCategory(i, bigList.get(i).getName()));
		}
		SinglePicker<GoodsCategory> picker = new SinglePicker<>(this, data);
		picker.setCanceledOnTouchOutside(false);
		// The picker opens on the second entry.
		picker.setSelectedIndex(1);
		picker.setCycleDisable(true);
		picker.setOnItemPickListener(new SinglePicker.OnItemPickListener<GoodsCategory>() {
			@Override
			public void onItemPicked(int index, GoodsCategory item) {
				tv_menu.setText(item.getName());
				// Choosing a menu reloads the booked slots for the current city.
				menu = bigList.get(item.getId());
				findAdHomeListByCity();
			}
		});
		picker.show();
	}

	//初始化大菜单的数据
	public void initBigMenuList() {
		// The order of additions sets both the picker order and the index onSinglePicker maps back
		// through; the menu ids themselves are not in sequence. The local menu shadows the field
		// of the same name, which this method leaves unchanged.
		Menu menu = new Menu();
		menu.setId(1);
		menu.setName("装修装饰");
		bigList.add(menu);

		Menu menu1 = new Menu();
		menu1.setId(364);
		menu1.setName("安装服务");
		bigList.add(menu1);

		Menu menu2 = new Menu();
		menu2.setId(2);
		menu2.setName("家政服务");
		bigList.add(menu2);
		
		Menu menu3 = new Menu();
		menu3.setId(3);
		menu3.setName("搬家服务");
		bigList.add(menu3);
		
		Menu menu4 = new Menu();
		menu4.setId(7);
		menu4.setName("附近回收");
		bigList.add(menu4);
		
		Menu menu5 = new Menu();
		menu5.setId(8);
		menu5.setName("附近转让");
		bigList.add(menu5);
		

		Menu menu6 = new Menu();
		menu6.setId(6);
		menu6.setName("附近维修");
		bigList.add(menu6);
		

		Menu menu7 = new Menu();
		menu7.setId(5);
		menu7.setName("附近免费");
		bigList.add(menu7);
		

		Menu menu8 = new Menu();
		menu8.setId(4);
		menu8.setName("家庭急救");
		bigList.add(menu8);
		

		Menu menu9 = new Menu();
		menu9.setId(12);
		menu9.setName("附近水果");
		bigList.add(menu9);
		

		Menu menu10 = new Menu();
		menu10.setId(13);
		menu10.setName("附近鲜花");
		bigList.add(menu10);
		

		Menu menu11 = new Menu();
		menu11.setId(14);
		menu11.setName("附近蛋糕");
		bigList.add(menu11);
		
	}

	/**
	 * Opens the full-screen payment chooser. Each call rebuilds the view and a new PopupWindow,
	 * marks wallet as chosen and sets payWay to "wallet" whatever was chosen before; each row then
	 * switches the radio images and payWay.
	 */
	private void showPopwindow(){
		// 利用layoutInflater获得View
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.tab3_submit_popup, null);
		ImageView img_close = (ImageView) popupView.findViewById(R.id.img_close);
		
		final ImageView img_wallet_danxuan = (ImageView) popupView.findViewById(R.id.img_wallet_danxuan);
		final  ImageView img_alipay_danxuan = (ImageView) popupView.findViewById(R.id.img_alipay_danxuan);
		final ImageView img_wechat_danxuan = (ImageView) popupView.findViewById(R.id.img_wechat_danxuan);
		
		RelativeLayout ll_wallet = (RelativeLayout) popupView.findViewById(R.id.rl_wallet);
		RelativeLayout ll_alipay = (RelativeLayout) popupView.findViewById(R.id.rl_alipay);
		RelativeLayout ll_wechat = (RelativeLayout) popupView.findViewById(R.id.rl_wechat);
		
		Button submit = (Button) popupView.findViewById(R.id.btn_submit);

		mPopupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 点击窗口外边窗口不消失
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setAnimationStyle(R.style.popup_anim);
		// Anchored to the activity's own submit button and shown at the bottom of the window.
		mPopupWindow.showAtLocation((View) findViewById(R.id.btn_submit),
				Gravity.BOTTOM, 0, 0);
		
		img_close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
		
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				System.out.println("popWindow消失");
			}
		});
		
		img_wallet_danxuan.setImageResource(R.mipmap.icn_danxuan2);
		payWay = "wallet";
		
		ll_wallet.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				img_wallet_danxuan.setImageResource(R.mipmap.icn_danxuan2);
				img_alipay_danxuan.setImageResource(R.mipmap.icn_danxuan1);
				img_wechat_danxuan.setImageResource(R.mipmap.icn_danxuan1);
				payWay = "wallet";
			}
		});
		
		ll_alipay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				img_wallet_danxuan.setImageResource(R.mipmap.icn_danxuan1);
				img_alipay_danxuan.setImageResource(R.mipmap.icn_danxuan2);
				img_wechat_danxuan.setImageResource(R.mipmap.icn_danxuan1);
				payWay = "alipay";
			}
		});
		
		ll_wechat.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				img_wallet_danxuan.setImageResource(R.mipmap.icn_danxuan1);
				img_alipay_danxuan.setImageResource(R.mipmap.icn_danxuan1);
				img_wechat_danxuan.setImageResource(R.mipmap.icn_danxuan2);
				payWay = "wechat";
				Toast.makeText(MerchantAdAddMapCenterActivity.this, "微信支付将在下一版本开放，请谅解", Toast.LENGTH_LONG).show();
			}
		});
		
		// Wallet compares the balance with days times the city price when server_city is known,
		// e.g. 3 days at 20 needs at least 60, and otherwise goes straight to the password;
		// "wechat" only shows a message; any other value closes the chooser and submits at once.
		submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(payWay.equals("wallet")){
					if(server_city != null && Wallet.getInstance().getWallet_money() < days * server_city.getCity_price()){
						Toast.makeText(MerchantAdAddMapCenterActivity.this, "钱包余额不足，请先充值", Toast.LENGTH_SHORT).show();
					}else {
						showWalletPwdPopup();
					}
				}else if(payWay.equals("wechat")){
					Toast.makeText(MerchantAdAddMapCenterActivity.this, "微信支付将在下一版本开放，请谅解", Toast.LENGTH_LONG).show();
					
					
				}else {
					mPopupWindow.dismiss();
					promptDialog.showLoading("正在提交");
					addAd(ad);
				}
			}
		});
	}

	//提交数据给服务器
	private void addAd(Ad ad){
		// A key of "-1" is treated as not logged in, and nothing is sent. Otherwise the picked
		// image is handed to FileUtils.uploadFile, and the order is posted with only the file name
		// taken from path by common.splitName.
		if("-1".equals(Constant.key)){
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
		}else{
			FileUtils.uploadFile(new File(path),null ,this);
			
			OkGo.post(Constant.SERVER_HOST+"/mobile/ad/addAd.html")
			.tag(this)
			.params("key", Constant.key)
			.params("city_name", ad.getCity_name())
			.params("menu_id", ad.getMenu_id())
			.params("start_time", ad.getStart_time())
			.params("end_time", ad.getEnd_time())
			.params("pay_way", payWay)
			.params("fileName", common.splitName(path))
			.execute(new StringCallback() {
				
				@Override
				public void onSuccess(String s, okhttp3.Call call, okhttp3.Response response) {
					LogUtils.d("回调成功:"+s);
					promptDialog.dismiss();
					// A null or empty body is ignored; the loading dialog is already closed by
					// then.
					if(s != null && !s.equals("")){
						try {
							JSONObject dataJson = new JSONObject(s);
							// An empty pay_way means the reply is judged by code alone, where 1 is
							// success and finishes the screen 3 s later through FINISH_ACTIVITY.
							// Any other value carries an orderInfo string for the Alipay SDK. A
							// missing key throws JSONException, which is only printed.
							String pay_way = dataJson.getString("pay_way");
							if("".equals(pay_way)){
								if(dataJson.getInt("code") == 1){
									Toast.makeText(MerchantAdAddMapCenterActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
									mHandler.sendEmptyMessageDelayed(FINISH_ACTIVITY, 3000);
								}else {
									Toast.makeText(MerchantAdAddMapCenterActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
								}
							}else {
								String orderInfo = (String) dataJson.get("orderInfo");
								payV2(orderInfo);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
				    
				}


			});
		}

	}
	
	/**
	 * Opens the six-digit keypad over the payment chooser. pwdCount restarts at 0, the dot images
	 * are rebound to the new view, and each key stores its digit in the next slot; the sixth digit
	 * triggers checkWallet.
	 */
	private void showWalletPwdPopup(){
		pwdCount = 0;
		// 利用layoutInflater获得View
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupView = inflater.inflate(R.layout.wallet_pwd_popup, null);
		ImageView img_close = (ImageView) popupView.findViewById(R.id.img_close);
		
		img_dot1 = (ImageView) popupView.findViewById(R.id.img_dot1);
		img_dot2 = (ImageView) popupView.findViewById(R.id.img_dot2);
		img_dot3 = (ImageView) popupView.findViewById(R.id.img_dot3);
		img_dot4 = (ImageView) popupView.findViewById(R.id.img_dot4);
		img_dot5 = (ImageView) popupView.findViewById(R.id.img_dot5);
		img_dot6 = (ImageView) popupView.findViewById(R.id.img_dot6);
		
		RelativeLayout rl_1 = (RelativeLayout) popupView.findViewById(R.id.rl_1);
		RelativeLayout rl_2 = (RelativeLayout) popupView.findViewById(R.id.rl_2);
		RelativeLayout rl_3 = (RelativeLayout) popupView.findViewById(R.id.rl_3);
		RelativeLayout rl_4 = (RelativeLayout) popupView.findViewById(R.id.rl_4);
		RelativeLayout rl_5 = (RelativeLayout) popupView.findViewById(R.id.rl_5);
		RelativeLayout rl_6 = (RelativeLayout) popupView.findViewById(R.id.rl_6);
		RelativeLayout rl_7 = (RelativeLayout) popupView.findViewById(R.id.rl_7);
		RelativeLayout rl_8 = (RelativeLayout) popupView.findViewById(R.id.rl_8);
		RelativeLayout rl_9 = (RelativeLayout) popupView.findViewById(R.id.rl_9);
		RelativeLayout rl_0 = (RelativeLayout) popupView.findViewById(R.id.rl_0);
		RelativeLayout rl_del = (RelativeLayout) popupView.findViewById(R.id.rl_del);
		
		// 创建一个PopuWidow对象
		mPopupWindow2 = new PopupWindow(popupView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow2.setTouchable(true);
		mPopupWindow2.setFocusable(true);
		mPopupWindow2.setBackgroundDrawable(new BitmapDrawable());
		// 点击窗口外边窗口不消失
		mPopupWindow2.setOutsideTouchable(false);
		mPopupWindow2.setAnimationStyle(R.style.popup_anim);
		mPopupWindow2.showAtLocation((View) findViewById(R.id.btn_submit),
				Gravity.BOTTOM, 0, 0);
		
		img_close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPopupWindow2.dismiss();
			}
		});
		
		mPopupWindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				System.out.println("popWindow消失");
			}
		});
		
		// All ten digit keys follow this pattern and differ only in the digit stored: pwdCount is
		// raised first, so the first tap fills pwdDigit1 and shows dot 1, and the tap that makes
		// it 6 fills pwdDigit6 and calls checkWallet.
		rl_0.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pwdCount++;
				if(pwdCount == 1){
					pwdDigit1 = 0;
					img_dot1.setVisibility(View.VISIBLE);
				}else if(pwdCount == 2){
					pwdDigit2 = 0;
					img_dot2.setVisibility(View.VISIBLE);
				}else if(pwdCount == 3){
					pwdDigit3 = 0;
					img_dot3.setVisibility(View.VISIBLE);
				}else if(pwdCount == 4){
					pwdDigit4 = 0;
					img_dot4.setVisibility(View.VISIBLE);
				}else if(pwdCount == 5){
					pwdDigit5 = 0;
					img_dot5.setVisibility(View.VISIBLE);
				}else if(pwdCount == 6){
					pwdDigit6 = 0;
					img_dot6.setVisibility(View.VISIBLE);
				}
				
				if(pwdCount == 6){
					checkWallet();
				}
			}
		});
		
		rl_1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pwdCount++;
				if(pwdCount == 1){
					pwdDigit1 = 1;
					img_dot1.setVisibility(View.VISIBLE);
				}else if(pwdCount == 2){
					pwdDigit2 = 1;
					img_dot2.setVisibility(View.VISIBLE);
				}else if(pwdCount == 3){
					pwdDigit3 = 1;
					img_dot3.setVisibility(View.VISIBLE);
				}else if(pwdCount == 4){
					pwdDigit4 = 1;
					img_dot4.setVisibility(View.VISIBLE);
				}else if(pwdCount == 5){
					pwdDigit5 = 1;
					img_dot5.setVisibility(View.VISIBLE);
				}else if(pwdCount == 6){
					pwdDigit6 = 1;
					img_dot6.setVisibility(View.VISIBLE);
				}
				
				if(pwdCount == 6){
					checkWallet();
				}
			}
		});
		
		rl_2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pwdCount++;
				if(pwdCount == 1){
					pwdDigit1 = 2;
					img_dot1.setVisibility(View.VISIBLE);
				}else if(pwdCount == 2){
					pwdDigit2 = 2;
					img_dot2.setVisibility(View.VISIBLE);
				}else if(pwdCount == 3){
					pwdDigit3 = 2;
					img_dot3.setVisibility(View.VISIBLE);
				}else if(pwdCount == 4){
					pwdDigit4 = 2;
					img_dot4.setVisibility(View.VISIBLE);
				}else if(pwdCount == 5){
					pwdDigit5 = 2;
					img_dot5.setVisibility(View.VISIBLE);
				}else if(pwdCount == 6){
					pwdDigit6 = 2;
					img_dot6.setVisibility(View.VISIBLE);
				}
				
				if(pwdCount == 6){
					checkWallet();
				}
			}
		});
		
		rl_3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pwdCount++;
				if(pwdCount == 1){
					pwdDigit1 = 3;
					img_dot1.setVisibility(View.VISIBLE);
				}else if(pwdCount == 2){
					pwdDigit2 = 3;
					img_dot2.setVisibility(View.VISIBLE);
				}else if(pwdCount == 3){
					pwdDigit3 = 3;
					img_dot3.setVisibility(View.VISIBLE);
				}else if(pwdCount == 4){
					pwdDigit4 = 3;
					img_dot4.setVisibility(View.VISIBLE);
				}else if(pwdCount == 5){
					pwdDigit5 = 3;
					img_dot5.setVisibility(View.VISIBLE);
				}else if(pwdCount == 6){
					pwdDigit6 = 3;
					img_dot6.setVisibility(View.VISIBLE);
				}
				
				if(pwdCount == 6){
					checkWallet();
				}
			}
		});
		
		rl_4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pwdCount++;
				if(pwdCount == 1){
					pwdDigit1 = 4;
					img_dot1.setVisibility(View.VISIBLE);
				}else if(pwdCount == 2){
					pwdDigit2 = 4;
					img_dot2.setVisibility(View.VISIBLE);
				}else if(pwdCount == 3){
					pwdDigit3 = 4;
					img_dot3.setVisibility(View.VISIBLE);
				}else if(pwdCount == 4){
					pwdDigit4 = 4;
					img_dot4.setVisibility(View.VISIBLE);
				}else if(pwdCount == 5){
					pwdDigit5 = 4;
					img_dot5.setVisibility(View.VISIBLE);
				}else if(pwdCount == 6){
					pwdDigit6 = 4;
					img_dot6.setVisibility(View.VISIBLE);
				}
				
				if(pwdCount == 6){
					checkWallet();
				}
			}
		});
		
		rl_5.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pwdCount++;
				if(pwdCount == 1){
					pwdDigit1 = 5;
					img_dot1.setVisibility(View.VISIBLE);
				}else if(pwdCount == 2){
					pwdDigit2 = 5;
					img_dot2.setVisibility(View.VISIBLE);
				}else if(pwdCount == 3){
					pwdDigit3 = 5;
					img_dot3.setVisibility(View.VISIBLE);
				}else if(pwdCount == 4){
					pwdDigit4 = 5;
					img_dot4.setVisibility(View.VISIBLE);
				}else if(pwdCount == 5){
					pwdDigit5 = 5;
					img_dot5.setVisibility(View.VISIBLE);
				}else if(pwdCount == 6){
					pwdDigit6 = 5;
					img_dot6.setVisibility(View.VISIBLE);
				}
				
				if(pwdCount == 6){
					checkWallet();
				}
			}
		});
		
		rl_6.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pwdCount++;
				if(pwdCount == 1){
					pwdDigit1 = 6;
					img_dot1.setVisibility(View.VISIBLE);
				}else if(pwdCount == 2){
					pwdDigit2 = 6;
					img_dot2.setVisibility(View.VISIBLE);
				}else if(pwdCount == 3){
					pwdDigit3 = 6;
					img_dot3.setVisibility(View.VISIBLE);
				}else if(pwdCount == 4){
					pwdDigit4 = 6;
					img_dot4.setVisibility(View.VISIBLE);
				}else if(pwdCount == 5){
					pwdDigit5 = 6;
					img_dot5.setVisibility(View.VISIBLE);
				}else if(pwdCount == 6){
					pwdDigit6 = 6;
					img_dot6.setVisibility(View.VISIBLE);
				}
				
				if(pwdCount == 6){
					checkWallet();
				}
			}
		});
		
		rl_7.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pwdCount++;
				if(pwdCount == 1){
					pwdDigit1 = 7;
					img_dot1.setVisibility(View.VISIBLE);
				}else if(pwdCount == 2){
					pwdDigit2 = 7;
					img_dot2.setVisibility(View.VISIBLE);
				}else if(pwdCount == 3){
					pwdDigit3 = 7;
					img_dot3.setVisibility(View.VISIBLE);
				}else if(pwdCount == 4){
					pwdDigit4 = 7;
					img_dot4.setVisibility(View.VISIBLE);
				}else if(pwdCount == 5){
					pwdDigit5 = 7;
					img_dot5.setVisibility(View.VISIBLE);
				}else if(pwdCount == 6){
					pwdDigit6 = 7;
					img_dot6.setVisibility(View.VISIBLE);
				}
				
				if(pwdCount == 6){
					checkWallet();
				}
			}
		});
		
		rl_8.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pwdCount++;
				if(pwdCount == 1){
					pwdDigit1 = 8;
					img_dot1.setVisibility(View.VISIBLE);
				}else if(pwdCount == 2){
					pwdDigit2 = 8;
					img_dot2.setVisibility(View.VISIBLE);
				}else if(pwdCount == 3){
					pwdDigit3 = 8;
					img_dot3.setVisibility(View.VISIBLE);
				}else if(pwdCount == 4){
					pwdDigit4 = 8;
					img_dot4.setVisibility(View.VISIBLE);
				}else if(pwdCount == 5){
					pwdDigit5 = 8;
					img_dot5.setVisibility(View.VISIBLE);
				}else if(pwdCount == 6){
					pwdDigit6 = 8;
					img_dot6.setVisibility(View.VISIBLE);
				}
				
				if(pwdCount == 6){
					checkWallet();
				}
			}
		});
		
		rl_9.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pwdCount++;
				if(pwdCount == 1){
					pwdDigit1 = 9;
					img_dot1.setVisibility(View.VISIBLE);
				}else if(pwdCount == 2){
					pwdDigit2 = 9;
					img_dot2.setVisibility(View.VISIBLE);
				}else if(pwdCount == 3){
					pwdDigit3 = 9;
					img_dot3.setVisibility(View.VISIBLE);
				}else if(pwdCount == 4){
					pwdDigit4 = 9;
					img_dot4.setVisibility(View.VISIBLE);
				}else if(pwdCount == 5){
					pwdDigit5 = 9;
					img_dot5.setVisibility(View.VISIBLE);
				}else if(pwdCount == 6){
					pwdDigit6 = 9;
					img_dot6.setVisibility(View.VISIBLE);
				}
				
				if(pwdCount == 6){
					checkWallet();
				}
			}
		});
		
		// Delete clears the slot at the current count and hides its dot, then steps the count
		// back; at 0 nothing changes, so repeated deletes can't push the count below zero.
		rl_del.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(pwdCount == 1){
					pwdDigit1 = -1;
					img_dot1.setVisibility(View.INVISIBLE);
				}else if(pwdCount == 2){
					pwdDigit2 = -1;
					img_dot2.setVisibility(View.INVISIBLE);
				}else if(pwdCount == 3){
					pwdDigit3 = -1;
					img_dot3.setVisibility(View.INVISIBLE);
				}else if(pwdCount == 4){
					pwdDigit4 = -1;
					img_dot4.setVisibility(View.INVISIBLE);
				}else if(pwdCount == 5){
					pwdDigit5 = -1;
					img_dot5.setVisibility(View.INVISIBLE);
				}else if(pwdCount == 6){
					pwdDigit6 = -1;
					img_dot6.setVisibility(View.INVISIBLE);
				}
				
				if(pwdCount > 0){
					pwdCount--;
				}
			}
		});
	}
	
	//校验密码是否正确
	private void checkWallet(){
		// The six digits are joined as decimal text, e.g. 1,2,3,4,5,6 gives "123456", and its MD5
		// from MD5.GetMD5Code is compared with the wallet's stored pay_pwd.
		String pwd = ""+pwdDigit1 + pwdDigit2 + pwdDigit3 + pwdDigit4 + pwdDigit5+pwdDigit6;
		
		if(MD5.GetMD5Code(pwd).equals(Wallet.getInstance().getPay_pwd())){
			// Both popups are closed before the loading dialog shows, and the same ad object built
			// on submit is sent.
			mPopupWindow2.dismiss();
			mPopupWindow.dismiss();
			promptDialog.showLoading("正在支付");
			addAd(ad);
		}else{
			Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
			
			// A mismatch resets every digit, the count and all six dots, so entry starts over in
			// the same keypad.
			pwdDigit6 = -1;
			pwdDigit5 = -1;
			pwdDigit4 = -1;
			pwdDigit3 = -1;
			pwdDigit2 = -1;
			pwdDigit1 = -1;
			
			pwdCount = 0;
			
			img_dot1.setVisibility(View.INVISIBLE);
            img_dot2.setVisibility(View.INVISIBLE);
            img_dot3.setVisibility(View.INVISIBLE);
            img_dot4.setVisibility(View.INVISIBLE);
            img_dot5.setVisibility(View.INVISIBLE);
            img_dot6.setVisibility(View.INVISIBLE);
		}
	}
	
	//支付宝支付
	public void payV2(final String orderInfo) {
		
        LogUtils.d("payV2 orderInfo:"+orderInfo);

        // 检查支付宝APPID与私钥是否已配置
        if (TextUtils.isEmpty("YOUR_ALIPAY_APP_ID") || (TextUtils.isEmpty("YOUR_RSA2_PRIVATE_KEY") && TextUtils.isEmpty(""))) {
            new AlertDialog.Builder(this).setTitle("警告").setMessage("需要配置APPID | RSA_PRIVATE")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                        	finish();
                        }
                    }).show();
            return;
        }

        // PayTask.payV2 waits until the payment ends, so it runs on a new thread and posts its
        // result map to mHandler as ad_home, where the outcome is shown on the main thread.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(MerchantAdAddMapCenterActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = ad_home;
                msg.obj = result;
                mHandler.sendMessage(msg);
                
            }

        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
	
	/**
	 * Opens the province and city picker with counties hidden, preset to the two named regions. A
	 * pick shows "province city" in tv_city but keeps only the city in city_name. It then starts
	 * the price request and the booked-slot reload, whose replies may arrive in either order.
	 */
	public void onAddressPicker() {
		AddressPickTask task = new AddressPickTask(this);
		task.setHideProvince(false);
		task.setHideCounty(true);
		task.setCallback(new AddressPickTask.Callback() {
			@Override
			public void onAddressInitFailed() {
				LogUtils.d("数据初始化失败");
			}

			@Override
			public void onAddressPicked(Province province, City city, County county) {
				tv_city.setText(province.getAreaName()+" "+city.getAreaName());
				city_name = city.getAreaName();
				findCityPriceByCity();
				findAdHomeListByCity();
			}
		});
		task.execute("浙江省", "杭州市");
	}
	
	
	/**
     * 选择年月日
     */
    public void onYearMonthDayPicker() {
    	// Start-date picker: the range runs from today, read through common.getNowDay, to 30 June
    	// of next year, and today is preselected.
    	long time = System.currentTimeMillis();
    	
    	Map<String, Integer> map = common.getNowDay(time);
    	
    	LogUtils.d("year:"+String.valueOf(map.get("year"))+"-"+String.valueOf(map.get("month"))+"-"+String.valueOf(map.get("day")));
    	
        final DatePicker picker = new DatePicker(this);
        picker.setCanceledOnTouchOutside(true);
        picker.setUseWeight(true);
        picker.setTopPadding(ConvertUtils.toPx(this, 10));
        picker.setRangeStart(map.get("year"), map.get("month"), map.get("day"));
        picker.setSelectedItem(map.get("year"), map.get("month"), map.get("day"));
        
        map = common.getNowDay(time - 1627869184L);
        picker.setRangeEnd(common.getNowDay(time).get("year") + 1, 6, 30);
        picker.setResetWhileWheel(false);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
            	
            	// The chosen day at 00:00 is turned into seconds; common.StrToDate's result is
            	// divided by 1000, so it is taken as milliseconds.
            	String time = year+"-"+month+"-"+day+" "+"00:00";
            	tv_start_time.setText(time);
            	
            	start_time = (int) (common.StrToDate(time)/1000);
            	
            	// Days are recomputed only once an end date exists, by whole-day integer division:
            	// midnight to midnight three days later is 259200 / 86400 = 3.
            	if(end_time > 0){
            		days = (end_time - start_time)/(24*60*60);
                	tv_days.setText("元(共"+days+"天)");
                	if(server_city != null)
                		tv_total_money.setText(days*server_city.getCity_price()+"");
            	}
            	
            	LogUtils.d("start_time:"+start_time);
            }
        });
        picker.setOnWheelListener(new DatePicker.OnWheelListener() {
            @Override
            public void onYearWheeled(int index, String year) {
            	// Turning a wheel only retitles the dialog with the date now on the wheels;
            	// nothing is stored until a date is picked.
            	picker.setTitleText(year + "-" + picker.getSelectedMonth() + "-" + picker.getSelectedDay());
            }

            @Override
            public void onMonthWheeled(int index, String month) {
            	picker.setTitleText(picker.getSelectedYear() + "-" + month + "-" + picker.getSelectedDay());
            }

            @Override
            public void onDayWheeled(int index, String day) {
            	picker.setTitleText(picker.getSelectedYear() + "-" + picker.getSelectedMonth() + "-" + day);
            }
        });
        picker.show();
        
        LogUtils.d("year:"+String.valueOf(map.get("year"))+"-"+String.valueOf(map.get("month"))+"-"+String.valueOf(map.get("day")));
    }
    
    /**
     * 选择年月日
     */
    public void onYearMonthDayPicker2() {

    	// End-date picker, like the start one except that the range ends on 30 December of next
    	// year. Its pick always recomputes days against start_time, which is still the screen's
    	// creation second if no start date was picked yet.
    	long time = System.currentTimeMillis();
    	
    	Map<String, Integer> map = common.getNowDay(time);
    	
        final DatePicker picker = new DatePicker(this);
        picker.setCanceledOnTouchOutside(true);
        picker.setUseWeight(true);
        picker.setTopPadding(ConvertUtils.toPx(this, 10));
        picker.setRangeStart(map.get("year"), map.get("month"), map.get("day"));
        picker.setSelectedItem(map.get("year"), map.get("month"), map.get("day"));
        
        common.getNowDay(time - 1627869184L);
        
        picker.setRangeEnd(map.get("year") + 1, 12, 30);
        
        picker.setResetWhileWheel(false);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
            	String time = year+"-"+month+"-"+day+" "+"00:00";
            	tv_end_time.setText(time);
            	end_time = (int) (common.StrToDate(time)/1000);
            	LogUtils.d("end_time:"+end_time);
            	
            	days = (end_time - start_time)/(24*60*60);
            	tv_days.setText("元(共"+days+"天)");
            	
            	// The total is days times the server price; with no price known yet, only the day
            	// count changes.
            	if(server_city != null)
            		tv_total_money.setText(days*server_city.getCity_price()+"");
            }
        });
        picker.setOnWheelListener(new DatePicker.OnWheelListener() {
            @Override
            public void onYearWheeled(int index, String year) {
                picker.setTitleText(year + "-" + picker.getSelectedMonth() + "-" + picker.getSelectedDay());
            }

            @Override
            public void onMonthWheeled(int index, String month) {
                picker.setTitleText(picker.getSelectedYear() + "-" + month + "-" + picker.getSelectedDay());
            }

            @Override
            public void onDayWheeled(int index, String day) {
                picker.setTitleText(picker.getSelectedYear() + "-" + picker.getSelectedMonth() + "-" + day);
            }
        });
        picker.show();
    }
    
    /**
     * Configures the image picker for one image, with the camera allowed and a 100 x 100 px
     * rectangular crop. It runs in onCreate, before img_ad can open the picker screen.
     */
    private void initImagePicker(){
		imagePicker = ImagePicker.getInstance();
		imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
		imagePicker.setShowCamera(true);  //显示拍照按钮
		imagePicker.setCrop(true);        //允许裁剪（单选才有效）
		imagePicker.setSaveRectangle(true); //是否按矩形区域保存
		imagePicker.setMultiMode(false);
		imagePicker.setStyle(CropImageView.Style.RECTANGLE);
		LogUtils.d("width:"+mWidth+" height:"+mHeight);
		imagePicker.setFocusWidth(100);   //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
		imagePicker.setFocusHeight(100);  //裁剪框的高度。单位像素（圆形自动取宽高最小值）
		imagePicker.setOutPutX(100);//保存文件的宽度。单位像素
		imagePicker.setOutPutY(100);//保存文件的高度。单位像素
		
		imagePicker.setImageLoader(new GlideImageLoader());
		
	}
    
    /**
     * Asks the server for the chosen city's ad price, with the same "-1" login check as the other
     * requests. A code of 0 means the city can't be bought and only shows a message; otherwise the
     * parsed city becomes server_city, and its unit price and the total are shown.
     */
    private void findCityPriceByCity(){
    	LogUtils.d("city_name:"+city_name);
    	if("-1".equals(Constant.key)){
    		Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
    	}else{
	    	OkGo.post(Constant.SERVER_HOST+"/mobile/ad/findCityPriceByCity.html")
			.tag(this)
			.params("key", Constant.key)
			.params("city", city_name)
			.execute(new StringCallback() {
				
				@Override
				public void onSuccess(String s, okhttp3.Call call, okhttp3.Response response) {
					LogUtils.d("回调成功:"+s);
					JSONObject jsonObject;
					try{
						jsonObject = new JSONObject(s);
						LogUtils.d("广告城市："+jsonObject.toString());
						if(jsonObject.getInt("code") == 0 ){
							Toast.makeText(MerchantAdAddMapCenterActivity.this, "该城市暂无法购买，换个城市试试", Toast.LENGTH_SHORT).show();
						}else{
							server_city = new Gson().fromJson(jsonObject.get("city").toString(), CityModel.class);
							if(server_city != null){
								tv_price.setText(server_city.getCity_price()+"");
								// days may still be 0 here, which shows a total of 0 until both
								// dates are set.
								tv_total_money.setText(days*server_city.getCity_price()+"");
								LogUtils.d("price:"+server_city.getCity_price());
							}
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}

				@Override
				public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
				  
				}

			});
    	}
    }
	
	
	/**
	 * Only result code 1004 for request 200 is handled. The first returned item is used, since
	 * multi-select is off, and its path both fills img_ad through Picasso and becomes the path
	 * that submit checks and addAd uploads.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 1004){
			if(data != null && requestCode == 200){
				ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
				
				ImageItem imageItem= images.get(0);
				
				Picasso.with(this).load(new File(imageItem.path)).into(img_ad);
				path = imageItem.path;
				LogUtils.d("path "+imageItem.path);
			}
		}
		
	}
	
	/**
	 * These lifecycle overrides only call through to the superclass.
	 */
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
	}
	
	@Override 
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
/**
 * Adapter over ad_list that reads the list on every call, so it works only while ad_list is
 * non-null; findAdHomeListByCity creates it only after a non-empty reply.
 */
class ListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;	
		
		public ListAdapter(){
			mInflater = LayoutInflater.from(MerchantAdAddMapCenterActivity.this);
		}
		
		@Override
		public int getCount() {
			return ad_list.size();
		}

		@Override
		public Ad getItem(int position) {
			return ad_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids; every item reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled rows are reused, and every field is rewritten below, so no stale text
			// remains.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.merchant_ad_item_list, null);
			}
			TextView tv_location = (TextView) convertView.findViewById(R.id.tv_location);
			TextView tv_city = (TextView) convertView.findViewById(R.id.tv_city);
			TextView tv_start_time = (TextView) convertView.findViewById(R.id.tv_start_time);
			TextView tv_end_time = (TextView) convertView.findViewById(R.id.tv_end_time);
			
			Ad model = ad_list.get(position);
			tv_location.setText(model.getMenu_name());
			tv_city.setText(model.getCity().getCity());
			// Times are kept in seconds; multiplying by 1000L makes the product a long, so large
			// second values don't overflow int before common.getTimeDay formats them.
			tv_start_time.setText(common.getTimeDay(model.getStart_time()*1000L));
			tv_end_time.setText(common.getTimeDay(model.getEnd_time()*1000L));
			
			return convertView;
		}
		
	}
}
