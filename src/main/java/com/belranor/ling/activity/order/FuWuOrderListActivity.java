/*
 * Loads the current user's service orders from the server and lists them, one row per order, each
 * with the store, its products, the amounts and two actions. onStart calls findFuWuList each time
 * the screen becomes visible; it replaces the shared list_fuwu field, and OrderFuWuListAdapter
 * reads that field directly. Each order row builds its own CartProductListAdapter for its
 * products, which reads the same field by the order's index. The refund button opens the refund
 * screen. The finish-service button first shows a confirmation dialog, then posts finishFuWu, and
 * opens the evaluation screen when the server reports success.
 */
package com.belranor.ling.activity.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.belranor.ling.R;
import com.belranor.ling.activity.store.MerchantProductAddActivity;
import com.belranor.ling.activity.store.MerchantProductCangkuActivity;
import com.belranor.ling.activity.store.MerchantProductCaozuoActivity;
import com.belranor.ling.activity.store.StoreHomeActivity;
import com.belranor.ling.activity.user.order.OrderDetailActivity;
import com.belranor.ling.activity.user.order.OrderPingJiaActivity;
import com.belranor.ling.activity.user.order.OrderTuiKuanActivity;
import com.belranor.ling.model.OrderProduct;
import com.belranor.ling.model.OrderResult;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomDialog;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能: 商家服务单
 */
public class FuWuOrderListActivity extends Activity implements
        View.OnClickListener {
    /**
     * Tapping this header finishes the activity; it is wired in onCreate.
     */
    private RelativeLayout back;
    /**
     * Shown only when at least one order was loaded; set to INVISIBLE for an empty result, so its
     * layout space is kept.
     */
    private LinearLayout ll_fuwu;
    private ListView lv_tab3_fuwu;
    /**
     * Owned by the activity and replaced on every successful load; both adapters index into it, so
     * it must be non-null before any adapter is created.
     */
    private List<OrderResult> list_fuwu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be looked up here, before onStart triggers the first load, because the
        // network callback uses lv_tab3_fuwu and ll_fuwu.
        setContentView(R.layout.user_order_fuwu_list);

        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ll_fuwu=(LinearLayout)findViewById(R.id.ll_fuwu);
        lv_tab3_fuwu=(ListView)findViewById(R.id.lv_tab3_fuwu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading in onStart refreshes the list whenever this screen becomes visible again. This
        // includes returning from the refund or evaluation screens opened from it.
        findFuWuList();
    }

    /**
     * 查询我的服务单
     */
    private void findFuWuList() {
        // A key of "-1" marks no logged-in user, as finishFuWu's login prompt shows. Here it skips
        // the request silently, so list_fuwu and the adapter are left unchanged.
        if ("-1".equals(Constant.key)) {
            return;
        }
        // Sends the key as a query parameter of a GET. The callback runs on the main thread and
        // may update views directly.
        OkGo.get(Constant.SERVER_HOST + "/mobile/order/findFuWuListByUid.html?key=" + Constant.key)
            .execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response)
                {
                    String result = s;
                    // A null or empty body leaves the previous list and adapter untouched, so a
                    // failed refresh keeps the old rows on screen.
                    if ((result != null) && !result.equals("")) {

                        // Each load builds a fresh list. A notifyDataSetChanged on the existing
                        // adapter is still enough, because the adapter reads the list_fuwu field
                        // rather than holding its own reference.
                        list_fuwu = new ArrayList<OrderResult>();
                        Gson gson = new Gson();
                        try {
                            JSONObject jo = new JSONObject(result);
                            // The response must carry the orders under "list_fuwu". Each element
                            // is re-serialised and mapped to OrderResult by Gson.
                            JSONArray array_list_fabu = jo.getJSONArray("list_fuwu");

                            if (list_fuwu == null) {
                                list_fuwu = new ArrayList<OrderResult>();
                            }
                            list_fuwu.clear();
                            for (int i = 0; i < array_list_fabu.length(); i++) {
                                OrderResult fabuModel = gson.fromJson(array_list_fabu.get(i).toString(), OrderResult.class);
                                list_fuwu.add(fabuModel);
                            }
                        } catch (JSONException e) {
                            // On a parse error the rows parsed so far stay in the new list, and
                            // the adapter is still created or refreshed below.
                            e.printStackTrace();
                        }
                        // The adapter is created and attached once, on the first successful load.
                        // Later loads only notify it.
                        if (orderFuWuListAdapter == null) {
                            orderFuWuListAdapter = new OrderFuWuListAdapter();
                            lv_tab3_fuwu.setAdapter(orderFuWuListAdapter);
                        } else {
                            orderFuWuListAdapter.notifyDataSetChanged();
                        }
                        if (list_fuwu.size() == 0) {
                            ll_fuwu.setVisibility(View.INVISIBLE);
                        } else {
                            ll_fuwu.setVisibility(View.VISIBLE);
                        }
                    }
                }

            // Network failures fall through to the library default, so the list is not changed.
            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Stays null until the first non-empty response, which is why findFuWuList checks it before
     * notifying.
     */
    private OrderFuWuListAdapter orderFuWuListAdapter;

    class OrderFuWuListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Accumulates measured product-row heights from every getView call; getSmallHeight exposes
         * the running total.
         */
        private int smallHeight;

        public OrderFuWuListAdapter() {
            this.mInflater = LayoutInflater.from(FuWuOrderListActivity.this);
        }

        @Override
        public int getCount() {
            // Read on every layout, so the count always follows the latest list_fuwu.
            return list_fuwu.size();
        }

        public int getSmallHeight() {
            return smallHeight;
        }

        @Override
        public OrderResult getItem(int position) {
            return list_fuwu.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.tab3_order_fuwu_item, null);
            }
            RelativeLayout rl_store_enter = (RelativeLayout) convertView.findViewById(R.id.rl_store_enter_daifu);
            TextView store_name = (TextView) convertView.findViewById(R.id.tv_store_name_daifu);
            ListView lv_product_list = (ListView) convertView.findViewById(R.id.lv_cart_product_daifu);
            TextView tv_total_money = (TextView) convertView.findViewById(R.id.tv_total_money);
            TextView tv_pay_money = (TextView) convertView.findViewById(R.id.tv_pay_money);
            TextView tv_total_text = (TextView) convertView.findViewById(R.id.tv_total_text);

            TextView tv_close = (TextView) convertView.findViewById(R.id.tv_close);
            TextView tv_pay = (TextView) convertView.findViewById(R.id.tv_pay);
            ImageView img_store_type_daifu = (ImageView) convertView.findViewById(R.id.img_store_type_daifu);

            final OrderResult model = list_fuwu.get(position);

            store_name.setText(model.getStore().getStore_name());
            // Only a certification value of 2 sets the enterprise icon; any other value sets the
            // individual icon.
            if (model.getStore().getCertification() == 2) {
                img_store_type_daifu.setImageResource(R.mipmap.icn_qiye);
            } else {
                img_store_type_daifu.setImageResource(R.mipmap.icn_geti);
            }
            // The nested adapter gets the order's index, not its product list, so it re-reads
            // list_fuwu whenever it is queried.
            CartProductListAdapter cartProductListAdapter = new CartProductListAdapter(position);
            lv_product_list.setAdapter(cartProductListAdapter);
            // A tap on any product row opens the detail screen for the whole order; the product's
            // own position is ignored.
            lv_product_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent i = new Intent(FuWuOrderListActivity.this, OrderDetailActivity.class);
                    i.putExtra("orderResult", model);
                    startActivity(i);
                }
            });
            common.setListViewHeightBasedOnChildren(lv_product_list);
            // Each product row is inflated fresh and measured with unspecified size specs (0, 0).
            // For example, three rows measuring 80 px each add 240 to smallHeight.
            for (int s = 0; s < cartProductListAdapter.getCount(); s++) {
                // 获取ListView的每一个子Item布局
                View listItem = cartProductListAdapter.getView(s, null, lv_product_list);
                // 测量Item的高度
                listItem.measure(0, 0);
                smallHeight += listItem.getMeasuredHeight();
            }
            model.getProduct_list();

            // The displayed total is the order total minus the red-packet discount. For example, a
            // total of 100 with a red packet of 15 shows formatPrice(85), and the line below reads
            // the discount of 15.
            tv_total_money.setText(common.formatPrice(model.getOrder().getTotal_price() - model.getOrder().getRedpacket_money()));
            if (model.getOrder().getRedpacket_money() > 0) {
                tv_total_text.setText("(已优惠" + common.formatPrice(model.getOrder().getRedpacket_money()) + "元)");
            } else {
                tv_total_text.setText("");
            }

            // The paid amount comes from its own order field and is not derived from the total
            // shown above.
            tv_pay_money.setText(common.formatPrice(model.getOrder().getPay_money()));

            rl_store_enter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(FuWuOrderListActivity.this, StoreHomeActivity.class);
                    // Only the store id is passed, so the store screen must load the store itself.
                    i.putExtra("store_id", model.getStore().getId());
                    startActivity(i);
                }
            });
            // The left button is always relabelled as a refund action and passes the whole
            // OrderResult to the refund screen.
            tv_close.setText("退款");
            tv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //申请退款
                    Intent intent = new Intent(FuWuOrderListActivity.this, OrderTuiKuanActivity.class);
                    intent.putExtra("orderResult", model);
                    startActivity(intent);
                }
            });
            /**
             * 完成服务
             */
            tv_pay.setText("完成服务");
            // Completion goes through a confirmation dialog instead of posting directly, because
            // the dialog's title says refunds are no longer possible afterwards.
            tv_pay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ShowDialogFinishOrder(model);
                }
            });
            return convertView;
        }

        /**
         * 商品列表
         */
        class CartProductListAdapter extends BaseAdapter {
            private LayoutInflater mInflater;
            /**
             * Index into list_fuwu of the order whose products this adapter shows; it is fixed
             * when the adapter is built per row.
             */
            private int cartPostion = 0;

            public CartProductListAdapter(int cartPostion) {
                this.mInflater = LayoutInflater.from(FuWuOrderListActivity.this);
                this.cartPostion = cartPostion;
            }

            @Override
            public int getCount() {
                // Re-reads the product list on each call instead of caching it, so it reflects
                // whatever list_fuwu holds at that moment.
                List<OrderProduct> product_list = list_fuwu.get(cartPostion).getProduct_list();
                return product_list.size();
            }

            @Override
            public OrderProduct getItem(int position) {
                final List<OrderProduct> product_list = list_fuwu.get(cartPostion).getProduct_list();
                return product_list.get(position);
            }

            @Override
            public long getItemId(int arg0) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Rows are recycled like the outer list's rows. The door-fee text is only set when
                // the fee is positive.
                if (convertView == null) {
                    convertView = mInflater
                            .inflate(R.layout.tab3_order_daifu_listitem, null);
                }
                TextView product_name = (TextView) convertView.findViewById(R.id.product_name);
                TextView product_new_price = (TextView) convertView.findViewById(R.id.product_new_price);
                TextView product_door_price = (TextView) convertView.findViewById(R.id.product_door_price);
                ImageView img_product_pic1 = (ImageView) convertView.findViewById(R.id.img_product_pic1);
                TextView tv_cart_num = (TextView) convertView.findViewById(R.id.tv_cart_num);

                final OrderProduct model = list_fuwu.get(cartPostion).getProduct_list().get(position);

                product_name.setText(model.getProduct().getProduct_name());

                // The service price is shown as the raw double text, not through
                // common.formatPrice as the order totals are.
                product_new_price.setText("" + model.getProduct().getService_price());
                if (model.getProduct().getDoor_price() > 0.0) {
                    product_door_price.setText("上门费:" + model.getProduct().getDoor_price());
                }
                // Quantity is shown with an "x" prefix, for example "x2" for two units.
                tv_cart_num.setText("x" + list_fuwu.get(cartPostion).getProduct_list().get(position).getProduct_num());
                // The picture path from the product is appended to the file host, and Picasso
                // loads it asynchronously into the row's image view.
                Picasso.with(FuWuOrderListActivity.this)
                        .load(Constant.SERVER_FILE_HOST + list_fuwu.get(cartPostion).getProduct_list().get(position).getProduct().getPic1())
                        .into(img_product_pic1);
                return convertView;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id to open the product warehouse, more-operations or
        // add-product screens; other ids are ignored.
        switch (v.getId()) {
            case R.id.tv_cangku:
                // 商品仓库
                Intent intent = new Intent(FuWuOrderListActivity.this, MerchantProductCangkuActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_morecaozuo:
                // 更多操作
                Intent intent1 = new Intent(FuWuOrderListActivity.this, MerchantProductCaozuoActivity.class);
                startActivity(intent1);
                break;
            case R.id.tv_addproduct:
                // 添加商品
                Intent intent2 = new Intent(FuWuOrderListActivity.this, MerchantProductAddActivity.class);
                startActivity(intent2);
                break;
            default:
                break;
        }
    }


    /**
     * 完成服务
     */
    private void finishFuWu(final OrderResult orderResult) {
        // Unlike the list load, a missing login here is reported to the user before returning.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(FuWuOrderListActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // Tagged with the activity, and posts the key and the order number as form parameters.
        PostRequest request = OkGo.post(Constant.SERVER_HOST + "/mobile/order/finishFuWu.html")
                .tag(this)
                .params("key", Constant.key)
                .params("order_number", orderResult.getOrder().getOrder_number());
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Only a response code of 1 counts as success; any other code shows the
                    // server's msg and stays on this screen.
                    if (jsonObject.getInt("code") != 1) {
                        Toast.makeText(FuWuOrderListActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // After success the evaluation screen opens with the same order. Returning here
                // triggers onStart, which reloads the list.
                Intent intent = new Intent(FuWuOrderListActivity.this, OrderPingJiaActivity.class);
                intent.putExtra("orderResult", orderResult);
                startActivity(intent);
            }

            @Override
            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

            }
        });
    }

    /**
     * Builds the confirmation for finishing a service order.
     */
    private void ShowDialogFinishOrder(final OrderResult model) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("完成服务后不可退款");
        builder.setMessage(" ");
        builder.setPositiveButton("完成服务", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The request starts before the dialog is dismissed; its result arrives later
                // through finishFuWu's callback.
                finishFuWu(model);
                dialog.dismiss();
            }
        });
        // Cancel only dismisses the dialog, and no request is sent.
        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

}
