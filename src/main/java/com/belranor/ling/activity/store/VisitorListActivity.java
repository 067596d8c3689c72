/*
 * Shows a store's order list fetched from the server, one row per order with a nested list of that
 * order's products, and lets the merchant agree to or refuse a refund on rows in status 5.
 * onCreate binds the views and calls findServerStoreOrderList, whose callback refills list_shouhou
 * and then attaches or refreshes the adapter and resizes the ListView. The outer adapter and every
 * nested CartProductListAdapter read that same list by position. Rows wire a chat opener and, for
 * status 5, the two dialog methods; each dialog posts the decision and reloads the list through
 * the same fetch on success.
 */
package com.belranor.ling.activity.store;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.eventbus.EventBus;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.mingle.widget.LoadingView;
import com.belranor.ling.R;
import com.belranor.ling.activity.user.order.OrderDetailActivity;
import com.belranor.ling.chat.activity.ChatActivity;
import com.belranor.ling.chat.entity.Event;
import com.belranor.ling.chat.entity.EventType;
import com.belranor.ling.model.OrderProduct;
import com.belranor.ling.model.OrderResult;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomDialog;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorListActivity extends Activity implements View.OnClickListener{

    /**
     * Created on the first non-empty response, then cleared and refilled in place on each later
     * one. Both adapters index into it by position, so its size must not change while a row is
     * being bound.
     */
    private List<OrderResult> list_shouhou;

    DecimalFormat df;

    private RelativeLayout back;
    private ListView lv_list;
    private LoadingView loadingView;
    /**
     * Built on the first non-empty result and kept; later non-empty results only notify it.
     */
    private OrderShouHouListAdapter adapter;
    /**
     * Empty-list hint, made visible when a response parses to zero orders.
     */
    private  TextView text1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_order_waitpay_list);
        df = new DecimalFormat("0.00");
        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        text1 = (TextView)findViewById(R.id.text1);
        loadingView = (LoadingView) findViewById(R.id.loadView);
        lv_list = (ListView) findViewById(R.id.lv_list);
        // The fetch is started here and from the two refund dialogs' success callbacks. The empty
        // lifecycle overrides below do not repeat it, so returning to this screen shows the last
        // loaded rows.
        findServerStoreOrderList();
    }

    /**
     * 服务器查询:服务订单列表
     */
    private void findServerStoreOrderList() {
        // GET request with the key and the current store's id in the query string. The body is
        // parsed below as a JSON array of order objects.
        OkGo.get(Constant.SERVER_HOST + "/mobile/store/findStoreOrderTuiKuanList.html?key="+ Constant.key + "&store_id=" + Store.getInstance().getId())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        // The spinner is hidden before the body is checked, so a null or empty
                        // body leaves text1 and the list exactly as they were.
                        loadingView.setVisibility(View.GONE);
                        LogUtils.d("findServerStoreOrderList s:" + s);
                        if(s != null && !s.equals("")){
                            if(list_shouhou == null){
                                list_shouhou = new ArrayList<OrderResult>();
                            }
                            // Clearing before parsing means a JSONException partway through keeps
                            // only the orders parsed before it, possibly none. The zero case then
                            // takes the empty-hint branch below.
                            list_shouhou.clear();

                            try {
                                JSONArray jsonArray = new JSONArray(s);
                                for (int i=0;i<jsonArray.length();i++){
                                    // Each array element is turned back into its JSON text with
                                    // getString and mapped by Gson onto an OrderResult.
                                    list_shouhou.add(new Gson().fromJson(jsonArray.getString(i),OrderResult.class));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // With no rows, text1 is shown as the empty hint. The adapter is
                            // not created in that case, but an attached one is notified.
                            if (list_shouhou.size() == 0){
                                text1.setVisibility(View.VISIBLE);
                                if(adapter != null){
                                    adapter.notifyDataSetChanged();
                                }
                            }else {
                                text1.setVisibility(View.INVISIBLE);
                                if(adapter == null){
                                    adapter = new OrderShouHouListAdapter();
                                    lv_list.setAdapter(adapter);
                                    // The ListView is given a fixed height covering every row, so
                                    // the height is recomputed after attaching and again after
                                    // each refresh.
                                    updateListHeight();
                                }else{
                                    adapter.notifyDataSetChanged();
                                    updateListHeight();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // Only the superclass handler runs, so after a failed request the loading
                        // view stays shown and the list keeps its previous rows.
                        super.onError(call, response, e);
                    }
                });
    }

    /**
     * 计算订单列表高度
     */
    private void updateListHeight() {
        // Sums the measured height of every row, built fresh through the adapter, then adds the
        // dividers and 20 px of padding. It is only reached from the non-empty branch, so getCount
        // is at least 1 and the divider term is never negative.
        int totalHeight = 0;
        // 获取高度
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as convertView binds a brand-new row. That reruns the row's full
            // getView, including its nested product measuring, once per row on every resize.
            View listItem = adapter.getView(i, null, lv_list);
            // 计算子项View的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = lv_list.getLayoutParams();
        // For example, three rows of 200 px with 1 px dividers give 600 + 1 * 2 + 20 = 622 px.
        params.height = totalHeight + (lv_list.getDividerHeight() * (adapter.getCount() - 1))+20;
        lv_list.setLayoutParams(params);
    }

    /**
     * This and the other lifecycle overrides below only call through to Activity.
     */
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
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        // Maps the three view ids to the product add, operation and warehouse screens. Any other
        // id does nothing.
        switch (view.getId()) {

            case R.id.tv_addproduct:
                Intent intent1 = new Intent(this,MerchantProductAddActivity.class);
                startActivity(intent1);
            break;
            case R.id.tv_morecaozuo:
                Intent intent2 = new Intent(this,MerchantProductCaozuoActivity.class);
                startActivity(intent2);
                break;
            case R.id.tv_cangku:
                Intent intent3 = new Intent(this,MerchantProductCangkuActivity.class);
                startActivity(intent3);
                break;
        }
    }


    /**
     * One row per order in list_shouhou. Each row hosts its own ListView listing that order's
     * products.
     */
    class OrderShouHouListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public OrderShouHouListAdapter() {
            mInflater = LayoutInflater.from(VisitorListActivity.this);
        }
        @Override
        public int getCount() {
            return list_shouhou.size();
        }

        /**
         * Returns the running total kept in smallHeight.
         */
        public int getSmallHeight() {
            return smallHeight;
        }

        /**
         * Increased by the measured height of every product row each time getView runs, and read
         * only through getSmallHeight.
         */
        private int smallHeight;
        @Override
        public OrderResult getItem(int i) {
            return list_shouhou.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so only the position identifies a row.
            return 0;
        }
        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                // A recycled row keeps the texts set for its previous order unless the branches
                // below overwrite them.
                convertView = mInflater.inflate(R.layout.merchant_order_item, null);
            }
            RelativeLayout rl_store_enter = (RelativeLayout)convertView.findViewById(R.id.rl_store_enter);
            //商家名字
            TextView store_name = (TextView) convertView.findViewById(R.id.tv_store_name);
            //创建时间
            TextView tv_create_time = (TextView) convertView.findViewById(R.id.tv_create_time);
            //购物车列表
            ListView lv_product_list = (ListView) convertView.findViewById(R.id.lv_cart_product);
            //合计价格
            TextView store_total_price = (TextView) convertView.findViewById(R.id.tv_total_price);
            //需付款
            TextView tv_pay_money = (TextView) convertView.findViewById(R.id.tv_pay_money);

            TextView tv_pay = (TextView)convertView.findViewById(R.id.tv_pay);
            TextView tv_close = (TextView)convertView.findViewById(R.id.tv_close);
            // The order is read by position, so model.getUser() and model.getOrder() must be
            // non-null for every order the server returns.
            final OrderResult model = list_shouhou.get(i);

            store_name.setText(model.getUser().getNick());

            // A new nested adapter is made per bind, keyed by position i, so it reads this same
            // order's product_list.
            CartProductListAdapter cartProductListAdapter = new CartProductListAdapter(i);
            lv_product_list.setAdapter(cartProductListAdapter);
            // Tapping any product opens the detail screen for the whole order. The OrderResult is
            // passed as an intent extra, which requires it to be Serializable or Parcelable.
            lv_product_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent i = new Intent(VisitorListActivity.this,OrderDetailActivity.class);
                    i.putExtra("orderResult",model);
                    startActivity(i);
                }
            });
            common.setListViewHeightBasedOnChildren(lv_product_list);
            // Each product row is built fresh and measured unconstrained. Its height is added to
            // smallHeight and not used in this method.
            for (int j= 0;j<cartProductListAdapter.getCount();j++){
                View listItem = cartProductListAdapter.getView(j, null, lv_product_list);
                // 计算子项View的宽高
                listItem.measure(0, 0);
                // 统计所有子项的总高度
                smallHeight += listItem.getMeasuredHeight();
            }

            // The total is the goods price plus freight, so 98.5 + 10 prints as ￥108.50. The
            // amount actually paid is printed separately on the next line.
            store_total_price.setText("￥"+df.format(model.getOrder().getTotal_price() + model.getOrder().getFreight()));

            tv_pay_money.setText("￥"+df.format(model.getOrder().getPay_money()));
            // create_time is multiplied by 1000L, so the long multiply cannot overflow int. Any
            // value above 2,147,483 would overflow if multiplied as an int.
            tv_create_time.setText(common.getTimeDay(model.getOrder().getCreate_time() * 1000L));

            // Tapping the header opens a chat with the order's user, addressed by their chat
            // username under the app key.
            rl_store_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("conv_title", model.getUser().getNick());
                    String targetId = model.getUser().getJiguang_username();
                    intent.putExtra("targetId", targetId);
                    intent.putExtra("targetAppKey", Constant.APP_KEY);
                    intent.setClass(VisitorListActivity.this, ChatActivity.class);
                    // Reuses an existing single conversation with that user, or creates one. A new
                    // conversation is announced on the event bus with a createConversation event.
                    Conversation conv = JMessageClient.getSingleConversation(targetId, Constant.APP_KEY);
                    if (null == conv) {
                        conv = Conversation.createSingleConversation(targetId, Constant.APP_KEY);
                        EventBus.getDefault().post(new Event.Builder()
                                .setType(EventType.createConversation)
                                .setConversation(conv)
                                .build());
                    }
                    // The target's UserInfo is tagged with the user's id and type "0" before
                    // ChatActivity starts, so the extras are in place when the chat opens.
                    UserInfo userInfo = (UserInfo) conv.getTargetInfo();
                    userInfo.setUserExtras("chat_object_id", model.getUser().getId()+"");
                    userInfo.setUserExtras("chat_object_type", "0");
                    startActivity(intent);
                }
            });

            int status = model.getOrder().getOrder_status();
            // Both buttons are made visible and stripped of listeners first, because a recycled
            // row may carry a hidden button or a refund listener from its previous order. A status
            // matching none of the branches keeps both buttons visible and unclickable.
            tv_pay.setVisibility(View.VISIBLE);
            tv_close.setVisibility(View.VISIBLE);
            tv_pay.setOnClickListener(null);
            tv_close.setOnClickListener(null);
            if (status == 1){
                tv_close.setText("交易完成");
                tv_pay.setVisibility(View.GONE);
            }else if (status == 6){
                tv_close.setText("退款成功");
                tv_pay.setVisibility(View.GONE);
            }else if (status == 5){
                tv_pay.setText("同意退款");
                tv_pay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShowDialogAgreeTuiKuan(model);
                    }
                });
                tv_close.setText("拒绝退款");
                tv_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShowDialogRefuseTuiKuan(model);
                    }
                });
            }else if (status == 3){
                tv_close.setVisibility(View.GONE);
                tv_pay.setText("待评价");
            }else if (status == 2){
                tv_close.setVisibility(View.GONE);
                tv_pay.setText("服务中");
            }
            return convertView;
        }

        /**
         * Lists the products of the order at cartPostion in list_shouhou.
         */
        class CartProductListAdapter extends BaseAdapter {
            private LayoutInflater mInflater;
            private int cartPostion = 0;

            public CartProductListAdapter(int i) {
                mInflater = LayoutInflater.from(VisitorListActivity.this);
                cartPostion = i;
            }

            @Override
            public int getCount() {
                // Looks the order up in list_shouhou on every call instead of holding it, so it
                // follows whatever the list holds at that position.
                return list_shouhou.get(cartPostion).getProduct_list().size();
            }

            @Override
            public OrderProduct getItem(int i) {
                return list_shouhou.get(cartPostion).getProduct_list().get(i);
            }

            @Override
            public long getItemId(int i) {

                return 0;
            }

            @Override
            public View getView(final int i, View convertView, ViewGroup viewGroup) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.tab3_order_daifu_listitem, null);
                }

                TextView product_name = (TextView) convertView.findViewById(R.id.product_name);
                TextView product_new_price = (TextView) convertView.findViewById(R.id.product_new_price);
                TextView product_door_price = (TextView) convertView.findViewById(R.id.product_door_price);

                ImageView img_product_pic1 = (ImageView) convertView.findViewById(R.id.img_product_pic1);

                TextView tv_cart_num = (TextView) convertView.findViewById(R.id.tv_cart_num);
                final OrderProduct model = list_shouhou.get(cartPostion).getProduct_list().get(i);
                product_name.setText(model.getProduct().getProduct_name());
                product_new_price.setText(model.getProduct().getService_price() + "");
                // The door-price text is written only when the price is above zero; otherwise the
                // view is left untouched.
                if (model.getProduct().getDoor_price() > 0.00){
                    product_door_price.setText("上门费:"+ model.getProduct().getDoor_price());
                }
                tv_cart_num.setText("x"+list_shouhou.get(cartPostion).getProduct_list().get(i).getProduct_num());

                // The image URL is the file host joined with the product's pic1 path, and Picasso
                // loads it into the view asynchronously.
                Picasso.with(VisitorListActivity.this).load(Constant.SERVER_FILE_HOST + list_shouhou.get(cartPostion).getProduct_list().get(i).getProduct().getPic1()).into(img_product_pic1);
                return convertView;
            }
        }
    }

    /**
     * After confirmation, posts the order number, status "refuse_tuikuan" and key. A reply with
     * code -1 has its msg toasted, and the list is reloaded after every successful response,
     * whatever it contains.
     */
    private void ShowDialogRefuseTuiKuan(final OrderResult model) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("拒绝退款");
        builder.setMessage("拒绝退款后，如果用户举报，经查实后会对店铺进行相应处罚");
        builder.setPositiveButton("拒绝退款",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The request tag is this click-listener instance, not the activity.
                        OkGo.<String>post(Constant.SERVER_HOST + "/mobile/order/updateOrderTuiKuan.html")
                                .tag(this)
                                .params("order_number", model.getOrder().getOrder_number(), new boolean[0])
                                .params("status", "refuse_tuikuan", new boolean[0])
                                .params("key",Constant.key,new boolean[0])
                                .execute(new StringCallback() {
                                    @Override
                                    public void onSuccess(String s, Call call, Response response) {
                                        if (s != null) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(s);
                                                // A reply without msg or code throws here. The
                                                // exception is caught, so the reload below still
                                                // runs.
                                                String msg = jsonObject.getString("msg");
                                                if (msg != null && jsonObject.getInt("code") == -1){
                                                    Toast.makeText(VisitorListActivity.this,msg,Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        findServerStoreOrderList();
                                    }

                                    @Override
                                    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                                    }
                                });
                        // The dialog closes as soon as the request is queued, without waiting for
                        // the reply.
                        dialog.dismiss();

                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * After confirmation, posts the order number, status "agree_tuikuan" and key. The reply body
     * is ignored, and only a successful response triggers a reload of the list.
     */
    private void ShowDialogAgreeTuiKuan(final OrderResult model) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("确认退款");
        builder.setMessage("同意退款后金额将退回到用户钱包");
        builder.setPositiveButton("同意退款",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        OkGo.<String>post(Constant.SERVER_HOST + "/mobile/order/updateOrderTuiKuan.html")
                                .tag(this)
                                .params("order_number", model.getOrder().getOrder_number(), new boolean[0])
                                .params("status", "agree_tuikuan", new boolean[0])
                                .params("key",Constant.key,new boolean[0])
                                .execute(new StringCallback() {
                                    @Override
                                    public void onSuccess(String s, Call call, Response response) {
                                        findServerStoreOrderList();
                                    }

                                    @Override
                                    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                                    }
                                });
                        // Closes right after queuing the request, as in the refuse dialog.
                        dialog.dismiss();

                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
}
