/*
 * Hosts the four bottom tabs. Home is a plain view, toggled by visibility, with a location bar,
 * shortcuts and a two-page menu pager; the other three are fragments added once to one container
 * and shown or hidden. Broadcasts from elsewhere are routed by the receiver to refreshes of those
 * fragments. Start-up asks MainService to run method 215, takes one location fix that fills the
 * shared Constant position fields and then starts the store method, and checks the server for a
 * newer version.
 */
package com.belranor.ling.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.belranor.ling.R;
import com.belranor.ling.activity.search.SearchProductActivity;
import com.belranor.ling.fragment.FragmentFabu;
import com.belranor.ling.fragment.FragmentFour;
import com.belranor.ling.fragment.FragmentTab1MenuOne;
import com.belranor.ling.fragment.FragmentTab1MenuTwo;
import com.belranor.ling.fragment.FragmentThree;
import com.belranor.ling.model.User;
import com.belranor.ling.model.Version;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.common;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 主页面：首页、发布、购物车、我的 四个标签
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    private View ll_home;
    private TextView tv_location;
    private TextView[] tabs;
    private FragmentFabu fragmentFabu;
    private FragmentThree fragmentThree;
    private FragmentFour fragmentFour;
    private LocationClient mLocClient;

    /**
     * Registered in onCreate after all three fragments exist and unregistered in onDestroy, so the
     * fragment fields are set whenever it runs. update_user and loginOut fall through to the same
     * refresh of all three fragments. The filter lists exactly these six actions.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "update_user":
                case "loginOut":
                    fragmentFour.setUserData();
                    fragmentThree.freshCartList();
                    fragmentFabu.freshFaBuList();
                    break;
                case "freshCartList":
                    fragmentThree.freshCartList();
                    break;
                case "freshFaBuList":
                    fragmentFabu.freshFaBuList();
                    break;
                case "showInstallApp":
                    Toast.makeText(MainActivity.this, R.string.upd_downloaded, Toast.LENGTH_SHORT).show();
                    break;
                case "jiguang_login":
                    // 聊天登录后，买家的聊天昵称同步为用户昵称
                    if (User.getInstance().getStore_id() == 0) {
                        Intent nick = new Intent(MainActivity.this, MainService.class);
                        nick.setAction("userAction");
                        nick.putExtra("method", 214);
                        nick.putExtra("name", User.getInstance().getNick());
                        startService(nick);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ll_home = findViewById(R.id.ll_home);
        tv_location = findViewById(R.id.tv_location);
        tv_location.setOnClickListener(this);
        findViewById(R.id.tv_search).setOnClickListener(this);
        findViewById(R.id.tv_near_free).setOnClickListener(this);
        findViewById(R.id.tv_head_push).setOnClickListener(this);

        ViewPager vp_menu = findViewById(R.id.vp_menu);
        // Both menu fragments are created up front, and the adapter returns these same instances
        // for positions 0 and 1.
        final Fragment[] menus = {new FragmentTab1MenuOne(), new FragmentTab1MenuTwo()};
        vp_menu.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return menus[position];
            }

            @Override
            public int getCount() {
                return menus.length;
            }
        });

        // After a configuration change or a process restore, the fragment manager already holds
        // the fragments under these tags, so they are reused instead of being added a second time.
        fragmentFabu = (FragmentFabu) getSupportFragmentManager().findFragmentByTag("fabu");
        fragmentThree = (FragmentThree) getSupportFragmentManager().findFragmentByTag("three");
        fragmentFour = (FragmentFour) getSupportFragmentManager().findFragmentByTag("four");
        // If any one is missing, all three are created and added. commitNow applies this at once,
        // so showTab(0) below can show and hide them in the same pass.
        if (fragmentFabu == null || fragmentThree == null || fragmentFour == null) {
            fragmentFabu = new FragmentFabu();
            fragmentThree = new FragmentThree();
            fragmentFour = new FragmentFour();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_content, fragmentFabu, "fabu").add(R.id.fl_content, fragmentThree, "three").add(R.id.fl_content, fragmentFour, "four")
                    .hide(fragmentFabu).hide(fragmentThree).hide(fragmentFour).commitNow();
        }
        tabs = new TextView[]{findViewById(R.id.tab_home), findViewById(R.id.tab_fabu),
                findViewById(R.id.tab_cart), findViewById(R.id.tab_me)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        showTab(0);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"update_user", "loginOut", "freshCartList", "freshFaBuList", "showInstallApp", "jiguang_login"}) {
            filter.addAction(action);
        }
        registerReceiver(receiver, filter);

        // 自动登录（使用本地保存的登录信息）
        startMainService("userAction", 215);
        startLocation();
        checkNewVersion();
    }

    /**
     * On API 26 and above the service is started with startForegroundService, which obliges the
     * service to call startForeground soon after it starts; older versions use startService.
     */
    private void startMainService(String action, int method) {
        Intent in = new Intent(this, MainService.class);
        in.setAction(action);
        in.putExtra("method", method);
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(in);
        } else {
            startService(in);
        }
    }

    /** 检查新版本：服务器上的版本号比安装的新时，由MainService下载安装 */
    private void checkNewVersion() {
        OkGo.get(Constant.SERVER_HOST + "/mobile/version/findNewVersion.html").tag(this).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject json = new JSONObject(s);
                    if (json.getInt("code") != 1) {
                        return;
                    }
                    Version version = new Gson().fromJson(json.getString("data"), Version.class);
                    // now_version is parsed as an integer and compared with the installed version
                    // code. Example: server 12 against installed 11 starts the download, while an
                    // equal or lower number does nothing. A non-numeric value throws and is caught
                    // below.
                    if (Integer.parseInt(version.getNow_version()) > common.getVersionCode(MainActivity.this)) {
                        // The download URL is read from the raw data object, not from the Version
                        // model.
                        Intent in = new Intent(MainActivity.this, MainService.class).setAction("userAction")
                                .putExtra("method", 216).putExtra("url", json.getJSONObject("data").getString("url"));
                        if (Build.VERSION.SDK_INT >= 26) {
                            startForegroundService(in);
                        } else {
                            startService(in);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** 定位：得到当前位置后上传店铺位置 */
    private void startLocation() {
        mLocClient = new LocationClient(getApplicationContext());
        mLocClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location == null) {
                    return;
                }
                // The fix sets both the current point and the map centre, plus the city and
                // address, in static Constant fields that onClick and onResume read here.
                Constant.nowLat = location.getLatitude();
                Constant.nowLon = location.getLongitude();
                Constant.centerLat = Constant.nowLat;
                Constant.centerLon = Constant.nowLon;
                Constant.nowCity = location.getCity();
                Constant.nowLocationAddress = location.getAddrStr();
                tv_location.setText(Constant.nowLocationAddress);
                // Stopping after the first fix makes this one lookup per onCreate. Store method 1
                // is started only after Constant holds a position.
                mLocClient.stop();
                startMainService("storeAction", 1);
            }
        });
        LocationClientOption option = new LocationClientOption();
        // bd09ll asks the Baidu SDK for coordinates in its BD-09 latitude/longitude system, so
        // nowLat and nowLon are in that system.
        option.setCoorType("bd09ll");
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    /** 回到首页时显示（可能已修改的）当前位置 */
    @Override
    protected void onResume() {
        super.onResume();
        // Skips the update until an address has been stored, leaving the view as the layout or the
        // last fix set it.
        if (Constant.nowLocationAddress != null) {
            tv_location.setText(Constant.nowLocationAddress);
        }
    }

    /**
     * Index 0 is the home view and hides every fragment; 1 to 3 map to fabu, three and four.
     * Example: showTab(2) hides ll_home, shows fragmentThree, hides the other two and colours only
     * the cart tab with colorPrimary.
     */
    private void showTab(int index) {
        ll_home.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        // Slot 0 is null because home is a plain view; the loop starts at 1 to skip it.
        Fragment[] pages = {null, fragmentFabu, fragmentThree, fragmentFour};
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 1; i < pages.length; i++) {
            if (i == index) {
                ft.show(pages[i]);
            } else {
                ft.hide(pages[i]);
            }
        }
        // commitNow applies the change synchronously instead of queueing it.
        ft.commitNow();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(getResources().getColor(i == index ? R.color.colorPrimary : R.color.colorShenGray));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_home:
                showTab(0);
                break;
            case R.id.tab_fabu:
                showTab(1);
                break;
            case R.id.tab_cart:
                showTab(2);
                break;
            case R.id.tab_me:
                showTab(3);
                break;
            case R.id.tv_location:
                Intent intent = new Intent(this, LocationChangeActivity.class);
                // The current fix is passed as extras; before any fix arrives, these are whatever
                // Constant holds.
                intent.putExtra("lat", Constant.nowLat);
                intent.putExtra("lon", Constant.nowLon);
                startActivity(intent);
                break;
            case R.id.tv_search:
                startActivity(new Intent(this, SearchProductActivity.class));
                break;
            case R.id.tv_near_free:
                startActivity(new Intent(this, NearFreeActivity.class));
                break;
            case R.id.tv_head_push:
                Intent push = new Intent(this, HeadPushActivity.class);
                // The tapped view's label becomes the next screen's title extra.
                push.putExtra("title", ((TextView) v).getText().toString());
                startActivity(push);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the receiver does not outlive this activity.
        unregisterReceiver(receiver);
        // The client may still be running if no fix arrived, and stop ends its updates.
        if (mLocClient != null) {
            mLocClient.stop();
        }
        super.onDestroy();
    }
}
