/*
 * Requests a refund for one order, passed in as a serialized OrderResult extra. onCreate shows the
 * store name, the order number and pay_money from that object. submit posts the order number and
 * the trimmed reason to addOrderTuiKuan.html. On code 1 the screen shows a toast and closes. Any
 * other answer shows the server's msg or a fallback, and a network error shows 网络错误.
 */
package com.belranor.ling.activity.user.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belranor.ling.R;
import com.belranor.ling.model.OrderResult;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 申请退款: the buyer gives a reason and asks for the refund of a paid order (extra "orderResult").
 */
public class OrderTuiKuanActivity extends Activity {

    private OrderResult orderResult;
    private EditText et_reason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_tuikuan);
        // Null when the extra is absent; both onCreate and submit check it before use.
        orderResult = (OrderResult) getIntent().getSerializableExtra("orderResult");
        RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_store_name = (TextView) findViewById(R.id.tv_store_name);
        TextView tv_order_number = (TextView) findViewById(R.id.tv_order_number);
        TextView tv_money = (TextView) findViewById(R.id.tv_money);
        et_reason = (EditText) findViewById(R.id.et_reason);
        if (orderResult != null) {
            // The store is optional; without it, the store-name view keeps its inflated text.
            if (orderResult.getStore() != null) {
                tv_store_name.setText(orderResult.getStore().getStore_name());
            }
            tv_order_number.setText("订单编号: " + orderResult.getOrder().getOrder_number());
            // The amount shown is the order's pay_money, formatted by common.formatPrice.
            tv_money.setText("退款金额: ￥" + common.formatPrice(orderResult.getOrder().getPay_money()));
        }
        Button btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // The reason is read first, but the checks run in order: login, order, then a non-empty
        // reason. A logged-out user therefore sees 请先登录 even when the reason is blank.
        String reason = et_reason.getText().toString().trim();
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // With no order object, the method returns silently and sends nothing.
        if (orderResult == null) {
            return;
        }
        if (reason.equals("")) {
            Toast.makeText(this, "请填写退款原因", Toast.LENGTH_SHORT).show();
            return;
        }
        // The order is identified only by its order_number; tui_why carries the reason text.
        OkGo.post(Constant.SERVER_HOST + "/mobile/order/addOrderTuiKuan.html").tag(this)
                .params("key", Constant.key)
                .params("order_number", orderResult.getOrder().getOrder_number())
                .params("tui_why", reason)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("申请退款返回:" + s);
                        try {
                            JSONObject json = new JSONObject(s);
                            // optString returns an empty string when msg is missing; the failure
                            // branch then falls back to 申请失败.
                            String msg = json.optString("msg");
                            if (json.getInt("code") == 1) {
                                Toast.makeText(OrderTuiKuanActivity.this, "退款申请已提交", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(OrderTuiKuanActivity.this, msg.equals("") ? "申请失败" : msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // Reached when the body is not JSON or has no code, because getInt
                            // throws in both cases.
                            Toast.makeText(OrderTuiKuanActivity.this, "申请失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // Calls the base onError first, then shows 网络错误; the screen stays open so
                        // the user can retry.
                        super.onError(call, response, e);
                        Toast.makeText(OrderTuiKuanActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
