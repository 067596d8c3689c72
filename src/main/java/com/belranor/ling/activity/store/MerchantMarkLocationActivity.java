/*
 * Lets a merchant move an existing landmark to a new spot on a Baidu map and save it to the
 * server. The landmark arrives as an intent extra. On the first location fix the map centers on
 * the landmark's stored coordinates, draws its marker and loads nearby landmarks from the server
 * as extra markers. Panning records the map center; the location-here button copies that center
 * into the landmark, moves its marker and starts a reverse geocode whose first POI name becomes
 * the address. Submit needs that address and posts the id, coordinates and address. A keyword box
 * offers suggestions and a city POI search that recenters the map.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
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
import com.belranor.ling.adapter.UserFabuAddressAdapter;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.AddressModel;
import com.belranor.ling.model.LandMark;
import com.belranor.ling.model.ModelNearStore;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the listener for the geocoder, the POI search and the
 * suggestion search it creates, so all their replies come back to the callback methods near the
 * end of this class.
 */
public class MerchantMarkLocationActivity extends Activity implements OnGetGeoCoderResultListener,
        OnGetPoiSearchResultListener, OnGetSuggestionResultListener {

    private RelativeLayout back,rl_location_here;
    private Button btn_submit;

    private LandMark landMark;
    private PromptDialog promptDialog;
    /**
     * The chosen spot for the landmark. Only the location-here handler sets it, and the submit
     * handler writes it into the landmark.
     */
    private double markLat,markLon;

    //百度地图相关
    private MapView mMapView;
    private BaiduMap mBaiduMap;

    // 定位相关
    private MyLocationData locData;
    LocationClient mLocClient;
    public MyLocationListenner myListener;
    private GeoCoder mSearch = null; // 地址解析

    /**
     * Latest device fix from the location listener. A successful POI search also overwrites it, so
     * the refresh button then returns to the found POI until the next fix arrives.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;

    /**
     * Map center as last recorded. Pan/zoom end, the first fix, the refresh button and POI search
     * all set it, and the location-here button reads it.
     */
    private double mCenterLat = 0.0;
    private double mCenterLon = 0.0;

    /**
     * Fixed values passed to every MyLocationData build; nothing in this class changes them.
     */
    private float mCurrentAccracy = 3.0f;
    private int mCurrentDirection = 0;
    /**
     * True until the first location fix has run the one-time setup in onReceiveLocation.
     */
    private boolean firstLocation = true;
    UserFabuAddressAdapter address_adapter;
    private LinearLayout ll_lacation_refresh;
    private AddressModel address;
    private List<AddressModel> addressList = new ArrayList<AddressModel>();
    private ArrayAdapter<String> sugAdapter = null;
    private SuggestionSearch mSuggestionSearch = null;
    private AutoCompleteTextView keyWorldsView = null;

    private List<LandMark> landmark_list = new ArrayList<LandMark>();

    private PoiSearch mPoiSearch; //poi搜索对象
    private TextView searchLocationSend;
    private int maxWidth;
    /**
     * Stays null until a reverse geocode returns at least one POI. The submit handler refuses to
     * save while it is null.
     */
    private String newAddress;
    private ArrayList<String> suggest ;
    LayoutInflater inflater;
    MarkerOptions ooA;
    /**
     * The edited landmark's own marker; null until initLandMarkLocation first creates it, then
     * only moved.
     */
    Marker mMarkerMark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.merchant_landmark_location);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Every later step reads this landmark without a null check, except the location-here
        // handler, so the screen expects the "landmark" extra.
        landMark = (LandMark) this.getIntent().getSerializableExtra("landmark");

        WindowManager wm = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // Widths of exactly 720, 1080 and 1440 px get their own label limit; any other width gets
        // one in proportion.
        this.maxWidth=width*5/18;
        if(width==720){
            this.maxWidth=190;
        }
        if(width==1080){
            this.maxWidth=300;
        }
        if(width==1440){
            this.maxWidth=400;
        }
        promptDialog = new PromptDialog(this);
        //设置自定义属性
        promptDialog.getDefaultBuilder().touchAble(true)
                .round(3).loadingDuration(3000);
        back = (RelativeLayout) this.findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_submit= (Button) this.findViewById(R.id.btn_submit);
        // newAddress is only set after the location-here handler has filled markLat/markLon, so a
        // non-null address implies a chosen spot. The landmark then takes those values before
        // upload.
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(newAddress==null){
                    Toast.makeText(MerchantMarkLocationActivity.this,"您没有选择停驻位置",Toast.LENGTH_SHORT).show();
                }else{
                    promptDialog.showLoading("正在保存");
                    landMark.setLongitude(markLon);
                    landMark.setLatitude(markLat);
                    landMark.setAddress(newAddress);
                    updateLandMark();
                }
            }
        });
        // 初始化地图
        mMapView = (MapView)this. findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16.5f);
        mBaiduMap.setMapStatus(msu);

        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 定位初始化
        mLocClient = new LocationClient(this);
        myListener = new MyLocationListenner();
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        // Requests a new fix every 10000 ms. Only the first fix runs setup; later ones just move
        // the location dot.
        option.setScanSpan(10000);

        mLocClient.setLocOption(option);
        // The first location fix calls initMap, findServerData and initLandMarkLocation, so the
        // map, mSearch and mPoiSearch must all exist before any fix can arrive.
        mLocClient.start();
        //地理逆编码
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);

        mPoiSearch=PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(this);
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

            public void onMapStatusChangeStart(MapStatus status) {

            }
            public void onMapStatusChange(MapStatus status) {

            }
            // Runs after every pan or zoom settles. The stored target is what the location-here
            // button turns into the landmark's new position.
            public void onMapStatusChangeFinish(MapStatus status) {

                LatLng mCenterLatLng = status.target;
                mCenterLon = mCenterLatLng.longitude;
                mCenterLat = mCenterLatLng.latitude;

            }

            public void onMapStatusChangeStart(MapStatus arg0, int arg1) {

            }
        });

        // 建议搜索
        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(this);

        keyWorldsView = (AutoCompleteTextView) findViewById(R.id.searchkey);
        sugAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        keyWorldsView.setAdapter(sugAdapter);
        keyWorldsView.setThreshold(1);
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
                // Requests suggestions on each non-empty change, limited to the fixed city named
                // in the call. Replies arrive in onGetSuggestionResult.
                if (cs.length() > 0) {
                    LogUtils.d("关键字："+cs.toString());
                    mSuggestionSearch.requestSuggestion(new SuggestionSearchOption()
                            .keyword(cs.toString()).city("杭州"));
                }
            }
        });
        searchLocationSend= (TextView) this.findViewById(R.id.search_location_send);
        searchLocationSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String address=keyWorldsView.getText().toString();
                // A blank or whitespace-only keyword is rejected before any search starts.
                // Otherwise the keyboard is hidden and searchLocation runs.
                if(address==null || address.trim().equals("")){
                    Toast.makeText(MerchantMarkLocationActivity.this,"请输入要服务的地址",Toast.LENGTH_SHORT).show();
                }else{

                    // 隐藏键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    searchLocation();
                }
            }
        });
        ll_lacation_refresh = (LinearLayout) this.findViewById(R.id.ll_location_refresh);
        ll_lacation_refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both corners are the same point, so the bounds' center is exactly the current
                // fix. The map recenters there without a zoom change.
                LatLng southwest = new LatLng(mCurrentLat,
                        mCurrentLon);
                LatLng northeast = new LatLng(mCurrentLat,
                        mCurrentLon);
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(northeast).include(southwest).build();
                MapStatusUpdate u = MapStatusUpdateFactory
                        .newLatLng(bounds.getCenter());
                mBaiduMap.setMapStatus(u);
                // Also updating the center means the location-here button can use the device
                // position right away, without waiting for the pan-finish callback.
                mCenterLat=mCurrentLat;
                mCenterLon=mCurrentLon;
            }
        });

        rl_location_here = (RelativeLayout) this.findViewById(R.id.rl_location_here);
        rl_location_here.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //选择地址定位为当前地图中心点
                if(landMark==null){
                    Toast.makeText(MerchantMarkLocationActivity.this,"操作错误",Toast.LENGTH_SHORT).show();
                }else{
                    // Copies the recorded center into both the pending values and the landmark, so
                    // initLandMarkLocation draws or moves the marker at the new spot.
                    markLat=mCenterLat;
                    markLon=mCenterLon;
                    landMark.setLatitude(markLat);
                    landMark.setLongitude(markLon);
                    initLandMarkLocation();
                    LatLng ptCenter = new LatLng(markLat,markLon);
                    // Asynchronous: newAddress is only set when onGetReverseGeoCodeResult runs.
                    // Until then it keeps its previous value.
                    mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
                }
            }
        });

        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                Bundle bundle = marker.getExtraInfo();
                // Both the own marker and the nearby markers carry a store_id extra. A value of 0
                // or below (or a missing key, which defaults to 0) opens nothing.
                int store_id = bundle.getInt("store_id", 0);
                if(store_id>0){
                    Intent i=new Intent(MerchantMarkLocationActivity.this, StoreHomeActivity.class);
                    i.putExtra("store_id", bundle.getInt("store_id"));
                    startActivity(i);
                }
                return false;
            }
        });

    }

    /**
     * 在地图上显示本地标的标记，已存在时只移动位置
     */
    private void initLandMarkLocation() {
        // Created once: later calls only move the marker to the landmark's current coordinates, so
        // repeated location-here taps never stack overlays.
        if(mMarkerMark==null){
            View view = inflater.inflate(R.layout.tab1_overlay_item, null);

            TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
            // Certification 2 on the current store singleton switches the label to the red
            // background and the alternative logo. Other values keep the layout's defaults.
            if (Store.getInstance().getCertification() == 2) {
                ImageView imageView = (ImageView) view.findViewById(R.id.img_logo);
                imageView.setImageResource(R.mipmap.icn_qiye);
                tv_name.setBackgroundResource(R.drawable.btn_red_bg);

            }
                tv_name.setText(landMark.getName());

                tv_name.setMaxWidth(maxWidth);

            BitmapDescriptor bd_geti = BitmapDescriptorFactory
                    .fromBitmap(getBitmapFromView(view));

            // On the first fix these are the stored coordinates; after location-here they are the
            // picked center.
            LatLng llA = new LatLng(landMark.getLatitude(), landMark.getLongitude());

            // Anchor (0.5, 1) puts the bottom-center of the label bitmap on the coordinate, so the
            // marker points at the spot.
            MarkerOptions ooA = new MarkerOptions().position(llA).icon(bd_geti).anchor(0.5f, 1f).zIndex(7);
            Bundle bundle = new Bundle();
            // The store id of the signed-in store singleton, so tapping the own marker opens that
            // store's home page when the id is positive.
            bundle.putInt("store_id", Store.getInstance().getId());
            mMarkerMark = (Marker) (mBaiduMap.addOverlay(ooA));
            mMarkerMark.setExtraInfo(bundle);
        }else{
            LatLng llA = new LatLng(landMark.getLatitude(), landMark.getLongitude());
            mMarkerMark.setPosition(llA);
        }
    }

    /**
     * 从服务器获取附近地标
     */
    private void findServerData() {
        // Queries around Constant.centerLon/centerLat, not the landmark being edited or the map
        // center.
        OkGo.get(Constant.SERVER_HOST+"/mobile/landmark/findNearLandMarkList.html?key="+ Constant.key +
                "&longitude="+ Constant.centerLon +"&latitude="+Constant.centerLat).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, okhttp3.Response response) {
                if(s!=null){
                    if(landmark_list==null){
                        landmark_list=new ArrayList<>();
                    }
                    // The list is cleared before parsing. If the JSON fails midway, entries parsed
                    // before the failure stay and are still drawn.
                    landmark_list.clear();
                    Gson gson = new Gson();
                    try {
                        JSONObject data = null;

                            data = new JSONObject(s);
                        JSONArray jsonArray = (JSONArray) data.get("data");

                        for (int i = 0, len = jsonArray.length(); i < len; i++) {
                            // Each array element is read back as a JSON string and mapped to
                            // LandMark by Gson field names.
                            landmark_list.add(gson.fromJson(jsonArray.getString(i), LandMark.class));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Markers are only added, never removed. Each call draws the whole list again.
                    if(landmark_list.size()>0){
                        setLandMarkList();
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
     * 显示附近地标
     */
    private void setLandMarkList() {
        InputStream ims_ge = null,ims_qi=null;
        try {
            // Both asset icons are read once per call and shared by every marker drawn in the
            // loop.
            ims_ge = getAssets().open("icn_mark_ge.png");
            ims_qi = getAssets().open("icn_mark_qi.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Drawable d_ge = Drawable.createFromStream(ims_ge, null);
        Drawable d_qi = Drawable.createFromStream(ims_qi, null);

        for (int i = 0; i < landmark_list.size(); i++) {
            LandMark mark = landmark_list.get(i);
            // The landmark being edited is drawn separately by initLandMarkLocation, so a server
            // entry with the same id is skipped to avoid a duplicate.
            if (mark.getId() == landMark.getId()) {
                //不显示自己发布地址
            } else {
                View view = inflater.inflate(R.layout.tab1_overlay_item, null);
                TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
                ModelNearStore store = mark.getStore();
                // The red background set here stays, but the mipmap logo is replaced just below by
                // the asset drawable.
                if (store.getCertification() == 2) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.img_logo);
                    imageView.setImageResource(R.mipmap.icn_qiye);
                    tv_name.setBackgroundResource(R.drawable.btn_red_bg);

                }
                ImageView imageView = (ImageView) view.findViewById(R.id.img_logo);
                // Certification 2 gets the second asset icon and a red label color; every other
                // value gets the first asset icon and orange.
                if (store.getCertification() == 2) {
                    imageView.setImageDrawable(d_qi);
                    tv_name.setTextColor(getResources().getColor(R.color.colorRedShen2));
                } else {
                    imageView.setImageDrawable(d_ge);
                    tv_name.setTextColor(getResources().getColor(R.color.colorOrange2));
                }

                String name = "";
                try {
                    // Passes the name and 12 to common.cutString. If that throws
                    // UnsupportedEncodingException, the full name is used.
                    name = common.cutString(mark.getName(),12);
                } catch (UnsupportedEncodingException e) {
                    name = mark.getName();
                }
                tv_name.setText(name);

                tv_name.setMaxWidth(maxWidth);

                BitmapDescriptor bd_geti = BitmapDescriptorFactory
                        .fromBitmap(getBitmapFromView(view));

                LatLng llA = new LatLng(mark.getLatitude(), mark.getLongitude());

                MarkerOptions ooA = new MarkerOptions().position(llA).icon(bd_geti).anchor(0.5f, 1f).zIndex(7);
                Marker mMarkerA = (Marker) (mBaiduMap.addOverlay(ooA));
                Bundle bundle = new Bundle();
                // Each nearby marker carries its own store's id, so a tap opens that store's home
                // page.
                bundle.putInt("store_id", store.getId());
                mMarkerA.setExtraInfo(bundle);
            }
        }
    }
    //将View加入Overlay前的控件处理
    public Bitmap getBitmapFromView(View view) {
        // The inflated view was never attached to a window, so it has no size. Measuring with
        // UNSPECIFIED lets it take its natural size, and layout at (0,0) applies that size before
        // the drawing cache is captured. Without these steps the cache would have zero size.
        view.destroyDrawingCache();
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = view.getDrawingCache(true);
        return bitmap;
    }


    /**
     * 提交地标信息到服务器
     */
    private void updateLandMark() {
        // A key of "-1" is treated as not logged in, as the toast shows, and nothing is sent.
        if("-1".equals(Constant.key)) {
            Toast.makeText(this,"请先登录",Toast.LENGTH_SHORT).show();

            return;
        }
        // Tagged with the activity. The landmark already holds the picked coordinates and address,
        // which the submit handler set before calling here.
        PostRequest post = OkGo.post(Constant.SERVER_HOST+"/mobile/landmark/updateLandMarkLocation.html").tag(this)
                .params("key", Constant.key)
                .params("id", landMark.getId())
                .params("longitude", landMark.getLongitude())
                .params("latitude", landMark.getLatitude())
                .params("address",landMark.getAddress());

        // The dialog closes; the screen finishes when the server accepts the new place. A refusal
        // or an error shows a message.
        post.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, okhttp3.Response response) {
                LogUtils.d("回调成功:"+s);
                promptDialog.dismiss();
                if (common.isOk(s)) {
                    finish();
                } else {
                    Toast.makeText(MerchantMarkLocationActivity.this,"保存失败",Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                promptDialog.dismiss();
                Toast.makeText(MerchantMarkLocationActivity.this,"保存失败",Toast.LENGTH_SHORT).show();
            }
            @Override
            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
            }
        });
    }
    /**
     * 百度搜索地址
     */
    private void searchLocation() {
        // The loading dialog is closed or replaced in onGetPoiResult. An ambiguous keyword keeps
        // it open while the search is retried.
        promptDialog.showLoading("正在搜索");
        String address=keyWorldsView.getText().toString();
        // Searches only the first page of results in Constant.nowCity, not in the city used for
        // suggestions.
        mPoiSearch.searchInCity((new PoiCitySearchOption())
                .city(Constant.nowCity)
                .keyword(address)
                .pageNum(0));
    }


    /**
     * 地图未初始化时重新初始化地图和定位
     */
    private void showAddress() {

        // Builds the map, location client and searches only when mMapView is null. Its map-status
        // listener stores no center, unlike the one in onCreate.
        if(mMapView==null){
            // 初始化地图
            mMapView = (MapView)this. findViewById(R.id.bmapView);
            mBaiduMap = mMapView.getMap();
            MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16.5f);
            mBaiduMap.setMapStatus(msu);

            // 开启定位图层
            mBaiduMap.setMyLocationEnabled(true);
            // 定位初始化
            mLocClient = new LocationClient(this);
            myListener = new MyLocationListenner();
            mLocClient.registerLocationListener(myListener);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            option.setCoorType("bd09ll");
            option.setScanSpan(10000);

            mLocClient.setLocOption(option);
            mLocClient.start();
            //地理逆编码
            mSearch = GeoCoder.newInstance();
            mSearch.setOnGetGeoCodeResultListener(this);

            mPoiSearch=PoiSearch.newInstance();
            mPoiSearch.setOnGetPoiSearchResultListener(this);
            mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

                public void onMapStatusChangeStart(MapStatus status) {

                }
                public void onMapStatusChange(MapStatus status) {

                }
                public void onMapStatusChangeFinish(MapStatus status) {

                }
                public void onMapStatusChangeStart(MapStatus arg0, int arg1) {

                }
            });
        }

    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            if (location == null || mMapView == null){
                LogUtils.d("location == null || mMapView == null");
                return;
            }

            // Every fix updates the current position and the location dot, whatever firstLocation
            // says.
            mCurrentLat = location.getLatitude();
            mCurrentLon = location.getLongitude();

            locData = new MyLocationData.Builder().accuracy(mCurrentAccracy)
                    .direction(mCurrentDirection).latitude(mCurrentLat)
                    .longitude(mCurrentLon).build();
            mBaiduMap.setMyLocationData(locData);


            // One-time setup: the map centers on the landmark's saved position rather than the
            // device, then nearby landmarks are requested and the own marker is placed.
            if (firstLocation) {
                mCenterLat=landMark.getLatitude();
                mCenterLon=landMark.getLongitude();
                initMap(null);

                firstLocation=false;
                findServerData();

                initLandMarkLocation();

            }
        }


        public void onReceivePoi(BDLocation poiLocation) {
            Log.d("web", "map 6");
        }


    }

    //地址处理
    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        // A null result or "not found" closes the dialog and stops; no map state changes.
        if (poiResult == null
                || poiResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
            promptDialog.dismiss();
            Toast.makeText(this,"未找到结果",Toast.LENGTH_SHORT).show();
            return;
        }
        /**
         * 取第一个POI作为新的地图中心点
         */
        if (poiResult.error == SearchResult.ERRORNO.NO_ERROR) {

            List<PoiInfo> poiList=poiResult.getAllPoi();

            // Takes only the first POI. Both the current and the center positions are set, so the
            // refresh button and location-here both use the found place.
            mCurrentLon=poiList.get(0).location.longitude;
            mCurrentLat=poiList.get(0).location.latitude;

            mCenterLat=mCurrentLat;
            mCenterLon=mCurrentLon;
            promptDialog.showSuccess("刷新成功");
            initMap(null);
        }
        /**
         * 关键字有歧义时，在建议的城市中重新检索
         */
        else if (poiResult.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {

            String strInfo = "在";
            String city="";
            // Keeps the last suggested city. For suggestions [A, B] the log reads 在A,B,找到结果 and
            // the search repeats in B. The result comes back into this method.
            for (CityInfo cityInfo : poiResult.getSuggestCityList()) {
                strInfo += cityInfo.city;
                strInfo += ",";
                city=cityInfo.city;
            }
            strInfo += "找到结果";
            LogUtils.d(strInfo +" 地址："+poiResult.getAllAddr());

            String address=keyWorldsView.getText().toString();

            // Reuses the text currently in the box, which may differ from the text first searched
            // if the user edited it meanwhile.
            mPoiSearch.searchInCity((new PoiCitySearchOption())
                    .city(city)
                    .keyword(address)
                    .pageNum(0));
        }
        else {
            promptDialog.dismiss();
            Toast.makeText(this,"搜索失败",Toast.LENGTH_SHORT).show();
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

    //逆地址解析
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // The result comes from the location-here handler's request. The first POI's name becomes
        // the address to save; info.address is only logged.
        List<PoiInfo> poi = result.getPoiList();
        // With no POI, newAddress keeps its previous value, so an earlier address can still be
        // submitted with the new coordinates.
        if(poi!=null && !poi.isEmpty()){
            PoiInfo  info=poi.get(0);
            LogUtils.d("**name** "+poi.get(0).name);
            newAddress=poi.get(0).name;  //区域名称
            LogUtils.d("经度纬度搜索地址 " + info.address); //具体地址信息

        }


    }

    /**
     * 将地图移动到中心点
     */
    private void initMap(String str) {
        // Single-point bounds again: the center is exactly mCenterLat/mCenterLon, and only the
        // position changes, not the zoom.
        LatLng southwest = new LatLng(mCenterLat, mCenterLon);
        LatLng northeast = new LatLng(mCenterLat, mCenterLon);
        LatLngBounds bounds = new LatLngBounds.Builder().include(northeast).include(southwest).build();
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(bounds.getCenter());
        mBaiduMap.setMapStatus(u);

    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the client stops, so no fix can touch the map after it is
        // torn down. The map view is destroyed last, before super.
        mLocClient.unRegisterLocationListener(myListener);
        mLocClient.stop();
        mBaiduMap.setMyLocationEnabled(false);
        mSearch.destroy();
        mPoiSearch.destroy();
        mSuggestionSearch.destroy();
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onGetSuggestionResult(SuggestionResult res) {
        // A null result or a null suggestion list leaves the current dropdown as it is.
        if (res == null || res.getAllSuggestions() == null) {
            return;
        }
        suggest = new ArrayList<String>();
        // Suggestions with a null key are skipped, so the list may be shorter than the reply.
        for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
            if (info.key != null) {
                suggest.add(info.key);
            }
        }

        // A new adapter replaces the previous one on every reply. With threshold 1, the dropdown
        // can show after one typed character.
        sugAdapter = new ArrayAdapter<String>(MerchantMarkLocationActivity.this, android.R.layout.simple_dropdown_item_1line, suggest);
        keyWorldsView.setAdapter(sugAdapter);
        sugAdapter.notifyDataSetChanged();
    }
}
