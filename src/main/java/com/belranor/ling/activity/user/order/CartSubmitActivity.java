/*
 * Confirms a cart checkout. onCreate sets the layout, calls bindOrderViews, then fetches the cart
 * from findCartListByUid.html and lists one row per product with a total. The base
 * OrderSubmitActivity drives submission: it calls checkOrder, then putOrder to copy every cart
 * line into product_list, then storeId to choose the store for payment. After the server accepts
 * the order, onOrdered broadcasts freshCartList. All of these read the list_cart field.
 */
package com.belranor.ling.activity.user.order;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belranor.ling.R;
import com.belranor.ling.model.Cart;
import com.belranor.ling.model.CartResult;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.common;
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
 * 确认订单 (from the cart): shows the cart and its total, creates the orders on the server
 * (addOrder.html) and opens payment for them.
 */
public class CartSubmitActivity extends OrderSubmitActivity {

    private List<CartResult> list_cart = new ArrayList<CartResult>();
    private ArrayAdapter<String> adapter;
    private TextView tv_total_money;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before bindOrderViews, which looks up rl_goback and tv_submit in this layout.
        setContentView(R.layout.activity_cart_submit);
        bindOrderViews();
        ListView lv_list = (ListView) findViewById(R.id.lv_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        lv_list.setAdapter(adapter);
        tv_total_money = (TextView) findViewById(R.id.tv_total_money);
        freshCartList();
    }

    private void freshCartList() {
        OkGo.get(Constant.SERVER_HOST + "/mobile/order/findCartListByUid.html?key=" + Constant.key)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        // Cleared before parsing the list_cart array. A failure partway through
                        // keeps only the groups read before it.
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
                        // Called even when parsing failed, so an unusable response shows an empty
                        // list and a total of 0.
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
                // The door fee is added once per cart line, not once per unit; for example, 2 ×
                // 50.0 + 10.0 gives 110.0.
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

    @Override
    protected boolean checkOrder() {
        // Also triggers while the fetch has not finished or after it failed, because list_cart is
        // then empty.
        if (list_cart.size() == 0) {
            Toast.makeText(this, "购物车没有商品", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void putOrder(JSONObject json_model) throws JSONException {
        // Cart orders send a service_time of 0 and a from_cart of 1. Each product entry carries
        // its own store_id, so lines from several stores go into a single request.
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
    }

    @Override
    protected int storeId() {
        // submit calls checkOrder first, so list_cart has at least one group here. Only the first
        // group's store id is passed to payment.
        return list_cart.get(0).getStore().getId();
    }

    /** The ordered products have left the cart. */
    @Override
    protected void onOrdered() {
        sendBroadcast(new Intent("freshCartList"));
    }
}
