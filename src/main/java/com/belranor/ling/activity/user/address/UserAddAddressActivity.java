/*
 * Lets the user enter a recipient name and phone number, pick a service location from a Baidu map
 * panel, and post the new address to the server. The map panel is built the first time it opens. A
 * location client centres the map on the first fix, and each finished pan reverse-geocodes the map
 * centre into nearby POIs shown in a list. A keyword search replaces that list with POI results
 * for the city. Tapping a list item stores it in addressModel, which submit requires; submit then
 * builds a UserAddress and runs addAddressTask, which posts it as JSON with OkGo and waits up to
 * about 20 seconds for the reply.
 */
package com.belranor.ling.activity.user.address;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.adapter.UserFabuAddressAdapter;
import com.belranor.ling.database.DBManager;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.AddressModel;
import com.belranor.ling.model.UserAddress;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class UserAddAddressActivity extends Activity implements
        OnGetGeoCoderResultListener, OnGetPoiSearchResultListener, OnGetSuggestionResultListener {

    private PromptDialog promptDialog;
    /**
     * Assigned by the submit handler just before addAddressTask is created; the task's constructor
     * serialises it, so it must be set first.
     */
    private UserAddress userAddress;
    private DBManager db;
    // 定位相关
    LocationClient mLocClient;
    public MyLocationListenner myListener;
    /**
     * Last known coordinates. Each location fix updates them, and so does the first POI of a
     * keyword search; initMap reads them to recentre the map.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;
    /**
     * Fixed accuracy and direction passed to every MyLocationData built for the location marker;
     * nothing in this class changes them after a fix.
     */
    private float mCurrentAccracy = 3;
    private int mCurrentDirection = 0;
    /**
     * Cleared after the first usable fix, so the map is recentred and the nearby list loaded once;
     * later fixes only move the marker.
     */
    private boolean firstLocation = true;

    private EditText et_name,et_phone,et_address_detail;
    private RelativeLayout back;
    private TextView tv_address;
    private RelativeLayout back2;
    private RelativeLayout back3;
    private LinearLayout ll_address;
    private RelativeLayout rl_choose_address;
    private Button submit;
    private ImageView img_select_moren;
    private EditText et_detail;
    /**
     * Set only by tapping an item in the map panel's list; while it is null, submit stops at the
     * "choose an address" prompt.
     */
    private AddressModel addressModel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_add_address);
        db = new DBManager(this);
        promptDialog = new PromptDialog(this);
        // The same dialog shows progress for both searching and saving; each showLoading call is
        // later replaced by showSuccess or showError.
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAddAddressActivity.this.finish();
            }
        });
        et_name = (EditText) findViewById(R.id.et_name);
        tv_address = (TextView)findViewById(R.id.tv_address);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_address_detail = (EditText) findViewById(R.id.et_address_detail);

        ll_address = (LinearLayout)findViewById(R.id.ll_address);
        rl_choose_address = (RelativeLayout)findViewById(R.id.rl_choose_address);
        rl_choose_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddress();
            }
        });

        img_select_moren = (ImageView)findViewById(R.id.img_select_moren);
        img_select_moren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the default-address flag and swaps the icon to match; submit reads
                // selected to decide whether to set moren.
                if (selected) {
                    img_select_moren.setImageResource(R.mipmap.icn_select_more_black);
                    selected = false;
                } else {
                    img_select_moren.setImageResource(R.mipmap.icn_select_more_red);
                    selected = true;
                }
            }
        });

        submit = (Button)findViewById(R.id.btn_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = et_name.getText().toString();
                if (title == null || title.equals("")) {
                    Toast.makeText(UserAddAddressActivity.this,"收件人不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Checks run in order (name, then phone, then chosen address, then login), and
                // only the first failing one is reported.
                if (!common.isNumber(et_phone.getText().toString())) {
                    Toast.makeText(UserAddAddressActivity.this,"手机号格式不对", Toast.LENGTH_SHORT).show();
                } else if (addressModel == null) {
                    Toast.makeText(UserAddAddressActivity.this,"请选择服务地址", Toast.LENGTH_SHORT).show();
                } else {
                    userAddress = new UserAddress();
                    userAddress.setAddress_name(title);
                    userAddress.setAddress_phone(et_phone.getText().toString());
                    // The chosen POI name and the typed detail are joined with no separator; for
                    // example, name "A" and detail "3-101" give "A3-101".
                    userAddress.setAddress_address(addressModel.getName() + et_address_detail.getText().toString());
                    userAddress.setLongitude(addressModel.getLon());
                    userAddress.setLatitude(addressModel.getLat());
                    // moren is set to 1 only when the box is ticked; otherwise this handler leaves
                    // it untouched.
                    if (selected) {
                        userAddress.setMoren(1);
                    }
                    // A Constant.key of "-1" is treated as not logged in; the task checks this
                    // again before posting.
                    if ("-1".equals(Constant.key)) {
                        Toast.makeText(UserAddAddressActivity.this,"请先登录", Toast.LENGTH_SHORT).show();
                    } else {
                        promptDialog.showLoading("正在保存");
                        // The task must be created after userAddress is assigned, because its
                        // constructor converts userAddress to JSON at that moment.
                        new addAddressTask().execute();
                    }
                }
            }
        });

        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(this);
        keyWorldsView = (AutoCompleteTextView) findViewById(R.id.searchkey);
        sugAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        keyWorldsView.setAdapter(sugAdapter);
        // A threshold of 1 lets the suggestion dropdown appear from the first typed character.
        keyWorldsView.setThreshold(1);
        keyWorldsView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence cs, int start, int before,
                                      int count) {
                // Empty text sends nothing. Each non-empty change sends one suggestion query for a
                // fixed city, unlike the POI search, which uses Constant.nowCity.
                if (cs.length() <= 0) {
                    return;
                }
                LogUtils.d("关键字：" + cs.toString());
                /**
                 * 使用建议搜索服务获取建议列表，结果在onGetSuggestionResult()中更新
                 */
                mSuggestionSearch
                        .requestSuggestion((new SuggestionSearchOption())
                                .keyword(cs.toString()).city("杭州"));
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        searchLocationSend =(TextView)findViewById(R.id.search_location_send);
        searchLocationSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String addressString = keyWorldsView.getText().toString();
                if (addressString == null || addressString.trim().equals("")) {
                    Toast.makeText(UserAddAddressActivity.this, "请输入要服务的地址",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Hides the soft keyboard before searching; this uses the window token of
                // whichever view currently has focus.
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                searchLocation();
            }
        });
    }

    /**
     * Runs a page-0 POI search in Constant.nowCity for the typed keyword. mPoiSearch is created in
     * showAddress, so the panel must have been opened once first. The loading dialog stays until
     * onGetPoiResult replaces it.
     */
    private void searchLocation() {
        promptDialog.showLoading("正在搜索");
        String addressString = keyWorldsView.getText().toString();
        mPoiSearch
                .searchInCity((new PoiCitySearchOption())
                        .city(Constant.nowCity)
                        .keyword(addressString).pageNum(0));
    }
    private boolean selected = false;

    /**
     * Shows the panel on every call. The map, location client, geocoder, POI search and list are
     * built only on the first call, while mMapView is still null, and later calls reuse them.
     */
    private void showAddress() {
        ll_address.setVisibility(View.VISIBLE);
        addressOpen = true;
        if (mMapView == null) {
            mMapView = (MapView) findViewById(R.id.bmapView);
            mBaiduMap = mMapView.getMap();
            // The 16.5 zoom is applied once here; initMap later only moves the centre, so this
            // zoom level is kept.
            MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16.5f);
            mBaiduMap.setMapStatus(msu);
            mBaiduMap.setMyLocationEnabled(true);

            // 定位初始化
            mLocClient = new LocationClient(this);
            myListener = new MyLocationListenner();
            mLocClient.registerLocationListener(myListener);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);// 打开gps
            option.setCoorType("bd09ll"); // 设置坐标类型
            // Requests a location fix every 10000 ms (10 s) in bd09ll coordinates, with GPS
            // enabled.
            option.setScanSpan(10000);
            mLocClient.setLocOption(option);
            mLocClient.start();

            // 地址检索
            mSearch = GeoCoder.newInstance();
            mSearch.setOnGetGeoCodeResultListener(this);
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
            address_adapter = new UserFabuAddressAdapter(UserAddAddressActivity.this, addressList);
            lv_address.setAdapter(address_adapter);
            lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Guards taps made while the list is empty, so get(position) is not called on
                    // an empty list.
                    if (addressList.size() == 0) {
                        return;
                    }
                    addressModel = addressList.get(position);
                    hideAddress();
                    tv_address.setText(addressModel.getName());
                }
            });
            mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
                @Override
                public void onMapStatusChangeFinish(MapStatus status) {
                    // Each finished pan or zoom starts a fresh list and then reverse-geocodes the
                    // new centre; onGetReverseGeoCodeResult appends its POIs to this new list.
                    addressList = new ArrayList<AddressModel>();
                    LatLng mCenterLatLng = status.target;
                    changeAddressList(mCenterLatLng.latitude, mCenterLatLng.longitude);
                }
                @Override
                public void onMapStatusChangeStart(MapStatus arg0, int arg1) {
                }

                @Override
                public void onMapStatusChangeStart(MapStatus arg0) {

                }

                @Override
                public void onMapStatusChange(MapStatus arg0) {

                }
            });
        }
    }

    /**
     * Sends an asynchronous reverse-geocode request for the point; it returns nothing here, and
     * the POIs arrive through the geocoder listener.
     */
    private void changeAddressList(double lat, double lon) {
        LatLng ptCenter = new LatLng(lat,lon);
        mSearch.reverseGeoCode((new ReverseGeoCodeOption()).location(ptCenter));
    }

    /**
     * Hides the panel with INVISIBLE rather than GONE, and clears addressOpen so that Back goes
     * back to its default handling.
     */
    private void hideAddress() {
        ll_address.setVisibility(View.INVISIBLE);
        addressOpen = false;
    }

    UserFabuAddressAdapter address_adapter;
    ListView lv_address;
    private MapView mMapView = null;
    private MyLocationData locData;
    private BaiduMap mBaiduMap;
    private GeoCoder mSearch;
    private TextView searchLocationSend;
    private AddressModel address;
    /**
     * The shared list of selectable POIs. Both reverse-geocode and keyword-search results fill it,
     * and the list's click handler reads it by position.
     */
    private List<AddressModel> addressList = new ArrayList<AddressModel>();

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // 地图未创建时不处理新接收的位置
            if (location == null || mMapView == null) {
                LogUtils.d("location == null || mMapView == null");
                return;
            }
            // Records the fix so that initMap and changeAddressList below use it as the map
            // centre.
            mCurrentLat = location.getLatitude();
            mCurrentLon = location.getLongitude();
            locData = new MyLocationData.Builder()
                    .accuracy(mCurrentAccracy)
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(mCurrentDirection)
                    .latitude(mCurrentLat).longitude(mCurrentLon).build();

            mBaiduMap.setMyLocationData(locData);

            // Only on the first fix: centre the map on it, then load the POIs around it.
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
     * True while the map panel is visible; onKeyDown uses it to make Back close the panel instead
     * of the activity.
     */
    private boolean addressOpen = false;
    private PoiSearch mPoiSearch;
    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // Appends one AddressModel per POI to whatever addressList currently holds; a null POI
        // list leaves the list and adapter unchanged.
        List<PoiInfo> poi = result.getPoiList();
        if (poi == null) {
            return;
        }
        LogUtils.d("poi:" + poi.size());
        for (int i = 0; i < poi.size(); i++) {
            PoiInfo info = poi.get(i);
            LogUtils.d("**name** " + poi.get(i).name);
            address = new AddressModel();
            address.setName(info.name);
            address.setAddress(info.address);
            address.setLat(info.location.latitude);
            address.setLon(info.location.longitude);
            addressList.add(address);
        }
        // Hands the current list to the adapter and redraws, so the adapter shows the same list
        // the click handler reads.
        address_adapter.setList(addressList);
        address_adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes only the first Back event (repeat count 0) while the panel is open; super is
        // not called, so the default Back handling does not run and the activity stays.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && addressOpen) {
            hideAddress();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Every resource is checked for null because the map, location client and searches exist
        // only if the panel was opened.
        if (mLocClient != null) {
            mLocClient.unRegisterLocationListener(myListener);
            mLocClient.stop();
        }
        if (mBaiduMap != null) {
            mBaiduMap.setMyLocationEnabled(false);
        }
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        if (mSearch != null) {
            mSearch.destroy();
        }
        if (mPoiSearch != null) {
            mPoiSearch.destroy();
        }
        if (mSuggestionSearch != null) {
            mSuggestionSearch.destroy();
        }
        super.onDestroy();
    }

    /**
     * Both corners are the same point, so the bounds' centre is just (mCurrentLat, mCurrentLon);
     * only the map centre moves and the zoom stays as it is.
     */
    private void initMap(String key) {
        LatLng southwest = new LatLng(mCurrentLat,mCurrentLon);
        LatLng northeast = new LatLng(mCurrentLat,mCurrentLon);
        LatLngBounds bounds = new LatLngBounds.Builder().include(northeast).include(southwest).build();
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(bounds.getCenter());
        mBaiduMap.setMapStatus(u);
    }
    @Override
    public void onGetPoiResult(PoiResult result) {
        // "Not found" replaces the loading dialog shown by searchLocation with an error prompt.
        if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
            promptDialog.showError("未找到结果");
            return;
        }
        // On success, the first POI becomes the new map centre and addressList is replaced with
        // every POI on this page of results.
        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            List<PoiInfo> poiList = result.getAllPoi();
            mCurrentLon = poiList.get(0).location.longitude;
            mCurrentLat = poiList.get(0).location.latitude;
            promptDialog.showSuccess("刷新成功");
            initMap(null);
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
            //当输入关键字在本市没有找到，但在其他城市找到时，返回包含该关键字信息的城市列表
            String strInfo = "在";
            // Builds a log message listing the suggested cities and keeps the last one, then
            // repeats the keyword search there; for example, cities A and B give "在A,B,找到结果" and a
            // new search in B, whose result comes back to this method.
            String city = "";
            for (CityInfo cityInfo : result.getSuggestCityList()) {
                strInfo += cityInfo.city;
                strInfo += ",";
                city = cityInfo.city;
            }
            strInfo += "找到结果";
            LogUtils.d(strInfo + " 地址：" + result.getAllAddr());
            String addressString = keyWorldsView.getText().toString();
            mPoiSearch
                    .searchInCity((new PoiCitySearchOption())
                            .city(city)
                            .keyword(addressString).pageNum(0));
        } else {
            // Any other error code ends the loading dialog with a failure prompt.
            promptDialog.showError("搜索失败");
        }

    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {
    }

    // 搜索自动联想
    private ArrayAdapter<String> sugAdapter = null;
    private SuggestionSearch mSuggestionSearch = null;
    private AutoCompleteTextView keyWorldsView = null;
    /**
     * Rebuilt on every suggestion result from the non-null keys only.
     */
    private ArrayList<String> suggest;
    @Override
    public void onGetSuggestionResult(SuggestionResult res) {
        if (res == null || res.getAllSuggestions() == null) {
            return;
        }
        suggest = new ArrayList<String>();
        for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
            if (info.key != null)
                suggest.add(info.key);
        }
        // A new adapter is set on each result, replacing the one created in onCreate, so the
        // dropdown shows only the latest suggestions.
        sugAdapter = new ArrayAdapter<String>(UserAddAddressActivity.this,
                android.R.layout.simple_dropdown_item_1line, suggest);
        keyWorldsView.setAdapter(sugAdapter);
        sugAdapter.notifyDataSetChanged();
    }

    /**
     * Posts the address built by the submit handler. The background thread polls until OkGo's
     * asynchronous callback delivers a reply, which turns the callback into a returned result.
     */
    private class addAddressTask extends AsyncTask<Void,Void,String>{
        /**
         * Written by the OkGo callback and read by the polling loop; null means no usable reply
         * has arrived yet.
         */
        String str = null;
        JSONObject json_model;


        public addAddressTask(){
            try {
                // Runs on the thread that creates the task (the UI thread, from the submit
                // handler), so the Toast can be shown here; fastjson turns the bean's properties
                // into a JSONObject.
                json_model = (JSONObject)JSON.toJSON(userAddress);

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),"json异常", Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected String doInBackground(Void... params) {

            // Returns null without posting when not logged in, which onPostExecute reports as a
            // failed save.
            if("-1".equals(Constant.key)){  //未登录
                return null;
            }else {
                // 提交新地址
                OkGo.post(Constant.SERVER_HOST +"/mobile/user/addAddress.html")
                        .tag(this)
                        .params("key", Constant.key)
                        .params("json_model",json_model.toString())
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                LogUtils.d("回调成功:" + s);
                                if (s == null || s.equals("")) {
                                    return;
                                }
                                // Only a non-empty response body ends the wait; onPostExecute
                                // checks that it says saved.
                                str = s;
                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                                //这里回调上传进度(该回调在主线程,可以直接更新ui)
                            }
                        });

                // 最多等待20秒回调结果
                int time = 0;
                // Polls once a second for at most 20 checks, so with no non-empty reply the task
                // returns null after about 20 seconds; an interrupt only cuts that one sleep
                // short.
                while (time < 20 && str == null) {
                    time++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return str;
            }
        }

        @Override
        protected void onPostExecute(String backStr) {
            // Only a reply with code 1 is treated as saved and the activity closes. Null covers
            // both not logged in and timeout.
            if(common.isOk(backStr)) {
                promptDialog.showSuccess("保存成功");
                UserAddAddressActivity.this.finish();
            }else{
                promptDialog.showError("保存失败");
            }
            super.onPostExecute(backStr);
        }
    }
}
