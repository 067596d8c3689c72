/*
 * Store settings screen that reads the store's type and a location switch from the server and lets
 * the user change both. The type is fetched once at creation by findStoreTypeByUserId. The switch
 * state is re-read by findStoreLocationOpen on every resume, so it overwrites whatever the toggle
 * showed before leaving the screen. Changes go out as intents to MainService with action
 * storeAction and a method number: 13 with a menu id for a new type, 12 with code 1 when the
 * switch is turned on. Turning the switch off opens StoreUpdateLocationActivity instead.
 * Coordinates written to the Store singleton here are what StoreNowLocationActivity later reads as
 * its map center.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qqtheme.framework.picker.SinglePicker;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.adapter.UserGuanZhuAdapter;
import com.belranor.ling.database.DBManager;
import com.belranor.ling.model.Menu;
import com.belranor.ling.model.Store;
import com.belranor.ling.picker.GoodsCategory;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomDialog;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreSetActivity extends Activity implements View.OnClickListener{

    private RelativeLayout back;

    private UserGuanZhuAdapter adapter;

    private ListView listView;

    private TextView btn_login;

    private RelativeLayout rl_pwd,rl_cache,rl_yinsi,rl_aboutus,rl_shuaface,rl,rl_choose_type;
    private DBManager dbManager;
    private List<Store> list = new ArrayList<Store>();

    private TextView tv_cache_size,tv_type,tv_isopen;
    private String cache_size = "0k";

    private ImageView location_open_img;

    /**
     * Local copy of the switch state. It starts true, is set from the server's code on each
     * resume, and is flipped by each tap on the switch image.
     */
    private boolean mobileLocationOpen = true;

    private LinearLayout ll_now_location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_set);

        dbManager = new DBManager(this);

        back = (RelativeLayout) findViewById(R.id.rl_goback);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        location_open_img = (ImageView)findViewById(R.id.location_open_img);
        location_open_img.setOnClickListener(this);
        tv_isopen = (TextView)findViewById(R.id.tv_isopen);

        ll_now_location = (LinearLayout) findViewById(R.id.ll_now_location);
        ll_now_location.setOnClickListener(this);

        rl_choose_type = (RelativeLayout)findViewById(R.id.rl_choose_type);
        rl_choose_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectTypePicker();
            }
        });
        tv_type = (TextView) findViewById(R.id.tv_type);

        // Loaded only once here; unlike the switch, the type is not refreshed on resume.
        findStoreTypeByUserId();

    }

    private void findStoreTypeByUserId() {// 获取店铺类型
        // The request is issued from a new thread. The label update is posted with runOnUiThread,
        // while the type is stored in the Store singleton directly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkGo.<String>get(Constant.SERVER_HOST + "/mobile/store/findStoreTypeByUserId.html?key=" + Constant.key)
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                if (s != null) {
                                    int type = 0;
                                    String name = "";
                                    try {
                                        JSONObject jsonObject = new JSONObject(s);
                                        // A parse failure before type is read leaves it at 0,
                                        // which skips every update below. If only name is missing,
                                        // type is kept and the label is set to an empty string.
                                        type=jsonObject.getInt("type");
                                        name = jsonObject.getString("name");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if(type != 0){
                                        // A separate local that is never reassigned, so the
                                        // Runnable can capture it.
                                        String typeName = name;
                                        StoreSetActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tv_type.setText(typeName);
                                            }
                                        });

                                        Store.getInstance().setType(type);

                                    }

                                }

                            }

                            @Override
                            public void onError(Call call, Response response, Exception e) {
                                super.onError(call, response, e);
                            }
                        });
            }
        }).start();
    }


    public void onSelectTypePicker() {
        List<GoodsCategory> data = new ArrayList<>();
        // Each GoodsCategory gets the menu's position in this list as its id, so item.getId()
        // below indexes straight back into the same list. The menu's own id is read only when
        // building the intent.
        final List<Menu> list = common.initMenuParent();
        for (int i = 0; i < list.size(); i++) {
            data.add(new GoodsCategory(i, list.get(i).getName()));
        }

        SinglePicker<GoodsCategory> pickerType = new SinglePicker<>(this, data);
        pickerType.setCanceledOnTouchOutside(false);
        // Preselects position 11 regardless of the type currently shown in tv_type.
        pickerType.setSelectedIndex(11);
        pickerType.setCycleDisable(true);

        pickerType.setOnItemPickListener(new SinglePicker.OnItemPickListener<GoodsCategory>() {
            @Override
            public void onItemPicked(int index, GoodsCategory item) {
                tv_type.setText(list.get(item.getId()).getName());
                LogUtils.d("type id:"+list.get(item.getId()).getId());
                // The label changes before the service acts, and no result comes back to this
                // screen.
                Intent intent = new Intent(StoreSetActivity.this, MainService.class);
                intent.setAction("storeAction");
                intent.putExtra("method", 13);
                intent.putExtra("menu_id", list.get(item.getId()).getId());
                // On API 26 and later, a service started with startForegroundService is expected
                // to call startForeground soon after; earlier versions use startService.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }

            }
        });

        pickerType.show();
    }

    private void findStoreLocationOpen(){// 查看店铺或骑士位置追踪功能是否打开
        // Only the key is sent. The reply's code field decides the switch: 1 means open, and any
        // other value means closed.
        OkGo.<String>get(Constant.SERVER_HOST+"/mobile/store/findStoreLocationOpen.html")
                .tag(this)
                .params("key", Constant.key)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("findStoreLocationOpen回调:"+  s);
                        // An unparsable reply leaves the flag, image and text as they were.
                        try {
                            int open = new JSONObject(s).getInt("code");
                            if(open == 1){

                                mobileLocationOpen = true;
                                location_open_img.setImageResource(R.mipmap.icn_open);

                                tv_isopen.setText("已开启");

                            }else{

                                mobileLocationOpen = false;
                                location_open_img.setImageResource(R.mipmap.icn_close);

                                tv_isopen.setText("已关闭");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                    }
                });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_now_location:
                Intent intent = new Intent(StoreSetActivity.this,StoreNowLocationActivity.class);
                startActivity(intent);
                break;
            case R.id.location_open_img:
                // Turning the switch off only changes the local display and opens
                // StoreUpdateLocationActivity. Nothing is sent to MainService here, and the next
                // resume re-reads the server state.
                if(mobileLocationOpen){

                    location_open_img.setImageResource(R.mipmap.icn_close);
                    mobileLocationOpen = false;
                    tv_isopen.setText("已关闭");

                    Intent intent3 = new Intent(StoreSetActivity.this,StoreUpdateLocationActivity.class);
                    startActivity(intent3);

                }else{

                    location_open_img.setImageResource(R.mipmap.icn_open);
                    mobileLocationOpen = true;
                    tv_isopen.setText("已开启");
                    // Sets MainService's static field before the service is started with method
                    // 12.
                    MainService.storeUpdateLocationOpen = 1;
                    // The current position from Constant becomes the store's saved coordinates.
                    // StoreNowLocationActivity then centers on them whenever this longitude is
                    // positive.
                    Store.getInstance().setLongitude(Constant.nowLon);
                    Store.getInstance().setLatitude(Constant.nowLat);
                    Intent intent2 = new Intent(StoreSetActivity.this, MainService.class);
                    intent2.setAction("storeAction");
                    intent2.putExtra("method",12);
                    intent2.putExtra("code",1);
                    if (Build.VERSION.SDK_INT >= 26) {
                        startForegroundService(intent2);
                    } else {
                        startService(intent2);
                    }

                }

                break;

            default:
                break;
        }
    }

    /**
     * Deletes the jijiling/data/ directory under the SD path and recreates it empty, then shows 0
     * k as the cache size. The negative button only dismisses the dialog.
     */
    private void ShowCustomDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("清理缓存");
        builder.setMessage("清理后可能会丢失部分用户数据，但是不会影响到您的功能使用。");
        builder.setPositiveButton("清理", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FileUtils fileUtils = new FileUtils();
                fileUtils.deleteDirectory(fileUtils.getSDPATH() + "jijiling/data/");
                fileUtils.creatSDDir("jijiling/data/");
                tv_cache_size.setText("0 k");
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("不清理", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d("onResume");
        // Refreshing here makes the switch show the server state again after returning from
        // StoreUpdateLocationActivity or any other screen.
        findStoreLocationOpen();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
