/*
 * Single-product order screen on top of OrderSubmitActivity: it fills its own views, lets the
 * buyer set a count and a service time, and overrides the checkOrder, putOrder and storeId hooks.
 * checkOrder refuses an order without a product or a valid future time, putOrder adds the time,
 * the direct-order flag and a one-entry product list to the order JSON, and storeId names the
 * product's store. num and service_time are the state these pieces share.
 */
package com.belranor.ling.activity.store;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belranor.ling.R;
import com.belranor.ling.activity.user.order.OrderSubmitActivity;
import com.belranor.ling.model.ModelStoreHomeProduct;
import com.belranor.ling.utils.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * 确认订单 (one product, extra "product"): count and service time; creates the order on
 * the server (addOrder.html) and opens payment for it.
 */
public class StoreProductOrderSubmitActivity extends OrderSubmitActivity {

    private ModelStoreHomeProduct product;
    private TextView tv_num, tv_time, tv_total_money;
    /**
     * Never below 1: the reduce button does nothing at 1, while the add button has no upper limit.
     */
    private int num = 1;
    /** Service time in epoch seconds, 0 = not chosen. */
    private long service_time = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_product_order_submit);
        product = (ModelStoreHomeProduct) getIntent().getSerializableExtra("product");
        bindOrderViews();
        TextView tv_store_name = (TextView) findViewById(R.id.tv_store_name);
        TextView tv_product_name = (TextView) findViewById(R.id.tv_product_name);
        TextView tv_price = (TextView) findViewById(R.id.tv_price);
        // With no product extra the labels stay as laid out and showNum updates only the count.
        if (product != null) {
            tv_store_name.setText(product.getStore_name());
            tv_product_name.setText(product.getProduct_name());
            tv_price.setText("￥" + common.formatPrice(product.getService_price()) + "  上门费: ￥" + common.formatPrice(product.getDoor_price()));
        }
        tv_num = (TextView) findViewById(R.id.tv_num);
        tv_total_money = (TextView) findViewById(R.id.tv_total_money);
        findViewById(R.id.tv_reduce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (num > 1) {
                    num--;
                    showNum();
                }
            }
        });
        findViewById(R.id.tv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                num++;
                showNum();
            }
        });
        tv_time = (TextView) findViewById(R.id.tv_time);
        findViewById(R.id.ll_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTime();
            }
        });
        showNum();
    }

    /** The total is num * service price + the door fee once, as in the cart. */
    private void showNum() {
        // For example num 3, service price 50 and door fee 20 give 3 * 50 + 20 = 170.
        tv_num.setText("" + num);
        if (product != null) {
            tv_total_money.setText("合计: ￥" + common.formatPrice(num * product.getService_price() + product.getDoor_price()));
        }
    }

    private void chooseTime() {
        // One Calendar carries the picked date into the time dialog, so the time is set on that
        // day.
        final Calendar c = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker reports zero-based months, the same as Calendar, so the month is
                // passed through unchanged.
                c.set(year, month, day);
                new TimePickerDialog(StoreProductOrderSubmitActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        c.set(Calendar.HOUR_OF_DAY, hour);
                        c.set(Calendar.MINUTE, minute);
                        // Seconds are zeroed so the time is a whole minute; the leftover
                        // milliseconds are dropped by the division by 1000.
                        c.set(Calendar.SECOND, 0);
                        service_time = c.getTimeInMillis() / 1000;
                        // getTimeDay is given milliseconds, hence the multiplication back by 1000.
                        tv_time.setText(common.getTimeDay(service_time * 1000));
                    }
                }, c.get(Calendar.HOUR_OF_DAY), 0, true).show();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    protected boolean checkOrder() {
        // Without a product nothing can be ordered; it returns false without showing a message.
        if (product == null) {
            return false;
        }
        if (service_time == 0) {
            Toast.makeText(this, "请选择服务时间", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Compared in seconds with the current time; because seconds are zeroed, choosing the
        // current minute already counts as earlier than now and is refused.
        if (service_time < System.currentTimeMillis() / 1000) {
            Toast.makeText(this, "服务时间不能早于现在", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void putOrder(JSONObject json_model) throws JSONException {
        // from_cart 0 marks an order placed directly rather than from the cart; product_list holds
        // this one entry with store, product and count.
        json_model.put("service_time", service_time);
        json_model.put("from_cart", 0);
        JSONObject p = new JSONObject();
        p.put("store_id", product.getStore_id());
        p.put("product_id", product.getProduct_id());
        p.put("product_num", num);
        json_model.put("product_list", new JSONArray().put(p));
    }

    @Override
    protected int storeId() {
        return product.getStore_id();
    }
}
