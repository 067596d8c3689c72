/*
 * Shows one store on a Baidu map. The store's coordinates come from the Store singleton. They are
 * printed with their distance from the position held in Constant.nowLat and nowLon, and drawn as a
 * custom marker rendered from an inflated layout. onCreate fills the center fields before calling
 * initLocation, which builds the marker; onStart calls initMap to recenter on the same fields, so
 * both use the coordinates fixed during creation. Tapping the marker reads the store id kept in
 * its extra bundle and opens that store's home screen, and the MapView's resume, pause and destroy
 * follow the activity's own callbacks.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;

import java.io.UnsupportedEncodingException;

public class StoreNowLocationActivity extends Activity {


    private MapView mMapView;
    private BaiduMap mBaiduMap;

    private RelativeLayout back;
    LayoutInflater inflater;

    /**
     * Map center. It stays 0.0 unless the Store singleton has a positive longitude when onCreate
     * runs, so a store with no saved position is shown at 0,0.
     */
    private double mCenterLat = 0.0;
    private double mCenterLon = 0.0;

    MarkerOptions markerOptions;
    /**
     * Created on the first initLocation call. While it is non-null, initLocation only moves it
     * instead of adding another overlay.
     */
    Marker mMarkerMark;

    private TextView tv_latitude,tv_longitude,tv_km;

    private PromptDialog promptDialog;

    /**
     * Only screens exactly 720, 1080 or 1440 pixels wide get a value; any other width leaves this
     * at 0 and the name label then gets no max width.
     */
    private int maxWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_store_location_now);

        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Raw pixel width of the default display, used only to pick maxWidth by exact match.
        int width = wm.getDefaultDisplay().getWidth();
        if(width == 720){
            maxWidth = 190;
        }
        if(width == 1080){
            maxWidth = 300;
        }
        if(width == 1440){
            maxWidth = 400;
        }

        promptDialog = new PromptDialog(this);
        //自定义参数，达到你想要的效果
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);

        back = (RelativeLayout)findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // Zoom is set once here; initMap later moves only the center.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16.5f);
        mBaiduMap.setMapStatus(msu);//地图放大
        mBaiduMap.setMyLocationEnabled(true);

        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus status) {

            }

            @Override
            public void onMapStatusChange(MapStatus status) {

            }
        });

        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The extra bundle is attached by initLocation right after the marker is added.
                // The id defaults to 0 when absent, and a non-positive id opens nothing.
                Bundle bundle = marker.getExtraInfo();
                int store_id = bundle.getInt("store_id",0);
                if(store_id > 0){
                    Intent i = new Intent(StoreNowLocationActivity.this,StoreHomeActivity.class);
                    i.putExtra("store_id",bundle.getInt("store_id"));
                    startActivity(i);
                }
                return false;
            }
        });

        tv_latitude = (TextView)findViewById(R.id.tv_latitude);
        tv_longitude = (TextView)findViewById(R.id.tv_longitude);
        tv_km = (TextView)findViewById(R.id.tv_km);
        // Both coordinates are copied only when the longitude is positive. Otherwise the center
        // stays 0,0 and the distance below is measured to that point.
        if (Store.getInstance().getLongitude() > 0) {//Store类中的经纬度一开始等于0
            LogUtils.d("不为0");
            mCenterLat = Store.getInstance().getLatitude();
            mCenterLon = Store.getInstance().getLongitude();
        }

        tv_latitude.setText(""+mCenterLat);
        tv_longitude.setText(""+mCenterLon);
        // Distance from the Constant position to the center, passing longitude before latitude for
        // each point, shown with a km suffix.
        tv_km.setText( common.getDistance(Constant.nowLon,Constant.nowLat,mCenterLon,mCenterLat)+" km");
        // Must follow the center assignment, since the marker is placed at mCenterLat and
        // mCenterLon.
        initLocation();

        }

    //view生成bitmap
    public Bitmap getBitmapFromView(View view) {
        // Drops any earlier cache so the returned bitmap reflects the view's current content.
        view.destroyDrawingCache();
        // UNSPECIFIED lets the detached view take its natural size, and layout then gives it those
        // bounds at the origin. An inflated view with no parent would otherwise have zero size and
        // nothing to draw.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = view.getDrawingCache(true);
        return bitmap;
    }

    private void initLocation(){
        if( mMarkerMark == null){
            // Inflated without a parent; the view only serves as a template rendered into the
            // marker's icon.
            final View popupView = inflater.inflate(R.layout.tab1_overlay_item, null);
            TextView tv_name= (TextView) popupView.findViewById(R.id.tv_name);
            // A certification value of 2 swaps in a different logo and a red name color; any other
            // value keeps the layout's defaults.
            if(Store.getInstance().getCertification() == 2){
                ImageView img_logo =  (ImageView) popupView.findViewById(R.id.img_logo);
                img_logo.setImageResource(R.mipmap.icn_mark_qi);
                tv_name.setTextColor(getResources().getColor(R.color.colorRedShen));
            }
            String name = null;
            try {
                // Shortened to 12 by common.cutString. If that throws an encoding exception, the
                // full name is used instead.
                name = common.cutString(Store.getInstance().getStore_name(),12);

            } catch (UnsupportedEncodingException e) {
                name = Store.getInstance().getStore_name();
            }
            tv_name.setText(name);
            if (maxWidth > 0) {
                tv_name.setMaxWidth(maxWidth);
            }
            final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(popupView));
            // The anchor 0.5,1 in the options below puts the icon's bottom center on this point,
            // so the label sits above the store location; zIndex 7 orders it among other overlays.
            LatLng latLng = new LatLng(mCenterLat, mCenterLon);
            // 构建MarkerOption，用于在地图上添加Marker
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(latLng)
                    .icon(bitmapDescriptor)
                    .anchor(0.5f,1)
                    .zIndex(7);
            Bundle mBundle = new Bundle();
            // The store id travels with the marker so the click listener can open the matching
            // store home.
            mBundle.putInt("store_id", Store.getInstance().getId());
            mMarkerMark = (Marker) mBaiduMap.addOverlay(markerOptions);
            mMarkerMark.setExtraInfo(mBundle);
        }else{
            LatLng latLng = new LatLng(mCenterLat, mCenterLon);
            // Only the position changes here; the icon, name and store id stay as first built.
            mMarkerMark.setPosition(latLng);
        }
    }


    private void initMap(){
        LogUtils.d("mCenterLat:"+mCenterLat+"  "+"mCenterLon:"+mCenterLon);
        // With both corners on the same point, the bounds' center equals that point, so this just
        // recenters the map on the store.
        LatLng southwest = new LatLng(mCenterLat, mCenterLon);
        LatLng northeast = new LatLng(mCenterLat, mCenterLon);
        LatLngBounds bounds = new LatLngBounds.Builder().include(northeast).include(southwest).build();
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(bounds.getCenter());
        mBaiduMap.setMapStatus(u);
    }



    @Override
    public void onStart() {
        super.onStart();
        LogUtils.d(" onstart");
        // Runs on every start, so returning to this screen recenters the map even after the user
        // has panned away.
        initMap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView is forwarded each lifecycle event alongside the activity.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        // The map view is released before super.onDestroy tears down the activity.
        mMapView.onDestroy();
        super.onDestroy();
    }

}
