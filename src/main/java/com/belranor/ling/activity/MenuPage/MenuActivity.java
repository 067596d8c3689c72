/*
 * Shows a category menu with a sub-category grid, a map of product and landmark markers, and a
 * sliding store list for the chosen category. changeMenu drives everything: it fills nowMenuList
 * through findMenuDataByPid, which tries the in-memory map, then the database, then the server.
 * For a newly chosen category it also requests the company GIF ad, the product and store data and
 * the central ad. The product and store responses refill the shared product_list, store_list,
 * top_store_list and landmark_list, then run sortStoreList, setProductList and showListView in
 * that order. lastMenu, newMenu and close record which category is open and whether its grid is
 * showing, and a location listener keeps the map's own-position layer current.
 */
package com.belranor.ling.activity.MenuPage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.belranor.ling.R;
import com.belranor.ling.activity.search.SearchProductActivity;
import com.belranor.ling.activity.store.StoreHomeActivity;
import com.belranor.ling.activity.store.StoreProductActivity;
import com.belranor.ling.adapter.MenuPageListAdapter;
import com.belranor.ling.adapter.MenuPageRightAdapter;
import com.belranor.ling.database.DBManager;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.Ad;
import com.belranor.ling.model.AdCompany;
import com.belranor.ling.model.LandMark;
import com.belranor.ling.model.Menu;
import com.belranor.ling.model.ModelNearProduct;
import com.belranor.ling.model.ModelNearStore;
import com.belranor.ling.model.ModelStoreHomeProduct;
import com.belranor.ling.model.ModelTypeStore;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.belranor.ling.view.MyGifView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 分类菜单与附近商家地图页面
 */
public class MenuActivity extends Activity implements View.OnClickListener
{
	/**
	 * Local database helper; findMenuDataByPid reads cached sub-categories from it, and the server
	 * loaders write fetched menus back into it.
	 */
	private DBManager db; 
	/** MapView 是地图主控件 */
	private MapView mMapView;
	/**
	 * Map controller taken from mMapView; every marker, the own-position layer and all recentring
	 * go through it.
	 */
	private BaiduMap mBaiduMap;
	LocationClient mLocClient;// 定位相关
	private RelativeLayout nearfree, jianli, lianmeng, job;
	/**
	 * lastMenu is the category shown by the previous changeMenu call and newMenu the one being
	 * shown now; when they match, changeMenu toggles the grid instead of reloading data.
	 */
	private int lastMenu = 0, newMenu = 0;
	private Marker mMarkerNow;// 当前经纬度标志
	private InfoWindow mInfoWindow;

	/**
	 * Registered with mLocClient in onCreate, so it receives each periodic location fix.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();

	/**
	 * Fixed accuracy and direction passed with every MyLocationData; only latitude and longitude
	 * change between fixes.
	 */
	private int mCurrentDirection = 0;
	private double mCurrentLat = 0.0;
	private double mCurrentLon = 0.0;
	/**
	 * Coordinates of the previous fix, compared with the new one in onReceiveLocation to skip
	 * repeated positions.
	 */
	private double mLastLat = 0.0;
	private double mLastLon = 0.0;
	private float mCurrentAccracy = 3f;

	/**
	 * True until the first fix arrives; the first fix also recentres the map, later fixes only
	 * move the position marker.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	private MyLocationData locData;
	LayoutInflater inflater;
	/**
	 * Shared result lists, cleared and refilled by both findDataByTypeParent and
	 * findDataByTypeChild before the markers and store list are rebuilt from them.
	 */
	private List<ModelNearProduct> product_list = new ArrayList<ModelNearProduct>();
	private List<ModelTypeStore> store_list = new ArrayList<ModelTypeStore>();
	private List<ModelTypeStore> top_store_list = new ArrayList<ModelTypeStore>();
	private List<LandMark> landmark_list = new ArrayList<LandMark>();

	private SlidingDrawer sd;
	ImageView iv;

	private RelativeLayout anzhuang, zhuangxiu, jiazheng, banjia, shuiguo, ershou;
	private RelativeLayout weixiu, jijiu, xianhua, dangao, zhuanrang;

	private RelativeLayout goback;

	private GridView gridView;
	private MenuPageRightAdapter menuAdapter;
	private RelativeLayout rlMenu;
	/**
	 * Backing list of the sub-category grid; changeMenu clears it and findMenuDataByPid refills it
	 * for the current category.
	 */
	private List<Menu> nowMenuList = new ArrayList<Menu>();
	private List<Store> storeList = new ArrayList<Store>();

	private LinearLayout ll_lacation_refresh;
	private LinearLayout ll_suo;
	private TextView tv_menu_load;
	private TextView tv_zhuangxiu, tv_anzhuang, tv_jiazheng, tv_banjia, tv_huishou, tv_zhuanrang;
	private TextView tv_weixiu, tv_jijiu, tv_shuiguo, tv_xianhua, tv_dangao;

	// 左侧列表
	private ListView lvListView, lvStoreListView;
	private MyGifView img_zhuangxiu_design;
	// 菜单角标
	private ImageView img_jiantou_zhuagnxiu, img_jiantou_anzhuang, img_jiantou_jiazheng;
	private ImageView img_jiantou_banjia, img_jiantou_shuiguo, img_jiantou_huishou;
	private ImageView img_jiantou_weixiu, img_jiantou_jijiu, img_jiantou_xianhua;
	private ImageView img_jiantou_dangao, img_jiantou_zhuanrang;

	/**
	 * Id of the sub-category last picked in the grid, passed to findDataByTypeChild.
	 */
	private int tuijian_type = 0;
	/**
	 * Set in onCreate from the screen width in pixels; stays 0 on widths other than 720, 1080 and
	 * 1440.
	 */
	private int maxWidth = 0;
	Handler handler = new Handler();

	private Ad ad_center;
	private RelativeLayout rl_ad_center;
	private ImageView img_ad_center;
	/**
	 * Rebuilt in each setProductList call: store id to the first product id seen for that store,
	 * so each store gets at most one product marker.
	 */
	Map<Integer, Integer> productShowMap;
	private TextView searchProduct;
	Picasso picasso;
	private MenuPageListAdapter adapter;
	InputMethodManager imm;
	common con;
	
	private RelativeLayout rl_kongbai;
	
	private GifImageView gifImageView;
	
	/**
	 * Category id the page opens with, read from the "type" extra and handed to changeMenu at the
	 * end of onCreate.
	 */
	private int enterType = 0;
	
	/**
	 * Company ad for the current category, kept between calls so findMapPageListAd can reuse it
	 * when its menu_id matches the requested category.
	 */
	private AdCompany adCompany;
	
	private PromptDialog promptDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_menu);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// Maps the display width in pixels to maxWidth, e.g. a 1080-pixel screen gives 260.
		int width = wm.getDefaultDisplay().getWidth();
		if (width == 720)
			maxWidth = 190;
		if (width == 1080)
			maxWidth = 260;
		if (width == 1440)
			maxWidth = 330;
		
		db = new DBManager(this);
		picasso = Picasso.with(this);
		
		// Without a "type" extra the page opens on category 1.
		enterType = getIntent().getIntExtra("type", 1);
		
		LogUtils.d("MenuActivity onCreate");
		con = new common();

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		rl_ad_center = (RelativeLayout) findViewById(R.id.rl_ad_center);
		img_ad_center = (ImageView) findViewById(R.id.img_ad_center);
		// Clicking the central ad does nothing until findAdListByCity has stored an ad; once set,
		// it reports the click and opens that ad's store.
		img_ad_center.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (ad_center != null)
				{
					addAdClickNum(ad_center);// 增加广告点击量

					Intent i = new Intent(MenuActivity.this, StoreHomeActivity.class);
					i.putExtra("store_id", ad_center.getStore_id());
					startActivity(i);
				}
			}
		});

		searchProduct = (TextView) findViewById(R.id.search_product);
		searchProduct.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MenuActivity.this, SearchProductActivity.class);
				startActivity(intent);
			}
		});

		// 菜单文本
		tv_menu_load = (TextView) findViewById(R.id.tv_menu_load);
		tv_zhuangxiu = (TextView) findViewById(R.id.tv_zhuangxiu);
		tv_anzhuang = (TextView) findViewById(R.id.tv_anzhuang);
		tv_jiazheng = (TextView) findViewById(R.id.tv_jiazheng);
		tv_banjia = (TextView) findViewById(R.id.tv_banjia);
		tv_huishou = (TextView) findViewById(R.id.tv_huishou);
		tv_zhuanrang = (TextView) findViewById(R.id.tv_zhuanrang);
		tv_weixiu = (TextView) findViewById(R.id.tv_weixiu);
		tv_jijiu = (TextView) findViewById(R.id.tv_jijiu);
		tv_shuiguo = (TextView) findViewById(R.id.tv_shuiguo);
		tv_xianhua = (TextView) findViewById(R.id.tv_xianhua);
		tv_dangao = (TextView) findViewById(R.id.tv_dangao);

		// 菜单角标
		img_jiantou_zhuagnxiu = (ImageView) findViewById(R.id.img_jiantou_zhuagnxiu);
		img_jiantou_anzhuang = (ImageView) findViewById(R.id.img_jiantou_anzhuang);
		img_jiantou_jiazheng = (ImageView) findViewById(R.id.img_jiantou_jiazheng);
		img_jiantou_banjia = (ImageView) findViewById(R.id.img_jiantou_banjia);
		img_jiantou_huishou = (ImageView) findViewById(R.id.img_jiantou_huishou);
		img_jiantou_zhuanrang = (ImageView) findViewById(R.id.img_jiantou_zhuanrang);
		img_jiantou_weixiu = (ImageView) findViewById(R.id.img_jiantou_weixiu);
		img_jiantou_jijiu = (ImageView) findViewById(R.id.img_jiantou_jijiu);
		img_jiantou_shuiguo = (ImageView) findViewById(R.id.img_jiantou_shuiguo);
		img_jiantou_xianhua = (ImageView) findViewById(R.id.img_jiantou_xianhua);
		img_jiantou_dangao = (ImageView) findViewById(R.id.img_jiantou_dangao);

		rlMenu = (RelativeLayout) findViewById(R.id.menu_rlMenu);
		gridView = (GridView) findViewById(R.id.menu_grid);
		menuAdapter = new MenuPageRightAdapter(this, nowMenuList);
		gridView.setAdapter(menuAdapter);
		// A grid click records the chosen child id and its parent id, loads data for that child,
		// then calls changeMenu with the same category, which takes the toggle path and hides the
		// grid again.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				TextView tv = (TextView) view.findViewById(R.id.tv_name1);

				tuijian_type = nowMenuList.get(position).getId();
				// Stored in the field so the drawer listener and findDataByTypeChild both see the
				// parent of the picked child.
				type_parent = nowMenuList.get(position).getPid();
				LogUtils.d("tuijian_type:" + tuijian_type);
				findDataByTypeChild(tuijian_type, type_parent);
				changeMenu(newMenu);
			}
		});

		initMenu();

		// The sliding drawer holds the store list; its icon flips between a map and a list image
		// as it opens and closes.
		sd = (SlidingDrawer) findViewById(R.id.sliding);
		iv = (ImageView) findViewById(R.id.imageViewIcon);
		sd.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener()
		{

			@Override
			public void onDrawerOpened()
			{
				iv.setImageResource(R.mipmap.menu_page_mapshow);
				
				// The GIF ad is shown only when the loaded company ad belongs to the parent
				// category now on screen, so an ad kept from another category stays hidden.
				if (adCompany != null && type_parent == adCompany.getMenu_id())
					gifImageView.setVisibility(View.VISIBLE);
			}
		});

		sd.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener()
		{
			@Override
			public void onDrawerClosed()
			{
				iv.setImageResource(R.mipmap.menu_page_listshow);
				
				// Closing the drawer always hides the GIF ad; openMapPageListAd shows it again
				// only while the drawer is open.
				gifImageView.setVisibility(View.GONE);
			}
		});

		ll_lacation_refresh = (LinearLayout) findViewById(R.id.ll_location_refresh);
		ll_lacation_refresh.setOnClickListener(this);
		ll_suo = (LinearLayout) findViewById(R.id.ll_suo);
		ll_suo.setOnClickListener(this);

		// 地图初始化
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// 设置缩放级别
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(15.5f);
		// Starts at zoom 15.5 before any location is known.
		mBaiduMap.setMapStatus(msu);
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// 定位初始化
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		// GPS on, bd09ll coordinates, and a scan span of 30000 ms so a fix is delivered about
		// every 30 seconds.
		LocationClientOption option = new LocationClientOption();

		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(30000);

		mLocClient.setLocOption(option);
		// Starts location updates; they stop only in onDestroy.
		mLocClient.start();

		// 监听地图缩放
		initListener();
		
		
		promptDialog = new PromptDialog(this);
		promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
		
		
		// Landmark markers carry a "store_id" in their extra bundle and product markers carry a
		// "product" object instead, so a store id above 0 opens the store home page and 0 opens
		// the product page.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener()
		{
			@Override
			public boolean onMarkerClick(Marker marker)
			{
				Bundle bundle = marker.getExtraInfo();
				
				int store_id = bundle.getInt("store_id", 0);
				
				if (store_id > 0) // 此处为店铺信息，需要跳转到店铺首页
				{
					Intent i = new Intent(MenuActivity.this, StoreHomeActivity.class);
					i.putExtra("store_id", bundle.getInt("store_id"));
					startActivity(i);
				}
				else 				// 此处为，闲置物品，需要跳转到闲置物品页
				{
					Intent i = new Intent(MenuActivity.this, StoreProductActivity.class);
					i.putExtra("product", bundle.getSerializable("product"));
					startActivity(i);
				}
				return false;
			}
		});
		
		// 开始小广告
		gifImageView = (GifImageView) findViewById(R.id.gif_photo_view);
		// The GIF ad opens ZhuangXiuFreeDesignActivity with the loaded company ad; clicks before
		// an ad is loaded are ignored.
		gifImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				if (adCompany != null) // 点击广告，进入公司进行装修设计
				{
					Intent i = new Intent(MenuActivity.this, ZhuangXiuFreeDesignActivity.class);
					i.putExtra("adCompany", adCompany);
					startActivity(i);
				}
			}
		});
		
		// On this first call lastMenu is 0, so changeMenu takes the new-category path, shows the
		// grid and starts all loads for enterType.
		changeMenu(enterType);
	}

	/**
	 * 根据菜单pid显示右侧gridview栏目
	 */
	private Map<Integer, List<Menu>> map = new HashMap<>();
	/**
	 * Sub-category lists cached per parent id in map live only as long as this activity; a hit
	 * fills the grid at once, a database hit fills it and refreshes the database from the server
	 * in the background, and a miss shows the loading text until the server answers.
	 */
	private void findMenuDataByPid(int pid)
	{
		// 首先先从map中寻找是否有该菜单多信息，如果有则直接呈现，如果没有则从数据库
		LogUtils.d("*****获取菜单列表 pid:" + pid);
		
		// Any stored list counts as a hit, including an empty list stored after a server reply
		// that held no items.
		if (map.get(pid) != null)
		{
			LogUtils.d("菜单列表不为空 pid:" + pid + " size:" + map.get(pid).size());
			
			// Appends rather than replaces, relying on changeMenu having cleared nowMenuList just
			// before.
			nowMenuList.addAll(map.get(pid));
			menuAdapter.list = nowMenuList;
			menuAdapter.notifyDataSetChanged();
			
			tv_menu_load.setVisibility(View.INVISIBLE);
		}
		else
		{
			// 查询数据库有没有菜单缓存
			List<Menu> db_menu_list = db.getMenuListByPid(pid);
			// An empty database result is treated as no cache, so that pid falls through to the
			// server request.
			if (db_menu_list.size() > 0)
			{
				// Memory is primed from the database so the next visit to this category skips the
				// database query.
				map.put(pid, db_menu_list);
				
				LogUtils.d("数据库有菜单缓存，pid:" + pid + " size:" + db_menu_list.size());
				
				nowMenuList.addAll(db_menu_list);
				menuAdapter.list = nowMenuList;
				menuAdapter.notifyDataSetChanged();
				
				// 查询从服务端于数据库中添加菜单记录
				findServerMenuListByPidAddDb(pid);
				
				tv_menu_load.setVisibility(View.INVISIBLE);
			}
			else
			{
				LogUtils.d("没有缓存，pid:" + pid);
				
				// Loading text stays visible until findServerMenuListByPid's UI-thread callback
				// hides it.
				tv_menu_load.setVisibility(View.VISIBLE);
				// 查询服务端菜单信息数据
				findServerMenuListByPid(pid);
				
			}
		}
	}
    
	/**
	 * 从服务端更新menu缓存
	 */
	private void findServerMenuListByPidAddDb(final int pid)
	{
		// Only writes fetched menus to the database; it changes neither the in-memory map nor the
		// grid, so the refreshed rows appear once a later visit misses the memory map and reads
		// the database again, such as after the activity is recreated.
		new Thread(new Runnable() {
	            @Override
	            public void run() {

					LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST
							+ "/mobile/user/categoryListByPid.html");
					GetRequest postRequest = (GetRequest) OkGo.get(Constant.SERVER_HOST + "/mobile/user/categoryListByPid.html")//
							.tag(this)//
							.params("key", Constant.key)//
							.params("pid", pid);
					
					postRequest.execute(new StringCallback() {
						@Override
						public void onSuccess(String s, Call call, Response response) {
							LogUtils.d("收到菜单数据s:" + s);
							if (s != null)
							{
								ArrayList<Menu> list = new ArrayList<Menu>();
								Gson gson = new Gson();
								JSONArray jsonArray;
								try {
									// The reply must be an object whose "data" field is an array
									// of menu objects; each element string is parsed by Gson into
									// a Menu.
									jsonArray = (JSONArray) new JSONObject(s).get("data");
									for( int i = 0; i < jsonArray.length(); i++ )
									{
										list.add(gson.fromJson(jsonArray.getString(i), Menu.class));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								// 添加到缓存中
								
								for (int i = 0; i < list.size(); i++)
								{
									// Each menu is passed to db.addMenu one by one; whether a row
									// already present is replaced depends on DBManager.
									db.addMenu(list.get(i));
								}
							}
						}

						@Override
						public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

						}
					});
					
	            }
	        }).start();
	}
	
	/**
	 * 从服务端加载Menu菜单信息
	 */
	private void findServerMenuListByPid(final int pid)
	{
		// Fetches sub-categories for pid, caches them in memory, shows them if the user is still
		// on that category, and stores them in the database.
		new Thread(new Runnable() {
	            @Override
	            public void run() {

					LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST
							+ "/mobile/user/categoryListByPid.html");
					GetRequest postRequest = (GetRequest) OkGo.get(Constant.SERVER_HOST + "/mobile/user/categoryListByPid.html")//
							.tag(this)//
							.params("key", Constant.key)//
							.params("pid", pid);
					
					postRequest.execute(new StringCallback() {
						@Override
						public void onSuccess(String s, Call call, Response response) {
							LogUtils.d("收到菜单数据s:" + s);
							if (s != null)
							{
								ArrayList<Menu> list = new ArrayList<Menu>();
								Gson gson = new Gson();
								JSONArray jsonArray;
								try {
									// If "data" is missing or not an array, the catch leaves list
									// empty and an empty list is cached for this pid.
									jsonArray = (JSONArray) new JSONObject(s).get("data");
									
									for( int i = 0; i < jsonArray.length(); i++ )
									{
										
										list.add(gson.fromJson(jsonArray.getString(i), Menu.class));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								// Cached even if the user has moved on, so returning to this
								// category later is served from memory.
								map.put(pid, list);
								
								LogUtils.d("pid:" + pid + " size:" + list.size());
								
								// A late reply for a category left meanwhile stays out of the grid.
								if (pid == newMenu)
									nowMenuList.addAll(list);
								// The adapter and the grid refresh below run whether or not the
								// list was appended, so a stale reply only repaints the current
								// list.
								menuAdapter.list = nowMenuList;
								
								// Hiding the loading text and refreshing the grid touch views, so
								// they run on the UI thread.
								runOnUiThread(new Runnable()
								{

									@Override
									public void run() {
										tv_menu_load.setVisibility(View.INVISIBLE);
										
										menuAdapter.notifyDataSetChanged();
									}
								});
								
								// 添加到缓存中
								for (int i = 0; i < list.size(); i++)
								{
									// Saved to the database after the UI update is queued, so the
									// grid does not wait for these writes.
									db.addMenu(list.get(i));
								}
							}
						}

						@Override
						public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

						}
					});
	            }
	        }).start();
	}
	
	/**
	 * Reports one click on ad by its id; the reply is not read.
	 */
	private void addAdClickNum(final Ad ad)
	{
		LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST
				+ "/mobile/ad/addAdClickNum.html");
		PostRequest request = (PostRequest) OkGo.post(Constant.SERVER_HOST + "/mobile/ad/addAdClickNum.html")//
				.tag(this)//
				.params("key", Constant.key)//
				.params("a_id", ad.getId());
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
	 * 首先隐藏所有角标
	 */
	private void hideJiantou()
	{
		img_jiantou_zhuagnxiu.setVisibility(View.INVISIBLE);
		img_jiantou_anzhuang.setVisibility(View.INVISIBLE);
		img_jiantou_jiazheng.setVisibility(View.INVISIBLE);
		img_jiantou_banjia.setVisibility(View.INVISIBLE);
		img_jiantou_jijiu.setVisibility(View.INVISIBLE);
		img_jiantou_weixiu.setVisibility(View.INVISIBLE);
		img_jiantou_huishou.setVisibility(View.INVISIBLE);
		img_jiantou_zhuanrang.setVisibility(View.INVISIBLE);
		img_jiantou_shuiguo.setVisibility(View.INVISIBLE);
		img_jiantou_xianhua.setVisibility(View.INVISIBLE);
		img_jiantou_dangao.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Whether the grid for the current category is hidden; changeMenu flips it each time the same
	 * category is chosen again.
	 */
	private boolean close = true;
	
	/**
	 * 首页菜单点击改变
	 */
	private void changeMenu(int btn)
	{
		// Every call first clears all button highlights, arrows and the grid list, so each case
		// only has to mark its own category.
		LogUtils.d("changeMenu " + btn);
		reSetMenu();
		hideJiantou();
		nowMenuList.clear();
		
		switch (btn)
		{
			// Each case sets newMenu, shows its arrow unless this is a re-click on an open grid,
			// loads its sub-categories and colours its label; ids outside the cases leave newMenu
			// unchanged, which then acts like re-choosing the current category.
			case 1:
				newMenu = 1;
				// Re-clicking the open category (close false) leaves the arrow hidden, matching
				// the grid being hidden further down.
				if (lastMenu == newMenu)
				{
					if (close)
					{
						img_jiantou_zhuagnxiu.setVisibility(View.VISIBLE);
						LogUtils.d("MENU_ZHUANGXIU 11");
					}
					
					LogUtils.d("MENU_ZHUANGXIU 1");
				}
				else
				{
					img_jiantou_zhuagnxiu.setVisibility(View.VISIBLE);
					LogUtils.d("MENU_ZHUANGXIU 2");
				}
				findMenuDataByPid(1);
				LogUtils.d("MENU_ZHUANGXIU 3");
				tv_zhuangxiu.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 2:
				newMenu = 2;
				if (lastMenu == newMenu)
				{
					if (close)
						img_jiantou_jiazheng.setVisibility(View.VISIBLE);
				}
				else
					img_jiantou_jiazheng.setVisibility(View.VISIBLE);
				
				findMenuDataByPid(2);
				tv_jiazheng.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 3:
				newMenu = 3;
				if (lastMenu == newMenu)
				{
					if (close)
						img_jiantou_banjia.setVisibility(View.VISIBLE);
				}
				else
					img_jiantou_banjia.setVisibility(View.VISIBLE);
				
				findMenuDataByPid(3);
				tv_banjia.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 4:
				newMenu = 4;
				if (lastMenu == newMenu)
				{
					if (close)
						img_jiantou_jijiu.setVisibility(View.VISIBLE);
				}
				else
					img_jiantou_jijiu.setVisibility(View.VISIBLE);
				
				findMenuDataByPid(4);
				tv_jijiu.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 6:
				newMenu = 6;
				if (lastMenu == newMenu)
				{
					if (close)
						img_jiantou_weixiu.setVisibility(View.VISIBLE);
				}
				else
					img_jiantou_weixiu.setVisibility(View.VISIBLE);
				
				findMenuDataByPid(6);
				tv_weixiu.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 7:
				newMenu = 7;
				if (lastMenu == newMenu)
				{
					if (close)
						img_jiantou_huishou.setVisibility(View.VISIBLE);
				}
				else
					img_jiantou_huishou.setVisibility(View.VISIBLE);
				
				findMenuDataByPid(7);
				tv_huishou.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 8:
				newMenu = 8;
				if (lastMenu == newMenu)
				{
					if (close)
						img_jiantou_zhuanrang.setVisibility(View.VISIBLE);
				}
				else
					img_jiantou_zhuanrang.setVisibility(View.VISIBLE);
				
				findMenuDataByPid(8);
				tv_zhuanrang.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			// Category 11 has no button, arrow or text colour of its own.
			case 11:
				newMenu = 11;
				findMenuDataByPid(11);
				break;
			case 12:
				newMenu = 12;
				if (lastMenu == newMenu)
				{
					if (close)
						img_jiantou_shuiguo.setVisibility(View.VISIBLE);
				}
				else
					img_jiantou_shuiguo.setVisibility(View.VISIBLE);
				
				findMenuDataByPid(12);
				tv_shuiguo.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 13:
				newMenu = 13;
				if (lastMenu == newMenu)
				{
					if (close)
						img_jiantou_xianhua.setVisibility(View.VISIBLE);
				}
				else
				{
					img_jiantou_xianhua.setVisibility(View.VISIBLE);
				}
				findMenuDataByPid(13);
				tv_xianhua.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 14:
				newMenu = 14;
				if (lastMenu == newMenu)
				{
					if (close)
						img_jiantou_dangao.setVisibility(View.VISIBLE);
				}
				else
					img_jiantou_dangao.setVisibility(View.VISIBLE);
				
				findMenuDataByPid(14);
				tv_dangao.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 364:
				newMenu = 364;
				if (lastMenu == newMenu)
				{
					if (close)
						img_jiantou_anzhuang.setVisibility(View.VISIBLE);
				}
				else
					img_jiantou_anzhuang.setVisibility(View.VISIBLE);
				
				findMenuDataByPid(364);
				tv_anzhuang.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
		}
		
		// The extra refresh after 500 ms repaints the grid once lists added by findMenuDataByPid
		// are in place.
		menuAdapter.list = nowMenuList;
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				menuAdapter.notifyDataSetChanged();
			}
		}, 500);
		
		// Same category again toggles only the grid, e.g. lastMenu 2, newMenu 2 and close false
		// hides the grid, sets close true and clears highlights; no new data is requested on this
		// path.
		if (lastMenu == newMenu)
		{
			if (close)
			{
				rlMenu.setVisibility(View.VISIBLE);
				close = false;
			}
			else
			{
				rlMenu.setVisibility(View.INVISIBLE);
				close = true;
				
				// Undoes the label colour the case above set, so a folded menu leaves no category
				// highlighted.
				reSetMenu();
			}
		}
		else
		{
			// A different category always opens its grid and hides the GIF ad until
			// findMapPageListAd decides whether to show one for the new category.
			close = false;
			rlMenu.setVisibility(View.VISIBLE);
			
			gifImageView.setVisibility(View.GONE);
			
			// These three requests run in parallel and each updates its own part of the page when
			// it returns.
			findMapPageListAd(newMenu);
			findDataByTypeParent(newMenu);
			
			findAdListByCity();
		}
		
		// Recorded last, so the next call can compare against this category.
		lastMenu = newMenu;
	}
	
	/**
	 * Loads a GIF file into gifImageView and returns true only when the drawable was set; a null
	 * file or view returns false, and an IOException is logged and returns false. With CENTER_CROP
	 * or FIT_XY the view keeps its layout size; otherwise the width is displayWidth, or the GIF's
	 * own width when displayWidth is below 1, and the height keeps the aspect ratio.
	 */
	public static boolean displayImage(File localFile, GifImageView gifImageView, int displayWidth)
	{
		LogUtils.d("displayImage");
		if (localFile == null) {
			return false;
		}
		if (gifImageView == null) {
			return false;
		}
		boolean isGifFormat = false;
		try
		{
			LogUtils.d("准备加载gif" + localFile.getAbsolutePath() + "显示宽度为" + displayWidth);
			GifDrawable gifFrom = new GifDrawable(localFile);
			
			// 获取图片的 原始 大小.
			int raw_height = gifFrom.getIntrinsicHeight();
			int raw_width = gifFrom.getIntrinsicWidth();
			LogUtils.d("图片原始height是" + raw_height + "  图片原始宽是:" + raw_width);
			// 获取缩放大小
			int imageViewWidth;
			int imageViewHeight;
			// 按照固定大小(单位是 dp)，计算 Gif 的 缩放大小（以免形状失真）.
			if (gifImageView.getScaleType() == ImageView.ScaleType.CENTER_CROP
					|| gifImageView.getScaleType() == ImageView.ScaleType.FIT_XY) {
				LogUtils.d("按照固定大小进行显示");
			} else {
				// A GIF with no intrinsic size returns false here, before any division by
				// raw_width.
				if (raw_width < 1 || raw_height < 1)
					return isGifFormat;
				imageViewWidth = displayWidth;
				if (imageViewWidth < 1) {
					imageViewWidth = raw_width;
				}
				// Integer arithmetic, truncating: a 200 x 100 GIF at displayWidth 300 gives 300 *
				// 100 / 200 = 150, and at displayWidth 0 it stays 200 x 100.
				imageViewHeight = (imageViewWidth * raw_height / raw_width);
				LogUtils.d("缩放完的gif是" + imageViewWidth + " X " + imageViewHeight);
				// 修改 现实区域 大小.
				ViewGroup.LayoutParams params = gifImageView.getLayoutParams();
				// Changes the existing layout params in place; a view without params keeps its
				// size.
				if (params != null) {
					params.height = imageViewHeight;
					params.width = imageViewWidth;
				}
			}
			gifImageView.setImageDrawable(gifFrom);
			isGifFormat = true;
		} catch (IOException e) {
			LogUtils.d("显示gif出现异常 " + e);
		}

		return isGifFormat;
	}
	
	/**
	 * Shows the company logo GIF for adCompany: the file is read from the local image cache,
	 * downloaded first when absent, then drawn on the UI thread.
	 */
	private void openMapPageListAd()
	{
		LogUtils.d("openMapPageListAd");
		if (adCompany != null)
		{
			// Made visible only while the drawer is open; the drawer listeners handle later
			// opening and closing.
			if (sd.isOpened())
				gifImageView.setVisibility(View.VISIBLE);
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					FileUtils fileUtils = new FileUtils();
					// Cache path is the storage path plus a fixed folder plus the file name
					// common.splitName takes from the logo path, so the same logo is downloaded
					// only once.
					String cache = fileUtils.getSDPATH() + "jijiling/data/images/" + common.splitName(adCompany.getLogo());
					LogUtils.d("cache:" + cache);

					try
					{
						File cacheFile = new File(cache);
						// Downloads only when the file is missing, replacing cache with whatever
						// path getImageURI returns.
						if (!cacheFile.exists())
						{
							LogUtils.d("1");
							cache = fileUtils.getImageURI(Constant.SERVER_FILE_HOST + adCompany.getLogo(), new File(cache));
						}

						// A null path from the download skips drawing; the view keeps its previous
						// image.
						final String uri = cache;
						if (uri != null)
						{
							LogUtils.d("2");
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// Width 0 makes displayImage use the GIF's own width.
									MenuActivity.displayImage(new File(uri), gifImageView, 0);
								}
							});
						}

					} catch (Exception e)
					{
						LogUtils.d("异常:" + e.getMessage());
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Reuses the stored company ad when it already belongs to this category; otherwise asks the
	 * server for the ad of this category and city.
	 */
	private void findMapPageListAd(final int type)
	{
		if (adCompany != null && adCompany.getMenu_id() == type)
			openMapPageListAd();
		else
		{
			LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST
					+ "/mobile/ad_company/findMapPageListAd.html");
			// Category and city go straight into the query string.
			OkGo.get(Constant.SERVER_HOST + "/mobile/ad_company/findMapPageListAd.html?menu_id=" + type +"&city=" + Constant.nowCity)//
					.execute(new StringCallback() {
						@Override
						public void onSuccess(String s, Call call, Response response) {
							if (s != null)
							{
								LogUtils.d("地图列表广告返回:" + s);
								
								try {
									JSONObject jsonObject = new JSONObject(s);
									// Only code 1 replaces adCompany and shows it; code 2 or any
									// other code keeps the previous ad.
									int code = (int) jsonObject.get("code");
									switch (code)
									{
										case 1:	// 成功
											adCompany = new Gson().fromJson(jsonObject.getString("model"), AdCompany.class);
											openMapPageListAd();
											break;
										case 2:	// 失败
											break;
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

	/**
	 * Parent category of the data now on the map and list; the drawer listener compares it with
	 * the ad's menu_id.
	 */
	private int type_parent = 0;

	/**
	 * Loads products, landmarks, stores and top stores for a parent category near
	 * Constant.centerLon and Constant.centerLat, then rebuilds the map markers and the store list.
	 */
	private void findDataByTypeParent(final int type)
	{
		// Set before the request, so the field already names the new category while its data is
		// still loading.
		type_parent = type;

		LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST
				+ "/mobile/product/findProductListByTypeParent.html");
		OkGo.get(Constant.SERVER_HOST + "/mobile/product/findProductListByTypeParent.html?type_parent=" + type +
				"&longitude=" + Constant.centerLon + "&latitude=" + Constant.centerLat)//
				.execute(new StringCallback() {
					@Override
					public void onSuccess(String s, Call call, Response response) {
						if (s != null)
						{
							LogUtils.d("s:" + s);
							if (product_list == null)
								product_list = new ArrayList<ModelNearProduct>();
							// All four lists are emptied before parsing, so fields absent from the
							// reply leave their list empty.
							product_list.clear();

							if (top_store_list == null)
								top_store_list = new ArrayList<ModelTypeStore>();
							top_store_list.clear();

							if (landmark_list == null)
								landmark_list = new ArrayList<LandMark>();
							landmark_list.clear();

							if (store_list == null)
								store_list = new ArrayList<ModelTypeStore>();
							store_list.clear();
							
							JSONObject jsonObject;
							// The arrays are parsed in order data, landmark, store_list,
							// top_store_list; a JSONException stops at the failing field, keeping
							// what was parsed so far.
							try {
								jsonObject = new JSONObject(s);
								int count = (int) jsonObject.get("count");
								JSONArray jsonArray = (JSONArray) jsonObject.get("data");

								for (int i = 0; i < jsonArray.length(); i++)
								{
									product_list.add(new Gson().fromJson(jsonArray.getString(i), ModelNearProduct.class));
								}

								JSONArray jsonArrayMark = (JSONArray) jsonObject.get("landmark");
								for (int i = 0; i < jsonArrayMark.length(); i++)
								{
									landmark_list.add(new Gson().fromJson(jsonArrayMark.getString(i), LandMark.class));
								}

								JSONArray jsonArrayStore = (JSONArray) jsonObject.get("store_list");
								for (int i = 0; i < jsonArrayStore.length(); i++)
								{
									store_list.add(new Gson().fromJson(jsonArrayStore.getString(i), ModelTypeStore.class));
								}

								JSONArray jsonArrayTop = (JSONArray) jsonObject.get("top_store_list");
								for (int i = 0; i < jsonArrayTop.length(); i++)
								{
									top_store_list.add(new Gson().fromJson(jsonArrayTop.getString(i), ModelTypeStore.class));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// 对店铺按距离排序，距离用户最近的店铺在上方
							sortStoreList();
							// Markers before list: setProductList clears the map and draws from
							// product_list and landmark_list, then showListView reads the sorted
							// store_list.
							setProductList();
							showListView();
						}
					}

					@Override
					public void onError(Call call, Response response, Exception e) {
						super.onError(call, response, e);
					}
				});
	}
	
	/**
	 * 根据子类显示列表
	 * 
	 * @param type 子类
	 * @param type_parent 父类
	 */
	private void findDataByTypeChild(final int type, final int type_parent)
	{
		// Same flow as findDataByTypeParent but filtered by a child type; the parameter
		// type_parent shadows the field, which the grid click has already set.
		LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST
				+ "/mobile/product/findProductListByTypeChild.html");
		OkGo.get(Constant.SERVER_HOST + "/mobile/product/findProductListByTypeChild.html?type=" + type +	"&type_parent=" + type_parent +
				"&longitude=" + Constant.centerLon + "&latitude=" + Constant.centerLat)//
				.execute(new StringCallback() {
					@Override
					public void onSuccess(String s, Call call, Response response) {
						if (s != null)
						{
							// Lists are cleared only after a non-null reply arrives, so a failed
							// request leaves the previous results on screen.
							if (product_list == null)
								product_list = new ArrayList<ModelNearProduct>();
							product_list.clear();

							if (landmark_list == null)
								landmark_list = new ArrayList<LandMark>();
							landmark_list.clear();

							if (store_list == null)
								store_list = new ArrayList<ModelTypeStore>();
							store_list.clear();

							if (top_store_list == null)
								top_store_list = new ArrayList<ModelTypeStore>();
							top_store_list.clear();
							
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(s);
								JSONArray jsonArray = (JSONArray) jsonObject.get("data");

								for (int i = 0; i < jsonArray.length(); i++)
								{
									product_list.add(new Gson().fromJson(jsonArray.getString(i), ModelNearProduct.class));
								}

								JSONArray jsonArrayMark = (JSONArray) jsonObject.get("landmark");
								for (int i = 0; i < jsonArrayMark.length(); i++)
								{
									landmark_list.add(new Gson().fromJson(jsonArrayMark.getString(i), LandMark.class));
								}

								JSONArray jsonArrayStore = (JSONArray) jsonObject.get("store_list");
								for (int i = 0; i < jsonArrayStore.length(); i++)
								{
									store_list.add(new Gson().fromJson(jsonArrayStore.getString(i), ModelTypeStore.class));
								}
								LogUtils.d("店铺列表:" + jsonArrayStore.toString());

								JSONArray jsonArrayTop = (JSONArray) jsonObject.get("top_store_list");
								for (int i = 0; i < jsonArrayTop.length(); i++)
								{
									top_store_list.add(new Gson().fromJson(jsonArrayTop.getString(i), ModelTypeStore.class));
								}

								LogUtils.d("置顶店铺列表:" + jsonArrayTop.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// 对店铺按距离排序，距离用户最近的店铺在上方
							sortStoreList();
							setProductList();
							showListView();
						}
					}

					@Override
					public void onError(Call call, Response response, Exception e) {
						super.onError(call, response, e);
					}
				});
	}
	
	//闲置物品进行排序
	public void sortProductList()
	{
		LogUtils.d("对产品列表进行排序");
		// Gives each product the distance from Constant.nowLon and Constant.nowLat to its store,
		// as computed by common.getDistanceDouble.
		for (int i = 0; i < product_list.size(); i++)
		{
			product_list.get(i).setKm(common.getDistanceDouble(Constant.nowLon, Constant.nowLat, 
					product_list.get(i).getStore().getLongitude(), product_list.get(i).getStore().getLatitude()));
		}

		// Exchange sort by km, ascending: each position i is swapped with any later item that is
		// closer, so after pass i the nearest remaining product sits at i.
		for (int i = 0; i < product_list.size(); i++)
		{
			for (int j = i + 1; j < product_list.size(); j++)
			{
				if (product_list.get(j).getKm() < product_list.get(i).getKm())
				{
					ModelNearProduct product = product_list.get(i);
					product_list.set(i, product_list.get(j));
					product_list.set(j, product);
				}
			}
		}
	}

	/**
	 * Orders stores nearest first, then moves stores with certification 2 within 10 km ahead of
	 * all others, keeping distance order inside each group.
	 */
	public void sortStoreList()
	{
		LogUtils.d("对产品列表进行排序");
		// Distances are taken from the user's position in Constant.nowLon and Constant.nowLat, not
		// from the map centre sent with the request.
		for (int i = 0; i < store_list.size(); i++)
		{
			store_list.get(i).setKm(common.getDistanceDouble(Constant.nowLon, Constant.nowLat, 
					store_list.get(i).getLongitude(), store_list.get(i).getLatitude()));
		}

		// Same exchange sort as sortProductList, ascending by km.
		for (int i = 0; i < store_list.size(); i++)
		{
			for (int j = i + 1; j < store_list.size(); j++)
			{
				if (store_list.get(j).getKm() < store_list.get(i).getKm())
				{
					ModelTypeStore product = store_list.get(i);
					store_list.set(i, store_list.get(j));
					store_list.set(j, product);
				}
			}
		}

		// Example: stores at 3 km (certification 1), 5 km (certification 2) and 12 km
		// (certification 2) sort to 3, 5, 12 and partition to 5, 3, 12, because only the 5 km
		// store is both certified 2 and under 10 km.
		List<ModelTypeStore> company_stores = new ArrayList<ModelTypeStore>();
		List<ModelTypeStore> geren_stores = new ArrayList<ModelTypeStore>();

		for (int i = 0; i < store_list.size(); i++)
		{
			// 将10公里内认证信息为企业的商家放到前面，其余商家放在后面
			if (store_list.get(i).getKm() < 10.0 && store_list.get(i).getCertification() == 2)
			{
				company_stores.add(store_list.get(i));
			} 
			else
			{
				geren_stores.add(store_list.get(i));
			}
		}

		// The list is rebuilt in place, so holders of store_list see the new order.
		store_list.clear();
		store_list.addAll(company_stores);
		store_list.addAll(geren_stores);
	}
	
	/**
	 * Counts setProductList calls; image-download threads compare against it so that markers from
	 * an older call are not added after a newer call cleared the map.
	 */
	private int markerGeneration = 0;

	/**
	 * 对每个位置呈现出在地图上
	 */
	private void setProductList()
	{
		// Removes every overlay, landmarks included; setLandMarkList at the end of this method
		// draws them again.
		mBaiduMap.clear();
		// Captured per call; each background thread below carries this number into its UI-thread
		// step.
		final int generation = ++markerGeneration;
		
		productShowMap = new HashMap<Integer, Integer>();
		for (int i = 0; i < product_list.size(); i++)
		{
			// Only the first product of each store gets a marker, e.g. two products of store 7
			// yield one marker for the one listed earlier.
			if (productShowMap.get(product_list.get(i).getStore_id()) == null)
			{
				final ModelNearProduct product = product_list.get(i);
				productShowMap.put(product.getStore_id(), product.getProduct_id());
				final View popupView = inflater.inflate(R.layout.menu_overlay_item, null);
				final TextView tv_name = (TextView) popupView.findViewById(R.id.tv_name);
				final CircleImageView img_pic = (CircleImageView) popupView.findViewById(R.id.img_pic);
				
				// Certification 2 gives a dark red label, anything else orange, the same split the
				// landmark markers use.
				if (product.getStore().getCertification() == 2)
					tv_name.setTextColor(getResources().getColor(R.color.colorRedShen));
				else
					tv_name.setTextColor(getResources().getColor(R.color.colorOrange));

				String name = "";

				try {
					// Label is cut by common.cutString with a limit of 12; if that throws
					// UnsupportedEncodingException the full name is used.
					name = common.cutString(product.getProduct_name(), 12);
				} 
				catch (UnsupportedEncodingException e1)
				{
					name = product.getProduct_name();
				}

				tv_name.setText(name);
				// 将闲置物品内容放到Bundle中进行传递
				final Bundle bundle = new Bundle();
				// The bundle holds only "product", with no "store_id", so the marker click
				// listener reads 0 and opens the product page for these markers.
				ModelStoreHomeProduct pro = new ModelStoreHomeProduct();
				pro.setProduct_id(product.getProduct_id());
				pro.setProduct_name(product.getProduct_name());
				pro.setStore_id(product.getStore_id());
				pro.setService_price(product.getService_price());
				pro.setDoor_price(product.getDoor_price());
				pro.setPic1(product.getPic1());
				pro.setSales(product.getSales());
				pro.setStore_name(product.getStore().getStore_name());
				pro.setUser_id(product.getStore().getUser_id());
				pro.setCreate_time(product.getStore().getCreate_time());
				bundle.putSerializable("product", pro);

				// One thread per marker fetches its picture; the marker is added only once the
				// picture is ready, so markers appear one by one after the landmarks.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						FileUtils fileUtils = new FileUtils();
						String cache = fileUtils.getSDPATH() + "jijiling/data/images/" + common.splitName(product.getPic1());

						try
						{
							File cacheFile = new File(cache);
							// Pictures are cached by file name, as in openMapPageListAd, and
							// downloaded only when missing.
							if (!cacheFile.exists())
							{
								cache = fileUtils.getImageURI(Constant.SERVER_FILE_HOST + product.getPic1(), new File(cache));
							}

							final String uri = cache;
							if (uri != null)
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// A newer setProductList call has cleared the map since
										// this thread started, so this marker belongs to old data
										// and is dropped.
										if (generation != markerGeneration)
											return;
										img_pic.setImageURI(Uri.parse(uri));

										// 将自定义View转成bit
										BitmapDescriptor bd_geti = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(popupView));

										// 新建坐标点的MarkerOptions
										LatLng llA = new LatLng(product.getStore().getLatitude(), product.getStore().getLongitude());
										// Anchored at the bottom centre so the marker's tip sits
										// on the store's coordinates; zIndex 7 is the same level
										// used for landmarks.
										MarkerOptions ooA = new MarkerOptions().position(llA)// 经纬度点
																				.icon(bd_geti)// 图标归属
																				.anchor(0.5f, 1)// 设置底部中间为定位点
																				.zIndex(7);// 图层级别高度尽量大值，让marker放在顶层
										Marker mMarkerA;
										mMarkerA = (Marker) mBaiduMap.addOverlay(ooA);
										// Attaches the product bundle that the marker click
										// listener reads.
										mMarkerA.setExtraInfo(bundle);
										// The descriptor is recycled right after addOverlay, so
										// each marker gets a fresh descriptor from its own view.
										bd_geti.recycle();
									}
								});
							}

						} catch (Exception e)
						{
							LogUtils.d("异常:" + e.getMessage());
							e.printStackTrace();
						}
					}
				}).start();
			}
		}

		// Landmarks are drawn synchronously, so they appear before any product marker whose
		// picture is still loading.
		setLandMarkList();
	}
	
	/************首页中央广告*****************/
	private void findAdListByCity()
	{
		// Asks for the city's central ad of type 2 for the current category, then shows the first
		// ad returned or hides the ad box.
		LogUtils.d("findAdListByCity city:" + Constant.nowCity + " menu:" + newMenu);
		
		LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST
				+ "/mobile/ad/findAdListByCity.html");
		
		// Sent as a POST with the city, ad type 2 and newMenu read at call time.
		PostRequest postRequest = (PostRequest) OkGo.post(Constant.SERVER_HOST + "/mobile/ad/findAdListByCity.html")//
				.tag(this)//
				.params("city", Constant.nowCity)//
				.params("ad_type", 2)//
				.params("menu_id", newMenu);
		
		postRequest.execute(new StringCallback() {
					@Override
					public void onSuccess(String s, Call call, Response response) {
						LogUtils.d("中心广告回调成功:" + s);
						int count = 0;
						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(s);
							count = jsonObject.getInt("count");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// A reply that is not valid JSON leaves jsonObject null, so the ad box
						// keeps its previous state and ad.
						if (jsonObject != null)
						{
							// 注意，当首页中心位置没有位置时，将此小控件设置为空
							if (count == 0)
								rl_ad_center.setVisibility(View.INVISIBLE);
							else 
							{
								rl_ad_center.setVisibility(View.VISIBLE);
								List<Ad> list = new ArrayList<Ad>();
								JSONArray jsonArray;
								try {
									jsonArray = jsonObject.getJSONArray("data");
									for (int i = 0; i < jsonArray.length(); i++)
									{
										list.add(new Gson().fromJson(jsonArray.getString(i), Ad.class));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// A positive count with an unreadable or empty "data" array still
								// hides the box.
								if (list.size() == 0)
								{
									rl_ad_center.setVisibility(View.INVISIBLE);
								}
								else
								{
									// Only the first ad is kept; it is the one the central image's
									// click handler reports and opens.
									ad_center = list.get(0);
									
									// The image is loaded from the file host and resized to 100 x
									// 100 before it is placed in the view.
									Picasso.with(MenuActivity.this).load(Constant.SERVER_FILE_HOST + list.get(0).getImg_path())
									.resize(100, 100).into(img_ad_center);
								}
							}
						}
					}

					@Override
					public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

					}
				});
	}
	
	// 在地图上添加店铺地标
	private void setLandMarkList()
	{
		// Draws one marker per landmark, with an icon and label colour chosen by the store's
		// certification, and tags each with the store id for the click listener.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		InputStream ims_ge = null;
		InputStream ims_qi = null;
		try
		{
			// Both icons are read from assets once per call and shared by every landmark marker
			// drawn in the loop.
			ims_ge = getAssets().open("icn_mark_ge.png");
			ims_qi = getAssets().open("icn_mark_qi.png");
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		Drawable d_ge = Drawable.createFromStream(ims_ge, null);
		Drawable d_qi = Drawable.createFromStream(ims_qi, null);

		for (int i = 0; i < landmark_list.size(); i++)
		{
			final LandMark mark = (LandMark) landmark_list.get(i);
			{
				final View popupView = inflater.inflate(R.layout.tab1_overlay_item, null);

				final TextView tv_name = (TextView) popupView.findViewById(R.id.tv_name);
				final ModelNearStore store = mark.getStore();
				final ImageView imageView = (ImageView) popupView.findViewById(R.id.img_logo);

				String name = "";

				// Certification 2 uses the icn_mark_qi icon and dark red text; any other value
				// uses icn_mark_ge and orange.
				if (store.getCertification() == 2)
				{
					imageView.setImageDrawable(d_qi);
					tv_name.setTextColor(getResources().getColor(R.color.colorRedShen2));
				} else
				{
					imageView.setImageDrawable(d_ge);
					tv_name.setTextColor(getResources().getColor(R.color.colorOrange2));
				}

				try
				{
					name = common.cutString(mark.getName(), 12);
				} catch (UnsupportedEncodingException e)
				{
					name = mark.getName();
				}

				tv_name.setText(name);

				// 将自定义View转成bit
				BitmapDescriptor bd_geti = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(popupView));

				// 新建坐标点的MarkerOptions
				LatLng llA = new LatLng(mark.getLatitude(), mark.getLongitude());
				MarkerOptions ooA = new MarkerOptions().position(llA)// 经纬度点
						.icon(bd_geti)// 图标归属
						.anchor(0.5f, 1)// 设置底部中间为定位点
						.zIndex(7);// 图层级别高度尽量大值，让marker放在顶层
				Marker mMarkerA;
				mMarkerA = (Marker) mBaiduMap.addOverlay(ooA);

				// A positive store_id makes the marker click listener open the store home page.
				Bundle bundle = new Bundle();
				bundle.putInt("store_id", store.getId());
				mMarkerA.setExtraInfo(bundle);

				// Safe to recycle here because addOverlay has already taken the icon for this
				// marker.
				bd_geti.recycle();
			}
		}
	}

	/**
	 * 将View转化为Bitmap
	 */
	public Bitmap getBitmapFromView(View view)
	{
		// Renders an unattached view to a bitmap: measured with no size limit, laid out at that
		// size, then read from its drawing cache; clearing the old cache first makes the bitmap
		// reflect the current text and image.
		view.destroyDrawingCache();
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		// The bitmap comes from the view's drawing cache; callers turn it into a marker icon
		// straight away.
		Bitmap bitmap = view.getDrawingCache(true);
		return bitmap;
	}

	/**
	 * Binds the eleven category buttons and the back button to this activity's onClick.
	 */
	private void initMenu()
	{
		anzhuang = (RelativeLayout) findViewById(R.id.btnAnZhuang);
		anzhuang.setOnClickListener(this);
		zhuangxiu = (RelativeLayout) findViewById(R.id.btnZhuangXiu);
		zhuangxiu.setOnClickListener(this);
		jiazheng = (RelativeLayout) findViewById(R.id.btnJiaZheng);
		jiazheng.setOnClickListener(this);
		banjia = (RelativeLayout) findViewById(R.id.btnBanJia);
		banjia.setOnClickListener(this);
		shuiguo = (RelativeLayout) findViewById(R.id.btnShuiGuo);
		shuiguo.setOnClickListener(this);
		ershou = (RelativeLayout) findViewById(R.id.btnErShou);
		ershou.setOnClickListener(this);
		weixiu = (RelativeLayout) findViewById(R.id.btnWeiXiu);
		weixiu.setOnClickListener(this);
		jijiu = (RelativeLayout) findViewById(R.id.btnJiJiu);
		jijiu.setOnClickListener(this);
		xianhua = (RelativeLayout) findViewById(R.id.btnXianHua);
		xianhua.setOnClickListener(this);
		dangao = (RelativeLayout) findViewById(R.id.btnDanGao);
		dangao.setOnClickListener(this);
		zhuanrang = (RelativeLayout) findViewById(R.id.btnZhuanRang);
		zhuanrang.setOnClickListener(this);

		goback = (RelativeLayout) findViewById(R.id.rl_goback);
		goback.setOnClickListener(this);
	}

	/**
	 * Builds the drawer list with top stores first, each flagged as top, followed by the
	 * distance-sorted stores.
	 */
	public void showListView()
	{
		LogUtils.d("showListView store_list:" + store_list.size() + " top_store_list:" + top_store_list.size());
		
		List<ModelTypeStore> list = new ArrayList<ModelTypeStore>();
		for (int i = 0; i < top_store_list.size(); i++)
		{
			top_store_list.get(i).setTop(true);
		}
		list.addAll(top_store_list);
		list.addAll(store_list);

		// The adapter is created on the first call only, and only then does the drawer open by
		// itself, if the list has entries; later calls only swap the adapter's list.
		if (lvListView == null)
		{
			lvListView = (ListView) findViewById(R.id.lvList);
			
			adapter = new MenuPageListAdapter(this, list);
			lvListView.setAdapter(adapter);
			if (list.size() > 0)
				sd.open();
		} 
		else
		{
			adapter.setList(list);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adds nothing to the saved state; the category and lists are rebuilt from scratch when the
	 * activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each category button passes its fixed category id to changeMenu; the location button
	 * recentres the map and the back button closes the page.
	 */
	@Override
	public void onClick(View v)
	{

		switch (v.getId())
		{
			case R.id.btnAnZhuang:
				changeMenu(364);
				break;
			case R.id.btnBanJia:
				changeMenu(3);
				break;
			case R.id.btnDanGao:
				changeMenu(14);
				break;
			case R.id.btnErShou:
				changeMenu(7);
				break;
			case R.id.btnJiJiu:
				changeMenu(4);
				break;
			case R.id.btnJiaZheng:
				changeMenu(2);
				break;
			case R.id.btnShuiGuo:
				changeMenu(12);
				break;
			case R.id.btnWeiXiu:
				changeMenu(6);
				break;
			case R.id.btnXianHua:
				changeMenu(13);
				break;
			case R.id.btnZhuanRang:
				changeMenu(8);
				break;
			case R.id.btnZhuangXiu:
				changeMenu(1);
				break;
			case R.id.ll_location_refresh:
				refreshMap();
				break;
			// Re-sends the current category, which takes changeMenu's toggle path and folds or
			// unfolds the grid.
			case R.id.ll_suo:
				changeMenu(newMenu);
				break;
			case R.id.rl_goback:
				finish();
				break;
		}

	}

	/**
	 * Builds bounds from the same point twice, so the centre is exactly the latest fix; the map
	 * recentres there without changing zoom.
	 */
	private void refreshMap()
	{
		LatLng southwest = new LatLng(mCurrentLat, mCurrentLon);
		LatLng northeast = new LatLng(mCurrentLat, mCurrentLon);
		LatLngBounds bounds = new LatLngBounds.Builder().include(northeast)
				.include(southwest).build();
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(bounds.getCenter());
		mBaiduMap.setMapStatus(u);
	}

	/**
	 * (取消/设置)按钮的颜色
	 */
	private void reSetMenu()
	{
		// Clears the selected state of all eleven category buttons and paints every label black;
		// changeMenu then colours only the chosen one.
		zhuangxiu.setSelected(false);
		anzhuang.setSelected(false);
		jiazheng.setSelected(false);
		banjia.setSelected(false);
		shuiguo.setSelected(false);
		ershou.setSelected(false);
		weixiu.setSelected(false);
		jijiu.setSelected(false);
		xianhua.setSelected(false);
		dangao.setSelected(false);
		zhuanrang.setSelected(false);

		tv_zhuangxiu.setTextColor(getResources().getColor(R.color.colorBlack));
		tv_anzhuang.setTextColor(getResources().getColor(R.color.colorBlack));
		tv_jiazheng.setTextColor(getResources().getColor(R.color.colorBlack));
		tv_banjia.setTextColor(getResources().getColor(R.color.colorBlack));
		tv_huishou.setTextColor(getResources().getColor(R.color.colorBlack));
		tv_zhuanrang.setTextColor(getResources().getColor(R.color.colorBlack));
		tv_weixiu.setTextColor(getResources().getColor(R.color.colorBlack));
		tv_jijiu.setTextColor(getResources().getColor(R.color.colorBlack));
		tv_shuiguo.setTextColor(getResources().getColor(R.color.colorBlack));
		tv_xianhua.setTextColor(getResources().getColor(R.color.colorBlack));
		tv_dangao.setTextColor(getResources().getColor(R.color.colorBlack));
	}

	/**
	 * 初始化地图页
	 */
	private void initMap(String key)
	{

		// Centres the map on Constant.centerLat and Constant.centerLon, not on the device fix that
		// triggered the call.
		LatLng southwest = new LatLng(Constant.centerLat, Constant.centerLon);
		LatLng northeast = new LatLng(Constant.centerLat, Constant.centerLon);
		LatLngBounds bounds = new LatLngBounds.Builder().include(northeast)
				.include(southwest).build();
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(bounds.getCenter());
		mBaiduMap.setMapStatus(u);
	}

	/**
	 * Forwards pause and resume to the map view, as the map SDK requires for its rendering.
	 */
	@Override
	protected void onPause()
	{
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		mMapView.onResume();
		super.onResume();
	}

	/**
	 * Stops location updates and disables the position layer before destroying the map view.
	 */
	@Override
	protected void onDestroy()
	{
		mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		// Nulling the view makes onReceiveLocation ignore any fix that arrives after destruction.
		mMapView = null;
		super.onDestroy();
	}

	/* 定位SDK监听函数 */
	public class MyLocationListenner implements BDLocationListener
	{
		/**
		 * Stores each fix, pushes it to the map's position layer, and on the first fix also
		 * recentres the map.
		 */
		@Override
		public void onReceiveLocation(BDLocation location)
		{
			// Ignored when there is no fix or the map view is gone after onDestroy.
			if (location == null || mMapView == null)
			{
				return;
			}

			mCurrentLat = location.getLatitude();
			mCurrentLon = location.getLongitude();

			// The first fix always updates the layer and centres the map, then clears isFirstLoc.
			if (isFirstLoc)
			{
				locData = new MyLocationData.Builder().accuracy(mCurrentAccracy)
						.direction(mCurrentDirection)
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();

				mBaiduMap.setMyLocationData(locData);

				// The key argument is passed as null.
				initMap(null);

				isFirstLoc = false;
			} 
			else
			{
				// Later fixes are pushed only when both coordinates changed: previous 30.000,
				// 120.000 and new 30.001, 120.000 is skipped, while new 30.001, 120.001 is pushed.
				if (mCurrentLat != mLastLat && mCurrentLon != mLastLon)
				{

					locData = new MyLocationData.Builder()
							.accuracy(mCurrentAccracy)
							.direction(mCurrentDirection)
							.latitude(location.getLatitude())
							.longitude(location.getLongitude()).build();

					mBaiduMap.setMyLocationData(locData);

				}
			}

			// Updated after every accepted fix, including skipped ones, so the next comparison is
			// always against the latest fix.
			mLastLat = mCurrentLat;
			mLastLon = mCurrentLon;
		}

		/**
		 * Only writes a debug log line; no point of interest is used.
		 */
		public void onReceivePoi(BDLocation poiLocation)
		{
			Log.d("web", "map 6");

		}
	}

	/**
	 * Registers a map status listener whose callbacks all have empty bodies, so zooming or panning
	 * the map triggers no reload.
	 */
	private void initListener()
	{
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener()
		{
			/**
			 * 手势操作地图，设置地图状态等操作导致地图状态开始改变。
			 * 
			 * @param mapStatus 地图状态改变开始时的地图状态
			 */
			public void onMapStatusChangeStart(MapStatus mapStatus)
			{

			}

			/**
			 * 地图状态变化中
			 * 
			 * @param mapStatus 当前地图状态
			 */
			public void onMapStatusChange(MapStatus mapStatus)
			{

			}

			/**
			 * 地图状态改变结束
			 * 
			 * @param status 地图状态改变结束后的地图状态
			 */
			@Override
			public void onMapStatusChangeFinish(MapStatus status)
			{

			}

			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus, int reason)
			{
				
			}
		});
	}

	/**
	 * Passes every key, including back, to the default handling, so back closes the page like the
	 * back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
}
