/*
 * Reads the store's moving-location switch from the server when opened and lets the owner change
 * it. Each change writes MainService.storeUpdateLocationOpen, seeds the store position from the
 * phone's current coordinates when turning on, and starts MainService with the new code. The label
 * follows the tap at once without waiting for a server answer.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.model.Store;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the store's moving-location tracking on or off (from StoreSetActivity): shows the state the
 * server holds and sends the choice through MainService (method 12, "code" 1/0), keeping
 * MainService.storeUpdateLocationOpen in step.
 */
public class StoreUpdateLocationActivity extends Activity {
    private TextView tv_isopen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_update_location);
        findViewById(R.id.rl_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_isopen = (TextView) findViewById(R.id.tv_isopen);
        findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOpen(1);
            }
        });
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOpen(0);
            }
        });

        OkGo.<String>get(Constant.SERVER_HOST + "/mobile/store/findStoreLocationOpen.html").tag(this)
                .params("key", Constant.key)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("findStoreLocationOpen回调:" + s);
                        try {
                            // The reply's "code" field carries the current state; a reply that is
                            // not JSON, or has no code, leaves the label as laid out.
                            showOpen(new JSONObject(s).getInt("code"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void showOpen(int open) {
        // Any value other than 1 reads as closed.
        tv_isopen.setText(open == 1 ? "已开启" : "已关闭");
    }

    private void setOpen(int open) {
        // The static flag changes at once, whatever the server later answers.
        MainService.storeUpdateLocationOpen = open;
        if (open == 1) {
            // the store starts from where the phone is now, as StoreSetActivity does
            Store.getInstance().setLongitude(Constant.nowLon);
            Store.getInstance().setLatitude(Constant.nowLat);
        }
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("storeAction");
        intent.putExtra("method", MainService.storeLocationOpen);
        intent.putExtra("code", open);
        // On API 26 and later the service is started with startForegroundService; earlier versions
        // use startService.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Shows the state just chosen, not one confirmed by the server.
        showOpen(open);
    }
}
