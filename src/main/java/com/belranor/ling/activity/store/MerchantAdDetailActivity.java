/*
 * Shows one ad, received in the launching Intent under "ad", together with the payment record for
 * it. onCreate reads the ad and measures the header band so that a banner can be sized to it. It
 * wires the back button, starts an asynchronous payment lookup by the ad's pay number, and fills
 * the ad fields at once. The payment fields are filled later by initPayLog, once the response has
 * been parsed into payLog. The fields ad and payLog are the state shared between the callback and
 * the view-filling methods.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.Ad;
import com.belranor.ling.model.Paylog;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantAdDetailActivity extends Activity {
    private RelativeLayout back;
    private int mHeight;
    private int mWidth;
    private PromptDialog promptDialog;
    private Ad ad;
    private Paylog payLog;
    /**
     * Starts at 300 and is replaced by the measured header height in onCreate; initViewData uses
     * it as the target height of the banner image.
     */
    private int bandHeight = 300;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.merchant_ad_detail);
        // The ad must arrive as a Serializable extra under "ad"; initViewData fills nothing when
        // it is null.
        ad = (Ad) getIntent().getSerializableExtra("ad");

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;

        RelativeLayout bandHome = (RelativeLayout) findViewById(R.id.bandHome);
        // Measuring with UNSPECIFIED specs lets the header report its natural height in onCreate,
        // where getHeight would still be 0 because no layout pass has run yet.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        bandHome.measure(w, h);
        bandHeight = bandHome.getMeasuredHeight();
        bandHome.getMeasuredWidth();

        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MerchantAdDetailActivity.this.finish();
            }
        });
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        // The request only starts here, so initViewData fills the ad fields first and the payment
        // fields follow whenever the response arrives.
        findPayLogByNumber();
        initViewData();
    }

    private void findPayLogByNumber(){
        LogUtils.d("pay_number:"+ad.getPay_number());
        OkGo.get(Constant.SERVER_HOST+"/mobile/paylog/findPayLogByNumber.html?key="+ Constant.key+"&order_number="+ad.getPay_number())//
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("订单详情s:"+s);
                        if (s!=null) {
                            JSONObject jsonObject = null;
                            // code stays 0 when parsing fails or "code" is missing, because getInt
                            // then throws before assigning it, and a code of 0 skips the payment
                            // fields.
                            int code = 0;
                            try {
                                jsonObject = new JSONObject(s);
                                code = jsonObject.getInt("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (jsonObject != null) {
                                LogUtils.d("订单详情"+jsonObject.toString());
                                // Only a nonzero code is read as carrying data:
                                // {"code":1,"data":{...}} fills the payment fields, while
                                // {"code":0} leaves them as the layout set them.
                                if (code!=0){
                                    try {
                                        // The "data" object is turned back into JSON text so that
                                        // Gson can map it onto Paylog; a missing "data" key throws
                                        // and is caught below.
                                        payLog = new Gson().fromJson(jsonObject.get("data").toString(),Paylog.class);
                                        initPayLog();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // Failures go only to the base callback, so the payment fields keep their
                        // layout contents.
                        super.onError(call, response, e);
                    }
                });
    }

    private void initViewData(){
        if (ad!=null){
            ImageView img_ad = (ImageView) findViewById(R.id.img_ad);
            ImageView img_logo = (ImageView) findViewById(R.id.img_logo);
            TextView tv_name = (TextView) findViewById(R.id.tv_name);
            TextView tv_city = (TextView) findViewById(R.id.tv_city);
            TextView tv_start_time = (TextView) findViewById(R.id.tv_start_time);
            TextView tv_end_time = (TextView) findViewById(R.id.tv_end_time);
            TextView tv_look = (TextView) findViewById(R.id.tv_look);
            TextView tv_click = (TextView) findViewById(R.id.tv_click);
            // Type 1 loads the image as a banner sized to screen width by header height; type 2
            // hides the banner, keeping its space because it is INVISIBLE, and loads the image as
            // a 100×100 logo; any other type loads no image.
            if (ad.getAdPrice().getAd_type()==1){
                Picasso.with(this).load(Constant.SERVER_FILE_HOST+ad.getImg_path()).resize(mWidth, bandHeight).into(img_ad);
            }else if (ad.getAdPrice().getAd_type()==2){
                img_ad.setVisibility(View.INVISIBLE);
                Picasso.with(this).load(Constant.SERVER_FILE_HOST+ad.getImg_path()).resize(100, 100).into(img_logo);
            }
            tv_name.setText(ad.getAdPrice().getAd_name());
            tv_city.setText(ad.getCity().getProvincial()+"-"+ad.getCity().getCity());
            // Times are stored in seconds; multiplying by 1000L does the sum in long, since any
            // value above about 2,147,483 seconds would overflow int once multiplied by 1000.
            tv_start_time.setText(common.getTimeDay(ad.getStart_time()*1000L));
            tv_end_time.setText(common.getTimeDay(ad.getEnd_time()*1000L));
            tv_look.setText(""+ad.getWatch_num());
            tv_click.setText(""+ad.getClick_num());
        }
    }
    /**
     * Called only from the success callback, after payLog has been parsed from the response.
     */
    private void initPayLog(){
        if (payLog!=null){
            TextView tv_order_number = (TextView) findViewById(R.id.tv_order_number);
            TextView tv_pay_time = (TextView) findViewById(R.id.tv_pay_time);
            TextView tv_pay_money = (TextView) findViewById(R.id.tv_pay_money);
            TextView tv_pay_type = (TextView) findViewById(R.id.tv_pay_type);
            TextView tv_pay_login = (TextView) findViewById(R.id.tv_pay_login);
            TextView tv_pay_number = (TextView) findViewById(R.id.tv_pay_number);
            tv_order_number.setText(payLog.getArder_number());
            tv_pay_time.setText(common.getTimeDay(payLog.getPay_time()*1000L));
            tv_pay_money.setText("￥ "+payLog.getMoney());
            tv_pay_type.setText(payLog.getTrade_type());
            tv_pay_login.setText(payLog.getBuyer_log_id());
            tv_pay_number.setText(payLog.getTrade_no());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
