/*
 * Collects a banner picture, a city with its server day price, and a start and end day, keeping a
 * running day count and total as each one changes. On submit it validates these in a fixed order,
 * then opens a pay sheet. Wallet payment needs a balance of at least the total and a six-digit
 * password whose MD5 matches the wallet's. Alipay goes straight to booking. Either way the picture
 * is uploaded first and the booking posted after; if the server's answer carries a pay_way, its
 * orderInfo is handed to the Alipay SDK on a worker thread.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.qqtheme.framework.entity.City;
import cn.qqtheme.framework.entity.County;
import cn.qqtheme.framework.entity.Province;
import cn.qqtheme.framework.picker.DatePicker;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.CityModel;
import com.belranor.ling.model.Wallet;
import com.belranor.ling.picker.AddressPickTask;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.MD5;
import com.belranor.ling.utils.common;

import java.util.Calendar;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Books a home-page ad (ad_type 1, from MerchantAdManagerActivity) the way
 * MerchantAdAddMapCenterActivity books a map-centre one, without the menu: banner picture, city
 * (its day price from the server), start and end day, then pay from the wallet (6-digit password)
 * or by Alipay; addAd books it.
 */
public class MerchantAdAddHomeActivity extends Activity {
    private ImageView img_logo;
    private TextView tv_city, tv_price, tv_start_time, tv_end_time, tv_days, tv_total_money;
    private PromptDialog promptDialog;
    /**
     * Stays null until the picker returns a picture for request 200; submit refuses to go on while
     * it is null.
     */
    private String path;//广告图片
    private String city_name;
    /**
     * Reset to null on every city pick and set only when the server confirms the city can be
     * bought, so money() is 0 and submit blocks until then.
     */
    private CityModel server_city;//服务器上此城市的价格
    /**
     * 0 means the day has not been chosen yet; submit checks for that before comparing the two.
     */
    private int start_time, end_time;//时间戳，精确到秒
    /**
     * One of "wallet", "alipay" or "wechat"; reset to "wallet" each time the pay sheet opens.
     */
    private String payWay = "wallet";
    private PopupWindow payPopup, pwdPopup;
    /**
     * Digits typed so far, 0 to 6 characters; its length picks which dot to show or hide.
     */
    private String pwd = "";
    /**
     * Filled from the password sheet's views each time it opens; clearPwd walks all six entries,
     * so it runs only after they are filled.
     */
    private final ImageView[] dots = new ImageView[6];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_ad_add_home);
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        common.backOnTitle(this);
        img_logo = (ImageView) findViewById(R.id.img_logo);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_start_time = (TextView) findViewById(R.id.tv_start_time);
        tv_end_time = (TextView) findViewById(R.id.tv_end_time);
        tv_days = (TextView) findViewById(R.id.tv_days);
        tv_total_money = (TextView) findViewById(R.id.tv_total_money);
        img_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 200 is the one onActivityResult checks for the picked picture.
                startActivityForResult(new Intent(MerchantAdAddHomeActivity.this, ImageGridActivity.class), 200);
            }
        });
        findViewById(R.id.rl_select_city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddressPicker();
            }
        });
        findViewById(R.id.rl_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDatePicker(true);
            }
        });
        findViewById(R.id.rl_end_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDatePicker(false);
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // the banner spans the screen width, as the home page shows it
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The picture is requested at the screen width by a third of it, e.g. 1080 px gives 1080 ×
        // 360.
        common.pickOneImage(dm.widthPixels, dm.widthPixels / 3);
    }

    /**
     * Picks a province and city with the county hidden; the task is started with 浙江省 and 杭州市.
     */
    private void onAddressPicker() {
        AddressPickTask task = new AddressPickTask(this);
        task.setHideProvince(false);
        task.setHideCounty(true);
        task.setCallback(new AddressPickTask.Callback() {
            @Override
            public void onAddressInitFailed() {
                LogUtils.d("数据初始化失败");
            }

            @Override
            public void onAddressPicked(Province province, City city, County county) {
                // Both names go on the label, but only the city name is kept and sent to the price
                // lookup.
                tv_city.setText(province.getAreaName() + " " + city.getAreaName());
                city_name = city.getAreaName();
                findCityPriceByCity();
            }
        });
        task.execute("浙江省", "杭州市");
    }

    /**
     * Clears the old price and total before asking, so a price from the previously chosen city can
     * never be paid for a new one.
     */
    private void findCityPriceByCity() {
        server_city = null;
        tv_price.setText("");
        showTotal();
        // A key of "-1" is treated as not logged in: no request is sent and server_city stays
        // null, which blocks submit.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        OkGo.post(Constant.SERVER_HOST + "/mobile/ad/findCityPriceByCity.html").tag(this)
                .params("key", Constant.key)
                .params("city", city_name)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("广告城市:" + s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // Code 0 means the city cannot be bought, so server_city stays null.
                            // Any other code parses the "city" object and shows its day price. A
                            // JSON error is only printed, which also leaves server_city null.
                            if (jsonObject.getInt("code") == 0) {
                                Toast.makeText(MerchantAdAddHomeActivity.this, "该城市暂无法购买，换个城市试试", Toast.LENGTH_SHORT).show();
                            } else {
                                server_city = new Gson().fromJson(jsonObject.get("city").toString(), CityModel.class);
                                tv_price.setText(server_city.getCity_price() + "");
                                showTotal();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /** 选择开始或结束日期，从今天起一年内 */
    private void onDatePicker(final boolean start) {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to match the picker's 1–12 months; the range
        // runs from today to the same day next year.
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1, day = now.get(Calendar.DAY_OF_MONTH);
        DatePicker picker = new DatePicker(this);
        picker.setCanceledOnTouchOutside(true);
        picker.setRangeStart(year, month, day);
        picker.setRangeEnd(year + 1, month, day);
        picker.setSelectedItem(year, month, day);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
                // The picked day is taken at midnight; StrToDate's milliseconds are divided by
                // 1000 to store seconds.
                String time = year + "-" + month + "-" + day + " 00:00";
                if (start) {
                    tv_start_time.setText(time);
                    start_time = (int) (common.StrToDate(time) / 1000);
                } else {
                    tv_end_time.setText(time);
                    end_time = (int) (common.StrToDate(time) / 1000);
                }
                showTotal();
            }
        });
        picker.show();
    }

    /**
     * Whole days between the two midnights, or 0 when a day is unset or the end is not after the
     * start; e.g. a difference of 259200 s gives 259200 / 86400 = 3 days.
     */
    private int days() {
        return start_time > 0 && end_time > start_time ? (end_time - start_time) / (24 * 60 * 60) : 0;
    }

    private double money() {
        // Days times the city's day price, e.g. 3 × 50.0 = 150.0; it is 0 while no price is known.
        return server_city == null ? 0 : days() * server_city.getCity_price();
    }

    private void showTotal() {
        // Called after every city or date change, so the label and total always reflect the
        // current choices.
        tv_days.setText("元(共" + days() + "天)");
        tv_total_money.setText(money() + "");
    }

    private void submit() {
        // Checks run in this order and stop at the first failure. The days() test catches an end
        // day on or before the start day, and login is checked last.
        if (path == null) {
            Toast.makeText(this, "请上传广告图片", Toast.LENGTH_SHORT).show();
        } else if (city_name == null) {
            Toast.makeText(this, "请选择城市", Toast.LENGTH_SHORT).show();
        } else if (server_city == null) {
            Toast.makeText(this, "该城市暂无法购买，换个城市试试", Toast.LENGTH_SHORT).show();
        } else if (start_time == 0) {
            Toast.makeText(this, "请选择开始时间", Toast.LENGTH_SHORT).show();
        } else if (end_time == 0) {
            Toast.makeText(this, "请选择结束时间", Toast.LENGTH_SHORT).show();
        } else if (days() <= 0) {
            Toast.makeText(this, "结束时间必须晚于开始时间", Toast.LENGTH_SHORT).show();
        } else if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            showPayPopup();
        }
    }

    private void showPayPopup() {
        // A new sheet is inflated on every submit; payPopup always points at the latest one.
        View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tab3_submit_popup, null);
        payPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        payPopup.setFocusable(true);
        payPopup.setBackgroundDrawable(new BitmapDrawable());
        payPopup.setAnimationStyle(R.style.popup_anim);
        payPopup.showAtLocation((View) findViewById(R.id.btn_submit), Gravity.BOTTOM, 0, 0);
        popupView.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payPopup.dismiss();
            }
        });
        // marks, rows and ways share indexes: 0 is wallet, 1 is alipay and 2 is wechat.
        final ImageView[] marks = {(ImageView) popupView.findViewById(R.id.img_wallet_danxuan),
                (ImageView) popupView.findViewById(R.id.img_alipay_danxuan),
                (ImageView) popupView.findViewById(R.id.img_wechat_danxuan)};
        int[] rows = {R.id.rl_wallet, R.id.rl_alipay, R.id.rl_wechat};
        final String[] ways = {"wallet", "alipay", "wechat"};
        for (int i = 0; i < 3; i++) {
            final int way = i;
            popupView.findViewById(rows[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int j = 0; j < 3; j++) {
                        // Works as a radio group: the tapped row gets the filled mark and the
                        // other two get the empty one.
                        marks[j].setImageResource(j == way ? R.mipmap.icn_danxuan2 : R.mipmap.icn_danxuan1);
                    }
                    payWay = ways[way];
                    if (payWay.equals("wechat")) {
                        Toast.makeText(MerchantAdAddHomeActivity.this, "微信支付将在下一版本开放，请谅解", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // Simulates a tap on the wallet row so the marks and payWay start from a known choice.
        popupView.findViewById(rows[0]).performClick();
        popupView.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payWay.equals("wallet")) {
                    // For example, a balance of 100 against a total of 150.0 stops here, and no
                    // password sheet is shown.
                    if (Wallet.getInstance().getWallet_money() < money()) {
                        Toast.makeText(MerchantAdAddHomeActivity.this, "钱包余额不足，请先充值", Toast.LENGTH_SHORT).show();
                    } else {
                        showPwdPopup();
                    }
                } else if (payWay.equals("wechat")) {
                    Toast.makeText(MerchantAdAddHomeActivity.this, "微信支付将在下一版本开放，请谅解", Toast.LENGTH_LONG).show();
                } else {
                    // The remaining choice is Alipay. The sheet closes and booking starts at once;
                    // the actual payment follows the server's reply in postAd.
                    payPopup.dismiss();
                    promptDialog.showLoading("正在提交");
                    addAd();
                }
            }
        });
    }

    /** 6位钱包密码 */
    private void showPwdPopup() {
        View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wallet_pwd_popup, null);
        pwdPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pwdPopup.setFocusable(true);
        pwdPopup.setBackgroundDrawable(new BitmapDrawable());
        pwdPopup.setAnimationStyle(R.style.popup_anim);
        pwdPopup.showAtLocation((View) findViewById(R.id.btn_submit), Gravity.BOTTOM, 0, 0);
        popupView.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdPopup.dismiss();
            }
        });
        int[] dotIds = {R.id.img_dot1, R.id.img_dot2, R.id.img_dot3, R.id.img_dot4, R.id.img_dot5, R.id.img_dot6};
        int[] keyIds = {R.id.rl_0, R.id.rl_1, R.id.rl_2, R.id.rl_3, R.id.rl_4, R.id.rl_5, R.id.rl_6, R.id.rl_7, R.id.rl_8, R.id.rl_9};
        // Binds dots to this sheet's views before clearPwd hides them.
        for (int i = 0; i < 6; i++) {
            dots[i] = (ImageView) popupView.findViewById(dotIds[i]);
        }
        clearPwd();
        for (int i = 0; i < 10; i++) {
            final String digit = "" + i;
            popupView.findViewById(keyIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps past the sixth digit are ignored.
                    if (pwd.length() >= 6) return;
                    pwd += digit;
                    // The new length minus one is the dot to show, e.g. the third digit shows
                    // dots[2].
                    dots[pwd.length() - 1].setVisibility(View.VISIBLE);
                    // The sixth digit triggers the check at once; there is no confirm button.
                    if (pwd.length() == 6) checkWallet();
                }
            });
        }
        popupView.findViewById(R.id.rl_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwd.length() == 0) return;
                // The dot is hidden before trimming because its index comes from the current
                // length.
                dots[pwd.length() - 1].setVisibility(View.INVISIBLE);
                pwd = pwd.substring(0, pwd.length() - 1);
            }
        });
    }

    private void clearPwd() {
        pwd = "";
        for (ImageView dot : dots) {
            dot.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Compares the MD5 of the typed digits with the wallet's stored pay_pwd. A match closes both
     * sheets and books the ad; a mismatch empties the entry so the user can retry.
     */
    private void checkWallet() {
        if (MD5.GetMD5Code(pwd).equals(Wallet.getInstance().getPay_pwd())) {
            pwdPopup.dismiss();
            payPopup.dismiss();
            promptDialog.showLoading("正在支付");
            addAd();
        } else {
            Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
            clearPwd();
        }
    }

    /** 先上传图片（不在主线程），再提交广告 */
    private void addAd() {
        FileUtils.uploadThen(this, promptDialog, new Runnable() {
            @Override
            public void run() {
                postAd();
            }
        }, path);
    }

    private void postAd() {
        // menu_id 0 and ad_type 1 are sent for a home-page ad; the times go as seconds, and the
        // file name is derived from the local path.
        OkGo.post(Constant.SERVER_HOST + "/mobile/ad/addAd.html").tag(this)
                .params("key", Constant.key)
                .params("city_name", city_name)
                .params("menu_id", 0)
                .params("ad_type", 1)
                .params("start_time", start_time)
                .params("end_time", end_time)
                .params("pay_way", payWay)
                .params("fileName", common.splitName(path))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("首页广告回调:" + s);
                        promptDialog.dismiss();
                        try {
                            JSONObject dataJson = new JSONObject(s);
                            // A non-empty pay_way in the reply means the client must still pay, so
                            // orderInfo goes to Alipay. Otherwise code 1 is shown as success and
                            // closes the page, and any other code shows the server's msg or a
                            // default failure text.
                            if (!"".equals(dataJson.optString("pay_way"))) {
                                payV2(dataJson.getString("orderInfo"));
                            } else if (dataJson.getInt("code") == 1) {
                                Toast.makeText(MerchantAdAddHomeActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                String msg = dataJson.optString("msg");
                                Toast.makeText(MerchantAdAddHomeActivity.this, "".equals(msg) ? "支付失败" : msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // On a network or server error the loading dialog is closed and failure
                        // shown; nothing is retried.
                        super.onError(call, response, e);
                        promptDialog.dismiss();
                        Toast.makeText(MerchantAdAddHomeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    //支付宝支付
    private void payV2(final String orderInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> result = new PayTask(MerchantAdAddHomeActivity.this).payV2(orderInfo, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("9000".equals(result.get("resultStatus"))) {
                            Toast.makeText(MerchantAdAddHomeActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(MerchantAdAddHomeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts only the picker's items result for request 200; showPicked shows the picture in
        // img_logo and returns its path.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode == 200) {
            path = common.showPicked(data, img_logo);
        }
    }
}
