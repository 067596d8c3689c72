/*
 * Shows a wallet screen with the current balance, a list of wallet orders fetched from the server,
 * and totals of incoming and outgoing amounts. onCreate wires the navigation: back, a toggled menu
 * that leads to the payment-password screens, recharge (which depends on a pay password in the
 * Wallet singleton) and withdrawal. Each onStart requests the first page of orders for the wallet
 * id and replaces the shared list. It then binds or refreshes the inner adapter, stretches the
 * ListView to its full content height and recomputes the totals. The list, adapter, formatter and
 * enter_in/enter_out fields are shared by the activity and the adapter.
 */
package com.belranor.ling.activity.user.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.model.Wallet;
import com.belranor.ling.model.WalletOrder;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletManagerActivity extends Activity {
    private RelativeLayout back;
    private ListView lv_list;
    private LinearLayout ll_chongzhi, ll_tixian,ll_more_list;
    private ImageButton rl_more;
    private Button btn_menu1;
    ListAdapter adapter;
    private List<WalletOrder> list;
    DecimalFormat df ;
    private TextView tv_in_money,tv_out_money,tv_money;
    /**
     * Order-type codes matched against WalletOrder.getOrder_type() in the adapter's switch; each
     * of the codes 1 through 7 selects a label and an icon.
     */
    private final int chongzhi=1;
    private final int tixian=2;
    private final int qiangdan=3;
    private final int product=4;
    private final int landmark=5;
    private final int ad=6;
    private final int tuikuan=7;
    /**
     * Running sums of order amounts with enter_out 1 and 2. Both initOntMoney and the adapter's
     * getView add to them, but initOntMoney resets them first, so only its sums reach the header.
     */
    private double enter_in=0,enter_out=0;
    /**
     * Tracks whether ll_more_list is shown; the img_more button flips it, and onStart sets it back
     * to false while hiding the list.
     */
    private boolean more_lsit_open =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_manager);
        // Two-decimal pattern used by both the header and the rows, e.g. 12.5 becomes "12.50".
        df = new DecimalFormat("0.00");
        back = (RelativeLayout)findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ll_more_list = (LinearLayout) findViewById(R.id.ll_more_list);
        rl_more = (ImageButton) findViewById(R.id.img_more);
        rl_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (more_lsit_open) {
                    // INVISIBLE rather than GONE, so the menu keeps its layout space while hidden.
                    ll_more_list.setVisibility(View.INVISIBLE);
                    more_lsit_open = false;
                } else {
                    ll_more_list.setVisibility(View.VISIBLE);
                    // The lookup and listener are redone each time the menu opens;
                    // setOnClickListener replaces the previous listener, so only one stays
                    // attached.
                    btn_menu1 = (Button) findViewById(R.id.btn_menu1);
                    btn_menu1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A null or empty pay password leads to the set-password screen; any
                            // other value leads to the update-password screen.
                            if (Wallet.getInstance().getPay_pwd() == null || Wallet.getInstance().getPay_pwd().equals("")) {
                                //没有支付密码
                                Intent SetPwd = new Intent(WalletManagerActivity.this, WalletSetPwdActivity.class);
                                startActivity(SetPwd);
                            } else {
                                Intent UpdatePwd = new Intent(WalletManagerActivity.this, WalletUpdatePwdActivity.class);
                                startActivity(UpdatePwd);
                            }
                        }
                    });
                    more_lsit_open = true;
                }
            }
        });

        tv_in_money = (TextView) findViewById(R.id.tv_in_money);
        tv_out_money = (TextView) findViewById(R.id.tv_out_money);
        tv_money = (TextView) findViewById(R.id.tv_money);
        ll_chongzhi = (LinearLayout)findViewById(R.id.ll_chongzhi);
        ll_chongzhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recharge needs a pay password; without one the user is sent to the set-password
                // screen instead of the recharge screen.
                if(Wallet.getInstance().getPay_pwd()==null||Wallet.getInstance().getPay_pwd().equals("")){
                    //没有支付密码
                    Intent chongzhi = new Intent(WalletManagerActivity.this,WalletSetPwdActivity.class);
                    startActivity(chongzhi);
                }else {
                    //有支付密码
                    Intent chongzhi = new Intent(WalletManagerActivity.this, WalletChongZhiActivity.class);
                    startActivity(chongzhi);
                }
            }
        });
        ll_tixian = (LinearLayout)findViewById(R.id.ll_tixian);
        ll_tixian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Withdrawal opens without any pay-password check.
                Intent tixian = new Intent(WalletManagerActivity.this,WalletTiXianActivity.class);
                startActivity(tixian);
            }
        });
        // The balance comes from the Wallet singleton when the screen is created. Returning to the
        // screen refreshes the orders and rewrites this value in onStart.
        DecimalFormat df = new DecimalFormat("0.00");
        tv_money.setText(df.format(Wallet.getInstance().getWallet_money()));
        lv_list = (ListView)findViewById(R.id.lv_list);



    }

    @Override
    public void onStart(){
        super.onStart();
        //拉去数据


        findWalletOrderList();
        // The balance is read from the singleton again on every start, before the asynchronous
        // order request has answered.
        tv_money.setText(df.format(Wallet.getInstance().getWallet_money()));
        // Collapsing the menu on each start means returning from a password screen shows it
        // closed.
        ll_more_list.setVisibility(View.INVISIBLE);
        more_lsit_open = false;
    }

    private void findWalletOrderList(){
        // A wallet id of 0 skips the request, leaving the list, adapter and totals as they were
        // (all unset on a first start).
        if(Wallet.getInstance().getWallet_id()!=0){
            LogUtils.d("findWalletOrderList wallet_id:"+Wallet.getInstance().getWallet_id());
            // Only page 1 is requested; the key and the wallet id travel in the query string.
            OkGo.get(Constant.SERVER_HOST+"/mobile/user/findWalletOrderList.html?key="+ Constant.key+"&wallet_id="+ Wallet.getInstance().getWallet_id()+"&page=1")
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.d("findWalletOrderList s:"+s);
                            if(s!=null) {

                                // The list is created once and then cleared, so the adapter keeps
                                // pointing at the same list object across refreshes.
                                if(list==null)list = new ArrayList<WalletOrder>();
                                list.clear();
                                Gson gson  = new Gson();
                                // On a JSONException, orders parsed before the failing element
                                // stay in the list and are still displayed.
                                try {
                                    JSONArray jsonArray = new JSONObject(s).getJSONArray("data");
                                    for(int i=0;i<jsonArray.length();i++){
                                        list.add(gson.fromJson(jsonArray.getString(i),WalletOrder.class));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The first successful response creates and binds the adapter;
                                // later ones only notify it, since the list instance never
                                // changes.
                                if(adapter==null){
                                    adapter = new ListAdapter();
                                    lv_list.setAdapter(adapter);
                                }else{
                                    adapter.notifyDataSetChanged();
                                }
                                // updateListHeight must run before initOntMoney: its getView calls
                                // add to enter_in/enter_out, and initOntMoney then zeroes and
                                // recomputes them, so the header counts each order once.
                                updateListHeight();
                                initOntMoney();
                            }
                        }



                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            // Failures go only to the base callback; the screen keeps its previous
                            // list and totals.
                            super.onError(call, response, e);
                        }
                    });
        }

    }

    /**
     * Sums order_money by enter_out: 1 counts as income, 2 as expense, any other value is ignored.
     * Example: orders (1, 50), (2, 20.5), (1, 10) give in "￥ 60.00" and out "￥ 20.50". Requires
     * list to be non-null, which holds because it is only called after the list is filled.
     */
    private void initOntMoney(){

        enter_in = 0;enter_out = 0;
        for(int i=0;i<list.size();i++){
            WalletOrder model = list.get(i);
            if(model.getEnter_out()==1)enter_in  = enter_in+model.getOrder_money();
            else if(model.getEnter_out()==2)enter_out = enter_out+model.getOrder_money();
        }
        LogUtils.d("enter_out:"+enter_out+" enter_in:"+enter_in);
        tv_out_money.setText("￥ "+df.format(enter_out));
        tv_in_money.setText("￥ "+df.format(enter_in));

    }

    /**
     * Sizes the ListView so every row shows at once, by measuring each row with unspecified
     * constraints. Example: three rows of 60 px with a 2 px divider give 180 + 2×2 + 5 = 189 px.
     * With no rows the divider term is negative, e.g. 0 - 2 + 5 = 3 px. Needs a non-null adapter,
     * so it is only called once the adapter exists.
     */
    private void updateListHeight(){
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as convertView inflates a fresh row for each measurement instead of
            // reusing one.
            View listItem = adapter.getView(i, null, lv_list);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = lv_list.getLayoutParams();
        params.height = totalHeight
                + (lv_list.getDividerHeight() * (adapter.getCount()-1)) + 5;
        lv_list.setLayoutParams(params);
    }

    /**
     * Reads the activity's list directly, so it always reflects what findWalletOrderList last
     * stored; getCount relies on list being non-null, which holds because the adapter is created
     * only after the list.
     */
    class ListAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        public ListAdapter(){
            this.mInflater = LayoutInflater.from(WalletManagerActivity.this);
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public WalletOrder getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused when given. Fields not set below keep the values from the row
            // previously shown in that view.
            if(convertView==null){
                convertView = mInflater.inflate(R.layout.wallet_list_item,null);
            }
            ImageView img_type =(ImageView)convertView.findViewById(R.id.img_type);
            TextView tv_money = (TextView)convertView.findViewById(R.id.tv_money);
            TextView tv_name = (TextView)convertView.findViewById(R.id.tv_name);
            TextView tv_type = (TextView)convertView.findViewById(R.id.tv_type);
            TextView tv_time = (TextView)convertView.findViewById(R.id.tv_time);

            WalletOrder model= list.get(position);
            // Income rows get a "+" prefix and red text, expense rows a "-" prefix and black text.
            // Rows with any other enter_out value leave the amount text unchanged.
            if(model.getEnter_out()==1) {
                tv_money.setText("+"+df.format(model.getOrder_money()));
                tv_money.setTextColor(getResources().getColor(R.color.colorRed));
                // Each getView call, including those made while scrolling or measuring, adds to
                // the activity's totals again; these additions show up nowhere until initOntMoney
                // zeroes and recomputes them.
                enter_in = enter_in+model.getOrder_money();
            }
            else if(model.getEnter_out()==2) {
                tv_money.setText("-"+df.format(model.getOrder_money()));
                tv_money.setTextColor(getResources().getColor(R.color.colorBlack));
                enter_out = enter_out+model.getOrder_money();
            }
            tv_name.setText(model.getOrder_name());
            // order_time is treated as seconds; it is cast to long before being multiplied by
            // 1000, so the milliseconds are computed in 64-bit arithmetic.
            tv_time.setText(common.getTimeDay(((long) model.getOrder_time())*1000));
            // Types outside 1 to 7 match no case and keep the label and icon left in the reused
            // row.
            switch (model.getOrder_type()){
                case chongzhi:
                    tv_type.setText("[充值]");
                    img_type.setImageResource(R.mipmap.icn_wallet_chongzhi);
                    break;
                case tixian:
                    tv_type.setText("[提现]");
                    img_type.setImageResource(R.mipmap.icn_wallet_tixian);
                    break;
                case qiangdan:
                    tv_type.setText("[商家抢单]");
                    img_type.setImageResource(R.mipmap.icn_wallet_store);
                    break;
                case product:
                    tv_type.setText("[产品付款]");
                    img_type.setImageResource(R.mipmap.icn_wallet_product);
                    break;
                case landmark:
                    tv_type.setText("[购买地盘]");
                    img_type.setImageResource(R.mipmap.icn_wallet_landmark);
                    break;
                case ad:
                    tv_type.setText("[广告支付]");
                    img_type.setImageResource(R.mipmap.icn_wallet_ad);
                    break;
                case tuikuan:
                    tv_type.setText("[订单退款]");
                    // Refunds reuse the icon of the product case.
                    img_type.setImageResource(R.mipmap.icn_wallet_product);
                    break;
            }
            return convertView;
        }
    }
}
