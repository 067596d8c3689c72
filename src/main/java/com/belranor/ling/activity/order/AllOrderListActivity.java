/*
 * Shows all orders for the current key as a list. The list is fetched from the server's
 * findAllOrderListByUid endpoint each time the activity starts, and Gson turns each entry into an
 * OrderResult row. An outer adapter draws one row per order, and each row has a nested adapter
 * that lists that order's products by looking back into the shared list_shouhou field by position.
 * The buttons in a row depend on the order status and either open other screens or send POST
 * requests to close the order, finish the service or cancel a refund. After a successful close or
 * refund cancel, the list is fetched again, cleared and refilled in place before the adapter is
 * notified.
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

public class AllOrderListActivity extends Activity implements View.OnClickListener{

    private RelativeLayout back;
    /**
     * Shared by both adapters. It is cleared and refilled rather than reassigned, so adapters
     * created earlier keep reading current data. It stays null until the first non-empty response
     * arrives.
     */
    private List<OrderResult> list_shouhou;
    /**
     * Created on the first successful fetch; later fetches only notify it.
     */
    private OrderShouHouListAdapter orderShouHouListAdapter;
    private ListView lv_tab3_shouhou;
    /**
     * Container that is shown only when the fetched list holds at least one order.
     */
    private LinearLayout ll_shouhou;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_order_all_list);
        back = findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();//返回
            }
        });
        ll_shouhou = findViewById(R.id.ll_shouhou);

        // No adapter is set here, so the list stays empty until findShouHouList gets a response.
        lv_tab3_shouhou = (ListView) findViewById(R.id.lv_tab3_shouhou);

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
    public void onStart(){
        super.onStart();
        // Fetching in onStart rather than onCreate reloads the list whenever the user returns from
        // the detail, evaluation, refund or store screens opened from the rows.
        findShouHouList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onClick(View v) {
        // Opens one of three merchant screens, chosen by the clicked view's id; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.tv_addproduct:
                Intent intent2 = new Intent(AllOrderListActivity.this, MerchantProductAddActivity.class);
                startActivity(intent2);
                break;
            case R.id.tv_cangku:
                Intent intent=new Intent(AllOrderListActivity.this, MerchantProductCangkuActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_morecaozuo:
                Intent intent1 = new Intent(AllOrderListActivity.this, MerchantProductCaozuoActivity.class);
                startActivity(intent1);
                break;
            default:
                break;
        }

    }

    private void findShouHouList(){
        // When the key equals "-1", no request is sent and the list already shown stays as it is.
        if(!"-1".equals(Constant.key)){
            OkGo.get(Constant.SERVER_HOST+"/mobile/order/findAllOrderListByUid.html?key="+Constant.key).execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    // A null or empty body leaves the list, the adapter and the container
                    // visibility untouched.
                    if(s!=null&&!s.equals("")){
                        if(list_shouhou==null){
                            list_shouhou=new ArrayList<OrderResult>();
                        }
                        // Cleared before parsing so that a refetch replaces the old orders instead
                        // of appending duplicates.
                        list_shouhou.clear();
                        Gson gson = new Gson();
                        try {
                            // Expects a JSON object whose "list_all" array holds one order object
                            // per element, and each element is turned back into a string for Gson.
                            // If parsing fails part way, the orders added before the failure are
                            // kept and still displayed.
                            JSONArray array_list_fabu = new JSONObject(s).getJSONArray("list_all");
                            for (int i = 0; i < array_list_fabu.length(); i++) {
                                OrderResult fabuModel = gson.fromJson(array_list_fabu.get(i).toString(),OrderResult.class);
                                list_shouhou.add(fabuModel);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The first successful response attaches the adapter. Later responses only
                        // notify it, which works because list_shouhou stays the same object.
                        if(orderShouHouListAdapter==null){
                            orderShouHouListAdapter=new OrderShouHouListAdapter();
                            lv_tab3_shouhou.setAdapter(orderShouHouListAdapter);
                        }else{
                            orderShouHouListAdapter.notifyDataSetChanged();
                        }
                        // INVISIBLE keeps the container's space in the layout, unlike GONE. An
                        // empty "list_all" such as [] hides the container.
                        if(list_shouhou.size()==0){
                            ll_shouhou.setVisibility(View.INVISIBLE);
                        }else {
                            ll_shouhou.setVisibility(View.VISIBLE);
                        }
                    }
                }
                @Override
                public void onError(Call call, Response response, Exception e) {
                    // Errors only go to the default handling, so the list stays unchanged.
                    super.onError(call, response, e);
                }
            });
        }
    }

//服务订单适配器
    class OrderShouHouListAdapter extends BaseAdapter {
        /**
         * Outer adapter with one row per order in list_shouhou. Every view in a row is
         * reconfigured on each getView because rows are recycled.
         */
        private LayoutInflater mInflater = LayoutInflater.from(AllOrderListActivity.this);
        /**
         * Sum of the measured heights of product rows added during getView calls. Nothing in this
         * class resets it, so it grows with every row drawn.
         */
        private int smallHeight;

        public OrderShouHouListAdapter(){
        }

        @Override
        public int getCount() {
            return list_shouhou.size();
        }

        public int getSmallHeight() {
            return smallHeight;
        }

        @Override
        public OrderResult getItem(int position) {
            return list_shouhou.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            // Every row reports id 0, so ids cannot identify orders.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A row is inflated only when no recycled view is passed in; otherwise the recycled
            // view is filled in below.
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
            TextView tv_pay= (TextView) convertView.findViewById(R.id.tv_pay);
            ImageView img_store_type_daifu= (ImageView) convertView.findViewById(R.id.img_store_type_daifu);

            final OrderResult model = list_shouhou.get(position);
            store_name.setText(model.getStore().getStore_name());
            // Certification 2 sets the enterprise icon, any other value the individual icon.
            if (model.getStore().getCertification()==2){
                img_store_type_daifu.setImageResource(R.mipmap.icn_qiye);
            }else{
                img_store_type_daifu.setImageResource(R.mipmap.icn_geti);
            }
            // A new product adapter is made on each call and holds only the order's position, so
            // it reads list_shouhou at draw time.
            final AllOrderListActivity.OrderShouHouListAdapter.CartProductListAdapter cartProductListAdapter = new CartProductListAdapter(position);
            lv_product_list.setAdapter(cartProductListAdapter);
            // Clicking any product opens the detail screen for the whole order. The clicked
            // position, which shadows the outer one, is not used.
            lv_product_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent i = new Intent(AllOrderListActivity.this, OrderDetailActivity.class);
                    i.putExtra("orderResult",model);
                    startActivity(i);
                }
            });

            common.setListViewHeightBasedOnChildren(lv_product_list);


            // Each product view is built fresh and measured with 0, 0, which is an unspecified
            // measure spec in both directions, so it reports its natural height. For example,
            // three products of 120 px each add 360 to smallHeight.
            for(int s=0;s<cartProductListAdapter.getCount();s++){
                View listItem=cartProductListAdapter.getView(s, null, lv_product_list);
                listItem.measure(0, 0);
                smallHeight+=listItem.getMeasuredHeight();
            }

            // Shows the total minus the red packet amount: a total of 100 with a red packet of 15
            // shows 85 in common.formatPrice's format, and the text beside it names the 15
            // discount. With no red packet that text is cleared, so a recycled row does not keep
            // an old discount.
            tv_total_money.setText(common.formatPrice(model.getOrder().getTotal_price()-model.getOrder().getRedpacket_money()));
            //优惠券
            if(model.getOrder().getRedpacket_money()>0){
                tv_total_text.setText("(已优惠"+common.formatPrice(model.getOrder().getRedpacket_money())+"元)");
            }else{
                tv_total_text.setText("");
            }

            // The paid amount comes straight from pay_money, not from the difference computed
            // above.
            tv_pay_money.setText(common.formatPrice(model.getOrder().getPay_money()));
            //查看店铺
            rl_store_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i=new Intent(AllOrderListActivity.this, StoreHomeActivity.class);
                    i.putExtra("store_id",model.getStore().getId());
                    startActivity(i);
                }
            });
            // A recycled row may have hidden either button for another status.
            tv_close.setVisibility(View.VISIBLE);
            tv_pay.setVisibility(View.VISIBLE);
            //未付款
            int status=model.getOrder().getOrder_status();
            // Statuses 1 and 6 get the same close button, which asks for confirmation before
            // sending anything; the pay button is hidden for both.
            if(status==1){
                tv_close.setText("关闭");
                tv_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowDialogCloseOrder(model);
                    }
                });
                tv_pay.setVisibility(View.GONE);
            }else if(status==6){
                tv_close.setText("关闭");
                tv_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowDialogCloseOrder(model);
                    }
                });
                tv_pay.setVisibility(View.GONE);
            }
            //待退款
            else if(status==5){
                // Status 5 shows only the right button, which sends the refund cancellation at
                // once with no dialog.
                tv_close.setVisibility(View.GONE);
                tv_pay.setText("取消退款");
                tv_pay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelOrderTuiKuan(model);
                    }
                });
            }
            //待评价
            else if(status==3){
                // Status 3 shows only the right button, which opens the evaluation screen with the
                // order as the "orderResult" extra; putExtra with an object needs OrderResult to
                // be Serializable or Parcelable.
                tv_close.setVisibility(View.GONE);
                tv_pay.setText("评价");
                tv_pay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(AllOrderListActivity.this, OrderPingJiaActivity.class);
                        intent.putExtra("orderResult", model);
                        startActivity(intent);
                    }
                });
            }
            //服务中
            else if(status==2){
                // Status 2 shows both buttons: the left one opens the refund screen and the right
                // one posts finishFuWu.
                tv_close.setText("退款");
                tv_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(AllOrderListActivity.this, OrderTuiKuanActivity.class);
                        intent.putExtra("orderResult", model);
                        startActivity(intent);
                    }
                });
                tv_pay.setText("完成服务");
                tv_pay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishFuWu(model);
                    }
                });
            }else{
                // Any other status shows neither button.
                tv_close.setVisibility(View.GONE);
                tv_pay.setVisibility(View.GONE);
            }

            return convertView;
        }

        class CartProductListAdapter extends BaseAdapter {
            /**
             * Index of the owning order in list_shouhou. Every method looks the order up again
             * through this index, so refilling the list changes what this adapter shows.
             */
            private int cartPostion=0;
            private LayoutInflater mInflater = LayoutInflater.from(AllOrderListActivity.this);
            public CartProductListAdapter(int carPostion){
                this.cartPostion=carPostion;
            }

            @Override
            public int getCount() {
                // Expects getProduct_list() to be non-null, since its size is read directly.
                return list_shouhou.get(cartPostion).getProduct_list().size();
            }

            @Override
            public OrderProduct getItem(int position) {
                return list_shouhou.get(cartPostion).getProduct_list().get(position);
            }

            @Override
            public long getItemId(int arg0) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.tab3_order_daifu_listitem, null);
                }

                TextView product_name= (TextView) convertView.findViewById(R.id.product_name);
                TextView product_new_price= (TextView) convertView.findViewById(R.id.product_new_price);
                TextView product_door_price= (TextView) convertView.findViewById(R.id.product_door_price);

                ImageView img_product_pic1= (ImageView) convertView.findViewById(R.id.img_product_pic1);
                TextView tv_cart_num= (TextView) convertView.findViewById(R.id.tv_cart_num);

                OrderProduct model=list_shouhou.get(cartPostion).getProduct_list().get(position);
                product_name.setText(model.getProduct().getProduct_name());
                product_new_price.setText(""+model.getProduct().getService_price());
                // The door fee text is set only when the fee is above zero; otherwise the view
                // keeps whatever text it already had.
                if(model.getProduct().getDoor_price()>0){
                    product_door_price.setText("上门费:"+model.getProduct().getDoor_price());
                }

                // The quantity is shown with an "x" prefix, so 3 shows as "x3".
                tv_cart_num.setText("x"+list_shouhou.get(cartPostion).getProduct_list().get(position).getProduct_num());
                // The image URL is SERVER_FILE_HOST joined directly to pic1, with no separator
                // added here.
                Picasso.with(AllOrderListActivity.this)
                        .load(Constant.SERVER_FILE_HOST+list_shouhou.get(cartPostion).getProduct_list().get(position).getProduct().getPic1())
                        .into(img_product_pic1);

                return convertView;
            }
        }
    }

//关闭订单
    private void ShowDialogCloseOrder(final OrderResult model) {
        // Confirmation dialog whose positive button runs closeOrder and then dismisses, while the
        // negative button only dismisses. Nothing is sent until the positive button is pressed.
        CustomDialog.Builder builder = new CustomDialog.Builder(AllOrderListActivity.this);
        builder.setTitle("确定关闭该订单吗？");
        builder.setMessage(" ");

        builder.setPositiveButton("关闭",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //提交后关闭订单
                        closeOrder(model);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
    //关闭订单
    private void closeOrder(OrderResult model) {
        // Posts the key and the order number, with the activity as the request tag.
        OkGo.post(Constant.SERVER_HOST + "/mobile/order/closeOrder.html")
                .tag(this)
                .params("key", Constant.key)
                .params("order_number", model.getOrder().getOrder_number())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String msg = jsonObject.getString("msg");
                            // A code of -1 shows msg and stops without refreshing, while any other
                            // code refreshes. A body that is not JSON or lacks "msg" or "code"
                            // throws JSONException, which is printed and then falls through to the
                            // refresh.
                            if(msg==null){
                                return;
                            }else{
                                int code=jsonObject.getInt("code");
                                if(code==-1){
                                    Toast.makeText(AllOrderListActivity.this,msg,Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //刷新列表
                        findShouHouList();
                    }

                    @Override
                    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                    }
                });
    }
    //完成服务
    private void finishFuWu(final OrderResult orderResult) {
        // Unlike closeOrder, success does not refresh the list but opens the evaluation screen for
        // the same order. The list reloads in onStart when the user comes back.
        OkGo.post(Constant.SERVER_HOST + "/mobile/order/finishFuWu.html")
                .tag(this)
                .params("key", Constant.key)
                .params("order_number", orderResult.getOrder().getOrder_number())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String msg = jsonObject.getString("msg");
                            if(msg==null){
                            }else{
                                int code=jsonObject.getInt("code");
                                if(code==-1){
                                    Toast.makeText(AllOrderListActivity.this,msg,Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            // A parse failure is printed and still leads on to the evaluation
                            // screen.
                            e.printStackTrace();
                        }
                        Intent intent=new Intent(AllOrderListActivity.this, OrderPingJiaActivity.class);
                        intent.putExtra("orderResult", orderResult);
                        startActivity(intent);
                    }

                    @Override
                    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                    }
                });
    }

    //取消退款申请
    private void cancelOrderTuiKuan(final OrderResult model) {
        // Same request shape as closeOrder plus a status of "cancel_tuikuan", with the same
        // handling of code -1 and the same refresh afterwards.
        OkGo.post(Constant.SERVER_HOST + "/mobile/order/updateOrderTuiKuan.html")
                .tag(this)
                .params("key", Constant.key)
                .params("order_number", model.getOrder().getOrder_number())
                .params("status","cancel_tuikuan")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String msg = jsonObject.getString("msg");
                            if(msg==null){
                            }else{
                                int code=jsonObject.getInt("code");
                                if(code==-1){
                                    Toast.makeText(AllOrderListActivity.this,msg,Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //刷新列表
                        findShouHouList();
                    }

                    @Override
                    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                    }
                });
    }

}
