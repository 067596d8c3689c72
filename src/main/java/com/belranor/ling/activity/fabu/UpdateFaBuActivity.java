/*
 * Lets the user edit a published task that arrives in the launching Intent, then posts the edited
 * record to the server. The type field is filled from a two-level menu overlay: a fixed list of
 * top categories on the left, and child categories fetched per parent id and cached. The address
 * is filled from a map overlay. Location fixes, map moves and keyword searches each start a
 * reverse-geocode or place search, and each callback replaces addressList. Submit checks the
 * fields, copies them into userFabu and runs updateInfoTask, which waits for the HTTP reply. The
 * overlays share the menuOpen and addressOpen flags with the back-key handler, and the map objects
 * exist only after showAddress has run once.
 */
package com.belranor.ling.activity.fabu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qqtheme.framework.picker.DateTimePicker;
import cn.qqtheme.framework.util.ConvertUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.adapter.FabuLeftMenuAdapter;
import com.belranor.ling.adapter.RightAdapter;
import com.belranor.ling.adapter.UserFabuAddressAdapter;
import com.belranor.ling.database.DBManager;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.AddressModel;
import com.belranor.ling.model.Menu;
import com.belranor.ling.model.UserFabu;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the geocoder, place-search and suggestion callbacks itself, so the search objects
 * created in onCreate and showAddress register this activity as their listener.
 */
public class UpdateFaBuActivity extends Activity implements OnGetGeoCoderResultListener, OnGetPoiSearchResultListener, OnGetSuggestionResultListener {
  
  /**
   * Top-level categories, filled once by initBigMenuList on the first showMenu; the left list's
   * row positions index into it.
   */
  private List<Menu> biglist = new ArrayList<Menu>();
  /**
   * Child categories currently shown in the grid; a grid click takes the chosen Menu from this
   * list by position.
   */
  private List<Menu> smalllist = new ArrayList<Menu>();
  FabuLeftMenuAdapter leftAdapter;
  /**
   * The left row highlighted last, so the next click can reset its colours.
   */
  private View lastMenu;
  ListView lv_left_menu;
  GridView lv_right_menu;
  RightAdapter rightAdapter;
  private LinearLayout ll_address;
  private DBManager db;
  private UserFabu userFabu;
  private EditText et_name;
  private EditText et_detail;
  private EditText et_phone;
  private EditText et_address_detail;
  private TextView tv_type;
  private TextView tv_time;
  private TextView tv_address;
  private LinearLayout ll_menu;
  private RelativeLayout back;
  private RelativeLayout rl_choose_type;
  private RelativeLayout rl_choose_time;
  private RelativeLayout rl_choose_address;
  private RelativeLayout back2;
  private RelativeLayout back3;
  private Button submit;
  /**
   * Last known map point, set by each location fix and by the first place of a keyword search;
   * initMap centres the map on it.
   */
  private double mCurrentLat = 0.0;
  private double mCurrentLon = 0.0;
  private float mCurrentAccracy = 3;
  private MapView mMapView;
  private BaiduMap mBaiduMap;
  private int mCurrentDirection = 0;
  private MyLocationData locData;
  /**
   * Only the first location fix centres the map and lists nearby places; later fixes only move the
   * location marker.
   */
  private boolean firstLocation = true;
  public MyLocationListenner myListener;
  LocationClient mLocClient;
  ListView lv_address;
  UserFabuAddressAdapter address_adapter;
  private GeoCoder mSearch;
  private AddressModel address;
  private List<AddressModel> addressList = new ArrayList<AddressModel>();
  private Menu menu;
  /**
   * Place picked from the address list; while it is null, submit keeps the stored address and
   * coordinates.
   */
  private AddressModel addressModel;
  private int flag = 0;
  /**
   * menuOpen and addressOpen tell onKeyDown which overlay a back press should close first.
   */
  private boolean menuOpen = false;
  private boolean addressOpen = false;
  /**
   * Set by onGetPoiResult just before it centres the map, and cleared by the next
   * onMapStatusChangeFinish, so that this one move does not replace the search results with places
   * around the new centre.
   */
  private boolean keepSearchResults = false;
  private PoiSearch mPoiSearch;
  /**
   * Time of the previous back press in milliseconds; 0 means no press yet.
   */
  private long lastBackTime = 0;
  private ArrayAdapter<String> sugAdapter = null;
  private SuggestionSearch mSuggestionSearch = null;
  private ArrayList<String> suggest;
  private int mHeight;

  private TextView searchLocationSend;

  private AutoCompleteTextView keyWorldsView = null;

  private PromptDialog promptDialog;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.user_add_fabu);

    // The task being edited; when it is null the form stays empty and submit stops after the field
    // checks.
    userFabu = (UserFabu) getIntent().getSerializableExtra("model");

    db = new DBManager(this);

    promptDialog = new PromptDialog(this);

    promptDialog.getDefaultBuilder().touchAble(true)
            .round(3).loadingDuration(3000);

    back = (RelativeLayout) findViewById(R.id.rl_goback);
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    et_name = (EditText) findViewById(R.id.et_name);
    et_detail = (EditText) findViewById(R.id.et_detail);

    ll_menu = (LinearLayout) findViewById(R.id.ll_menu);

    rl_choose_type = (RelativeLayout) findViewById(R.id.rl_choose_type);
    rl_choose_type.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showMenu();
      }
    });
    tv_type = (TextView) findViewById(R.id.tv_type);

    tv_time = (TextView) findViewById(R.id.tv_time);

    tv_address = (TextView) findViewById(R.id.tv_address);

    et_phone = (EditText) findViewById(R.id.et_phone);
    et_address_detail = (EditText) findViewById(R.id.et_address_detail);

    rl_choose_time = (RelativeLayout) findViewById(R.id.rl_choose_time);
    rl_choose_time.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onYearMonthDayPicker();
      }
    });

    ll_address = (LinearLayout) findViewById(R.id.ll_address);
    rl_choose_address = (RelativeLayout) findViewById(R.id.rl_choose_address);
    rl_choose_address.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showAddress();
      }
    });

    lv_left_menu = (ListView) findViewById(R.id.lv_left_menu);

    // Bound to biglist while it is still empty; showMenu fills the list and then attaches the
    // adapter.
    leftAdapter = new FabuLeftMenuAdapter(this, biglist);

    submit = (Button) findViewById(R.id.btn_submit);
    submit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Checks run in order (title, type, time, phone), and the first failure shows a toast and
        // stops the submit.
        String title = et_name.getText().toString();
        String type = tv_type.getText().toString();
        String daytime = tv_time.getText().toString();

        if (title == null || title.equals("")) {
          Toast.makeText(UpdateFaBuActivity.this, "标题不能为空", Toast.LENGTH_SHORT).show();
          return;
        }
        if (type == null || type.equals("")) {
          Toast.makeText(UpdateFaBuActivity.this, "请选择任务类型", Toast.LENGTH_SHORT).show();
          return;
        }
        if (daytime == null || daytime.equals("")) {
          Toast.makeText(UpdateFaBuActivity.this, "请选择任务时间", Toast.LENGTH_SHORT).show();
          return;
        }

        if (!common.isNumber(et_phone.getText().toString())) {
          Toast.makeText(UpdateFaBuActivity.this, "手机号格式不对", Toast.LENGTH_SHORT).show();
          return;
        }

        if (userFabu != null) {
          userFabu.setTitle(title);
            // menu is either the stored category set by initViewData or the one picked in the
            // grid.
            userFabu.setMenu_id(menu.getId());

          LogUtils.d("daytime:" + daytime);
          // The picker's text is parsed to milliseconds and stored as whole seconds in an int.
          userFabu.setDaytime((int) (common.StrToDate(daytime) / 1000));
          userFabu.setStatus(1);
          userFabu.setDetails(et_detail.getText().toString());
          // The place changes only if a new one was picked from the list; otherwise the old one is
          // kept, and the detail is saved as it stands in its field.
          if (addressModel != null) {
            userFabu.setAddress(addressModel.getName());
            // The old "(…)" group is stripped before the new one is added, so repeated edits do
            // not stack groups: "Room 3(Main St 5)" with a new place at "Park Rd 1" becomes "Room
            // 3(Park Rd 1)".
            userFabu.setAddress_detail(stripMapAddress(et_address_detail.getText().toString()) + "(" + addressModel.getAddress() + ")");
            userFabu.setLatitude(addressModel.getLat());
            userFabu.setLongitude(addressModel.getLon());
          } else {
            userFabu.setAddress_detail(et_address_detail.getText().toString());
          }
          userFabu.setPhone(et_phone.getText().toString());

          // Publish time is also stored in seconds.
          userFabu.setFabu_time((int) (common.getNowTime() / 1000));

          // A key of "-1" is treated as logged out; by this point userFabu already holds the
          // edited values.
          if ("-1".equals(Constant.key)) {
            Toast.makeText(UpdateFaBuActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
          }

          promptDialog.showLoading("正在发布");
          // updateInfoTask captures userFabu as JSON in its constructor, so every field must be
          // set before this line.
          new updateInfoTask().execute();
        }
      }
    });

    mSuggestionSearch = SuggestionSearch.newInstance();
    mSuggestionSearch.setOnGetSuggestionResultListener(this);

    /**
     * 当输入关键字变化时，动态更新建议列表
     */

    keyWorldsView = (AutoCompleteTextView) findViewById(R.id.searchkey);
    sugAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
    keyWorldsView.setAdapter(sugAdapter);
    // A threshold of 1 lets the dropdown open after a single typed character.
    keyWorldsView.setThreshold(1);

    keyWorldsView.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable arg0) {

      }

      @Override
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                    int arg3) {

      }

      @Override
      public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
        // Clearing the field sends no request.
        if (cs.length() <= 0) {
          return;
        }

        LogUtils.d("关键字：" + cs.toString());
        // Suggestions are requested within one fixed city, and the answer arrives in
        // onGetSuggestionResult.
        mSuggestionSearch.requestSuggestion((new SuggestionSearchOption()).keyword(cs.toString()).city("杭州"));
      }
    });

    searchLocationSend = (TextView) findViewById(R.id.search_location_send);
    searchLocationSend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String str = keyWorldsView.getText().toString();
        if (str == null || str.trim().equals("")) {
          Toast.makeText(UpdateFaBuActivity.this, "请输入要服务的地址", Toast.LENGTH_SHORT).show();
          return;
        }

        //点击搜索后隐藏虚键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(UpdateFaBuActivity.this.getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // The place search object is created in showAddress, so this runs against it only after
        // the address panel has been opened once.
        searchLocation();

      }
    });

    // Filled last, after every view field has been looked up.
    initViewData();
  }

  @Override
  protected void onDestroy() {
    // The location client, map and search objects exist only after showAddress has run, hence the
    // null checks.
    if (mLocClient != null) {
      mLocClient.unRegisterLocationListener(myListener);
      mLocClient.stop();
    }
    if (mMapView != null) {
      mBaiduMap.setMyLocationEnabled(false);
      mMapView.onDestroy();
      // Clearing mMapView makes MyLocationListenner ignore any fix that arrives after destruction.
      mMapView = null;
    }
    if (mSearch != null) {
      mSearch.destroy();
    }
    if (mPoiSearch != null) {
      mPoiSearch.destroy();
    }
    // The suggestion search is always created in onCreate, so it needs no null check.
    mSuggestionSearch.destroy();
    super.onDestroy();
  }

  // Removes a trailing "(map address)" group from a stored detail, leaving the typed part.
  private String stripMapAddress(String detail) {
    if (!detail.endsWith(")")) {
      return detail;
    }
    int depth = 0;
    for (int i = detail.length() - 1; i >= 0; i--) {
      char c = detail.charAt(i);
      if (c == ')') {
        depth++;
      } else if (c == '(' && --depth == 0) {
        return detail.substring(0, i);
      }
    }
    return detail;
  }

  // 按父菜单 id 缓存的子菜单列表
  private Map<Integer, ArrayList<Menu>> map = new HashMap<Integer, ArrayList<Menu>>();

  /**
   * A cache hit uses rightAdapter directly; this is only possible after a fetch has created it.
   */
  private void findMenuDataByPid(final int pid) {
    LogUtils.d("*****获取菜单列表 pid:" + pid);
    if (map.get(pid) != null) {
      LogUtils.d("菜单列表不为空 pid:" + pid + " size:" + map.get(pid).size());
      smalllist.clear();
      smalllist.addAll(map.get(pid));
      rightAdapter.setdata(smalllist);
      rightAdapter.notifyDataSetChanged();
    } else {
      LogUtils.d("调用服务端方法："+Constant.SERVER_HOST + "/mobile/user/categoryListByPid.html");
      // GET with the login key and parent id; the reply is handled asynchronously in onSuccess.
      OkGo.<String>get(Constant.SERVER_HOST + "/mobile/user/categoryListByPid.html")
              .tag(this)
              .params("key", Constant.key)
              .params("pid", pid)
              .execute(new StringCallback() {
                @Override
                public void onSuccess(final String s, Call call, Response response) {
                  LogUtils.d("收到菜单数据s:" + s);
                  if (s == null) {
                    return;
                  }

                  final ArrayList<Menu> list = new ArrayList<Menu>();
                  Gson gson = new Gson();
                  try {
                    // The reply is expected to be an object whose "data" array holds one category
                    // per element; each element is parsed into a Menu by Gson.
                    JSONArray jsonArray = (JSONArray) new JSONObject(s).get("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                      list.add(gson.fromJson(jsonArray.getString(i), Menu.class));
                    }
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }

                  map.put(pid, list);

                  LogUtils.d("pid:" + pid + " size:" + list.size());
                  // The first reply creates the grid adapter over the new list, and later replies
                  // reuse it with smalllist.
                  if (rightAdapter == null) {
                    smalllist.clear();
                    smalllist.addAll(list);
                    rightAdapter = new RightAdapter(UpdateFaBuActivity.this, list);
                    lv_right_menu.setAdapter(rightAdapter);
                  } else {
                    smalllist.clear();
                    smalllist.addAll(list);
                    rightAdapter.setdata(smalllist);
                    rightAdapter.notifyDataSetChanged();
                  }
                }

                @Override
                public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                }
              });
    }
  }

  private void initViewData() {
    if (userFabu != null) {
      et_name.setText(userFabu.getTitle());
      tv_type.setText(userFabu.getMenu().getName());
      // Stored seconds are widened to long before multiplying: a value near 1,700,000,000 times
      // 1000 would exceed the int limit of 2,147,483,647.
      tv_time.setText(common.getNowTimeDay(userFabu.getDaytime() * 1000L));
      et_phone.setText(userFabu.getPhone());
      tv_address.setText(userFabu.getAddress());
      et_address_detail.setText(userFabu.getAddress_detail());
      et_detail.setText(userFabu.getDetails());

      // Keeps the stored category so a submit works without reopening the menu.
      menu = userFabu.getMenu();
    }
  }

  private void searchLocation() {
    promptDialog.showLoading("正在搜索");

    String address = keyWorldsView.getText().toString();
    // Searches the current city from page 0; the answer arrives in onGetPoiResult, which replaces
    // the loading dialog.
    mPoiSearch.searchInCity((new PoiCitySearchOption())
            .city(Constant.nowCity)
            .keyword(address)
            .pageNum(0));
  }

  private void hideMenu() {
    ll_menu.setVisibility(View.INVISIBLE);
    menuOpen = false;
  }

  private void showMenu() {
    ll_menu.setVisibility(View.VISIBLE);
    menuOpen = true;

    // The close handler is set again on each open.
    back2 = (RelativeLayout) findViewById(R.id.rl_goback2);
    back2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideMenu();
      }
    });

    // Only the first open builds the category list, so it never gets duplicates.
    if (biglist.size() == 0) {
      initBigMenuList();
      lv_left_menu.setAdapter(leftAdapter);

      // 等待列表项布局完成后，高亮第一个大类
      new Thread(new Runnable() {
        @Override
        public void run() {
          int maxVLoop = 10;
          for (int i = 0; i < maxVLoop; i++) {
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            if (lv_left_menu.getChildCount() > 0) {
              break;
            }
          }
          runOnUiThread(new Runnable() {
            @Override
            public void run() {

              View view = lv_left_menu.getChildAt(0);
              view.setBackgroundColor(getResources().getColor(R.color.colorGray));

              TextView tv_left_bg = (TextView) view.findViewById(R.id.tv_left_bg);
              tv_left_bg.setVisibility(View.VISIBLE);

              TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
              tv_name.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
          });
        }
      }).start();
    }

    // A click highlights the tapped row, loads its children and resets the previous row's colours.
    lv_left_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtils.d("点击了：" + biglist.get(position).getName());

        view.setBackgroundColor(getResources().getColor(R.color.colorGray));

        int bigId = biglist.get(position).getId();
        findMenuDataByPid(bigId);

        TextView tv_left_bg = (TextView) view.findViewById(R.id.tv_left_bg);
        tv_left_bg.setVisibility(View.VISIBLE);

        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_name.setTextColor(getResources().getColor(R.color.colorPrimary));

        // On the first click the auto-highlighted row 0 counts as the previous row.
        if (lastMenu == null) {
          lastMenu = lv_left_menu.getChildAt(0);
        }

        // Clicking the already-highlighted row leaves it highlighted.
        if (lastMenu != view) {
          lastMenu.setBackgroundColor(getResources().getColor(R.color.big_menu));
          ((TextView) lastMenu.findViewById(R.id.tv_left_bg)).setVisibility(View.INVISIBLE);
          TextView last_name = (TextView) lastMenu.findViewById(R.id.tv_name);

          last_name.setTextColor(getResources().getColor(R.color.colorBlack));
        }
        lastMenu = view;
      }
    });

    // Looked up before the fetch below, because the fetch callback attaches the first adapter to
    // this grid.
    lv_right_menu = (GridView) findViewById(R.id.right_gridview);

    // Each open shows the first category's children; after the first fetch they come from the
    // cache.
    findMenuDataByPid(biglist.get(0).getId());

    lv_right_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // The category object comes from smalllist and the label from the tapped cell; then the
        // overlay closes.
        menu = smalllist.get(pos);
        TextView tv_menu = (TextView) view.findViewById(R.id.tv_name1);
        tv_type.setText(tv_menu.getText());
        hideMenu();
      }
    });
  }

  /**
   * The ids are sent as pid to fetch child categories, and the order here is the order shown on
   * screen.
   */
  public void initBigMenuList() {

    Menu menu = new Menu();
    menu.setId(1);
    menu.setName("装修装饰");
    biglist.add(menu);

    Menu menu1 = new Menu();
    menu1.setId(364);
    menu1.setName("安装服务");
    biglist.add(menu1);

    Menu menu2 = new Menu();
    menu2.setId(2);
    menu2.setName("家政服务");
    biglist.add(menu2);

    Menu menu3 = new Menu();
    menu3.setId(3);
    menu3.setName("搬家服务");
    biglist.add(menu3);

    Menu menu4 = new Menu();
    menu4.setId(7);
    menu4.setName("附近回收");
    biglist.add(menu4);

    Menu menu5 = new Menu();
    menu5.setId(8);
    menu5.setName("附近转让");
    biglist.add(menu5);

    Menu menu6 = new Menu();
    menu6.setId(6);
    menu6.setName("附近维修");
    biglist.add(menu6);

    Menu menu7 = new Menu();
    menu7.setId(5);
    menu7.setName("附近免费");
    biglist.add(menu7);

    Menu menu8 = new Menu();
    menu8.setId(4);
    menu8.setName("家庭急救");
    biglist.add(menu8);

    Menu menu9 = new Menu();
    menu9.setId(12);
    menu9.setName("附近水果");
    biglist.add(menu9);

    Menu menu10 = new Menu();
    menu10.setId(13);
    menu10.setName("附近鲜花");
    biglist.add(menu10);

    Menu menu11 = new Menu();
    menu11.setId(14);
    menu11.setName("附近蛋糕");
    biglist.add(menu11);
  }

  /**
   * The first call builds the map, location client, geocoder, place search and address list; later
   * calls only show the panel.
   */
  private void showAddress() {
    ll_address.setVisibility(View.VISIBLE);
    addressOpen = true;
    if (mMapView == null) {
      mMapView = (MapView) findViewById(R.id.bmapView);
      mBaiduMap = mMapView.getMap();

      MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16.5f);
      mBaiduMap.setMapStatus(msu);

      mBaiduMap.setMyLocationEnabled(true);
      // 定位初始化
      mLocClient = new LocationClient(getApplicationContext());
      myListener = new MyLocationListenner();
      mLocClient.registerLocationListener(myListener);
      LocationClientOption option = new LocationClientOption();
      option.setOpenGps(true);// 打开gps
      option.setCoorType("bd09ll"); // 设置坐标类型
      // Asks for a fix every 10000 ms; fixes arrive in MyLocationListenner.
      option.setScanSpan(10000);
      mLocClient.setLocOption(option);
      // From here, location fixes drive both the marker and the first list of nearby places.
      mLocClient.start();

      // 地址搜索
      mSearch = GeoCoder.newInstance();
      mSearch.setOnGetGeoCodeResultListener(this);

      //按关键字搜索地址
      mPoiSearch = PoiSearch.newInstance();
      mPoiSearch.setOnGetPoiSearchResultListener(this);

      back3 = (RelativeLayout) findViewById(R.id.rl_goback3);
      back3.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          hideAddress();
        }
      });
      lv_address = (ListView) findViewById(R.id.lv_address);
      address_adapter = new UserFabuAddressAdapter(this, addressList);
      lv_address.setAdapter(address_adapter);
      // Picking a place stores it for submit, closes the panel and shows its name.
      lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
          // A map move empties addressList until the new places arrive.
          if (addressList.size() == 0) {
            return;
          }
          addressModel = addressList.get(pos);
          hideAddress();
          tv_address.setText(addressModel.getName());
        }
      });

      mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
                /**
                 * 手势操作地图，设置地图状态等操作导致地图状态开始改变。
                 *
                 * @param status 地图状态改变开始时的地图状态
                 */
        public void onMapStatusChangeStart(MapStatus status) {
        }

                /**
                 * 地图状态变化中
                 *
                 * @param status 当前地图状态
                 */
        public void onMapStatusChange(MapStatus status) {
        }

                /**
                 * 地图状态改变结束
                 *
                 * @param status 地图状态改变结束后的地图状态
                 */
        public void onMapStatusChangeFinish(MapStatus status) {
          // The move that centres on a search result keeps the search results.
          if (keepSearchResults) {
            keepSearchResults = false;
            return;
          }
          //重新获取地址列表

          addressList = new ArrayList<AddressModel>();

          LatLng mCenterLatLng = status.target;
          //获取经纬度
          double llatitude = mCenterLatLng.latitude;
          double llongitude = mCenterLatLng.longitude;

          // The centre of the moved map is looked up; the places around it arrive in
          // onGetReverseGeoCodeResult.
          changeAddressList(llatitude, llongitude);
        }

        public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

        }

      });
    }
  }

  /**
   * 根据经纬度获取地址列表
   */
  private void changeAddressList(double lat, double lon) {
    LatLng ptCenter = new LatLng(lat, lon);

    // Asynchronous; the result is delivered to onGetReverseGeoCodeResult.
    mSearch.reverseGeoCode(new ReverseGeoCodeOption()
            .location(ptCenter));
  }

  private void hideAddress() {
    ll_address.setVisibility(View.INVISIBLE);
    addressOpen = false;
  }

  @Override
  public void onGetPoiResult(PoiResult result) {
    // A not-found result leaves the list unchanged and replaces the loading dialog with an error.
    if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
      promptDialog.showError("未找到结果");
      return;
    }

    // On success the first place becomes the current point, and the flag is set before centring so
    // the resulting map move keeps this list instead of looking up places around the new centre.
    if (result.error == SearchResult.ERRORNO.NO_ERROR) {
      List<PoiInfo> poiList = result.getAllPoi();
      //获取第一个地址经纬度
      mCurrentLon = poiList.get(0).location.longitude;
      mCurrentLat = poiList.get(0).location.latitude;

      promptDialog.showSuccess("刷新成功");

      keepSearchResults = true;
      initMap(null);

      // Builds the list from every place returned, not just the first.
      addressList = new ArrayList<AddressModel>();
      for (int i = 0; i < poiList.size(); i++) {
        PoiInfo info = poiList.get(i);
        LogUtils.d("**name** " + info.name);
        address = new AddressModel();
        address.setName(info.name);
        address.setAddress(info.address);
        address.setLat(info.location.latitude);
        address.setLon(info.location.longitude);

        addressList.add(address);
      }

      address_adapter.setList(addressList);
      address_adapter.notifyDataSetChanged();
    } else if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
      // 当输入关键字在本市没有找到，但在其他城市找到时，返回包含该关键字信息的城市列表
      String strInfo = "在";
      String city = "";
      for (CityInfo cityInfo : result.getSuggestCityList()) {
        strInfo += cityInfo.city;
        strInfo += ",";
        city = cityInfo.city;
      }
      strInfo += "找到结果";
      LogUtils.d(strInfo + " 地址：" + result.getAllAddr());
      String address = keyWorldsView.getText().toString();
      mPoiSearch.searchInCity((new PoiCitySearchOption())
              .city(city)
              .keyword(address)
              .pageNum(0));
    }
  }

  @Override
  public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

  }

  @Override
  public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

  }

  @Override
  public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

  }

  @Override
  public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
    // Each answer replaces addressList, so the first-location lookup and the one after the map
    // move it causes do not list the places twice.
    List<PoiInfo> poi = result.getPoiList();
    // A null place list leaves the current list and adapter unchanged.
    if (poi != null) {
      LogUtils.d("poi:" + poi.size());
      addressList = new ArrayList<AddressModel>();
      for (int i = 0; i < poi.size(); i++) {
        PoiInfo info = poi.get(i);
        LogUtils.d("**name** " + poi.get(i).name);
        // The address field is reused as a scratch object for each place.
        this.address = new AddressModel();
        this.address.setName(info.name);
        this.address.setAddress(info.address);
        this.address.setLat(info.location.latitude);
        this.address.setLon(info.location.longitude);

        addressList.add(this.address);
      }
      address_adapter.setList(addressList);
      address_adapter.notifyDataSetChanged();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back closes the menu overlay first, then the address panel; otherwise the activity exits
    // only on a second press within 3 seconds.
    boolean defaultTag = false;
    // A repeat count of 0 ignores auto-repeat events while the key is held.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      if (menuOpen) {
        hideMenu();
      } else if (addressOpen) {
        hideAddress();
      } else {
        // Trace: the first press sets lastBackTime to now, gives a gap of 0 and shows the toast. A
        // press 1200 ms later gives a gap of 1200 and exits. A press after 5000 ms shows the toast
        // again and restarts the window.
        if (lastBackTime == 0) {
          lastBackTime = System.currentTimeMillis();
        }
        long nowBackTime = System.currentTimeMillis();
        long lon = nowBackTime - lastBackTime;
        lastBackTime = nowBackTime;
        LogUtils.d("返回时间差：" + lon);
        if (lon > 000 && lon < 3000) {
          defaultTag = super.onKeyDown(keyCode, event);
        } else {
          Toast.makeText(this, "再按一次返回", Toast.LENGTH_SHORT).show();
        }

      }
    } else {
      defaultTag = super.onKeyDown(keyCode, event);
    }
    return defaultTag;
  }

  /**
   * 年月日 选择器
   */
  public void onYearMonthDayPicker() {
    // common.getNowTimeString must yield at least four '-'-separated numbers: year, month, day,
    // hour.
    String[] times = common.getNowTimeString().split("-");
    int year = Integer.parseInt(times[0]);
    int month = Integer.parseInt(times[1]);
    int day = Integer.parseInt(times[2]);
    final int hour = Integer.parseInt(times[3]);
    // Today's earliest allowed time is the start of the next hour, so after 23:00 no hour of today
    // is allowed. Later days allow any hour.
    final int nexthour = hour + 1;
    // Packs a date into one integer so a picked day can be compared by equality; for example month
    // 3 and day 7 end the number in 0307.
    final int today = year * 10000 + month * 100 + day;
    DateTimePicker picker = new DateTimePicker(this, 0);

    picker.setCanceledOnTouchOutside(true);
    picker.setUseWeight(true);
    picker.setTopPadding(ConvertUtils.toPx(this, 10));

    // Allowed dates run from today to the end of next year, with any time of day.
    picker.setDateRangeStart(year, month, day);
    picker.setDateRangeEnd(year + 1, 12, 31);
    picker.setTimeRangeStart(0, 0);
    picker.setResetWhileWheel(false);

    picker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
      @Override
      public void onDateTimePicked(String year, String month, String day, String hour, String min) {
        // For example, if it is now 14:xx then nexthour is 15: today at 14:50 is rejected and
        // today at 15:00 is accepted.
        if (Integer.parseInt(year) * 10000 + Integer.parseInt(month) * 100 + Integer.parseInt(day) == today
                && Integer.parseInt(hour) < nexthour) {
          Toast.makeText(UpdateFaBuActivity.this, "请选择当前时间之后的时间", Toast.LENGTH_SHORT).show();
          return;
        }
        // This "y-m-d  h:m" text is what submit passes to common.StrToDate.
        tv_time.setText(year + "-" + month + "-" + day + "  " + hour + ":" + min);
      }
    });

    LogUtils.d(year + "-" + month + "-" + day + "  " + hour);

    picker.show();
  }

  /**
   * 初始化地图
   */
  private void initMap(String key) {
    // Both corners are the same point, so the bounds' centre is exactly (mCurrentLat,
    // mCurrentLon).
    LatLng southwest = new LatLng(mCurrentLat, mCurrentLon);/*min*/
    LatLng northeast = new LatLng(mCurrentLat, mCurrentLon);/*max*/
    LatLngBounds bounds = new LatLngBounds.Builder().include(northeast)
            .include(southwest).build();
    MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(bounds.getCenter());
    // Moving the map fires onMapStatusChangeFinish, which keepSearchResults may tell to skip its
    // lookup.
    mBaiduMap.setMapStatus(u);
  }

  public class MyLocationListenner implements BDLocationListener {

    @Override
    public void onReceiveLocation(BDLocation location) {
      //mMapView 销毁后不在处理新接收的位置
      if (location == null || mMapView == null) {
        LogUtils.d("location == null || mMapView == null");
        return;
      }
      // Each fix updates the current point and the marker on the map.
      mCurrentLat = location.getLatitude();
      mCurrentLon = location.getLongitude();
      locData = new MyLocationData.Builder()
              .accuracy(mCurrentAccracy)
              .direction(mCurrentDirection)
              .latitude(mCurrentLat)
              .longitude(mCurrentLon).build();
      mBaiduMap.setMyLocationData(locData);
      // Only the first fix centres the map and looks up nearby places, whose answer replaces
      // addressList.
      if (firstLocation) {
        initMap(null);
        firstLocation = false;
        changeAddressList(mCurrentLat, mCurrentLon);
      }
    }

    public void onReceivePoi(BDLocation poiLocation) {
      Log.d("web", "map 6");
    }
  }

  /**
   * Returns true if any network reports CONNECTED. If the service lookup throws, info stays an
   * empty array and the result is false.
   */
  public boolean getInternetStatus() {

    boolean netstate = false;
    ConnectivityManager connectivity = null;
    NetworkInfo[] info = new NetworkInfo[0];
    try {
      connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

      info = connectivity.getAllNetworkInfo();

    } catch (Exception e) {
      e.printStackTrace();
    }

    if (connectivity != null) {
      for (int i = 0; i < info.length; i++) {
        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
          netstate = true;
          break;
        }
      }
    }
    return netstate;
  }

  @Override
  public void onGetSuggestionResult(SuggestionResult res) {
    // A null result or null suggestion list leaves the current dropdown unchanged.
    if (res == null || res.getAllSuggestions() == null) {
      return;
    }
    suggest = new ArrayList<String>();
    // Entries without a key are skipped.
    for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
      if (info.key != null) {
        suggest.add(info.key);
      }
    }
    // Each answer installs a new adapter in place of the one set in onCreate.
    sugAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, suggest);
    keyWorldsView.setAdapter(sugAdapter);
    sugAdapter.notifyDataSetChanged();
  }

  /**
   * 提交修改后的发布信息的异步任务
   */
  private class updateInfoTask extends AsyncTask<Void, Void, String> {
    String str = null;
    com.alibaba.fastjson.JSONObject json_model;

    public updateInfoTask() {
      try {
        // fastjson converts the bean to a JSON object at this moment, so later edits to userFabu
        // are not sent.
        json_model = (com.alibaba.fastjson.JSONObject) JSON.toJSON(userFabu);
      } catch (Exception e) {
        Toast.makeText(UpdateFaBuActivity.this, "json异常", Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    protected String doInBackground(Void... params) {
      // When logged out it returns null, which onPostExecute reports as a failure.
      if ("-1".equals(Constant.key)) {
        return null;
      }
      LogUtils.d("json_model:" + json_model.toString());
      LogUtils.d("调用服务端方法："+Constant.SERVER_HOST + "/mobile/user/updateFabu.html");
      // POST with the login key and the serialized record; a non-empty reply is stored in str.
      OkGo.<String>post(Constant.SERVER_HOST + "/mobile/user/updateFabu.html")
              .tag(this)
              .params("key", Constant.key)
              .params("json_model", json_model.toString())
              .execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                  LogUtils.d("回调成功:" + s);
                  if (s == null || s.equals("")) {
                    return;
                  }
                  str = s;
                }

                @Override
                public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                }
              });

      // 设置超时时间
      int i = 0;
      int max = 20;
      while (i < max) {
        if (str != null) {
          break;
        } else {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        i++;
      }

      return str;
    }

    @Override
    protected void onPostExecute(String backStr) {
      // backStr is null when the user is not logged in, the reply was empty, or the 20-second wait
      // ran out. Only a reply with code 1 counts as success.
      if (common.isOk(backStr)) {
        promptDialog.showSuccess("发布成功");
        Intent intent = new Intent();
        // Broadcasts "freshFaBuList" so receivers can reload the list before this screen closes.
        intent.setAction("freshFaBuList");
        UpdateFaBuActivity.this.sendBroadcast(intent);
        finish();
      } else {
        promptDialog.showError("发布失败");
      }
      super.onPostExecute(backStr);
    }
  }
}
