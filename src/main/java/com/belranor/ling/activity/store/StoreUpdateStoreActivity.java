package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.belranor.ling.view.GlideImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's name, logo and services ("经营范围", store_sale) from MerchantBackActivity. A new logo
 * is uploaded first; on save MainService reloads the store.
 */
public class StoreUpdateStoreActivity extends Activity {
    private EditText et_name, et_sale;
    private ImageView img_logo;
    private PromptDialog promptDialog;
    private String path;//新选的店铺logo

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_update_store);
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        findViewById(R.id.rl_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et_name = (EditText) findViewById(R.id.et_name);
        et_sale = (EditText) findViewById(R.id.et_sale);
        img_logo = (ImageView) findViewById(R.id.img_logo);
        Store store = Store.getInstance();
        et_name.setText(store.getStore_name());
        et_sale.setText(store.getStore_sale());
        if (store.getStore_logo() != null && !store.getStore_logo().equals("")) {
            Picasso.with(this).load(Constant.SERVER_FILE_HOST + store.getStore_logo()).into(img_logo);
        }

        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());
        imagePicker.setShowCamera(true);
        imagePicker.setCrop(true);
        imagePicker.setSaveRectangle(true);
        imagePicker.setMultiMode(false);
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);
        imagePicker.setFocusWidth(300);
        imagePicker.setFocusHeight(300);
        imagePicker.setOutPutX(300);
        imagePicker.setOutPutY(300);
        img_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(StoreUpdateStoreActivity.this, ImageGridActivity.class), 100);
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        final String name = et_name.getText().toString().trim();
        final String sale = et_sale.getText().toString().trim();
        if (name.equals("")) {
            Toast.makeText(this, "店铺名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        promptDialog.showLoading("正在保存");
        // the logo goes up first (off the main thread), then the form names it
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (path != null) {
                    FileUtils.uploadFile(new File(path), null, StoreUpdateStoreActivity.this);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        save(name, sale);
                    }
                });
            }
        }).start();
    }

    private void save(String name, String sale) {
        OkGo.post(Constant.SERVER_HOST + "/mobile/store/updateStore.html").tag(this)
                .params("key", Constant.key)
                .params("store_id", Store.getInstance().getId().intValue())
                .params("store_name", name)
                .params("store_sale", sale)
                .params("fileName", path == null ? "" : common.splitName(path))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("updateStore:" + s);
                        int code = 0;
                        try {
                            code = new JSONObject(s).getInt("code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (code == 1) {
                            promptDialog.dismiss();
                            Toast.makeText(StoreUpdateStoreActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                            StoreUpdateIntroActivity.reloadUser(StoreUpdateStoreActivity.this);
                            finish();
                        } else {
                            promptDialog.showError("保存失败");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        promptDialog.showError("保存失败");
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode == 100) {
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
            path = images.get(0).path;
            Picasso.with(this).load(new File(path)).into(img_logo);
        }
    }
}
