/*
 * Holds three image slots. Each opens the ImagePicker grid with its own request code, then stores
 * the picked local path in paths and shows a preview. Submit needs all three paths and a logged-in
 * key. It shows a loading dialog and hands the paths to FileUtils.uploadThen, whose completion
 * runnable calls save(). save posts the three names from common.splitName, and its response goes
 * through common.saved with a runnable that opens StoreActiveActivity.
 */
package com.belranor.ling.activity.certification;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.lzy.okgo.OkGo;
import com.belranor.ling.R;
import com.belranor.ling.activity.store.StoreActiveActivity;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.common;
import com.belranor.ling.view.GlideImageLoader;

import java.util.ArrayList;

/**
 * Second step of the individual certification (after GeTiActivity): one photo each for the front,
 * back and hand-held ID images; submit uploads them, then the store is activated.
 */
public class GeTiActivity2 extends Activity {
    private RelativeLayout back;
    private ImagePicker imagePicker;
    private ImageView img_front,img_back,img_hand;
    /**
     * A null entry means that slot has no picture yet. Picking again overwrites the entry.
     */
    private String[] paths = new String[3];//正面、反面、手持的本地路径
    private PromptDialog promptDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_geti2);
        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //设置图片加载器
        initImagePicker();

        // Request codes 100, 200 and 300 map to front, back and hand in onActivityResult. Changing
        // one here means changing it there too.
        img_front = (ImageView) findViewById(R.id.upload_img_front);
        img_front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_add = new Intent(GeTiActivity2.this, ImageGridActivity.class);
                startActivityForResult(intent_add, 100);
            }
        });
        img_back = (ImageView) findViewById(R.id.upload_img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_add = new Intent(GeTiActivity2.this, ImageGridActivity.class);
                startActivityForResult(intent_add, 200);
            }
        });
        img_hand = (ImageView) findViewById(R.id.upload_img_hand);
        img_hand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_add = new Intent(GeTiActivity2.this, ImageGridActivity.class);
                startActivityForResult(intent_add, 300);
            }
        });
        promptDialog = new PromptDialog(this);
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /** The photos go up first (off the main thread), then the certification names them. */
    private void submit() {
        // All three photos are required before any upload starts.
        if (paths[0] == null || paths[1] == null || paths[2] == null) {
            Toast.makeText(this, "请上传身份证照片", Toast.LENGTH_SHORT).show();
            return;
        }
        // A key of "-1" means no login, so nothing is sent.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        promptDialog.showLoading("正在提交");
        // save() runs only through this runnable, so the certification request is never sent
        // before uploadThen gets to it.
        FileUtils.uploadThen(this, promptDialog, new Runnable() {
            @Override
            public void run() {
                save();
            }
        }, paths);
    }

    private void save() {
        // The three fields are sent in front, back and hand order, each being the local path
        // passed through common.splitName.
        OkGo.post(Constant.SERVER_HOST + "/mobile/user/certificationGetiImg.html").tag(this)
                .params("key", Constant.key)
                .params("card_front", common.splitName(paths[0]))
                .params("card_back", common.splitName(paths[1]))
                .params("card_hand", common.splitName(paths[2]))
                .execute(common.saved(this, promptDialog, null, "提交失败", new Runnable() {
                    @Override
                    public void run() {
                        // Starts StoreActiveActivity without finishing this screen, so back
                        // returns here.
                        startActivity(new Intent(GeTiActivity2.this, StoreActiveActivity.class));
                    }
                }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying RESULT_CODE_ITEMS are handled. A cancelled pick leaves that slot's
        // path and preview unchanged.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            //添加图片返回
            if (data != null && requestCode == 100) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                // Multi mode is off, so the first item is the single picked image.
                ImageItem imageItem = images.get(0);
                img_front.setImageURI(Uri.parse(imageItem.path));
                paths[0] = imageItem.path;
            } else if (data != null && requestCode == 200) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                ImageItem imageItem = images.get(0);
                img_back.setImageURI(Uri.parse(imageItem.path));
                paths[1] = imageItem.path;
            } else if (data != null && requestCode == 300) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                ImageItem imageItem = images.get(0);
                img_hand.setImageURI(Uri.parse(imageItem.path));
                paths[2] = imageItem.path;
            }
        }
    }

    /**
     * Configures the instance from ImagePicker.getInstance() before any slot opens the grid.
     * Single mode with crop on gives one 500 by 500 px rectangular crop per pick.
     */
    private void initImagePicker(){
        imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);  //显示拍照按钮
        imagePicker.setCrop(true);        //允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(true); //是否按矩形区域保存
        imagePicker.setMultiMode(false);
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
        imagePicker.setFocusWidth(500);   //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(500);  //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
