/*
 * Lets a signed-in user compose and publish a service request: a title, a category from a
 * two-level menu, a future date and hour, a phone number, details and a place chosen on a map. The
 * category overlay shows a hard-coded list of top-level categories on the left and fetches each
 * one's subcategories from the server on demand, caching them by parent id. The address overlay
 * builds the map, a location client, a reverse geocoder and a POI searcher the first time it
 * opens. Location fixes, map moves and keyword searches all refill addressList, and the user taps
 * an entry to set addressModel. Submitting checks the fields, fills a UserFabu and posts it as
 * JSON from an AsyncTask that waits for the async reply, broadcasting freshFaBuList on success.
 */
package com.belranor.ling.activity.fabu;

import android.app.Activity;
import android.content.Intent;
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
import com.lzy.okgo.request.PostRequest;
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
 * Acts as its own listener for reverse-geocode, POI-search and suggestion results, so those
 * callbacks share this activity's fields directly. The flags menuOpen and addressOpen record which
 * overlay is showing and decide what the back key does.
 */
public class AddFaBuActivity extends Activity implements OnGetGeoCoderResultListener, OnGetPoiSearchResultListener, OnGetSuggestionResultListener{

    private RelativeLayout back,back2,back3;
    private DBManager db;
    private EditText et_phone, et_name, et_detail, et_address_detail;
    private TextView tv_type, tv_time, tv_address, searchLocationSend;
    private RelativeLayout rl_choose_type, rl_choose_time, rl_choose_address;
    private LinearLayout ll_menu, ll_address;
    private Button submit;
    /**
     * Top-level categories. The list is empty until the first showMenu call fills it, and that
     * emptiness is also what makes showMenu attach the left adapter and start the highlight
     * thread.
     */
    private List<Menu> biglist = new ArrayList<>();
    LocationClient mLocClient;
    /**
     * Created and registered together with mLocClient in showAddress; onDestroy unregisters it
     * only when mLocClient exists.
     */
    public AddFaBuActivity.MyLocationListenner myListener;

    /**
     * Stays null until the address overlay first opens. showAddress uses null as its one-time
     * setup flag, and onDestroy sets it back to null so later location fixes are dropped.
     */
    private MapView mMapView = null;
    private GeoCoder mSearch;
    private BaiduMap mBaiduMap;
    private MyLocationData locData;
    private PoiSearch mPoiSearch;
    /**
     * Coordinates of the current centre. Each location fix and the first hit of a successful POI
     * search set them, and initMap reads them to recentre the map.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;
    /**
     * These two values go unchanged into every MyLocationData the listener builds; nothing here
     * updates them from a fix.
     */
    private float mCurrentAccracy = 3.0f;
    private int mCurrentDirection = 0;
    /**
     * True until the first location fix. That fix recentres the map and triggers the first
     * reverse-geocode, while later fixes only move the location marker.
     */
    private boolean firstLocation = true;
    /**
     * Places shown in the address overlay. It is replaced with a new list, never cleared in place,
     * by reverse-geocode and POI results and by each finished map move. The results callbacks then
     * hand it to address_adapter.
     */
    private List<AddressModel> addressList = new ArrayList<>();
    /**
     * addressModel is the place the user picked and must be set before submitting; address is only
     * scratch space for building list entries.
     */
    private AddressModel addressModel, address;
    private int mHeight;
    private int flag = 0;
    private boolean menuOpen = false;
    private boolean addressOpen = false;
    private Menu menu;
    /**
     * Built in the submit handler just before updateInfoTask is created, because the task's
     * constructor serializes it.
     */
    private UserFabu userFabu;
    /**
     * Time of the previous back press made with no overlay open; zero means there has been none
     * yet.
     */
    private long lastBackTime = 0;
    private ArrayAdapter<String> sugAdapter = null;
    private SuggestionSearch mSuggestionSearch = null;

    private AutoCompleteTextView keyWorldsView = null;

    private ArrayList<String> suggest;
    private PromptDialog promptDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_add_fabu);
        db = new DBManager(this);

        promptDialog = new PromptDialog(this);
        // Configured once, so every loading, success and error prompt on this screen uses the same
        // builder settings.
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);

        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        et_name = (EditText) findViewById(R.id.et_name);
        et_detail = (EditText) findViewById(R.id.et_detail);

        ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
        rl_choose_type = (RelativeLayout) findViewById(R.id.rl_choose_type);
        rl_choose_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
            public void onClick(View view) {
                onYearMonthDayPicker();
            }
        });
        ll_address = (LinearLayout) findViewById(R.id.ll_address);
        rl_choose_address = (RelativeLayout) findViewById(R.id.rl_choose_address);
        rl_choose_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddress();
            }
        });

        lv_left_menu = (ListView) findViewById(R.id.lv_left_menu);
        // The adapter wraps biglist itself, so the entries added later by initBigMenuList appear
        // once showMenu attaches the adapter.
        leftAdapter = new FabuLeftMenuAdapter(this, biglist);

        submit = (Button) findViewById(R.id.btn_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in a fixed order and stop at the first failure, each showing one
                // toast: title, type, time, phone, then a chosen address.
                String title = et_name.getText().toString();
                String type = tv_type.getText().toString();
                String daytime = tv_time.getText().toString();
                if (title == null || title.equals("")) {
                    Toast.makeText(AddFaBuActivity.this, "标题不能为空", Toast.LENGTH_SHORT).show();
                } else if (type == null || type.equals("")) {
                    Toast.makeText(AddFaBuActivity.this, "请选择任务类型", Toast.LENGTH_SHORT).show();
                } else if (daytime == null || daytime.equals("")) {
                    Toast.makeText(AddFaBuActivity.this, "请选择任务时间", Toast.LENGTH_SHORT).show();
                } else if (common.isNumber(et_phone.getText().toString()) == false) {
                    Toast.makeText(AddFaBuActivity.this, "手机号格式不对", Toast.LENGTH_SHORT).show();
                } else if (addressModel == null) {
                    Toast.makeText(AddFaBuActivity.this, "请选择任务地址", Toast.LENGTH_SHORT).show();
                } else {

                    // menu is set by the right-grid click, the same step that writes tv_type, so
                    // the type check above ties it to a chosen subcategory.
                    LogUtils.d("menuid:" + menu.getId() + " getLat:" + addressModel.getLat() + " getLon:" + addressModel.getLon());

                    userFabu = new UserFabu();
                    userFabu.setTitle(title);
                    userFabu.setMenu_id(menu.getId());
                    userFabu.setPhone(et_phone.getText().toString());
                    // Times are sent as whole seconds. For example, a StrToDate value of
                    // 1,700,000,000,123 becomes 1,700,000,000; the int cast holds the value while
                    // it stays below 2,147,483,647.
                    userFabu.setDaytime((int) (common.StrToDate(daytime) / 1000));
                    userFabu.setStatus(1);
                    userFabu.setDetails(et_detail.getText().toString());
                    userFabu.setAddress(addressModel.getName());
                    // Joins the typed detail with the map place's address, so "Room 3" with the
                    // address "X Road" gives "Room 3(X Road)".
                    userFabu.setAddress_detail(et_address_detail.getText().toString() + "(" + addressModel.getAddress() + ")");
                    userFabu.setFabu_time((int) (common.getNowTime() / 1000));
                    userFabu.setLatitude(addressModel.getLat());
                    userFabu.setLongitude(addressModel.getLon());
                    // A Constant.key of "-1" is treated as not logged in. The check comes after
                    // userFabu is built, so the form is fully validated before the user is told to
                    // log in.
                    if ("-1".equals(Constant.key)) {
                        Toast.makeText(AddFaBuActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                    } else {
                        // The loading prompt stays until onPostExecute replaces it with a success
                        // or an error prompt.
                        promptDialog.showLoading("正在发布");
                        new updateInfoTask().execute();
                    }
                }
            }
        });

        // Created here rather than in showAddress, which is why onDestroy destroys it without a
        // null check.
        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(this);

        keyWorldsView = (AutoCompleteTextView) findViewById(R.id.searchkey);
        sugAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        keyWorldsView.setAdapter(sugAdapter);
        // A threshold of 1 lets the dropdown open after one character, matching the watcher, which
        // requests suggestions for any non-empty text.
        keyWorldsView.setThreshold(1);

        /**
         * 当输入关键字变化时，动态更新建议列表
         */
        keyWorldsView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                // Each change sends a new request, and each reply rebuilds the dropdown in
                // onGetSuggestionResult. The city is fixed here, unlike the POI search, which uses
                // Constant.nowCity.
                if (cs.length() > 0) {
                    LogUtils.d("关键字：" + cs.toString());
                    mSuggestionSearch
                            .requestSuggestion((new SuggestionSearchOption())
                                    .keyword(cs.toString()).city("杭州"));
                }
            }

        });

        searchLocationSend = (TextView) findViewById(R.id.search_location_send);
        searchLocationSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only text is rejected before any search starts.
                String address = keyWorldsView.getText().toString();
                if (address == null || address.trim().equals("")) {
                    Toast.makeText(AddFaBuActivity.this, "请输入要服务的地址", Toast.LENGTH_SHORT).show();
                } else {
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    // Hides the keyboard of the focused window before the search runs.
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS);
                    //隐藏软键盘
                    searchLocation();
                }

            }
        });

    }

    /**
     * Starts a keyword POI search for the first page of results, in Constant.nowCity or with an
     * empty city when that is null; the reply arrives in onGetPoiResult. mPoiSearch is created in
     * showAddress, so this depends on the address overlay having been opened first.
     */
    private void searchLocation() {
        promptDialog.showLoading("正在搜索" + Constant.nowCity);

        String address = keyWorldsView.getText().toString();

        if (Constant.nowCity != null) {
            mPoiSearch.searchInCity((new PoiCitySearchOption())
                    .city(Constant.nowCity)
                    .keyword(address).pageNum(0));
        } else {
            mPoiSearch.searchInCity((new PoiCitySearchOption())
                    .city("")
                    .keyword(address).pageNum(0));
        }

    }

    /**
     * The left list holds top-level categories and the right grid their subcategories.
     * rightAdapter is created by the first server reply, not at startup.
     */
    ListView lv_left_menu;
    FabuLeftMenuAdapter leftAdapter;
    GridView lv_right_menu;
    RightAdapter rightAdapter;

    /**
     * INVISIBLE keeps the overlay's layout space. menuOpen is read only by the back-key handler.
     */
    private void hideMenu() {
        ll_menu.setVisibility(View.INVISIBLE);
        menuOpen = false;
    }

    /**
     * Shows the category overlay. Listeners are set again on every call, but the top-level list is
     * built, attached and highlighted only on the first call, while biglist is still empty. Every
     * call reloads the subcategories of the first top-level entry.
     */
    private void showMenu() {
        ll_menu.setVisibility(View.VISIBLE);
        menuOpen = true;
        back2 = (RelativeLayout) findViewById(R.id.rl_goback2);
        back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
            }
        });

        if (biglist.size() == 0) {
            initBigMenuList();
            lv_left_menu.setAdapter(leftAdapter);

            // 等待列表项绘制完成后高亮第一项
            new Thread(new Runnable() {
                public void run() {
                    // The loop ends at the first drawn row or after ten one-second waits, then
                    // moves to the UI thread to style the first row.
                    for (int i = 0; i < 10; i++) {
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
                            // Styles row 0 as selected, to match the grid's first load, which
                            // shows the subcategories of biglist.get(0).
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

        // The tapped row gets the selected style, and the row that was selected before, tracked in
        // lastMenu, is reset. On the first tap lastMenu starts as row 0, which the highlight
        // thread styled.
        lv_left_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    LogUtils.d("点击了：" + biglist.get(position).getName());
                                                    view.setBackgroundColor(getResources().getColor(R.color.colorGray));
                                                    // Loads this category's subcategories into the grid
                                                    // from the cache or the server, and records it in
                                                    // pid as the category the grid should show.
                                                    findMenuDataByPid(biglist.get(position).getId());
                                                    TextView tv_left_bg = (TextView) view.findViewById(R.id.tv_left_bg);
                                                    tv_left_bg.setVisibility(View.VISIBLE);
                                                    TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
                                                    tv_name.setTextColor(getResources().getColor(R.color.colorPrimary));
                                                    if (lastMenu == null) {
                                                        lastMenu = lv_left_menu.getChildAt(0);
                                                    }
                                                    // Tapping the row that is already selected skips the
                                                    // reset, so it keeps its highlight.
                                                    if (lastMenu != view) {
                                                        lastMenu.setBackgroundColor(getResources().getColor(R.color.big_menu));
                                                        TextView last_tv_left_bg = (TextView) lastMenu.findViewById(R.id.tv_left_bg);
                                                        last_tv_left_bg.setVisibility(View.INVISIBLE);
                                                        TextView last_name = (TextView) lastMenu.findViewById(R.id.tv_name);
                                                        last_name.setTextColor(getResources().getColor(R.color.colorBlack));
                                                    }

                                                    lastMenu = view;
                                                }
                                            }

        );

        lv_right_menu =

                (GridView) findViewById(R.id.right_gridview);

        // Every opening loads the first category into the grid. On the first opening, that server
        // reply is also what creates rightAdapter.
        findMenuDataByPid(biglist.get(0).getId());

        lv_right_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                 @Override
                                                 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                     // Reads from the list the grid currently shows, so
                                                     // the position lines up with what the grid shows.
                                                     menu = rightList.get(position);
                                                     // The type label copies the visible cell's text,
                                                     // while menu supplies the id that submit sends.
                                                     TextView tv_menu = (TextView) view.findViewById(R.id.tv_name1);
                                                     tv_type.setText(tv_menu.getText());
                                                     hideMenu();
                                                 }
                                             }
        );

    }

    /**
     * The left-list row currently styled as selected; null until the first tap.
     */
    private View lastMenu;
    /**
     * The category whose subcategories the grid should show now. Server replies compare their own
     * category with it.
     */
    private int pid = 0;
    /**
     * Kept equal to the list last handed to the grid, so grid positions index it directly.
     */
    private ArrayList<Menu> rightList = new ArrayList<>();

    /**
     * Shows the subcategories of a top-level id. A list cached in map is shown at once. Otherwise
     * a GET with key and pid is sent, and its reply is parsed, cached and shown if still current.
     */
    private void findMenuDataByPid(int pid) {
        LogUtils.d("*****获取菜单列表 pid:" + pid);
        // Stored so a late reply for another category does not replace the grid.
        this.pid = pid;
        // A cached entry can be an empty list, for example after a reply with no items. It is
        // still shown, and that category is never fetched again.
        if (map.get(pid) != null) {
            LogUtils.d("菜单列表不为空 pid:" + pid + " size:" + map.get(pid).size());
            rightList = map.get(pid);
            rightAdapter.setdata(map.get(pid));
            rightAdapter.notifyDataSetChanged();
        } else {
            LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/user/categoryListByPid.html");
            OkGo.get(Constant.SERVER_HOST + "/mobile/user/categoryListByPid.html")
                    .tag(this)
                    .params("key", Constant.key)
                    .params("pid", pid)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {

                            LogUtils.d("收到菜单数据s:" + s);

                            // Expects a JSON object whose "data" array holds one Menu per element;
                            // Gson reads each element again as a string.
                            if (s != null) {
                                ArrayList<Menu> list = new ArrayList<Menu>();
                                Gson gson = new Gson();
                                try {
                                    JSONObject jsonObject = new JSONObject(s);
                                    JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        list.add(gson.fromJson(jsonArray.getString(i), Menu.class));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // pid here is this call's captured parameter, not the field, so
                                // the reply is cached under the category it was requested for.
                                map.put(pid, list);
                                LogUtils.d("pid:" + pid + " size:" + list.size());
                                // The first reply creates the adapter whatever its category. Later
                                // replies replace the grid only if their category is still
                                // current. For example, tap A then B quickly: if A's reply comes
                                // after B's, A is cached but the grid keeps B.
                                if (rightAdapter == null) {
                                    rightList = list;
                                    rightAdapter = new RightAdapter(AddFaBuActivity.this, list);
                                    lv_right_menu.setAdapter(rightAdapter);
                                } else if (pid == AddFaBuActivity.this.pid) {
                                    rightList = list;
                                    rightAdapter.setdata(list);
                                    rightAdapter.notifyDataSetChanged();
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
     * Cache of subcategory lists keyed by top-level id, kept for the life of the activity.
     */
    private Map<Integer, ArrayList<Menu>> map = new HashMap<>();

    /**
     * Appends the fixed top-level categories in display order, with row 0 the one loaded first. A
     * second call would add duplicates, which showMenu avoids by calling it only while biglist is
     * empty.
     */
    public void initBigMenuList() {
        Menu menu = new Menu();
        menu.setId(1);
        menu.setName("装修装饰");
        biglist.add(menu);
        menu = new Menu();
        menu.setId(364);
        menu.setName("安装服务");
        biglist.add(menu);
        menu = new Menu();
        menu.setId(2);
        menu.setName("家政服务");
        biglist.add(menu);
        menu = new Menu();
        menu.setId(3);
        menu.setName("搬家服务");
        biglist.add(menu);
        menu = new Menu();
        menu.setId(7);
        menu.setName("附近回收");
        biglist.add(menu);
        menu = new Menu();
        menu.setId(8);
        menu.setName("附近转让");
        biglist.add(menu);
        menu = new Menu();
        menu.setId(6);
        menu.setName("附近维修");
        biglist.add(menu);
        menu = new Menu();
        menu.setId(5);
        menu.setName("附近免费");
        biglist.add(menu);
        menu = new Menu();
        menu.setId(4);
        menu.setName("家庭急救");
        biglist.add(menu);
        menu = new Menu();
        menu.setId(12);
        menu.setName("附近水果");
        biglist.add(menu);
        menu = new Menu();
        menu.setId(13);
        menu.setName("附近鲜花");
        biglist.add(menu);
        menu = new Menu();
        menu.setId(14);
        menu.setName("附近蛋糕");
        biglist.add(menu);
    }

    UserFabuAddressAdapter address_adapter;
    ListView lv_address;

    /**
     * Shows the address overlay. The first call, detected by mMapView being null, sets up the map,
     * location client, geocoder, POI searcher, result list and map-move listener. Later calls only
     * make the overlay visible again.
     */
    private void showAddress() {
        ll_address.setVisibility(View.VISIBLE);
        addressOpen = true;
        if (mMapView == null) {
            mMapView = (MapView) findViewById(R.id.bmapView);
            mBaiduMap = mMapView.getMap();
            // Sets the starting zoom once; initMap later moves only the centre and keeps whatever
            // zoom the user has set.
            MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16.5f);
            mBaiduMap.setMapStatus(msu);
            // 开启定位图层
            mBaiduMap.setMyLocationEnabled(true);

            //定位初始化
            mLocClient = new LocationClient(getApplicationContext());
            myListener = new AddFaBuActivity.MyLocationListenner();
            mLocClient.registerLocationListener(myListener);
            LocationClientOption option = new LocationClientOption();

            option.setOpenGps(true);// 打开gps
            // bd09ll coordinates are what the listener passes on to the map, the geocoder and the
            // saved latitude and longitude.
            option.setCoorType("bd09ll"); // 设置坐标类型
            // Asks the client for a new fix every 10000 ms, and each fix updates the marker
            // through MyLocationListenner.
            option.setScanSpan(10000);
            mLocClient.setLocOption(option);
            mLocClient.start();

            mSearch = GeoCoder.newInstance();
            // Replies come back to this activity's onGetReverseGeoCodeResult.
            mSearch.setOnGetGeoCodeResultListener(this);

            mPoiSearch = PoiSearch.newInstance();
            mPoiSearch.setOnGetPoiSearchResultListener(this);

            back3 = (RelativeLayout) findViewById(R.id.rl_goback3);
            back3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideAddress();
                }
            });

            lv_address = (ListView) findViewById(R.id.lv_address);
            address_adapter = new UserFabuAddressAdapter(AddFaBuActivity.this, addressList);
            lv_address.setAdapter(address_adapter);

            // Picking a row stores it as addressModel, which submit requires, then closes the
            // overlay and shows the place name.
            lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ignores taps while addressList is empty, which it is right after a map move
                    // until the reverse-geocode reply arrives.
                    if (addressList.size() != 0) {
                        addressModel = addressList.get(position);
                        hideAddress();
                        tv_address.setText(addressModel.getName());
                    }
                }
            });

            mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
                /**
                 * 手势导致地图状态发生变化时回调此方法
                 */
                public void onMapStatusChangeStart(MapStatus status) {
                }

                /**
                 * 地图状态开始变化，附带变化原因
                 */
                public void onMapStatusChangeStart(MapStatus status, int reason) {
                }

                /**
                 * 地图状态改变结束
                 */
                public void onMapStatusChangeFinish(MapStatus status) {
                    // Each finished pan or zoom starts a fresh list, except the move that centres
                    // on a search result. The reverse-geocode callback then appends the POIs around
                    // the new centre.
                    if (keepSearchResults) {
                        keepSearchResults = false;
                        return;
                    }
                    // Emptied before the lookup, so taps made while it runs are ignored by the
                    // list's click handler.
                    addressList = new ArrayList<>();
                    LatLng mCenterLatLng = status.target;
                    // 开始反Geo搜索
                    changeAddressList(mCenterLatLng.latitude, mCenterLatLng.longitude);

                }

                /**
                 * 地图状态发生变化
                 */
                public void onMapStatusChange(MapStatus status) {
                }
            });
        }
    }

    /**
     * Set by a successful POI search just before it recentres the map, so the move that follows
     * keeps the search hits instead of nearby places. That move then clears it.
     */
    private boolean keepSearchResults = false;

    /**
     * Asks for the places around a point, and onGetReverseGeoCodeResult rebuilds the list. It is
     * called for the first location fix and after each finished map move.
     */
    private void changeAddressList(double lat, double lon) {
        LatLng ptCenter = new LatLng(lat, lon);
        // 反Geo搜索
        mSearch.reverseGeoCode((new ReverseGeoCodeOption())
                .location(ptCenter));
    }


    /**
     * Only hides the overlay; the map and location client keep running until onDestroy.
     */
    private void hideAddress() {
        ll_address.setVisibility(View.INVISIBLE);
        addressOpen = false;
    }


    @Override
    public void onGetPoiResult(PoiResult result) {
        if (result == null
                || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
            promptDialog.showError("未找到结果");
            return;
        }
        if (result.error == SearchResult.ERRORNO.NO_ERROR) {

            List<PoiInfo> poiList = result.getAllPoi();
            // The first hit becomes the map centre; a reply with three hits centres on hit 0 and
            // lists all three.
            mCurrentLon = poiList.get(0).location.longitude;
            mCurrentLat = poiList.get(0).location.latitude;
            promptDialog.showSuccess("刷新成功");

            // Must be set before initMap so the map-move callback that initMap causes returns
            // early.
            keepSearchResults = true;
            initMap(null);

            addressList = new ArrayList<>();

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

        }
        // Other error codes match neither branch and leave the list as it was.
        if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {

            // 当输入关键字在本市没有找到，但在其他城市找到时，返回包含该关键字信息的城市列表
            String strInfo = "在";
            String city = "";
            // Only the last city is kept. For example, suggestions A then B make the retry search
            // B, while strInfo names both but is only logged.
            for (CityInfo cityInfo : result.getSuggestCityList()) {
                strInfo += cityInfo.city;
                strInfo += ",";
                city = cityInfo.city;
            }
            strInfo += "找到结果";
            LogUtils.d(strInfo + " 地址：" + result.getAllAddr());
            String address = keyWorldsView.getText().toString();

            // The retry's reply comes back to this method, so another ambiguous answer starts
            // another retry.
            mPoiSearch.searchInCity((new PoiCitySearchOption())
                    .city(city)
                    .keyword(address).pageNum(0));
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

        // Each answer replaces addressList, so the first-location lookup and the one after the
        // map move it causes do not list the places twice.
        List<PoiInfo> poi = result.getPoiList();
        if (poi != null) {
            LogUtils.d("poi:" + poi.size());
            addressList = new ArrayList<>();

            for (int i = 0; i < poi.size(); i++) {

                PoiInfo info = poi.get(i);

                LogUtils.d("**name** " + poi.get(i).name);

                // Each entry keeps its name, address and coordinates; submit later sends the name
                // as the address and the coordinates as latitude and longitude.
                address = new AddressModel();
                address.setName(info.name);
                address.setAddress(info.address);
                address.setLat(info.location.latitude);
                address.setLon(info.location.longitude);
                addressList.add(address);
            }

            address_adapter.setList(addressList);
            address_adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (menuOpen == true) {
                hideMenu();
            } else if (addressOpen == true) {
                hideAddress();
            } else {

                if (lastBackTime == 0) {
                    lastBackTime = System.currentTimeMillis();
                }
                long nowBackTime = System.currentTimeMillis();
                long lon = nowBackTime - lastBackTime;
                lastBackTime = nowBackTime;
                LogUtils.d("返回时间差：" + lon);
                if (lon > 0 && lon < 3000) {
                    return super.onKeyDown(keyCode, event);
                } else {
                    Toast.makeText(this, "再按一次返回", Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (mLocClient != null) {
            mLocClient.unRegisterLocationListener(myListener);
            mLocClient.stop();
        }
        if (mMapView != null) {
            mBaiduMap.setMyLocationEnabled(false);
            mMapView.onDestroy();
            mMapView = null;
        }
        if (mSearch != null) {
            mSearch.destroy();
        }
        if (mPoiSearch != null) {
            mPoiSearch.destroy();
        }
        mSuggestionSearch.destroy();
        super.onDestroy();
    }

    /**
     * Receives periodic fixes from mLocClient and moves the map's location marker. The first fix
     * also recentres the map and lists the places around it.
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不再处理新接收的位置
            if (location == null || mMapView == null) {
                LogUtils.d("location == null || mMapView == null");
                return;
            }
            mCurrentLat = location.getLatitude();
            mCurrentLon = location.getLongitude();
            locData = new MyLocationData.Builder()
                    .accuracy(mCurrentAccracy).direction(mCurrentDirection)
                    .latitude(mCurrentLat).longitude(mCurrentLon).build();
            // The marker moves on every fix, even after the user has panned away; only the first
            // fix moves the map itself.
            mBaiduMap.setMyLocationData(locData);

            if (firstLocation == true) {
                initMap(null);
                firstLocation = false;
                changeAddressList(mCurrentLat, mCurrentLon);
            }
        }

        //poi数据的接口
        public void onReceivePoi(BDLocation poiLocation) {
            Log.d("web", "map 6");
        }
    }

    /**
     * Opens a date-and-time picker that runs from today to the end of next year and writes the
     * choice into tv_time. A time earlier than the next full hour today is refused with a toast.
     * getNowTimeString must return year, month, day and hour joined by hyphens, in that order.
     */
    public void onYearMonthDayPicker() {
        String[] times = common.getNowTimeString().split("-");
        int year = Integer.parseInt(times[0]);
        int month = Integer.parseInt(times[1]);
        int day = Integer.parseInt(times[2]);
        int hour = Integer.parseInt(times[3]);
        // Today's earliest allowed time is the start of the next hour, so after 23:00 no hour of today
        // is allowed. Later days allow any hour.
        final int nexthour = hour + 1;
        // Dates are compared as single integers: year Y, month 3, day 7 becomes Y*10000 + 307, so
        // today's date matches only itself.
        final int today = year * 10000 + month * 100 + day;

        DateTimePicker picker = new DateTimePicker(this, 0);
        picker.setCanceledOnTouchOutside(true);
        picker.setUseWeight(true);
        picker.setTopPadding(ConvertUtils.toPx(this, 10));
        picker.setDateRangeStart(year, month, day);
        picker.setDateRangeEnd(year + 1, 12, 31);
        picker.setTimeRangeStart(0, 0);//区间起始时间
        picker.setResetWhileWheel(false);
        picker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
            @Override
            public void onDateTimePicked(String year, String month, String day, String hour, String minute) {
                // At 14:20 today, nexthour is 15, so 14:50 today is refused, while 15:00 today or
                // any hour on a later day is accepted.
                if (Integer.parseInt(year) * 10000 + Integer.parseInt(month) * 100 + Integer.parseInt(day) == today
                        && Integer.parseInt(hour) < nexthour) {
                    Toast.makeText(AddFaBuActivity.this, "请选择当前时间之后的时间", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Submit converts this label with common.StrToDate, so the two formats must agree.
                tv_time.setText(year + "-" + month + "-" + day + "  " + hour + ":" + minute);
            }
        });
        LogUtils.d(year + "-" + month + "-" + day + "  " + hour);

        picker.show();
    }

    /**
     * 将地图中心移动到当前坐标
     *
     * @param key
     */
    private void initMap(String key) {
        // 获取经纬度
        LatLng southwest = new LatLng(mCurrentLat, mCurrentLon);
        // Both corners are the same point, so the centre the map moves to is exactly mCurrentLat
        // and mCurrentLon.
        LatLng northeast = new LatLng(mCurrentLat, mCurrentLon);
        LatLngBounds bounds = new LatLngBounds.Builder().include(northeast)
                .include(southwest).build();
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(bounds
                .getCenter());
        mBaiduMap.setMapStatus(u);
    }

    /**
     * text改变时 调用的方法
     *
     * @param res
     */
    @Override
    public void onGetSuggestionResult(SuggestionResult res) {
        // Replaces the dropdown adapter with a new one built from each suggestion's key, skipping
        // suggestions without a key. A null result leaves the old dropdown in place.
        if (res == null || res.getAllSuggestions() == null) {
            return;
        }
        suggest = new ArrayList<String>();
        for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
            if (info.key != null)
                suggest.add(info.key);
        }
        sugAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, suggest);
        keyWorldsView.setAdapter(sugAdapter);
        sugAdapter.notifyDataSetChanged();
    }

    // 以上部分完成了地址搜索

    private class updateInfoTask extends AsyncTask<Void, Void, String> {

        com.alibaba.fastjson.JSONObject json_model;
        /**
         * Set by the network callback and polled by doInBackground; null means no usable reply
         * yet.
         */
        String str;

        /**
         * Runs on the UI thread when the task is created, so it serializes userFabu with the
         * values set just before.
         */
        public updateInfoTask() {
            str = null;
            try {
                //将java对象转换为json对象
                json_model = (com.alibaba.fastjson.JSONObject) JSON.toJSON(userFabu);
                LogUtils.d("json字符串：" + json_model.toString());
            } catch (Exception e) {
                Toast.makeText(AddFaBuActivity.this, "json异常", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Checks the login key again; returning null makes onPostExecute report failure.
            if ("-1".equals(Constant.key)) {
                return null;
            } else {

                LogUtils.d("json_model:" + json_model.toString());

                LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/user/addFabu.html");

                ((PostRequest) OkGo.post(Constant.SERVER_HOST + "/mobile/user/addFabu.html")
                        .tag(this)
                        .params("key", Constant.key)
                        .params("json_model", json_model.toString()))
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                LogUtils.d("回调成功:" + s);

                                // An empty reply is not stored, so it counts as no reply and the
                                // wait runs to its limit.
                                if (s != null && !s.equals("")) {
                                    str = s;
                                }

                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
                // 最多等待 20 秒的服务端回调
                int i = 0;
                while (str == null && i < 20) {
                    i++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
            return str;
        }

        @Override
        protected void onPostExecute(String backStr) {
            // Only a reply with code 1 counts as success. On success the "freshFaBuList"
            // broadcast tells listeners to reload their lists before this screen closes.
            if (common.isOk(backStr)) {
                promptDialog.showSuccess("发布成功");

                Intent intent1 = new Intent();
                intent1.setAction("freshFaBuList");
                sendBroadcast(intent1);
                finish();
            } else {
                // On failure the screen stays open with the form still filled, so the user can
                // submit again.
                promptDialog.showError("发布失败");
            }

            super.onPostExecute(backStr);
        }

    }
}
