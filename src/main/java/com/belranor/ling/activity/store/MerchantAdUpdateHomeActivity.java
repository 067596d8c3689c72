/*
 * Reads the Ad extra and fills in its name, province and city, start and end days, and current
 * picture. The user can pick a replacement picture sized by ad type. Submitting needs a picked
 * picture and a login key; it shows a loading dialog, uploads the picture, then posts updateAd
 * with the ad's id and the new file name. common.saved handles the reply with the success and
 * failure texts, and only the picture is sent for change.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.okgo.OkGo;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.Ad;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;




/**
 * Changes the picture of a booked, running ad (extra "ad" from MerchantAdManagerActivity's
 * "修改图片"): shows the ad, a tap on the picture picks a new one (a wide banner for a home-page
 * ad, a square logo for a map-centre ad), and updateAd saves it.
 */
public class MerchantAdUpdateHomeActivity extends Activity {
    /**
     * Read from the intent and used directly, so the extra must be present.
     */
    private Ad ad;
    private ImageView img_ad;
    private PromptDialog promptDialog;
    /**
     * Stays null until the picker returns a picture for request 200; submit refuses to go on while
     * it is null.
     */
    private String path;//新选的广告图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_ad_update_home);
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        ad = (Ad) getIntent().getSerializableExtra("ad");
        common.backOnTitle(this);
        ((TextView) findViewById(R.id.tv_name)).setText(ad.getAdPrice().getAd_name());
        ((TextView) findViewById(R.id.tv_city)).setText(ad.getCity().getProvincial() + "-" + ad.getCity().getCity());
        ((TextView) findViewById(R.id.tv_start_time)).setText(common.getTimeDay(ad.getStart_time() * 1000L));
        ((TextView) findViewById(R.id.tv_end_time)).setText(common.getTimeDay(ad.getEnd_time() * 1000L));
        img_ad = (ImageView) findViewById(R.id.img_ad);
        // The picture's URL is the file host followed by the ad's stored img_path.
        Picasso.with(this).load(Constant.SERVER_FILE_HOST + ad.getImg_path()).into(img_ad);
        img_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MerchantAdUpdateHomeActivity.this, ImageGridActivity.class), 200);
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Type 1 is treated as a home-page banner at the screen width by a third of it (1080 →
        // 1080 × 360); any other type asks for 100 × 100.
        boolean home = ad.getAdPrice().getAd_type() == 1;
        common.pickOneImage(home ? dm.widthPixels : 100, home ? dm.widthPixels / 3 : 100);
    }

    private void submit() {
        if (path == null) {
            Toast.makeText(this, "请先选择新的广告图片", Toast.LENGTH_SHORT).show();
            return;
        }
        // A key of "-1" is treated as not logged in, so nothing is uploaded.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        promptDialog.showLoading("正在提交");
        // the picture goes up first (off the main thread), then the ad names it
        FileUtils.uploadThen(this, promptDialog, new Runnable() {
            @Override
            public void run() {
                updateAd();
            }
        }, path);
    }

    private void updateAd() {
        OkGo.post(Constant.SERVER_HOST + "/mobile/ad/updateAd.html").tag(this)
                .params("key", Constant.key)
                .params("id", ad.getId())
                .params("fileName", common.splitName(path))
                .execute(common.saved(this, promptDialog, "修改成功", "修改失败", null));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's items result for request 200 replaces path and the shown picture.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode == 200) {
            path = common.showPicked(data, img_ad);
        }
    }
}
