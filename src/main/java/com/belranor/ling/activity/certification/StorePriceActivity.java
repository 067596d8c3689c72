/*
 * Offers one action: pay the store's yearly fee through payCompanyYear, after checking for a login
 * key. A loading dialog covers the request. On code 1 this screen is replaced by
 * AddStoreShenHeActivity; otherwise the server's msg, or a default failure text, is toasted.
 */
package com.belranor.ling.activity.certification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.utils.Constant;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The enterprise store's yearly fee, shown by QiYeActivity when the fee is not yet paid
 * (year_money 0): paying it from the wallet submits the application for review.
 */
public class StorePriceActivity extends Activity {
    private PromptDialog promptDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_price);
        promptDialog = new PromptDialog(this);
        findViewById(R.id.rl_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    private void pay() {
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        promptDialog.showLoading("正在支付");
        OkGo.post(Constant.SERVER_HOST + "/mobile/user/payCompanyYear.html").tag(this)
                .params("key", Constant.key)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        // code starts at 0, so an unparsable reply counts as a failure and shows
                        // the default text.
                        int code = 0;
                        String msg = "支付失败";
                        try {
                            JSONObject json = new JSONObject(s);
                            code = json.getInt("code");
                            // optString keeps the default when msg is absent. If getInt throws
                            // first, msg keeps its default as well.
                            msg = json.optString("msg", msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The dialog is closed before either branch, so in this callback it never
                        // stays over the toast or the next screen.
                        promptDialog.dismiss();
                        if (code == 1) {
                            startActivity(new Intent(StorePriceActivity.this, AddStoreShenHeActivity.class));
                            // Finishing after starting the review screen means going back from it
                            // skips this payment page.
                            finish();
                        } else {
                            Toast.makeText(StorePriceActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        // On a network or HTTP failure, the dialog's showError is used instead of
                        // dismiss plus a toast.
                        promptDialog.showError("支付失败");
                    }
                });
    }
}
