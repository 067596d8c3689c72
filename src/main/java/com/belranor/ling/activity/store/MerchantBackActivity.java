/*
 * Merchant back-office dashboard for the current store. It loads the store record, the nearby
 * posts that can be grabbed ("fabu"), today's statistics and up to three banner ads from the
 * server, and sends taps on its tiles to other screens. onCreate wires the views and calls
 * findStore, whose callback replaces the Store singleton and then refreshes the header, the grab
 * list and the statistics; onStart repeats the list and statistics requests. A single-thread
 * scheduled executor advances the banner ViewPager through a main-thread Handler. Grabbing a post
 * runs a balance check, then a dialog that splits the price between ling money and the wallet,
 * then a POST; the open/closed icon is toggled through a dialog and an AsyncTask.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.belranor.ling.R;
import com.belranor.ling.activity.MenuPage.ZhuangXiuFreeDesignActivity;
import com.belranor.ling.activity.certification.QiYeActivity;
import com.belranor.ling.activity.main.AppShareActivity;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.AdCompany;
import com.belranor.ling.model.CertiEnterprise;
import com.belranor.ling.model.Store;
import com.belranor.ling.model.UserFabuModel;
import com.belranor.ling.model.UserLingMoney;
import com.belranor.ling.model.Wallet;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomDialog;
import com.belranor.ling.utils.CustomQiangDanDialog;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺后台主页
 *
 */
public class MerchantBackActivity extends Activity implements View.OnClickListener{

	private LinearLayout ll_product_manager,ll_update_intro,ll_update_store,ll_set;
	private LinearLayout ll_ad_manager,ll_store_upgrade;//广告推广

	private RelativeLayout back;
	private RelativeLayout rl_store_home;//店铺主页
	private ImageView img_yingye;//营业打烊
	//抢单
	private ListView lv_qiang;
	/**
	 * Shared between the list callback and MerchantQiangAdapter, which reads it live; it is
	 * cleared and refilled in place so the adapter keeps the same list reference.
	 */
	private List<UserFabuModel> fabuList = new ArrayList<UserFabuModel>();
	private MerchantQiangAdapter qiangAdapter;

	private TextView tv_store_name;//店铺名称
	//后台统计
	private String todayOrderNum,waitRefund,waitPay,todayDealMoney,todayVisitors,todayTraffic;
	private TextView tv_waitRefund,tv_waitPay,tv_todayDealMoney,tv_todayTraffic;

	private TextView tv_qiang_more;
	private PromptDialog promptDialog;
	private LinearLayout ll_myqiangdan_manager,ll_mark_manager;

	private CertiEnterprise certiEnterprise;
	private PopupWindow mPopupWindow;
	private UserLingMoney userLingMoney;

	private LinearLayout ll_order_tuikuan_count,ll_order_waitpay_count,ll_order_money,ll_traffic_count;//后台

	//动态条 顶部广告
	private ViewPager mViewPaper;
	private ViewPagerAdapter adapter;
	/**
	 * Banner pages built by initLunBo, one ImageView per ad shown; null until an ad response holds
	 * at least one ad, and read by both ViewPagerAdapter and ViewPageTask.
	 */
	private List<ImageView> images;
	/**
	 * Indicator dots in the same order as the banner pages, because onPageSelected indexes this
	 * list by page position.
	 */
	private List<View> dots;

	private View dot_one,dot_two,dot_three;
	private int[] imageIds = new int[]{
			R.mipmap.lunbo1,
			R.mipmap.lunbo1,
			R.mipmap.lunbo1
	};
	/**
	 * Banner page index, written on the executor thread by ViewPageTask and on the main thread by
	 * onPageSelected, and read by mHandler.
	 */
	private int currentItem;
	/**
	 * Page whose dot is currently black, so onPageSelected can turn it back to white.
	 */
	private int oldPosition = 0;

	private int ad_height;
	private int ad_width;

	private ScheduledExecutorService scheduledExecutorService;
	private int height;

	private ImageView img_moren_bannar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchants_back);

		back = (RelativeLayout) findViewById(R.id.rl_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		lv_qiang = (ListView) findViewById(R.id.lv_merchant_qiang);
		
		rl_store_home = (RelativeLayout) findViewById(R.id.rl_merchant_home);//店铺首页
		rl_store_home.setOnClickListener(this);

		ll_myqiangdan_manager = (LinearLayout) findViewById(R.id.ll_myqiangdan_manager);//我的抢单
		ll_myqiangdan_manager.setOnClickListener(this);
		ll_mark_manager = (LinearLayout) findViewById(R.id.ll_mark_manager);
		ll_mark_manager.setOnClickListener(this);
		
		ll_product_manager = (LinearLayout) findViewById(R.id.ll_product_manager);//产品管理
		ll_product_manager.setOnClickListener(this);
		
		ll_update_intro = (LinearLayout) findViewById(R.id.ll_update_intro);//信用报告
		ll_update_intro.setOnClickListener(this);
		
		ll_update_store = (LinearLayout) findViewById(R.id.ll_update_store);//门面
		ll_update_store.setOnClickListener(this);
		
		ll_store_upgrade = (LinearLayout) findViewById(R.id.ll_store_upgrade);//店铺升级
		ll_store_upgrade.setOnClickListener(this);
		
		ll_ad_manager = (LinearLayout) findViewById(R.id.ll_ad_manager);//广告管理
		ll_ad_manager.setOnClickListener(this);

		
		ll_set = (LinearLayout) findViewById(R.id.ll_set);//设置
		ll_set.setOnClickListener(this);
		
		
		ll_order_tuikuan_count = (LinearLayout) findViewById(R.id.ll_order_tuikuan_count);//日均退款
		ll_order_tuikuan_count.setOnClickListener(this);
		ll_order_waitpay_count = (LinearLayout) findViewById(R.id.ll_order_waitpay_count);//待付款
		ll_order_waitpay_count.setOnClickListener(this);
		ll_order_money = (LinearLayout) findViewById(R.id.ll_order_money);//日均金额
		ll_order_money.setOnClickListener(this);
		ll_traffic_count = (LinearLayout) findViewById(R.id.ll_traffic_count);//流量
		ll_traffic_count.setOnClickListener(this);
		
		
		tv_qiang_more = (TextView) findViewById(R.id.tv_qiang_more);
		tv_qiang_more.setOnClickListener(this);

		tv_store_name = (TextView) findViewById(R.id.tv_store_name);//店铺昵称
		
		tv_waitRefund = (TextView) findViewById(R.id.tv_waitRefund);
		tv_waitPay = (TextView) findViewById(R.id.tv_waitPay);
		tv_todayDealMoney = (TextView) findViewById(R.id.tv_todayDealMoney);
		tv_todayTraffic = (TextView) findViewById(R.id.tv_todayTraffic);
		
		img_yingye = (ImageView) findViewById(R.id.img_yingye);
		img_yingye.setOnClickListener(this);

		LogUtils.d("store_id:"+Store.getInstance().getId());
		// A positive id means a Store from an earlier load is already held, so its name and status
		// are shown at once and its name is pushed as the JMessage nickname; findStore below
		// refreshes the store in every case.
		if(Store.getInstance().getId()>0){
			initViewData();
			
			UserInfo userInfo = JMessageClient.getMyInfo();
			if(userInfo!=null) {
				userInfo.setNickname(Store.getInstance().getStore_name());
				// Only the nickname field is sent; the result code is only logged, with 0 meaning
				// success.
				JMessageClient.updateMyInfo(UserInfo.Field.nickname, userInfo, new BasicCallback() {
					@Override
					public void gotResult(int i, String s) {
						if(i==0){
							LogUtils.d("极光更新店铺昵称");
						}else {
							LogUtils.d("极光更新店铺昵称失败");
						}
					}
				});
			}
		}
		// Runs whether or not a store is cached, and its callback is what loads the list and
		// statistics when onStart found no store id yet.
		findStore();
		promptDialog = new PromptDialog(this);
		// Configures the shared loading dialog that findCertificationEnterprise shows while it
		// checks the company record.
		promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
		
		banner = (RelativeLayout) findViewById(R.id.banner);
		dots = new ArrayList<View>();
		dot_one = findViewById(R.id.dot_one);
		dot_two = findViewById(R.id.dot_two);
		dot_three = findViewById(R.id.dot_three);

		img_moren_bannar = (ImageView) findViewById(R.id.img_moren_bannar);
		img_moren_bannar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MerchantBackActivity.this, AppShareActivity.class);
				startActivity(intent);
			}
		});

		mViewPaper = (ViewPager) findViewById(R.id.vp);
		// Keeps the dot row in step with the page the user or ViewPageTask moves to.
		mViewPaper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}

			@Override
			public void onPageSelected(int position) {
				dots.get(position).setBackgroundResource(R.mipmap.dot_black);
				/** 把上一个点设为未选中 */
				dots.get(oldPosition).setBackgroundResource(R.mipmap.dot_white);
				oldPosition = position;
				currentItem = position;
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});


		// The first tick comes 6 s after creation and each later one 6 s after the previous run
		// ends; runs happen off the main thread, which is why ViewPageTask goes through mHandler.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleWithFixedDelay(new MerchantBackActivity.ViewPageTask(), 6, 6, TimeUnit.SECONDS);

		// Ads are requested for the city held in Constant.nowCity when the screen opens.
		findStoreBackAdList(Constant.nowCity);

	}

	/**
	 * 根据城市查广告信息
	 * @param city
	 */
	private void findStoreBackAdList(String city){
		LogUtils.d("findStoreBackAdList city:"+city);
		// Tagging the request with the activity groups it under this screen in OkGo.
		GetRequest getRequest = OkGo.<String>get(Constant.SERVER_HOST + "/mobile/ad_company/findStoreBackAdList.html").tag(this)
				.params("city",city)
				.params("key", Constant.key);

		getRequest.execute(new StringCallback() {
			@Override
			public void onSuccess(String s, Call call, Response response) {
				LogUtils.d("商家后台广告回调成功:"+s);
				// If the body is not JSON the object stays null and nothing more happens, so the
				// banner keeps its layout default.
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(s);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(jsonObject!=null){
					List<AdCompany> listAdCompany = new ArrayList<AdCompany>();
					try {
						// A missing or malformed "data" array stops the loop; the ads parsed so
						// far, possibly none, are still passed to initLunBo.
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						for(int i=0;i<jsonArray.length();i++){
							AdCompany adCompany = new Gson().fromJson(jsonArray.getString(i),AdCompany.class);
							listAdCompany.add(adCompany);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					initLunBo(listAdCompany);
				}

			}


			@Override
			public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {


			}
		});

	}

	List<AdCompany> listAdCompany;
	int banner_width = 0,banner_height=0;
	RelativeLayout banner;
	/**
	 * Builds the banner from the ad list: an empty or null list only loads the default image into
	 * img_moren_bannar, otherwise up to three ImageViews are made, matching dots are shown and the
	 * pager adapter is set or notified.
	 */
	private void initLunBo(List<AdCompany> list){
		LogUtils.d("initLunBo");
		if(list==null ||list.size()==0){
			LogUtils.d("list.size()==0");
			Picasso.with(MerchantBackActivity.this)
					.load(Constant.SERVER_FILE_HOST+"/files/images/moren/bannar_storeback.jpg")
					.into(img_moren_bannar);
		}else{

			// The size is measured only once and then reused; an UNSPECIFIED measure gives the
			// banner's natural height, and the width is the full display width, so each ad image
			// is resized to fill the banner.
			if(banner_width ==0){
				int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				banner.measure(w, h);

				//	获取banner的实际高度
				banner_height = banner.getMeasuredHeight();
				//	获取屏幕的宽度
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				banner_width = wm.getDefaultDisplay().getWidth();

				LogUtils.d("广告图片宽高：banner_width:"+banner_width+"  banner_height:"+banner_height);
			}
			// 最多显示3张广告
			int k = 0;
			images = new ArrayList<ImageView>();
			for(int i=0;i<list.size();i++){
				if(k==3) break;
				k++;
				// Final so the click listener below can open ZhuangXiuFreeDesignActivity with this
				// ad as the "adCompany" extra.
				final AdCompany ad = list.get(i);
				LogUtils.d("显示图片："+ad.getUrl());
				ImageView imageView = new ImageView(this);
				Picasso.with(MerchantBackActivity.this)
						.load(Constant.SERVER_FILE_HOST + ad.getLogo())
						.resize(banner_width, banner_height)
						.into(imageView);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						if(ad!=null){
							Intent i = new Intent(MerchantBackActivity.this, ZhuangXiuFreeDesignActivity.class);
							i.putExtra("adCompany",ad);
							startActivity(i);
						}
					}
				});
				images.add(imageView);
			}

			// Dots follow the number of ads received: one ad adds none, two add two, and three or
			// more add three, matching the pages built above.
			if(list.size()==2){
				dots.add(dot_one);
				dots.add(dot_two);
				dot_one.setVisibility(View.VISIBLE);
				dot_two.setVisibility(View.VISIBLE);
			}else if(list.size()>=3){
				dots.add(dot_one);
				dots.add(dot_two);
				dots.add(dot_three);
				dot_one.setVisibility(View.VISIBLE);
				dot_two.setVisibility(View.VISIBLE);
				dot_three.setVisibility(View.VISIBLE);
			}
			LogUtils.d("dots size:"+dots.size());
			//设置适配器
			if(adapter==null){
				adapter = new ViewPagerAdapter();
				mViewPaper.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * 获取商家店铺信息
	 */
	private void findStore(){
		// The login key is sent in the query string; the whole response object is mapped onto
		// Store.
		OkGo.<String>get(Constant.SERVER_HOST + "/mobile/store/findStore.html?key="+Constant.key)
				.execute(new StringCallback() {
					@Override
					public void onSuccess(String s, Call call, Response response) {
						if(s!=null){
							try {
								JSONObject jsonObject = new JSONObject(s);
								Store store = new Gson().fromJson(jsonObject.toString(), Store.class);
								// The new Store replaces the singleton before the calls below,
								// because findNearFaBuList and findStoreBackData both return early
								// while the store id is 0.
								Store.setInstance(store);
								LogUtils.d("店铺信息:" + Store.getInstance().getId() + " " + Store.getInstance().getStore_name());

								initViewData();
								findNearFaBuList();
								findStoreBackData();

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

	/**
	 * 显示店铺名称和营业状态
	 */
	private void initViewData() {
		// Reads from the Store singleton, so it must run after the store has been set.
		tv_store_name.setText(Store.getInstance().getStore_name());//店铺昵称

		// Only status 0 switches the icon to the resting image; any other value leaves the
		// layout's default icon.
		if(Store.getInstance().getWork_status()==0){
			img_yingye.setImageResource(R.mipmap.icn_xiuxi);
		}


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further banner ticks so ViewPageTask no longer posts to the handler after the
		// screen is gone.
		scheduledExecutorService.shutdown();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every return to the screen to refresh the grab list and statistics; on first
		// open, with no store id yet, both return at once and findStore's callback loads them
		// instead.
		findNearFaBuList();
		findStoreBackData();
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
	public void onClick(View v) {
		// Sends each tile to its screen; some cases first check the store's id or certification.
		switch (v.getId()) {
			case R.id.rl_merchant_home://店铺首页
				Intent intent = new Intent(this, StoreHomeActivity.class);
				intent.putExtra("store_id",Store.getInstance().getId());
				startActivity(intent);
				
				break;
			case R.id.ll_update_intro://信用报告
				// Without a loaded store nothing opens; certification 1 opens the personal editor
				// and 2 the company editor, and any other value does nothing.
				if(Store.getInstance().getId()==0) return;
				if(Store.getInstance().getCertification()==1){//个人限制店铺
					Intent intentIntro = new Intent(this, StoreUpdateIntroActivity.class);
					startActivity(intentIntro);
				}else if(Store.getInstance().getCertification()==2){
					Intent intentIntro = new Intent(this, StoreUpdateCompanyActivity.class);
					startActivity(intentIntro);
				}
				break;
			case R.id.ll_update_store://门面
				Intent update_store = new Intent(this, StoreUpdateStoreActivity.class);
				startActivity(update_store);
				break;
			case R.id.ll_set://设置
				Intent ll_set_manager = new Intent(this, StoreSetActivity.class);
				startActivity(ll_set_manager);
				break;
			case R.id.ll_store_upgrade://店铺升级
				// A store with certification 2 is told no upgrade is needed; every other store
				// goes through the company certification check.
				if(Store.getInstance().getCertification()==2){
					Toast.makeText(this,"您的店铺无需升级",Toast.LENGTH_SHORT).show();
				}else{
					findCertificationEnterprise();
				}
				break;
			case R.id.ll_order_tuikuan_count://退款
				Intent order_tuikuan_count = new Intent(this, OrderTuiKuanListActivity.class);
				startActivity(order_tuikuan_count);
				break;
			case R.id.ll_order_waitpay_count://待付款
				Intent order_waitpay_count = new Intent(this, OrderWaitPayListActivity.class);
				startActivity(order_waitpay_count);
				break;
			case R.id.ll_order_money://今日订单金额
				Intent order_list = new Intent(this, OrderListActivity.class);
				startActivity(order_list);
				break;
			case R.id.ll_traffic_count://流量
				Intent traffic_count = new Intent(this, TrafficListActivity.class);
				startActivity(traffic_count);
				break;
			case R.id.ll_ad_manager://广告管理
				Intent ad_manager = new Intent(this, MerchantAdManagerActivity.class);
				startActivity(ad_manager);
				break;
			case R.id.ll_product_manager://产品管理
				Intent intent1 = new Intent(this, MerchantProductActivity.class);
				startActivity(intent1);
				break;
			case R.id.ll_mark_manager:
				Intent intent_mark = new Intent(this, MerchantMarkListActivity.class);
				startActivity(intent_mark);
				
				break;
			case R.id.tv_qiang_more:
				Intent intent_qiang = new Intent(this, MerchantQiangListActivity.class);
				startActivity(intent_qiang);
				break;
			case R.id.img_yingye:
				// Status 1 means open, so the user must confirm closing; otherwise the icon is
				// switched to open at once and the task asks the server, while Store's own status
				// changes only when the server answers.
				if(Store.getInstance().getWork_status()==1){//营业
					ShowYingYeDialog();
				}else{
					img_yingye.setImageResource(R.mipmap.icn_yingye);
					new updateWorkStatusTask(1).execute();
				}
				break;
				
			case R.id.ll_myqiangdan_manager://我的抢单
				Intent intent_myqiang = new Intent(this, MerchantQiangMyManagerActivity.class);
				startActivity(intent_myqiang);
				break;
				
			default:
				break;
			}
	}

	/**
	 * 检查企业认证状态，不在审核中则进入企业认证
	 */
	private void findCertificationEnterprise(){
		// When a company record is already held no request is made: status 3 means under review
		// and only shows a toast, and any other status opens the certification screen.
		if(certiEnterprise!=null){
			if(certiEnterprise.getStatus()==3){
				Toast.makeText(this,"正在审核，请等待审核结果",Toast.LENGTH_SHORT).show();
			}else{
				Intent store_upgrade = new Intent(this, QiYeActivity.class);
				startActivity(store_upgrade);
			}
			return;
		}
		
		promptDialog.showLoading("正在检测信息");
		
		OkGo.<String>get(Constant.SERVER_HOST + "/mobile/user/findCompanyData.html?key="+Constant.key)
		.execute(new StringCallback() {
			@Override
			public void onSuccess(String s, Call call, Response response) {
				promptDialog.dismiss();
				LogUtils.d("findCompanyData:"+s);
				CertiEnterprise company = null;
				if(s!=null){
					try {
						JSONObject jsonObject = new JSONObject(s);
						// A positive code means the server returned a company record in "data";
						// otherwise company stays null.
						int code = (int) jsonObject.get("code");
						if(code>0){
							company = new Gson().fromJson(jsonObject.get("data").toString(), CertiEnterprise.class);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Only a record with status 3 blocks the upgrade; a null company, from a zero
					// or negative code or a parse failure, also opens QiYeActivity.
					if(company!=null && company.getStatus()==3){
						Toast.makeText(MerchantBackActivity.this,"正在审核，请等待审核结果",Toast.LENGTH_LONG).show();
					}else{
						promptDialog.dismiss();
						Intent store_upgrade = new Intent(MerchantBackActivity.this, QiYeActivity.class);
						startActivity(store_upgrade);
					}
				}
			}

			@Override
			public void onError(Call call, Response response, Exception e) {
				super.onError(call, response, e);
				promptDialog.dismiss();
			}
		});
	}
	/**
	 * 营业打烊提示框
	 */
	private void ShowYingYeDialog(){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("打烊休息");
		builder.setMessage("打烊后地图上不会显示店铺");
		// Closing updates the icon first, then sends work status 0 through the task.
		builder.setPositiveButton("打烊", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				img_yingye.setImageResource(R.mipmap.icn_xiuxi);
				new updateWorkStatusTask(0).execute();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();

	}

	/**
   	 * 附近抢单列表
   	 */
   	private void findNearFaBuList(){
		// Skips the request until a store is loaded, since the store id is part of the query.
		if(Store.getInstance().getId()==0) return;
   		OkGo.<String>get(Constant.SERVER_HOST + "/mobile/store/findNearFaBuList.html?key="+Constant.key+"&store_id="+Store.getInstance().getId())
		.execute(new StringCallback() {
			@Override
			public void onSuccess(String s, Call call, Response response) {
				if(s!=null){
					Gson gson = new Gson();
					try {
						// The response is a bare JSON array of posts; a parse error leaves the
						// list holding whatever was added before it.
						JSONArray jsonArray = new JSONArray(s);
						LogUtils.d("抢列表"+jsonArray.toString());
						if(fabuList==null){
							fabuList = new ArrayList<UserFabuModel>();
						}
						fabuList.clear();
						for(int i=0;i<jsonArray.length();i++){
							UserFabuModel fabu = gson.fromJson(jsonArray.getString(i), UserFabuModel.class);
							fabuList.add(fabu);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The list is ordered before the adapter is attached or notified, so rows
					// always appear in sorted order.
					sortFaBuList();
					if(qiangAdapter==null){
						qiangAdapter = new MerchantQiangAdapter();
						lv_qiang.setAdapter(qiangAdapter);
					}else{
						qiangAdapter.notifyDataSetChanged();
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
	 * Splits the posts by isQiang: 0 (not yet grabbed) and 1 (grabbed) go to separate lists, each
	 * sorted newest first, and the list is rebuilt with the ungrabbed ones first; posts with any
	 * other isQiang value are removed.
	 */
	private void sortFaBuList() {
		if(fabuList==null || fabuList.size() == 0) return;
		List<UserFabuModel> list = new ArrayList<UserFabuModel>();
		List<UserFabuModel> list_guoqi = new ArrayList<UserFabuModel>();
		for(int i=0;i < fabuList.size();i++){
			if(fabuList.get(i).getIsQiang()==1){
				list_guoqi.add(fabuList.get(i));
			}else if(fabuList.get(i).getIsQiang()==0){
				list.add(fabuList.get(i));
			}
		}
		//按发布时间排序，未抢的在前
		if(list.size()>1){
			list = sortListByTimeDesc(list);
		}
		if(list_guoqi.size()>1){
			list_guoqi = sortListByTimeDesc(list_guoqi);
		}
		
		fabuList.clear();
		fabuList.addAll(list);
		fabuList.addAll(list_guoqi);
		
		
	}
	//按发布时间降序排列
	private List<UserFabuModel> sortListByTimeDesc(List<UserFabuModel> list) { 
	    // Sorts the given list in place and returns that same list. For each i, every k whose time
	    // is lower than the one at i swaps with it, which leaves times descending; for example
	    // [1,3,2] becomes [3,1,2] at i=1 and [3,2,1] at i=2. It uses n² comparisons.
	    UserFabuModel fabuRight;
	    for(int i=0; i<list.size(); i++) {
	        for(int k=0; k<list.size(); k++) {
	            if(list.get(k).getFabu_time() < list.get(i).getFabu_time()) {
	            	fabuRight = list.get(k);
	                list.set(k, list.get(i));
	                list.set(i, fabuRight);
	            }
	        }
	    }
	    return list;
	}	
	/**
	 * 接单提示框
	 * @param fabuModel
	 */
	private void ShowCustomDialog(final UserFabuModel fabuModel){
		
		// The price is taken from ling money first and the rest from the wallet: with ling 5 and
		// price 8 the split is 5 and 3; with ling 10 or exactly 8 it is 8 and 0.
		double ling_money = UserLingMoney.getInstance().getLing_money();
		double wallet_money = Wallet.getInstance().getWallet_money();
		double qiang_price = fabuModel.getMenu().getQiang_price();
		double ling_money_reduce,wallet_money_reduce;//要扣除的余额
		if((ling_money-qiang_price)>0){
			ling_money_reduce = qiang_price;
			wallet_money_reduce = 0.0;
		}else{//不够，余额不足
			ling_money_reduce = ling_money;
			wallet_money_reduce = qiang_price - ling_money_reduce;
		}

		CustomQiangDanDialog.Builder builder = new CustomQiangDanDialog.Builder(this);
		
		// The dialog only shows this split; the charge itself is left to the server when
		// addQiangOrder posts.
		builder.setMoney(ling_money_reduce,wallet_money_reduce);
		
		  builder.setPositiveButton("抢",new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				addQiangOrder(fabuModel);
			}
		  });
		  
		builder.setNegativeButton("算了",  new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
		
		
	}
	private void addQiangOrder(final UserFabuModel fabuModel) {
		// A key of "-1" means no user is logged in, so no request is sent.
		if("-1".equals(Constant.key)){
			Toast.makeText(this,"请先登录",Toast.LENGTH_SHORT).show();
		}else{
	    	PostRequest postRequest = OkGo.<String>post(Constant.SERVER_HOST + "/mobile/order/addQiangOrder.html").tag(this)
	    	.params("key",Constant.key)
	    	.params("fabu_id",fabuModel.getId())
	    	.params("store_id",Store.getInstance().getId().intValue());
	    		
	    	postRequest.execute(new StringCallback() {
				@Override
				public void onSuccess(String s, Call call, Response response) {
					LogUtils.d("回调成功:"+s);
					if(s!=null && !s.equals("")){
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(s);
							// Code 1 is success, 2 means another store grabbed it first, and
							// anything else is a failure; the list is reloaded after any parsed
							// answer so button states match the server.
							int code = (int) jsonObject.get("code");
							if(code==1){
								Toast.makeText(MerchantBackActivity.this,"抢单成功,可在我的抢单里查看",Toast.LENGTH_SHORT).show();
							}else if(code == 2){
								Toast.makeText(MerchantBackActivity.this,"下手慢了，已被别人抢去了",Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(MerchantBackActivity.this,"抢单失败",Toast.LENGTH_SHORT).show();
							}
							findNearFaBuList();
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
	 * 店铺后台统计
	 */
	private void findStoreBackData(){
		// Needs a loaded store because the store id is part of the query.
		if(Store.getInstance().getId()==0) return;
		OkGo.<String>get(Constant.SERVER_HOST + "/mobile/store/findStoreBackData.html?key="+Constant.key+"&store_id="+Store.getInstance().getId())
		.execute(new StringCallback() {
			@Override
			public void onSuccess(String s, Call call, Response response) {
				if(s!=null && !s.equals("")){
					LogUtils.d("后台数据返回："+s);
					try {
						JSONObject jsonObject = new JSONObject(s);
						// Each get throws if its key is missing, which skips setTodayDataUi and
						// leaves the previous figures on screen.
						todayOrderNum = jsonObject.get("todayOrderNum").toString();
						waitRefund = jsonObject.get("waitRefund").toString();
						waitPay = jsonObject.get("waitPay").toString();
						todayDealMoney = jsonObject.get("todayDealMoney").toString();
						todayVisitors = jsonObject.get("todayVisitors").toString();
						todayTraffic = jsonObject.get("todayTraffic").toString();
						
						setTodayDataUi();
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
	/**
	 * Must run on the main thread; OkGo calls onSuccess there.
	 */
	private void setTodayDataUi() {
		tv_waitRefund.setText(waitRefund);
		tv_waitPay.setText(waitPay);
		tv_todayDealMoney.setText(todayDealMoney);
		tv_todayTraffic.setText(todayTraffic);
	}

	/******************************抢单适配器*****************/
	class MerchantQiangAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public MerchantQiangAdapter() {
			super();
			mInflater = LayoutInflater.from(MerchantBackActivity.this);
		}

		@Override
		public int getCount() {
			return fabuList.size();
		}

		@Override
		public UserFabuModel getItem(int position) {
			return fabuList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view and listener below is set again on each bind.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.merchant_qiang_item, null);
			}
			
			TextView tv_type = (TextView) convertView.findViewById(R.id.tv_type);
			TextView tv_km = (TextView) convertView.findViewById(R.id.tv_km);
			TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			TextView tv_tasktime = (TextView) convertView.findViewById(R.id.tv_tasktime);
			TextView tv_address = (TextView) convertView.findViewById(R.id.tv_address);
			
			TextView tv_detail = (TextView) convertView.findViewById(R.id.tv_detail);
			TextView tv_fabutime = (TextView) convertView.findViewById(R.id.tv_fabutime);
			
			Button qiang = (Button) convertView.findViewById(R.id.qiang);
			
			final UserFabuModel model = fabuList.get(position);
			tv_type.setText(model.getMenu().getName());
			// Distance is measured from the position held in Constant.nowLon and Constant.nowLat.
			tv_km.setText(common.getDistance(Constant.nowLon, Constant.nowLat, model.getLongitude(), model.getLatitude())+"km" );
			tv_title.setText(model.getTitle());
			// Times come in seconds; multiplying by 1000L gives milliseconds in long arithmetic,
			// so large values cannot overflow int.
			tv_tasktime.setText(common.getTimeDay(model.getDaytime()*1000L));
			tv_address.setText(model.getAddress());
			tv_detail.setText(model.getDetails());
			tv_fabutime.setText(common.getTimeDay(model.getFabu_time()*1000L));
			
			LogUtils.d("抢单："+tv_title);
			// A grabbed post gets a grey button that only shows a toast; an open post gets a red
			// button with its price that checks the balance before showing the dialog.
			if(model.getIsQiang()==1){//已抢
				qiang.setText("已抢");
				qiang.setBackgroundResource(R.drawable.btn_gray_bg);
				qiang.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(MerchantBackActivity.this,"已经被人抢走了",Toast.LENGTH_SHORT).show();
					}
				});
			}else if(model.getIsQiang()==0){
				LogUtils.d("qiang_list 空");
				qiang.setText("抢单￥"+model.getMenu().getQiang_price());
				qiang.setBackgroundResource(R.drawable.btn_red_bg);
				qiang.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogUtils.d("钱包余额："+Wallet.getInstance().getWallet_money()+" id:"+Wallet.getInstance().getWallet_id());
						// The ling balance and the wallet together must cover the price, as the
						// dialog takes it from the ling balance first.
						if(UserLingMoney.getInstance().getLing_money()+Wallet.getInstance().getWallet_money()<model.getMenu().getQiang_price()){
							Toast.makeText(MerchantBackActivity.this,"钱包余额不足，请先充值",Toast.LENGTH_SHORT).show();
						}else{
							ShowCustomDialog(model);
						}
					}
				});
				
			}
			return convertView;
		}

	}
	
	
	

	private class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Page count follows the images list built by initLunBo.
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so identity is the
			// match test.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			view.removeView(images.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			view.addView(images.get(position));
			return images.get(position);
		}

	}
	private class ViewPageTask implements Runnable {
		@Override
		public void run() {
			// Advances the banner page every 6 seconds, round the ads shown (none: stays on 0).
			currentItem = images == null || images.isEmpty() ? 0 : (currentItem + 1) % images.size();
			// The page index is only computed here; the change is applied on the main thread by
			// mHandler, since ViewPager must be touched there.
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * it runs messages on the main looper.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mViewPaper.setCurrentItem(currentItem);
		}
	};
	/**
	 * 更新店铺营业状态，最多等待20秒回调
	 */
	private class updateWorkStatusTask extends AsyncTask<Void,Void,String> {
		/**
		 * Set to "1" by the OkGo callback when any body arrives; the polling loop and
		 * onPostExecute both test it.
		 */
		String str = null;
		int code=-1;
		int work_status = 1;
		/**
		 * The passed status, 1 for open or 0 for closed, replaces the default of 1 and is sent to
		 * the server.
		 */
		public updateWorkStatusTask(int work_status) {
			this.work_status = work_status;
		}
		@Override
		protected String doInBackground(Void... params) {
			PostRequest post = OkGo.<String>post(Constant.SERVER_HOST + "/mobile/store/updateWorkStatus.html").tag(this)
					.params("key", Constant.key)
					.params("work_status", work_status)
					.params("store_id", Store.getInstance().getId().intValue());
			// execute is asynchronous, so doInBackground then polls str instead of waiting on a
			// return value.
			post.execute(new StringCallback() {
				@Override
				public void onSuccess(String s, Call call, Response response) {
					LogUtils.d("回调成功:"+s);
					if(s!=null){
						str = "1";
					}
				}

				@Override
				public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
					
				}
			});
			// Checks once a second for at most 20 seconds and stops early once a response has been
			// seen; on timeout str stays null.
			for(int i=0;i<20;i++){
				if(str == null){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					break;
				}
			}
			return str;
		}
		@Override
		protected void onPostExecute(String backStr) {
			// The Store singleton takes the new status only when the server answered; the icon was
			// already changed by the caller.
			if(str!=null){
				if(work_status==1){
					Store.getInstance().setWork_status(1);
				}else{
					Store.getInstance().setWork_status(0);
				}
			}
			super.onPostExecute(backStr);
		}
	}

	/**
	 * Picasso transformation that cuts a centred square from the image and draws it into a new
	 * size-by-size bitmap as a round-cornered shape.
	 */
	public class CircleTransform implements Transformation {
		@Override
		public Bitmap transform(Bitmap source) {
			// For a 400x300 source, size is 300, x is 50 and y is 0, so the middle 300x300 part is
			// kept.
			int size = Math.min(source.getWidth(), source.getHeight());

			int x = (source.getWidth() - size) / 2;
			int y = (source.getHeight() - size) / 2;

			LogUtils.d("x:"+x+" y:"+y+" size:"+size +" width:"+source.getWidth());

			Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
			// When the crop is a new bitmap, the source is recycled here, as Picasso expects a
			// transformation to release an input it does not return.
			if (squaredBitmap != source) {
				LogUtils.d("squaredBitmap != source");
				source.recycle();
			}

			Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			// CLAMP repeats the edge pixels if the drawn shape reaches past the cropped bitmap.
			BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
			paint.setShader(shader);
			paint.setAntiAlias(true);

			 float f = (float) size/0.5f;
			LogUtils.d("source.getWidth()/3:"+source.getWidth()/3+"source.getHeight()/3:"+source.getHeight()/3);
			// The rectangle starts at the origin; whatever reaches past the size-by-size target is
			// clipped by the canvas.
			RectF oval3 = new RectF(0, 0, banner_width*3 , source.getHeight());
			// Corner radius is 10 pixels on both axes.
			canvas.drawRoundRect(oval3,10,10, paint);

			// The cropped copy is freed once drawn, so only the returned bitmap stays in use.
			squaredBitmap.recycle();
			return bitmap;
		}

		@Override
		public String key() {
			// Picasso uses this key as part of the cache key for transformed images.
			return "circle";
		}
	}
}
