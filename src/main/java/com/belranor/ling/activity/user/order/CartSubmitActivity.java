package com.belranor.ling.activity.user.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belranor.ling.R;
import com.belranor.ling.activity.user.address.UserAddAddressActivity;
import com.belranor.ling.model.Cart;
import com.belranor.ling.model.CartResult;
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
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 确认订单 (from the cart): shows the cart and its total, takes a service address, creates the
 * orders on the server (addOrder.html) and opens payment for them.
 */
public class CartSubmitActivity extends Activity {

    private List<CartResult> list_cart = new ArrayList<CartResult>();
    private List<UserAddress> addressList = new ArrayList<UserAddress>();
    private UserAddress userAddress;
    private ArrayAdapter<String> adapter;
    private TextView tv_total_money, tv_address_name, tv_address_address;
    private boolean submitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_submit);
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
        ListView lv_list = (ListView) findViewById(R.id.lv_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        lv_list.setAdapter(adapter);
        tv_total_money = (TextView) findViewById(R.id.tv_total_money);
        TextView tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        freshCartList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Addresses are read again on return from UserAddAddressActivity.
        findAddress();
    }

    private void freshCartList() {
        OkGo.get(Constant.SERVER_HOST + "/mobile/order/findCartListByUid.html?key=" + Constant.key)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        list_cart.clear();
                        Gson gson = new Gson();
                        try {
                            JSONArray array = new JSONObject(s).getJSONArray("list_cart");
                            for (int i = 0; i < array.length(); i++) {
                                list_cart.add(gson.fromJson(array.get(i).toString(), CartResult.class));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showCart();
                    }
                });
    }

    /** One row per product; the total is, like the cart's, num * service price + door fee. */
    private void showCart() {
        adapter.clear();
        double total = 0;
        for (CartResult result : list_cart) {
            for (Cart cart : result.getProduct_list()) {
                double money = cart.getCart_num() * cart.getProduct().getService_price() + cart.getProduct().getDoor_price();
                total += money;
                adapter.add("[" + result.getStore().getStore_name() + "] " + cart.getProduct().getProduct_name()
                        + " x" + cart.getCart_num() + "   ￥" + common.formatPrice(money)
                        + " (含上门费" + common.formatPrice(cart.getProduct().getDoor_price()) + ")");
            }
        }
        adapter.notifyDataSetChanged();
        tv_total_money.setText("合计: ￥" + common.formatPrice(total));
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
                    startActivity(new Intent(CartSubmitActivity.this, UserAddAddressActivity.class));
                }
            }
        }).show();
    }

    private void submit() {
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        if (list_cart.size() == 0) {
            Toast.makeText(this, "购物车没有商品", Toast.LENGTH_SHORT).show();
            return;
        }
        if (userAddress == null) {
            Toast.makeText(this, "请先选择服务地址", Toast.LENGTH_SHORT).show();
            return;
        }
        if (submitting) {
            return;
        }
        final int store_id;
        JSONObject json_model = new JSONObject();
        try {
            json_model.put("address_name", userAddress.getAddress_name());
            json_model.put("address_phone", userAddress.getAddress_phone());
            json_model.put("address_address", userAddress.getAddress_address());
            json_model.put("service_time", 0);
            json_model.put("from_cart", 1);
            JSONArray products = new JSONArray();
            for (CartResult result : list_cart) {
                for (Cart cart : result.getProduct_list()) {
                    JSONObject p = new JSONObject();
                    p.put("store_id", result.getStore().getId());
                    p.put("product_id", cart.getProduct_id());
                    p.put("product_num", cart.getCart_num());
                    products.put(p);
                }
            }
            json_model.put("product_list", products);
            store_id = list_cart.get(0).getStore().getId();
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
                                // The ordered products have left the cart.
                                sendBroadcast(new Intent("freshCartList"));
                                Intent pay = new Intent(CartSubmitActivity.this, DaiFuKuanSubmitActivity.class);
                                pay.putExtra("order_number", json.getString("order_number"));
                                pay.putExtra("store_id", store_id);
                                startActivity(pay);
                                finish();
                            } else {
                                Toast.makeText(CartSubmitActivity.this, json.optString("msg", "下单失败"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(CartSubmitActivity.this, "下单失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        submitting = false;
                        Toast.makeText(CartSubmitActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
