/*
 * Settings screen that routes taps on its rows and on the login button to other screens or
 * actions, treating Constant.key equal to "-1" as the logged-out state. onCreate binds the views,
 * labels the button as login or logout, shows a masked phone number and measures the cache folder;
 * onClick then dispatches by view id. Logout asks for confirmation and then hands the work to
 * MainService. Clearing the cache deletes and recreates the data folder. The face check launches
 * SuperID, and its outcome comes back through onActivityResult as a toast.
 */
package com.belranor.ling.activity.set;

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
import android.widget.Toast;

import com.belranor.ling.R;
import com.belranor.ling.activity.main.AboutUsActivity;
import com.belranor.ling.activity.user.login.LoginActivity;
import com.belranor.ling.adapter.UserGuanZhuAdapter;
import com.belranor.ling.model.Store;
import com.belranor.ling.model.User;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomDialog;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.LogUtils;
import com.fendetia.facesdk.SuperID;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 设置界面
 */

public class UserSetActivity extends Activity implements View.OnClickListener {
    private RelativeLayout back;
    private RelativeLayout rl,rl_change_phone,rl_pwd,rl_cache,rl_yinsi,rl_aboutus,rl_shuaface;
    private TextView btn_login, tv_phone,tv_cache_size;
    private LinearLayout ll;
    private ListView listView;
    private UserGuanZhuAdapter adapter;
    private List<Store> list = new ArrayList<Store>();
    /**
     * Default label, replaced only when the cache folder exists and measures above zero; otherwise
     * the text view keeps its layout text.
     */
    private String cache_size = "0k";
    private ImageView location_open_img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_set);
        back = findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        btn_login=(TextView)findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        tv_phone=(TextView)findViewById(R.id.tv_phone);
        // A key of "-1" is the logged-out state throughout this screen: it picks the button label
        // here and blocks the phone and password rows in onClick.
        if ("-1".equals(Constant.key)) {
            btn_login.setText("登录");
        } else {
            btn_login.setText("退出");
        }
        if (!"-1".equals(Constant.key) && User.getInstance().getPhone() != null) {
            // The number is split into single-character elements and shown as its first three and
            // last two elements around six asterisks; this needs at least three elements, or the
            // indexing throws.
            String[] phoneStrs = User.getInstance().getPhone().split("");
            tv_phone.setText(phoneStrs[0] + phoneStrs[1] + phoneStrs[2] + "******" + phoneStrs[phoneStrs.length - 2] + phoneStrs[phoneStrs.length - 1]);
        }
        rl_cache = (RelativeLayout) findViewById(R.id.rl_cache);
        rl_cache.setOnClickListener(this);
        tv_cache_size=(TextView)findViewById(R.id.tv_cache_size);
        rl_change_phone = (RelativeLayout) findViewById(R.id.rl_change_phone);
        rl_change_phone.setOnClickListener(this);
        rl_pwd = (RelativeLayout) findViewById(R.id.rl_pwd);
        rl_pwd.setOnClickListener(this);
        rl_yinsi = findViewById(R.id.rl_yinsi);
        rl_yinsi.setOnClickListener(this);
        rl_aboutus = findViewById(R.id.rl_aboutus);
        rl_aboutus.setOnClickListener(this);
        rl_shuaface = findViewById(R.id.rl_shuaface);
        rl_shuaface.setOnClickListener(this);
        // Runs after tv_cache_size is bound, since initCacheSize writes into it.
        initCacheSize();
    }

    private void initCacheSize() {
        FileUtils fu=new FileUtils();
        // The cache is everything under jijiling/data/ on the path FileUtils reports;
        // ShowCustomDialog deletes and recreates the same path, so both must change together.
        File f=new File(fu.getSDPATH()+"jijiling/data/");
        if(f.exists()){
            try {
                long size=fu.getFileSize(f);
                if(size>0) {
                    cache_size = fu.FormetFileSize(size);
                    tv_cache_size.setText(cache_size);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_login:
                // When logged in, the tap asks for confirmation; when logged out, it opens
                // LoginActivity and finishes this screen.
                if (!"-1".equals(Constant.key)) {
                    ShowLoginOutDialog();
                } else {
                    Intent login = new Intent(UserSetActivity.this, LoginActivity.class);
                    startActivity(login);
                    finish();
                }
            break;
            case R.id.rl_aboutus:
                Intent us = new Intent(UserSetActivity.this, AboutUsActivity.class);
                startActivity(us);
                break;
            case R.id.rl_cache:
                ShowCustomDialog();
                break;
            case R.id.rl_change_phone:
                // The return skips startActivity, so logged-out users only see the toast; the
                // password row below works the same way.
                if ("-1".equals(Constant.key)) {
                    Toast.makeText(UserSetActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent change_phone = new Intent(UserSetActivity.this, ChangePhoneSmsActivity.class);
                startActivity(change_phone);
                break;
            case R.id.rl_pwd:
                if ("-1".equals(Constant.key)) {
                    Toast.makeText(UserSetActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent3 = new Intent(UserSetActivity.this, SetPasswordActivity.class);
                startActivity(intent3);
                break;
            case R.id.rl_yinsi:
                Intent intent4 = new Intent(UserSetActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent4);
                break;
            case R.id.rl_shuaface:
                // The user id is passed as a string with request code 1; the outcome is handled in
                // onActivityResult.
                SuperID.faceVerify(this, String.valueOf(User.getInstance().getId()), 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d("刷脸接口返回");
        // Only resultCode is checked, and requestCode is ignored: 124 shows a failure toast, 125 a
        // success toast, and any other code shows nothing.
        switch (resultCode) {
            case 124:
                Toast.makeText(UserSetActivity.this, "验证失败", Toast.LENGTH_SHORT).show();
                break;
            case 125:
                Toast.makeText(UserSetActivity.this, "验证成功", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    private void ShowLoginOutDialog(){
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("是否退出登录");
        builder.setMessage("退出后将会删除用户登录信息");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // MainService performs the logout, started with action userAction and method 24;
                // this screen only sends the request and then closes.
                Intent in = new Intent(UserSetActivity.this, MainService.class);
                in.setAction("userAction");
                in.putExtra("method", 24);
                // On API 26 and later startForegroundService is used, which obliges the service to
                // call startForeground shortly after it starts.
                if(Build.VERSION.SDK_INT>=26) {
                    startForegroundService(in);
                }else{
                    startService(in);
                }
                finish();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void ShowCustomDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("清理缓存");
        builder.setMessage("清理后可能会丢失部分用户数据，但是不会影响到您的功能使用。");
        builder.setPositiveButton("清理", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FileUtils fileUtils=new FileUtils();
                // The folder is deleted and then recreated empty, so the path exists for later
                // writes; the label is set to "0 k" without measuring again.
                fileUtils.deleteDirectory(fileUtils.getSDPATH() + "jijiling/data/");
                fileUtils.creatSDDir("jijiling/data/");
                tv_cache_size.setText("0 k");
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("不清理", new DialogInterface.OnClickListener() {
            @Override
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
