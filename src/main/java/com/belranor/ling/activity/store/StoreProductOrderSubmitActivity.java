package com.belranor.ling.activity.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belranor.ling.R;
import com.belranor.ling.activity.user.address.UserAddAddressActivity;
import com.belranor.ling.activity.user.order.DaiFuKuanSubmitActivity;
import com.belranor.ling.model.ModelStoreHomeProduct;
import com.belranor.ling.model.UserAddress;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 确认订单 (one product, extra "product"): count, service address and time; creates the order on
 * the server (addOrder.html) and opens payment for it.
 */
public class StoreProductOrderSubmitActivity extends Activity {

    private ModelStoreHomeProduct product;
    private List<UserAddress> addressList = new ArrayList<UserAddress>();
    private UserAddress userAddress;
    private TextView tv_address_name, tv_address_address, tv_num, tv_time, tv_total_money;
    private int num = 1;
    /** Service time in epoch seconds, 0 = not chosen. */
    private long service_time = 0;
    private boolean submitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_product_order_submit);
        product = (ModelStoreHomeProduct) getIntent().getSerializableExtra("product");
        RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_address_name = (TextView) findViewById(R.id.tv_address_name);
        tv_address_address = (TextView) findViewById(R.id.tv_address_address);
        LinearLayout ll_address = (LinearLayout) findViewById(R.id.ll_address);
        ll_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAddress();
            }
        });
        TextView tv_store_name = (TextView) findViewById(R.id.tv_store_name);
        TextView tv_product_name = (TextView) findViewById(R.id.tv_product_name);
        TextView tv_price = (TextView) findViewById(R.id.tv_price);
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
        findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        showNum();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Addresses are read again on return from UserAddAddressActivity.
        findAddress();
    }

    /** The total is num * service price + the door fee once, as in the cart. */
    private void showNum() {
        tv_num.setText("" + num);
        if (product != null) {
            tv_total_money.setText("合计: ￥" + common.formatPrice(num * product.getService_price() + product.getDoor_price()));
        }
    }

    private void chooseTime() {
        final Calendar c = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                c.set(year, month, day);
                new TimePickerDialog(StoreProductOrderSubmitActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        c.set(Calendar.HOUR_OF_DAY, hour);
                        c.set(Calendar.MINUTE, minute);
                        c.set(Calendar.SECOND, 0);
                        service_time = c.getTimeInMillis() / 1000;
                        tv_time.setText(common.getTimeDay(service_time * 1000));
                    }
                }, c.get(Calendar.HOUR_OF_DAY), 0, true).show();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void findAddress() {
        OkGo.get(Constant.SERVER_HOST + "/mobile/order/findUserAddressMoren.html?key=" + Constant.key)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            UserAddress moren = new Gson().fromJson(new JSONObject(s).toString(), UserAddress.class);
                            if (userAddress == null && moren != null && moren.getAddress_name() != null) {
                                setAddress(moren);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        OkGo.get(Constant.SERVER_HOST + "/mobile/order/findUserAddressList.html?key=" + Constant.key)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        addressList.clear();
                        Gson gson = new Gson();
                        try {
                            JSONArray array = new JSONArray(s);
                            for (int i = 0; i < array.length(); i++) {
                                addressList.add(gson.fromJson(array.get(i).toString(), UserAddress.class));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void setAddress(UserAddress address) {
        userAddress = address;
        tv_address_name.setText(address.getAddress_name() + "  " + address.getAddress_phone());
        tv_address_address.setText(address.getAddress_address());
    }

    /** A list of the user's addresses, the last entry adds a new one. */
    private void chooseAddress() {
        String[] items = new String[addressList.size() + 1];
        for (int i = 0; i < addressList.size(); i++) {
            UserAddress a = addressList.get(i);
            items[i] = (a.getMoren() == 1 ? "[默认地址] " : "") + a.getAddress_name() + " " + a.getAddress_phone() + "\n" + a.getAddress_address();
        }
        items[addressList.size()] = "新增地址";
        new AlertDialog.Builder(this).setTitle("选择服务地址").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which < addressList.size()) {
                    setAddress(addressList.get(which));
                } else {
                    startActivity(new Intent(StoreProductOrderSubmitActivity.this, UserAddAddressActivity.class));
                }
            }
        }).show();
    }

    private void submit() {
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        if (product == null || submitting) {
            return;
        }
        if (userAddress == null) {
            Toast.makeText(this, "请先选择服务地址", Toast.LENGTH_SHORT).show();
            return;
        }
        if (service_time == 0) {
            Toast.makeText(this, "请选择服务时间", Toast.LENGTH_SHORT).show();
            return;
        }
        if (service_time < System.currentTimeMillis() / 1000) {
            Toast.makeText(this, "服务时间不能早于现在", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject json_model = new JSONObject();
        try {
            json_model.put("address_name", userAddress.getAddress_name());
            json_model.put("address_phone", userAddress.getAddress_phone());
            json_model.put("address_address", userAddress.getAddress_address());
            json_model.put("service_time", service_time);
            json_model.put("from_cart", 0);
            JSONObject p = new JSONObject();
            p.put("store_id", product.getStore_id());
            p.put("product_id", product.getProduct_id());
            p.put("product_num", num);
            json_model.put("product_list", new JSONArray().put(p));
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
                        submitting = false;
                        try {
                            JSONObject json = new JSONObject(s);
                            if (json.getInt("code") == 1) {
                                Intent pay = new Intent(StoreProductOrderSubmitActivity.this, DaiFuKuanSubmitActivity.class);
                                pay.putExtra("order_number", json.getString("order_number"));
                                pay.putExtra("store_id", product.getStore_id());
                                startActivity(pay);
                                finish();
                            } else {
                                Toast.makeText(StoreProductOrderSubmitActivity.this, json.optString("msg", "下单失败"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(StoreProductOrderSubmitActivity.this, "下单失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        submitting = false;
                        Toast.makeText(StoreProductOrderSubmitActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
