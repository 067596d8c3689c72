/*
 * Holds the order-submission flow shared by the confirm-order screens. A subclass sets its layout
 * and calls bindOrderViews; a tap on tv_submit then runs submit. submit checks the login key, the
 * submitting flag and the subclass's checkOrder, lets the subclass fill the JSON order and name
 * the store, and posts it to addOrder.html. On code 1, onOrdered runs, DaiFuKuanSubmitActivity
 * opens with the returned order_number and the store id, and this screen finishes.
 */
package com.belranor.ling.activity.user.order;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.belranor.ling.R;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 确认订单 screens: creating the order on the server (addOrder.html) and opening payment for it, where
 * the service address is chosen. Subclasses show the products, check and build the order.
 */
public abstract class OrderSubmitActivity extends Activity {

    /**
     * Set just before the post and cleared in both onSuccess and onError, so further taps while a
     * request is pending send nothing.
     */
    private boolean submitting = false;

    /** Checks before the order is built. */
    protected abstract boolean checkOrder();

    /** Puts service_time, from_cart and product_list into the order. */
    protected abstract void putOrder(JSONObject json_model) throws JSONException;

    /** The store the payment screen is opened for. */
    protected abstract int storeId();

    /** After the order is created, before payment opens. */
    protected void onOrdered() {
    }

    /** Binds back and submit views of the layout just set. */
    protected void bindOrderViews() {
        // These ids must exist in the subclass's layout, and that layout must already be set, or
        // findViewById returns null.
        findViewById(R.id.rl_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // checkOrder may show its own message; returning here sends nothing and leaves the flag
        // unset.
        if (submitting || !checkOrder()) {
            return;
        }
        // The store id is read before the request, so the callback uses the value as it was at
        // submit time.
        final int store_id;
        JSONObject json_model = new JSONObject();
        try {
            putOrder(json_model);
            store_id = storeId();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        submitting = true;
        OkGo.post(Constant.SERVER_HOST + "/mobile/order/addOrder.html").tag(this)
                .params("key", Constant.key)
                .params("json_model", json_model.toString())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("addOrder s:" + s);
                        // Reset before the response is parsed, so a malformed answer still lets
                        // the user try again.
                        submitting = false;
                        try {
                            JSONObject json = new JSONObject(s);
                            if (json.getInt("code") == 1) {
                                onOrdered();
                                Intent pay = new Intent(OrderSubmitActivity.this, DaiFuKuanSubmitActivity.class);
                                pay.putExtra("order_number", json.getString("order_number"));
                                pay.putExtra("store_id", store_id);
                                startActivity(pay);
                                finish();
                            } else {
                                // Shows the server's msg when the key is present, otherwise 下单失败.
                                Toast.makeText(OrderSubmitActivity.this, json.optString("msg", "下单失败"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(OrderSubmitActivity.this, "下单失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // A network failure also clears the flag, so the order can be sent again.
                        super.onError(call, response, e);
                        submitting = false;
                        Toast.makeText(OrderSubmitActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
