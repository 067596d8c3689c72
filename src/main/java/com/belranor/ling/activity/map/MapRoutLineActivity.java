/*
 * Shows a Baidu map at zoom 15 with the user's location from Constant.nowLat and Constant.nowLon.
 * When an "address" extra is present, it also fills in the address text and the distance, adds a
 * marker at the destination, and recentres the map between the two points. The MapView is looked
 * up in onCreate, and the lifecycle overrides pass resume, pause and destroy on to it.
 */
package com.belranor.ling.activity.map;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.belranor.ling.R;
import com.belranor.ling.model.AddressModel;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.common;

/**
 * 导航: the user's position and a marker at the destination (extra "address"), with the distance
 * between them.
 */
public class MapRoutLineActivity extends Activity {

    /**
     * Kept as a field so onResume, onPause and onDestroy can reach the same MapView that onCreate
     * found.
     */
    private MapView mMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_rout_line);
        RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        AddressModel address = (AddressModel) getIntent().getSerializableExtra("address");
        mMapView = (MapView) findViewById(R.id.bmapView);
        BaiduMap mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(15f));
        mBaiduMap.setMyLocationEnabled(true);
        mBaiduMap.setMyLocationData(new MyLocationData.Builder()
                .latitude(Constant.nowLat).longitude(Constant.nowLon).build());
        // Without an address only the user's own position is shown; the address and distance
        // labels keep whatever the layout gives them.
        if (address == null) {
            return;
        }
        TextView tv_address = (TextView) findViewById(R.id.tv_address);
        TextView tv_km = (TextView) findViewById(R.id.tv_km);
        tv_address.setText(address.getAddress());
        // getDistance takes each point as longitude first, then latitude, the reverse of LatLng's
        // order below.
        tv_km.setText("距离您 " + common.getDistance(Constant.nowLon, Constant.nowLat, address.getLon(), address.getLat()) + " km");

        LatLng target = new LatLng(address.getLat(), address.getLon());
        // Anchor (0.5, 1) puts the bottom centre of the pin icon on the destination point.
        mBaiduMap.addOverlay(new MarkerOptions()
                .position(target)
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icn_mark_qi)))
                .anchor(0.5f, 1)
                .zIndex(7));
        // Centre between the user and the destination.
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(target).include(new LatLng(Constant.nowLat, Constant.nowLon)).build();
        // Only the centre of the bounds is applied; the zoom of 15 set above is kept rather than
        // fitted to the bounds.
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(bounds.getCenter()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view has to follow the activity's lifecycle, so each override here calls through
        // to the MapView's matching method.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }
}
