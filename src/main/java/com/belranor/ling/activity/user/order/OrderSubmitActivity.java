package com.belranor.ling.activity.user.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belranor.ling.R;
import com.belranor.ling.activity.user.address.UserAddAddressActivity;
import com.belranor.ling.model.UserAddress;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 确认订单 screens: the service address (loaded, picked or added), creating the order on the server
 * (addOrder.html) and opening payment for it. Subclasses show the products, check and build the order.
 */
public abstract class OrderSubmitActivity extends Activity {

    private List<UserAddress> addressList = new ArrayList<UserAddress>();
    private UserAddress userAddress;
    private TextView tv_address_name, tv_address_address;
    private boolean submitting = false;

    /** Checks before the order is built; the subclass calls checkAddress() where its check comes. */
    protected abstract boolean checkOrder();

    /** Puts service_time, from_cart and product_list into the order. */
    protected abstract void putOrder(JSONObject json_model) throws JSONException;

    /** The store the payment screen is opened for. */
    protected abstract int storeId();

    /** After the order is created, before payment opens. */
    protected void onOrdered() {
    }

    /** Binds back, address and submit views of the layout just set. */
    protected void bindOrderViews() {
        findViewById(R.id.rl_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_address_name = (TextView) findViewById(R.id.tv_address_name);
        tv_address_address = (TextView) findViewById(R.id.tv_address_address);
        findViewById(R.id.ll_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAddress();
            }
        });
        findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Addresses are read again on return from UserAddAddressActivity.
        findAddress();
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
                    startActivity(new Intent(OrderSubmitActivity.this, UserAddAddressActivity.class));
                }
            }
        }).show();
    }

    protected boolean checkAddress() {
        if (userAddress == null) {
            Toast.makeText(this, "请先选择服务地址", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void submit() {
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        if (submitting || !checkOrder()) {
            return;
        }
        final int store_id;
        JSONObject json_model = new JSONObject();
        try {
            json_model.put("address_name", userAddress.getAddress_name());
            json_model.put("address_phone", userAddress.getAddress_phone());
            json_model.put("address_address", userAddress.getAddress_address());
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
                                Toast.makeText(OrderSubmitActivity.this, json.optString("msg", "下单失败"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(OrderSubmitActivity.this, "下单失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        submitting = false;
                        Toast.makeText(OrderSubmitActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
