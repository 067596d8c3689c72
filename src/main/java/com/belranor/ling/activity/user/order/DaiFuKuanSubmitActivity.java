/*
 * Runs the checkout screen for one unpaid order, identified by the order number in the launching
 * intent, which can span several stores. On create it fetches the order's store groups and the
 * store's red packets. Each start fetches the default address and the address list again. Every
 * response writes shared fields (list_daifu, redPacketTotalList, redpacketMap, userAddress), then
 * redraws the lists and recomputes the totals through setTotalMoney. Submitting needs an address
 * and opens a payment-method popup: the wallet path asks for a six-digit password checked against
 * a stored MD5 hash before payOrder, and the Alipay path calls payOrder directly. payOrder posts
 * the address, pay type, pay way and per-store red packet choices, then either finishes on a
 * wallet success or hands the returned order string to the Alipay SDK on a worker thread, whose
 * result returns through mHandler.
 */
package com.belranor.ling.activity.user.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.activity.BaseActivity;
import com.belranor.ling.activity.user.address.UserAddAddressActivity;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.OrderProduct;
import com.belranor.ling.model.OrderResult;
import com.belranor.ling.model.PayResult;
import com.belranor.ling.model.RedPacket;
import com.belranor.ling.model.UserAddress;
import com.belranor.ling.model.Wallet;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.MD5;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mPopupWindow is shared: the payment-method popup and the red packet popup each assign it when
 * shown. Any later dismiss of mPopupWindow, including the delayed CLOSE_POPUPWINDOW message,
 * closes whichever of the two was opened last.
 */
public class DaiFuKuanSubmitActivity extends BaseActivity {
    private ListView lv_list;
    private TextView tv_consignee,tv_phone;
    private TextView tv_consignee_address;
    private TextView tv_service_price,tv_door_price;
    private TextView tv_total_money;
    private TextView tv_submit;
    private ListView lv_address;
    private RelativeLayout rl_address_list,rl_goback_address;
    private RelativeLayout rl_address;
    private Button btn_add_address;
    /**
     * The chosen service address. It stays null until the default-address fetch in onStart or a
     * tap in the address list fills it, and the submit button refuses to go on while it is null.
     */
    private UserAddress userAddress;
    /**
     * Mirrors whether the rl_address_list overlay is visible. The header tap, the back arrow, the
     * back key and the address rows all read or reset it, so the overlay and this flag must change
     * together.
     */
    private boolean addressOpen = false;
    private List<UserAddress> addressList;
    private OrderDaiFuListAdapter orderDaifuListAdapter;
    private AddressListAdapter addressListAdapter;
    /**
     * The store groups of the order. Each getOrderList response replaces it with a new list. Both
     * order adapters read this field on every call rather than keeping their own copy, so after
     * notifyDataSetChanged they see the replacement.
     */
    private ArrayList<OrderResult> list_daifu;
    private Context mContext;
    /**
     * Two-decimal formatter used for every money label, so a total of 90 shows as "90.00" and a
     * red packet of 5 as "5.00".
     */
    private DecimalFormat df ;
    private PromptDialog promptDialog;
    /**
     * Amount due as last computed by setTotalMoney. showPopwindow reads it to hide the non-wallet
     * methods when it is zero and to compare against the wallet balance, so it must be recomputed
     * whenever pay type or red packets change.
     */
    double total_money = 0;
    /**
     * Sent to the server as pay_way. The "alipay" default is replaced with "wallet" every time
     * showPopwindow opens, and the method rows in that popup switch it between wallet, alipay and
     * wechat.
     */
    private String payWay = "alipay";
    private String order_number = "";
    /**
     * mPopupWindow is reassigned by showPopwindow and showPopwindowRedPacket; mPopupWindow2 holds
     * only the wallet password popup, so both can be dismissed separately after a correct
     * password.
     */
    private PopupWindow mPopupWindow,mPopupWindow2;
    private ImageView img_danxuan_offline,img_danxuan_online;
    private LinearLayout ll_pay_offline,ll_pay_online;
    /**
     * Sent as pay_type. The ll_pay_online row and the default set 2, which charges service plus
     * door fees minus red packets. The ll_pay_offline row sets 1, which charges door fees only.
     */
    private int pay_type = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab3_daifu_submit);
        // The formatter is created before any fetch starts, because setTotalMoney and the adapters
        // format with it as soon as data arrives.
        df = new DecimalFormat("0.00");
        // The order number drives the order query. A store_id of 0 is used when the extra is
        // absent, and store_id is only read by the red packet query.
        order_number = getIntent().getStringExtra("order_number");
        store_id = getIntent().getIntExtra("store_id",0);
        // The application context is used for toasts and adapter inflaters. The dialog and popups
        // are built from the activity itself.
        mContext = getApplicationContext();
        promptDialog = new PromptDialog(this);
        // Configures the loading dialog shown while payOrder runs; payOrder's success callback
        // dismisses it.
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        tv_door_price = (TextView) findViewById(R.id.tv_door_price);
        tv_service_price = (TextView) findViewById(R.id.tv_service_price);
        tv_total_money = (TextView) findViewById(R.id.tv_total_money);
        lv_list = (ListView) findViewById(R.id.lv_tab3_cartlist);
        tv_consignee = (TextView) findViewById(R.id.tv_consignee);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_consignee_address = (TextView) findViewById(R.id.tv_consignee_address);

        rl_goback_address = (RelativeLayout) findViewById(R.id.rl_goback_address);
        // The back arrow in the overlay only hides the list. The chosen address is left as it was.
        rl_goback_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_address_list.setVisibility(View.INVISIBLE);
                addressOpen = false;
            }
        });
        btn_add_address = (Button) findViewById(R.id.btn_add_address);
        // Opens the add-address screen. When this activity returns to the foreground, onStart
        // fetches the list again, so a newly added address shows up without any extra code here.
        btn_add_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DaiFuKuanSubmitActivity.this, UserAddAddressActivity.class);
                startActivity(intent);
            }
        });
        lv_address = (ListView) findViewById(R.id.lv_address);
        rl_address_list = (RelativeLayout) findViewById(R.id.rl_address_list);
        rl_address = (RelativeLayout) findViewById(R.id.rl_address);
        // Tapping the address header opens the overlay only when it is closed. Closing is left to
        // the back arrow, the back key and the list rows.
        rl_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!addressOpen){
                    rl_address_list.setVisibility(View.VISIBLE);
                    addressOpen = true;
                }
            }
        });
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        // Submitting checks for an address first, and only then builds the payment popup.
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userAddress == null){
                    Toast.makeText(mContext, "请先选择服务地址", Toast.LENGTH_SHORT).show();
                    return;
                }
                showPopwindow();
            }
        });
        LogUtils.d("order_number:"+order_number);
        // The order is fetched only for a non-empty number. Otherwise list_daifu stays null:
        // setTotalMoney returns at once and the order list never gets an adapter.
        if (order_number != null && !order_number.equals("")){
            getOrderList();
        }
        img_danxuan_offline = (ImageView) findViewById(R.id.img_danxuan_offline);
        img_danxuan_online = (ImageView) findViewById(R.id.img_danxuan_online);
        ll_pay_offline = (LinearLayout) findViewById(R.id.ll_pay_offline);
        // Each pay-type row swaps the two radio images and recomputes the totals. The new pay_type
        // is therefore reflected in the labels and in total_money before the user submits.
        ll_pay_offline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_danxuan_offline.setImageResource(R.mipmap.icn_danxuan2);
                img_danxuan_online.setImageResource(R.mipmap.icn_danxuan1);
                pay_type = 1;
                setTotalMoney();
            }
        });
        ll_pay_online = (LinearLayout) findViewById(R.id.ll_pay_online);
        ll_pay_online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_danxuan_online.setImageResource(R.mipmap.icn_danxuan2);
                img_danxuan_offline.setImageResource(R.mipmap.icn_danxuan1);
                pay_type = 2;
                setTotalMoney();
            }
        });
        //查询红包
        findRedPacketListByUserId();
    }


    /**
     * Loads the red packets offered for store_id into redPacketTotalList, replacing its previous
     * contents. A response code of 1 sets support_redpacket. The order adapter is redrawn and the
     * totals recomputed only if the order list has already arrived; if the order arrives later,
     * getOrderList runs setTotalMoney itself, so the order of the two responses does not matter.
     */
    private void findRedPacketListByUserId(){
        LogUtils.d("store_id:"+store_id);
        OkGo.<String>get(Constant.SERVER_HOST + "/mobile/redpacket/findRedPacketListByStore.html?key="+ Constant.key+"&store_id="+store_id)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        if (s != null) {
                            LogUtils.d("findRedPacketListByUserId s:" + s);
                            // The list is cleared before refilling so a repeated fetch does not
                            // duplicate packets.
                            if (redPacketTotalList == null){
                                redPacketTotalList = new ArrayList<RedPacket>();
                            }
                            redPacketTotalList.clear();
                            Gson gson = new Gson();

                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(s);
                                int code = jsonObject.getInt("code");
                                if (code == 1){
                                    support_redpacket = 1;
                                }
                                // getJSONArray throws when "data" is missing. The catch below then
                                // leaves redPacketTotalList empty, or partly filled if a later
                                // element fails to parse.
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        RedPacket model = gson.fromJson(jsonArray.get(i).toString(), RedPacket.class);
                                        redPacketTotalList.add(model);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // redPacketList is seeded with every fetched packet only while it is
                            // empty. showPopwindowRedPacket clears and refilters it anyway before
                            // showing it.
                            if (redPacketList.size() == 0){
                                for (int i=0;i<redPacketTotalList.size();i++){
                                    redPacketList.add(redPacketTotalList.get(i));
                                }
                            }

                            // The adapter check guards against the order list not having arrived
                            // yet.
                            if (orderDaifuListAdapter != null){
                                orderDaifuListAdapter.notifyDataSetChanged();
                                setTotalMoney();
                            }
                        }
                    }
                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                    }
                });
    }

    /**
     * Builds a fresh payment-method popup on each call and stores it in mPopupWindow. The wallet
     * is preselected and payWay reset to match, so a choice made in an earlier opening does not
     * carry over.
     */
    private void showPopwindow(){
        LayoutInflater inflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        //引入窗口配置文件
        View popupView= inflater.inflate(R.layout.tab3_submit_popup, null);
        ImageView img_close = (ImageView) popupView.findViewById(R.id.img_close);
        ImageView img_wallet_danxuan = (ImageView) popupView.findViewById(R.id.img_wallet_danxuan);
        ImageView img_alipay_danxuan = (ImageView) popupView.findViewById(R.id.img_alipay_danxuan);
        ImageView img_wechat_danxuan = (ImageView) popupView.findViewById(R.id.img_wechat_danxuan);
        RelativeLayout ll_wallet = (RelativeLayout) popupView.findViewById(R.id.rl_wallet);
        RelativeLayout ll_alipay = (RelativeLayout) popupView.findViewById(R.id.rl_alipay);
        RelativeLayout ll_wechat = (RelativeLayout) popupView.findViewById(R.id.rl_wechat);
        Button submit = (Button) popupView.findViewById(R.id.btn_submit);
        //创建PopupWindow对象，指定宽度和高度
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置Touch事件
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setAnimationStyle(R.style.popup_anim);
        // The popup fills the screen and is placed at the bottom. btn_add_address only supplies
        // the window to attach to.
        mPopupWindow.showAtLocation((View) findViewById(R.id.btn_add_address), Gravity.BOTTOM, 0, 0);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        // The wallet radio image and payWay are set together so the first selection the user sees
        // matches what submit will use.
        img_wallet_danxuan.setImageResource(R.mipmap.icn_danxuan2);
        payWay = "wallet";
        ll_wallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_wallet_danxuan.setImageResource(R.mipmap.icn_danxuan2);
                img_alipay_danxuan.setImageResource(R.mipmap.icn_danxuan1);
                img_wechat_danxuan.setImageResource(R.mipmap.icn_danxuan1);
                payWay = "wallet";
            }
        });
        ll_alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_wallet_danxuan.setImageResource(R.mipmap.icn_danxuan1);
                img_alipay_danxuan.setImageResource(R.mipmap.icn_danxuan2);
                img_wechat_danxuan.setImageResource(R.mipmap.icn_danxuan1);
                payWay = "alipay";
            }
        });
        ll_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_wallet_danxuan.setImageResource(R.mipmap.icn_danxuan1);
                img_alipay_danxuan.setImageResource(R.mipmap.icn_danxuan1);
                img_wechat_danxuan.setImageResource(R.mipmap.icn_danxuan2);
                payWay = "wechat";
            }
        });
        // With a zero total only the wallet row stays visible. INVISIBLE keeps the rows' space. A
        // zero total then passes the balance check for any balance of zero or more, and goes
        // through the password popup.
        if (total_money == 0){
            ll_alipay.setVisibility(View.INVISIBLE);
            ll_wechat.setVisibility(View.INVISIBLE);
        }
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wallet payment checks the balance and then asks for the password. The wechat
                // choice only shows a message. Any other choice (alipay) closes the popup and
                // submits at once.
                if (payWay.equals("wallet")){
                    //余额
                    if (Wallet.getInstance().getWallet_money() < total_money){
                        Toast.makeText(mContext, "钱包余额不足，请先充值", Toast.LENGTH_SHORT).show();
                    }else{
                        showWalletPwdPopup();
                    }
                }
                else if (payWay.equals("wechat")){
                    Toast.makeText(mContext, "微信支付将在下一版本开放，请谅解", Toast.LENGTH_LONG).show();
                }else{
                    // The popup is dismissed and the loading dialog shown before the request
                    // starts. payOrder's success callback dismisses the dialog.
                    mPopupWindow.dismiss();
                    promptDialog.showLoading("正在提交");
                    payOrder();
                }
            }
        });
    }

    /**
     * Submits the order with the current address, pay type, pay way and red packet choices. A
     * wallet reply either finishes the activity or shows a failure. Any other reply must carry an
     * orderInfo string, which is passed to payV2.
     */
    private void payOrder(){
        // A key of "-1" is treated as not logged in; nothing is sent and no loading dialog is
        // dismissed here.
        if ("-1".equals(Constant.key)){
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
        }else{
            // store id -> chosen red packet id
            Map<String,String> map = new HashMap<>();
            // Converts each store's chosen packet to string pairs. For example, store 7 holding a
            // packet with id 12 becomes {"7":"12"}. An empty redpacketMap sends an empty JSON
            // object.
            Set<Integer> set = redpacketMap.keySet();
            for (Integer store_id : set) {
                map.put(Integer.toString(store_id),Integer.toString(redpacketMap.get(store_id).getId()));
            }

            // tag(this) marks the request with this activity so OkGo can find it by that tag.
            OkGo.<String>post(Constant.SERVER_HOST + "/mobile/order/payOrder.html")
                    .tag(this)
                    .params("key", Constant.key)
                    .params("pay_type", pay_type)
                    .params("userAddress", JSON.toJSON(userAddress).toString())
                    .params("order_number",order_number)
                    .params("pay_way",payWay)
                    .params("redPacketMap",JSON.toJSON(map).toString())
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.d("回调成功:"+s);
                            // The loading dialog is closed as soon as any successful response
                            // arrives, before the body is parsed.
                            promptDialog.dismiss();
                            if (s != null && !s.equals("")){
                                JSONObject dataJson = null;
                                try {
                                    dataJson = new JSONObject(s);
                                    // getString throws when pay_way is missing. The catch then
                                    // only prints the trace, so the user sees no message.
                                    String pay_way = dataJson.getString("pay_way");
                                    if ("wallet".equals(pay_way)){
                                        int code = dataJson.getInt("code");
                                        if (code == 1){
                                            Toast.makeText(mContext, "支付成功", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }else{
                                            Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }else{
                                        // The cast requires orderInfo to be a JSON string. That
                                        // string is what the Alipay SDK receives.
                                        String orderInfo = (String) dataJson.get("orderInfo");
                                        payV2(orderInfo);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        @Override
                        public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                        }
                    });
        }
    }

    /**
     * Message codes for mHandler: the pay result coming from the worker thread, and the delayed
     * close of the red packet popup.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int CLOSE_POPUPWINDOW = 2;

    /**
     * Runs the Alipay SDK payment for the given signed order info on a background thread.
     */
    public void payV2(final String orderInfo) {
        LogUtils.d("payV2 orderInfo:"+orderInfo);
        if (TextUtils.isEmpty("YOUR_ALIPAY_APPID") || (TextUtils.isEmpty("YOUR_RSA2_PRIVATE_KEY"))) {
            new AlertDialog.Builder(this).setTitle("警告").setMessage("需要配置APPID | RSA_PRIVATE")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            finish();
                        }
                    }).show();
            return;
        }
        // PayTask.payV2 blocks until the payment screen returns, so it runs on a new thread. The
        // true argument asks the SDK to show its own loading indicator.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(DaiFuKuanSubmitActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                // The result map is posted to mHandler so that the toast and finish run on the
                // main thread.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public boolean onKeyDown(int keyCode,  KeyEvent event) {
        boolean flag = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)&&addressOpen) {
            rl_address_list.setVisibility(View.INVISIBLE);
            addressOpen = false;
        }else{
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }



    /**
     * Fetches the order by number and parses its list_daifu array into OrderResult groups, one per
     * store. The adapter is then created or refreshed and the totals recomputed.
     */
    private void getOrderList(){
        OkGo.<String>get(Constant.SERVER_HOST + "/mobile/order/findOrderByOrderNumber.html?key="+Constant.key+"&order_number="+order_number)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        if (s != null && !s.equals("")){
                            LogUtils.d("待付款订单返回："+s);
                            // A new list is made per response. If parsing fails partway, the
                            // groups parsed so far are still shown.
                            list_daifu = new ArrayList<>();
                            Gson gson = new Gson();
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                JSONArray array_list_fabu = jsonObject.getJSONArray("list_daifu");
                                for (int i=0;i<array_list_fabu.length();i++){
                                    OrderResult fabuModel = gson.fromJson(array_list_fabu.get(i).toString(),OrderResult.class);
                                    list_daifu.add(fabuModel);
                                }
                                LogUtils.d("代付款返回list_daifu:"+list_daifu.size());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Both branches recompute the totals, because the new groups change
                            // the service and door sums.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (orderDaifuListAdapter == null){
                                        orderDaifuListAdapter = new OrderDaiFuListAdapter();
                                        lv_list.setAdapter(orderDaifuListAdapter);
                                        setTotalMoney();
                                    }else{
                                        orderDaifuListAdapter.notifyDataSetChanged();
                                        setTotalMoney();
                                    }
                                }
                            });
                        }
                    }
                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkGo.<String>get(Constant.SERVER_HOST + "/mobile/order/findUserAddressMoren.html?key="+Constant.key)
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                if (s != null && !s.equals("")){
                                    Gson gson = new Gson();
                                    try {
                                        JSONObject jsonObject = new JSONObject(s);
                                        // The whole response body is parsed as one UserAddress
                                        // object.
                                        UserAddress moren = gson.fromJson(jsonObject.toString(),
                                                UserAddress.class);
                                        // The default address is applied only when none is chosen,
                                        // so a row the user picked survives leaving and returning
                                        // to this screen.
                                        if (userAddress == null){
                                            userAddress = moren;
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A fetch that fails to parse leaves userAddress
                                            // unchanged. The header is rewritten only when an
                                            // address exists.
                                            if (userAddress != null){
                                                tv_consignee.setText(userAddress.getAddress_name());
                                                tv_phone.setText(userAddress.getAddress_phone());
                                                tv_consignee_address.setText(userAddress.getAddress_address());
                                            }
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onError(Call call, Response response, Exception e) {
                                super.onError(call, response, e);
                            }
                        });
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkGo.<String>get(Constant.SERVER_HOST + "/mobile/order/findUserAddressList.html?key="+Constant.key)
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                if (s != null && !s.equals("")){
                                    Gson gson = new Gson();
                                    try {
                                        // This response body is a bare JSON array of addresses,
                                        // unlike the default-address reply.
                                        JSONArray jsonArray = new JSONArray(s);
                                        if (addressList == null){
                                            addressList = new ArrayList<UserAddress>();
                                        }
                                        // The list is cleared before refilling so repeated starts
                                        // do not duplicate entries. The same list object is kept,
                                        // so an existing adapter stays bound to it.
                                        addressList.clear();
                                        for (int i=0;i<jsonArray.length();i++){
                                            addressList.add(gson.fromJson(jsonArray.get(i).toString(),
                                                    UserAddress.class));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // addressList is still null only when the first
                                            // response failed before the list was created. In that
                                            // case no adapter is made and the overlay stays empty.
                                            if (addressList == null){
                                                return;
                                            }
                                            if (addressListAdapter == null){
                                                addressListAdapter = new AddressListAdapter();
                                                lv_address.setAdapter(addressListAdapter);
                                            }else{
                                                addressListAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onError(Call call, Response response, Exception e) {
                                super.onError(call, response, e);
                            }
                        });
            }
        }).start();
    }

    /**
     * Rows over addressList for the address overlay. Tapping a row selects it. getItemId returns 0
     * for every row.
     */
    class AddressListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public AddressListAdapter(){
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return addressList.size();
        }

        @Override
        public UserAddress getItem(int position) {
            return addressList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The holder is stored in the view's tag so that a recycled row skips the findViewById
            // calls.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.tab3_cart_submit_address_item, null);

                holder.tv_consignee = (TextView) convertView.findViewById(R.id.tv_consignee);
                holder.tv_consignee_phone = (TextView) convertView.findViewById(R.id.tv_consignee_phone);
                holder.tv_moren = (TextView) convertView.findViewById(R.id.tv_moren);
                holder.tv_consignee_address = (TextView) convertView.findViewById(R.id.tv_consignee_address);
                holder.ll_address_item = (RelativeLayout) convertView.findViewById(R.id.rl_address_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final UserAddress model = addressList.get(position);
            holder.tv_consignee.setText(model.getAddress_name());
            holder.tv_consignee_phone.setText(model.getAddress_phone());
            holder.tv_consignee_address.setText(model.getAddress_address());
            // A moren value of 1 marks the default address; every other value shows nothing.
            if (model.getMoren() == 1){
                holder.tv_moren.setText("[默认地址]");
            }else{
                holder.tv_moren.setText("");
            }
            // Tapping a row makes that address the chosen one, closes the overlay if it is open,
            // and rewrites the header. onStart's default-address reply will no longer replace it.
            holder.ll_address_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userAddress = addressList.get(position);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (addressOpen){
                                rl_address_list.setVisibility(View.INVISIBLE);
                                addressOpen = false;
                            }
                            tv_consignee.setText(userAddress.getAddress_name());
                            tv_phone.setText(userAddress.getAddress_phone());
                            tv_consignee_address.setText(userAddress.getAddress_address());
                        }
                    });

                }
            });



            return convertView;
        }

        public class ViewHolder {
            public TextView tv_consignee,tv_consignee_phone;
            public TextView tv_moren;
            public RelativeLayout ll_address_item;
            public TextView tv_consignee_address;
        }
    }

    /**
     * One row per store group of the order. Each row shows the store name, its totals, its red
     * packet state and a nested product list. This adapter also opens the red packet popup for its
     * store.
     */
    class OrderDaiFuListAdapter extends BaseAdapter{
        private LayoutInflater mInflater;

        public OrderDaiFuListAdapter(){
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return list_daifu.size();
        }

        @Override
        public OrderResult getItem(int position) {
            return list_daifu.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The row view is reused when given, but its children are looked up again on every
            // bind.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.tab3_cart_submit_item, null);

            }
            TextView store_name = (TextView) convertView.findViewById(R.id.tv_store_name);
            ListView lv_product_list = (ListView) convertView.findViewById(R.id.lv_cart_product);

            RelativeLayout rl_redpacket = (RelativeLayout) convertView.findViewById(R.id.rl_redpacket);
            TextView tv_num = (TextView) convertView.findViewById(R.id.tv_num);
            TextView tv_total_money = (TextView) convertView.findViewById(R.id.tv_total_money);
            TextView tv_total_pay_money = (TextView) convertView.findViewById(R.id.tv_total_pay_money);


            final OrderResult model = list_daifu.get(position);
            store_name.setText(model.getStore().getStore_name());
            double total_money = 0;
            double service_money = 0;
            double door_money = 0;
            // Per-store sums. For example, one product at service price 30 with quantity 2 and
            // door fee 10 gives service 60, door 10, total 70.
            for (int s=0;s<model.getProduct_list().size();s++){
                OrderProduct cart = model.getProduct_list().get(s);
                service_money += (cart.getProduct_num()*cart.getProduct().getService_price());//服务费
                // The door fee is added once per product line, whatever the quantity.
                door_money += cart.getProduct().getDoor_price();//上门费
             }
            total_money = service_money + door_money;
            tv_total_money.setText("总计: "+df.format(total_money)+"元");
            tv_total_pay_money.setText("应付: "+df.format(total_money)+"元");

            // This tests the store's own support flag from the order data, not the activity-wide
            // support_redpacket field.
            if (model.getStore().getSupport_redpacket() == 1){
                // With a packet chosen, the row shows it as a negative amount and lowers the
                // amount to pay. For example, a total of 70 with a packet of 5 shows "-5.0" and
                // pays "65.00".
                if (redpacketMap.get(model.getStore().getId()) != null){
                    tv_num.setText("-"+redpacketMap.get(model.getStore().getId()).getMoney());
                    tv_num.setTextColor(getResources().getColor(R.color.colorRed));
                    tv_num.setBackgroundResource(R.color.colorWhite);
                    tv_total_pay_money.setText("应付: "+df.format(total_money-redpacketMap.get(model.getStore().getId()).getMoney())+"元");
                }else{
                    // count red packets not yet used by another store that fit this order
                    int num = 0;
                    // Each fetched packet is counted only if no store already holds it in
                    // redpacketMap.
                    for (int i=0;i<redPacketTotalList.size();i++){
                        boolean use = false;
                        Set<Integer> set = redpacketMap.keySet();
                        for (Iterator it = set.iterator(); it.hasNext();) {
                            int k = (int) it.next();
                            if (redpacketMap.get(k).getId() == redPacketTotalList.get(i).getId()){
                                use = true;
                                break;
                            }
                        }
                        if (!use){
                            // The packet's threshold (man) must not exceed this store's total. For
                            // example, a threshold of 50 passes at 70 and one of 80 does not. A
                            // menu id of 467 passes for any products. Other menu ids must equal
                            // the type_parent of at least one product, and the break counts a
                            // packet only once even when several products match.
                            if (redPacketTotalList.get(i).getMan() <= total_money){
                                if (redPacketTotalList.get(i).getMenu_id() == 467){
                                    num ++;
                                }else{
                                    List<OrderProduct> list = model.getProduct_list();
                                    for (int k=0;k<list.size();k++){
                                        if (redPacketTotalList.get(i).getMenu_id() == list.get(k)
                                                .getProduct().getType_parent()){
                                            num ++;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    tv_num.setText(num+"个可用");
                    tv_num.setTextColor(getResources().getColor(R.color.colorWhite));
                    tv_num.setBackgroundResource(R.color.colorRed);
                }
                // The listener passes this store's position, its total before any discount, and
                // its products. The popup filters packets against those values.
                final double finalTotal_money = total_money;
                rl_redpacket.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopwindowRedPacket(position, finalTotal_money,model.getProduct_list());
                    }
                });
            }else {
                tv_num.setText("不支持红包抵现");
                tv_num.setTextColor(getResources().getColor(R.color.colorShenGray));
                tv_num.setBackgroundResource(R.color.colorWhite);
            }

            // A new nested adapter is made on each bind, tied to this row's position, so recycled
            // rows never show another store's products.
            CartProductListAdapter cartProductListAdapter = new CartProductListAdapter(mContext, position);
            lv_product_list.setAdapter(cartProductListAdapter);
            common.setListViewHeightBasedOnChildren(lv_product_list);
            return convertView;
        }

        /**
         * Products of one store group. The group is looked up in list_daifu by the stored position
         * on every call, so a replaced list_daifu is read at the next bind.
         */
        class CartProductListAdapter extends BaseAdapter {
            private LayoutInflater mInflater;
            private int cartPostion = 0;

            public CartProductListAdapter(Context context, int cartPostion) {
                mInflater = LayoutInflater.from(context);
                this.cartPostion = cartPostion;
            }

            @Override
            public int getCount() {
                return list_daifu.get(cartPostion).getProduct_list().size();
            }

            @Override
            public OrderProduct getItem(int position) {
                return list_daifu.get(cartPostion).getProduct_list().get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position,View convertView,ViewGroup viewGroup){
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.tab3_cart_submit_listitem, null);

                }
                TextView product_name = (TextView) convertView.findViewById(R.id.product_name);
                TextView product_new_price = (TextView) convertView.findViewById(R.id.product_new_price);
                TextView product_door_price = (TextView) convertView.findViewById(R.id.product_door_price);
                ImageView img_product_pic1 = (ImageView) convertView.findViewById(R.id.img_product_pic1);
                TextView tv_cart_num = (TextView) convertView.findViewById(R.id.tv_cart_num);

                OrderProduct model = (OrderProduct) list_daifu.get(cartPostion).getProduct_list().get(position);
                product_name.setText(model.getProduct().getProduct_name());
                // The service price is shown as the raw double, not through the two-decimal
                // formatter.
                product_new_price.setText(""+model.getProduct().getService_price());
                product_door_price.setText("上门费: "+model.getProduct().getDoor_price());
                tv_cart_num.setText("x"+model.getProduct_num());

                // The image URL is the file host joined directly with the product's pic1 path.
                Picasso.with(DaiFuKuanSubmitActivity.this).load(Constant.SERVER_FILE_HOST
                        +list_daifu.get(cartPostion).getProduct_list().get(position).getProduct().getPic1()).into(img_product_pic1);

                return convertView;
            }
        }
    }


    /**
     * Created with the activity on the main thread, so handleMessage runs there. The worker-thread
     * pay result and the delayed popup close both arrive through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(DaiFuKuanSubmitActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(DaiFuKuanSubmitActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                case CLOSE_POPUPWINDOW: {
                    // This dismisses whatever mPopupWindow points to when the message is
                    // delivered. After a red packet tap, that is the red packet popup.
                    mPopupWindow.dismiss();
                    break;
                }
                default:
                    break;
            }
        };
    };


    /**
     * Recomputes the summary across every store group and writes the door, service and total
     * labels. For example, store A with service 30×2 and door 10, and store B with service 20×1
     * and door 5, give service 80 and door 15. Pay type 1 then charges 15, and pay type 2 charges
     * 95, or 90 with one 5-yuan packet chosen.
     */
    private void setTotalMoney(){
        // Returns early before the order list has loaded, so the labels keep their layout values.
        if (list_daifu == null) return;
        double total_door_price = 0;
        double total_service_price = 0;
        for (int i=0;i<list_daifu.size();i++){
            List<OrderProduct> list = list_daifu.get(i).getProduct_list();
            for (int s=0;s<list.size();s++){
                OrderProduct cart = list.get(s);
                total_service_price += (cart.getProduct_num()*cart.getProduct().getService_price());//服务费
                total_door_price += cart.getProduct().getDoor_price();//上门费
            }
        }
        // Pay type 1 charges door fees only, and chosen red packets are not subtracted. Pay type 2
        // subtracts every packet in redpacketMap, one per store.
        if (pay_type == 1){
            total_money = total_door_price;
        }else if (pay_type ==2){
            total_money = total_service_price + total_door_price;
            Set<Integer> set = redpacketMap.keySet();
            for (Iterator it = set.iterator(); it.hasNext();) {
                total_money -= redpacketMap.get((int)it.next()).getMoney();
            }
        }

        // The labels show plain two-decimal numbers, for example "15.00", "80.00" and "90.00".
        tv_door_price.setText(""+df.format(total_door_price));
        tv_service_price.setText(""+df.format(total_service_price));
        tv_total_money.setText(""+df.format(total_money));
    }


    /**
     * Sets the order list's height to fit all of its rows. For example, three rows measured at 200
     * each with a divider of 2 give 600 + 2×2 + 50 = 654. This needs orderDaifuListAdapter to
     * exist.
     */
    private void updateListHeight(){
        int totalHeight = 0;
        for (int i = 0; i < orderDaifuListAdapter.getCount(); i++) {
            View listItem = orderDaifuListAdapter.getView(i, null, lv_list);
            // measure(0, 0) passes unspecified specs, so each row reports its natural height.
            listItem.measure(0, 0);
            //获取每个item的高度
            totalHeight += listItem.getMeasuredHeight();
        }
        //获取listView的参数
        ViewGroup.LayoutParams params = lv_list.getLayoutParams();
        //拿出总的高度,再加上每个item之间的高度间隙.
        params.height = totalHeight + (lv_list.getDividerHeight() * (orderDaifuListAdapter.getCount() - 1))+50;
        lv_list.setLayoutParams(params);
    }

    /**
     * Store id from the launching intent; used only in the red packet query.
     */
    private int store_id = 0;
    private int support_redpacket = 0;//是否支持红包 1：支持 0：不支持
    /**
     * Maps a store id to that store's chosen packet, so each store holds at most one packet. The
     * order adapter, the red packet popup and adapter, setTotalMoney and payOrder all read it;
     * only the popup rows change it.
     */
    private Map<Integer,RedPacket> redpacketMap = new HashMap<>();
    /**
     * Packets shown in the currently open red packet popup. The list is cleared and rebuilt on
     * each opening.
     */
    private List<RedPacket> redPacketList = new ArrayList<>();
    /**
     * Every packet returned by the red packet query. It is filtered into redPacketList and used
     * for the per-store available count.
     */
    private List<RedPacket> redPacketTotalList = new ArrayList<>();

    /**
     * Builds the red packet popup for one store and stores it in mPopupWindow. The list holds
     * fetched packets that no store holds yet, whose threshold fits this store's total and whose
     * menu id is 467 or matches one of the products. Choosing a packet or "none" updates
     * redpacketMap, redraws the order list, recomputes the totals and closes the popup 500 ms
     * later.
     */
    private void showPopwindowRedPacket(final int position, double total_money, final List<OrderProduct> product_list){
        LayoutInflater inflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        //引入窗口配置文件
        View popupView= inflater.inflate(R.layout.popup_redpacket, null);
        RelativeLayout rl_goback_redpacket = (RelativeLayout) popupView.findViewById(R.id.rl_goback_redpacket);
        RelativeLayout rl_no_redpacket = (RelativeLayout) popupView.findViewById(R.id.rl_no_redpacket);
        final ImageView img_no_use = (ImageView) popupView.findViewById(R.id.img_no_use);
        ListView listView = (ListView) popupView.findViewById(R.id.lv_list);
        rl_goback_redpacket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        // The "no packet" row removes this store's choice. The popup closes after 500 ms, so the
        // green tick shows briefly first.
        rl_no_redpacket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_no_use.setImageResource(R.mipmap.icn_select_green);
                redpacketMap.remove(list_daifu.get(position).getStore().getId());
                orderDaifuListAdapter.notifyDataSetChanged();
                mHandler.sendEmptyMessageDelayed(CLOSE_POPUPWINDOW,500);
                setTotalMoney();
            }
        });
        // These guards keep the loop below from failing if either list field is null.
        if (redPacketTotalList == null){
            redPacketTotalList = new ArrayList<RedPacket>();
        }
        if (redPacketList == null){
            redPacketList = new ArrayList<>();
        }
        redPacketList.clear();

        LogUtils.d("total_money:"+total_money);
        // A packet held by any store in redpacketMap is skipped, including one held by this store.
        // The threshold and menu rules match the available count in the order rows, so the popup
        // lists the same packets that count reports.
        for (int i=0;i<redPacketTotalList.size();i++){
            boolean use = false;
            Set<Integer> set = redpacketMap.keySet();
            for (Iterator it = set.iterator(); it.hasNext();) {
                int k = (int) it.next();
                if (redpacketMap.get(k).getId() == redPacketTotalList.get(i).getId()){
                    use = true;
                    break;
                }
            }
            if (!use){
                if (redPacketTotalList.get(i).getMan() <= total_money){
                    // menu 467 is valid for every category
                    if (redPacketTotalList.get(i).getMenu_id() == 467){
                        redPacketList.add(redPacketTotalList.get(i));
                    }else{
                        for (int k=0;k<product_list.size();k++){
                            if (redPacketTotalList.get(i).getMenu_id() == product_list.get(k)
                                    .getProduct().getType_parent()){
                                redPacketList.add(redPacketTotalList.get(i));
                                break;
                            }
                        }
                    }
                }
            }
        }
        LogUtils.d("redPacketList size:"+redPacketList.size());
        // The adapter is keyed by this store's id, so a tap writes the choice for the right store.
        RedPacketListAdapter adapter = new RedPacketListAdapter(list_daifu.get(position).getStore().getId());
        listView.setAdapter(adapter);

        //创建PopupWindow对象，指定宽度和高度
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置Touch事件
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setAnimationStyle(R.style.popup_anim);
        // The popup fills the screen and is placed at the bottom, like the payment popup.
        mPopupWindow.showAtLocation((View) findViewById(R.id.btn_add_address), Gravity.BOTTOM, 0, 0);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                System.out.println("popWindow消失");
            }
        });

    }

    /**
     * Rows over redPacketList for one store, identified by the store id. Tapping a row makes it
     * that store's packet.
     */
    class RedPacketListAdapter extends BaseAdapter{

        private LayoutInflater mInflater = LayoutInflater.from(DaiFuKuanSubmitActivity.this);
        private int store_id;
        public RedPacketListAdapter(int store_id){
            this.store_id = store_id;
        }

        @Override
        public int getCount() {
            return redPacketList.size();
        }

        @Override
        public RedPacket getItem(int position) {
            return redPacketList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.popup_packet_item, null);
            }
            TextView tv_money = (TextView) convertView.findViewById(R.id.tv_money);
            TextView tv_man = (TextView) convertView.findViewById(R.id.tv_man);
            TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            TextView tv_end_time = (TextView) convertView.findViewById(R.id.tv_end_time);
            TextView tv_menu = (TextView) convertView.findViewById(R.id.tv_menu);
            final ImageView img_select = (ImageView) convertView.findViewById(R.id.img_select);
            RelativeLayout rl_select_redpacket = (RelativeLayout) convertView.findViewById(R.id.rl_select_redpacket);

            final RedPacket model = redPacketList.get(position);
            tv_money.setText(df.format(model.getMoney()));
            if (model.getMenu() != null){
                tv_title.setText(model.getTitle()+model.getMenu().getName());
            }else{
                tv_title.setText(model.getTitle());
            }

            // The threshold is shown with two decimals; for example, 50 shows as "满50.00元可用".
            tv_man.setText("满"+df.format(model.getMan())+"元可用");
            tv_end_time.setText("有效期至: "+ common.timeToBirth(model.getEnd_time()));
            // A menu id of 467 shows the all-items label. Other ids show the menu name, or nothing
            // when the packet has no menu object.
            if (model.getMenu_id() == 467){
                tv_menu.setText("全场通用");
            }else {
                if (model.getMenu() != null){
                    tv_menu.setText("限品类: "+model.getMenu().getName());
                }else{
                    tv_menu.setText("");
                }
            }
            // Ticks the row whose id equals the packet stored for this adapter's store.
            if (redpacketMap.get(store_id) != null){
                if (model.getId() == redpacketMap.get(store_id).getId()){
                    img_select.setImageResource(R.mipmap.icn_select_green);
                }
            }

            rl_select_redpacket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    img_select.setImageResource(R.mipmap.icn_select_green);
                    // remove then put replaces any earlier choice for this store, so the store
                    // keeps one packet.
                    redpacketMap.remove(store_id);
                    redpacketMap.put(store_id,model);
                    orderDaifuListAdapter.notifyDataSetChanged();
                    mHandler.sendEmptyMessageDelayed(CLOSE_POPUPWINDOW,500);
                    setTotalMoney();
                }
            });
            return convertView;
        }
    }

    /**
     * The first five entered digits; they start at 0 as int fields. The sixth is declared below
     * with -1. Together with pwdCount they hold the password being typed.
     */
    int pwdDigit1,pwdDigit2,pwdDigit3,pwdDigit4,pwdDigit5;
    /**
     * Builds the six-digit password pad in mPopupWindow2. pwdCount is reset to 0, but the digit
     * fields keep old values until new key presses overwrite them. Each digit key fills the next
     * slot, and the sixth key runs checkWallet.
     */
    private void showWalletPwdPopup(){
        pwdCount = 0;
        LayoutInflater inflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        //引入窗口配置文件
        View popupView= inflater.inflate(R.layout.wallet_pwd_popup, null);
        ImageView img_close = (ImageView) popupView.findViewById(R.id.img_close);
        img_dot1 = (ImageView) popupView.findViewById(R.id.img_dot1);
        img_dot2 = (ImageView) popupView.findViewById(R.id.img_dot2);
        img_dot3 = (ImageView) popupView.findViewById(R.id.img_dot3);
        img_dot4 = (ImageView) popupView.findViewById(R.id.img_dot4);
        img_dot5 = (ImageView) popupView.findViewById(R.id.img_dot5);
        img_dot6 = (ImageView) popupView.findViewById(R.id.img_dot6);

        RelativeLayout rl_1 = (RelativeLayout) popupView.findViewById(R.id.rl_1);
        RelativeLayout rl_2 = (RelativeLayout) popupView.findViewById(R.id.rl_2);
        RelativeLayout rl_3 = (RelativeLayout) popupView.findViewById(R.id.rl_3);
        RelativeLayout rl_4 = (RelativeLayout) popupView.findViewById(R.id.rl_4);
        RelativeLayout rl_5 = (RelativeLayout) popupView.findViewById(R.id.rl_5);
        RelativeLayout rl_6 = (RelativeLayout) popupView.findViewById(R.id.rl_6);
        RelativeLayout rl_7 = (RelativeLayout) popupView.findViewById(R.id.rl_7);
        RelativeLayout rl_8 = (RelativeLayout) popupView.findViewById(R.id.rl_8);
        RelativeLayout rl_9 = (RelativeLayout) popupView.findViewById(R.id.rl_9);
        RelativeLayout rl_0 = (RelativeLayout) popupView.findViewById(R.id.rl_0);
        RelativeLayout rl_del = (RelativeLayout) popupView.findViewById(R.id.rl_del);

        //创建PopupWindow对象，指定宽度和高度
        mPopupWindow2 = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置Touch事件
        mPopupWindow2.setTouchable(true);
        mPopupWindow2.setFocusable(true);
        mPopupWindow2.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow2.setOutsideTouchable(false);
        mPopupWindow2.setAnimationStyle(R.style.popup_anim);
        // The password popup is placed over the payment popup, which stays open underneath until
        // the password is accepted.
        mPopupWindow2.showAtLocation((View) findViewById(R.id.btn_add_address), Gravity.BOTTOM, 0, 0);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow2.dismiss();
            }
        });

        mPopupWindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                System.out.println("popWindow消失");
            }
        });

        // Each digit key raises pwdCount, stores its digit in that slot and shows the matching
        // dot. Reaching six runs checkWallet. For example, pressing 0 as the first key sets
        // pwdDigit1 to 0 and shows img_dot1.
        rl_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdCount ++;

                if (pwdCount == 1){
                    pwdDigit1=0;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if (pwdCount == 2){
                    pwdDigit2=0;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if (pwdCount == 3){
                    pwdDigit3=0;
                    img_dot3.setVisibility(View.VISIBLE);

                }else if (pwdCount == 4){
                    pwdDigit4=0;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (pwdCount == 5){
                    pwdDigit5=0;
                    img_dot5.setVisibility(View.VISIBLE);
                }
                else if (pwdCount == 6){
                    pwdDigit6=0;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (pwdCount == 6){
                    checkWallet();
                }

            }
        });

        // Same pattern as the 0 key, storing 1 in the slot given by the new pwdCount.
        rl_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdCount ++;

                if (pwdCount == 1){
                    pwdDigit1=1;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if (pwdCount == 2){
                    pwdDigit2=1;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if (pwdCount == 3){
                    pwdDigit3=1;
                    img_dot3.setVisibility(View.VISIBLE);

                }else if (pwdCount == 4){
                    pwdDigit4=1;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (pwdCount == 5){
                    pwdDigit5=1;
                    img_dot5.setVisibility(View.VISIBLE);
                }
                else if (pwdCount == 6){
                    pwdDigit6=1;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (pwdCount == 6){
                    checkWallet();
                }

            }
        });

        // Same pattern, storing 2.
        rl_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdCount ++;
                if (pwdCount == 1){
                    pwdDigit1=2;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if (pwdCount == 2){
                    pwdDigit2=2;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if (pwdCount == 3){
                    pwdDigit3=2;
                    img_dot3.setVisibility(View.VISIBLE);

                }else if (pwdCount == 4){
                    pwdDigit4=2;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (pwdCount == 5){
                    pwdDigit5=2;
                    img_dot5.setVisibility(View.VISIBLE);
                }
                else if (pwdCount == 6){
                    pwdDigit6=2;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (pwdCount == 6){
                    checkWallet();
                }

            }
        });

        // Same pattern, storing 3.
        rl_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdCount ++;

                if (pwdCount == 1){
                    pwdDigit1=3;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if (pwdCount == 2){
                    pwdDigit2=3;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if (pwdCount == 3){
                    pwdDigit3=3;
                    img_dot3.setVisibility(View.VISIBLE);

                }else if (pwdCount == 4){
                    pwdDigit4=3;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (pwdCount == 5){
                    pwdDigit5=3;
                    img_dot5.setVisibility(View.VISIBLE);
                }
                else if (pwdCount == 6){
                    pwdDigit6=3;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (pwdCount == 6){
                    checkWallet();
                }

            }
        });

        // Same pattern, storing 4.
        rl_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdCount ++;

                if (pwdCount == 1){
                    pwdDigit1=4;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if (pwdCount == 2){
                    pwdDigit2=4;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if (pwdCount == 3){
                    pwdDigit3=4;
                    img_dot3.setVisibility(View.VISIBLE);

                }else if (pwdCount == 4){
                    pwdDigit4=4;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (pwdCount == 5){
                    pwdDigit5=4;
                    img_dot5.setVisibility(View.VISIBLE);
                }
                else if (pwdCount == 6){
                    pwdDigit6=4;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (pwdCount == 6){
                    checkWallet();
                }

            }
        });

        // Same pattern, storing 5.
        rl_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdCount ++;

                if (pwdCount == 1){
                    pwdDigit1=5;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if (pwdCount == 2){
                    pwdDigit2=5;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if (pwdCount == 3){
                    pwdDigit3=5;
                    img_dot3.setVisibility(View.VISIBLE);

                }else if (pwdCount == 4){
                    pwdDigit4=5;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (pwdCount == 5){
                    pwdDigit5=5;
                    img_dot5.setVisibility(View.VISIBLE);
                }
                else if (pwdCount == 6){
                    pwdDigit6=5;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (pwdCount == 6){
                    checkWallet();
                }

            }
        });

        // Same pattern, storing 6.
        rl_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdCount ++;

                if (pwdCount == 1){
                    pwdDigit1=6;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if (pwdCount == 2){
                    pwdDigit2=6;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if (pwdCount == 3){
                    pwdDigit3=6;
                    img_dot3.setVisibility(View.VISIBLE);

                }else if (pwdCount == 4){
                    pwdDigit4=6;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (pwdCount == 5){
                    pwdDigit5=6;
                    img_dot5.setVisibility(View.VISIBLE);
                }
                else if (pwdCount == 6){
                    pwdDigit6=6;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (pwdCount == 6){
                    checkWallet();
                }

            }
        });

        // Same pattern, storing 7.
        rl_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdCount ++;

                if (pwdCount == 1){
                    pwdDigit1=7;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if (pwdCount == 2){
                    pwdDigit2=7;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if (pwdCount == 3){
                    pwdDigit3=7;
                    img_dot3.setVisibility(View.VISIBLE);

                }else if (pwdCount == 4){
                    pwdDigit4=7;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (pwdCount == 5){
                    pwdDigit5=7;
                    img_dot5.setVisibility(View.VISIBLE);
                }

                else if (pwdCount == 6){
                    pwdDigit6=7;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (pwdCount == 6){
                    checkWallet();
                }

            }
        });

        // Same pattern, storing 8.
        rl_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdCount ++;

                if (pwdCount == 1){
                    pwdDigit1=8;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if (pwdCount == 2){
                    pwdDigit2=8;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if (pwdCount == 3){
                    pwdDigit3=8;
                    img_dot3.setVisibility(View.VISIBLE);

                }else if (pwdCount == 4){
                    pwdDigit4=8;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (pwdCount == 5){
                    pwdDigit5=8;
                    img_dot5.setVisibility(View.VISIBLE);
                }
                else if (pwdCount == 6){
                    pwdDigit6=8;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (pwdCount == 6){
                    checkWallet();
                }

            }
        });

        // Same pattern, storing 9.
        rl_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdCount ++;

                if (pwdCount == 1){
                    pwdDigit1=9;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if (pwdCount == 2){
                    pwdDigit2=9;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if (pwdCount == 3){
                    pwdDigit3=9;
                    img_dot3.setVisibility(View.VISIBLE);

                }else if (pwdCount == 4){
                    pwdDigit4=9;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (pwdCount == 5){
                    pwdDigit5=9;
                    img_dot5.setVisibility(View.VISIBLE);
                }
                else if (pwdCount == 6){
                    pwdDigit6=9;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (pwdCount == 6){
                    checkWallet();
                }

            }
        });

        // Delete clears the slot at the current count to -1 and hides its dot, then lowers the
        // count. With four digits entered, slot 4 is cleared and the next key writes slot 4 again.
        rl_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwdCount == 1){
                    pwdDigit1=-1;
                    img_dot1.setVisibility(View.INVISIBLE);
                }else if (pwdCount == 2){
                    pwdDigit2=-1;
                    img_dot2.setVisibility(View.INVISIBLE);
                }else if (pwdCount == 3){
                    pwdDigit3=-1;
                    img_dot3.setVisibility(View.INVISIBLE);

                }else if (pwdCount == 4){
                    pwdDigit4=-1;
                    img_dot4.setVisibility(View.INVISIBLE);
                }else if (pwdCount == 5){
                    pwdDigit5=-1;
                    img_dot5.setVisibility(View.INVISIBLE);
                }
                else if (pwdCount == 6){
                    pwdDigit6=-1;
                    img_dot6.setVisibility(View.INVISIBLE);
                }
                // At zero nothing is cleared and the count stays at 0, so it never goes negative.
                if (pwdCount > 0){
                    pwdCount--;
                }

            }
        });

    }

    /**
     * Dots for the six slots. They are reassigned to the views of each newly built password popup.
     */
    private ImageView img_dot1,img_dot2,img_dot3,img_dot4,img_dot5,img_dot6;
    int pwdCount = 0;
    int pwdDigit6 = -1;
    /**
     * The leading empty string makes + build text, so digits 1,2,3,4,5,6 give "123456" rather than
     * the integer sum 21. On a match, both popups close, the loading dialog shows and payOrder
     * sends pay_way "wallet". On a mismatch, every slot and dot is reset so entry restarts at slot
     * one.
     */
    private void checkWallet(){
        // MD5 of the six entered digits is compared with the stored pay password
        String pwd = ""+pwdDigit1+pwdDigit2+pwdDigit3+pwdDigit4+pwdDigit5+pwdDigit6;
        if (MD5.GetMD5Code(pwd).equals(Wallet.getInstance().getPay_pwd())){
            mPopupWindow2.dismiss();
            // mPopupWindow is the payment-method popup at this point, because showPopwindow
            // assigned it just before the password popup opened.
            mPopupWindow.dismiss();
            promptDialog.showLoading("正在支付");
            payOrder();
        }else{
            Toast.makeText(mContext, "密码错误", Toast.LENGTH_SHORT).show();
            // The slots return to -1 and the count to 0, so the next key press fills slot one
            // again.
            pwdDigit6 = -1;
            pwdDigit5 = -1;
            pwdDigit4 = -1;
            pwdDigit3 = -1;
            pwdDigit2 = -1;
            pwdDigit1 = -1;
            pwdCount = 0;
            img_dot1.setVisibility(View.INVISIBLE);
            img_dot2.setVisibility(View.INVISIBLE);
            img_dot3.setVisibility(View.INVISIBLE);
            img_dot4.setVisibility(View.INVISIBLE);
            img_dot5.setVisibility(View.INVISIBLE);
            img_dot6.setVisibility(View.INVISIBLE);
        }
    }
}
