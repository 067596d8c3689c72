/*
 * Shows the signed-in user's red packets in a list that is fetched from the server once, when the
 * screen is created. onCreate wires the back, help and share controls and then calls
 * findRedPacketListByUserId. On success, each element of the response's "data" array is parsed
 * with Gson into the shared list field. The inner ListAdapter reads that same field by reference
 * and formats amounts with the shared DecimalFormat. Each row's use button opens MenuActivity with
 * a "type" extra taken from the packet's menu id.
 */
package com.belranor.ling.activity.user.coupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.activity.MenuPage.MenuActivity;
import com.belranor.ling.activity.main.AppShareActivity;
import com.belranor.ling.model.RedPacket;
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

public class UserCouPonActivity extends Activity {

    private RelativeLayout back;
    private TextView tv_help;
    private TextView tv_share;
    private ListView lv_list;
    private RelativeLayout rl_no_coupon;

    /**
     * Stays null until the first successful response, and the adapter is only built after that, so
     * getCount never runs on a null list.
     */
    private List<RedPacket> list;
    /**
     * The no-argument constructor uses the default locale's pattern, which gives grouping and up
     * to three decimals, e.g. 1234.5 becomes "1,234.5" and 20.0 becomes "20" in an English locale.
     */
    private DecimalFormat df;
    private ListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_coupon);
        df = new DecimalFormat();

        back = (RelativeLayout)findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tv_help = (TextView)findViewById(R.id.tv_help);
        tv_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(UserCouPonActivity.this,UserCouPonHelpActivity.class);
                startActivity(i);
            }
        });
        tv_share = (TextView)findViewById(R.id.tv_share);
        tv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(UserCouPonActivity.this,AppShareActivity.class);
                startActivity(i);
            }
        });
        lv_list = (ListView)findViewById(R.id.lv_list);

        rl_no_coupon = (RelativeLayout)findViewById(R.id.rl_no_coupon);

        // The only fetch; onResume does not reload, so returning from MenuActivity shows the same
        // data.
        findRedPacketListByUserId();
    }

    /**
     * Sends a GET with Constant.key as the only query parameter; the log line above the request
     * prints the URL without the key.
     */
    private void findRedPacketListByUserId(){
        LogUtils.d("调用服务端方法："+ Constant.SERVER_HOST+ "/mobile/redpacket/findRedPacketListByUserId.html");
        OkGo.<String>get(Constant.SERVER_HOST+ "/mobile/redpacket/findRedPacketListByUserId.html?key="+Constant.key)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        // A null body skips all updates, leaving the list and the placeholder as
                        // they were.
                        if(s!=null){
                            LogUtils.d("findRedPacketListByUserId s:"+ s);
                            if(list==null){
                                list = new ArrayList<RedPacket>();
                            }
                            // Clearing before refilling keeps a repeated response from appending
                            // duplicates to the rows already shown.
                            list.clear();
                            Gson gson = new Gson();
                            try {
                                JSONObject object = new JSONObject(s);
                                // If "data" is missing or is not an array, getJSONArray throws;
                                // the catch leaves the list empty, so the placeholder is shown.
                                JSONArray jsonArray = object.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each element is turned back into JSON text and then mapped
                                    // by Gson onto RedPacket fields.
                                    list.add(gson.fromJson(jsonArray.get(i).toString(), RedPacket.class));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(list.size()==0){
                                rl_no_coupon.setVisibility(View.VISIBLE);
                            }else{
                                // The adapter is created once and keeps reading the list field, so
                                // later responses only need notifyDataSetChanged.
                                if(adapter==null){
                                    adapter = new ListAdapter();
                                    lv_list.setAdapter(adapter);
                                }else{
                                    adapter.notifyDataSetChanged();
                                }
                                // INVISIBLE hides the placeholder but keeps its space in the
                                // layout.
                                rl_no_coupon.setVisibility(View.INVISIBLE);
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
     * Has no data of its own; it reads the outer list and df directly, so every change to the list
     * must be followed by a notify call.
     */
    class ListAdapter extends BaseAdapter {


        private LayoutInflater mInflater;

        public ListAdapter() {
            this.mInflater = LayoutInflater.from(UserCouPonActivity.this);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public RedPacket getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows keep their earlier text; tv_menu is set in every one of its three
            // branches, so each bind replaces the previous coupon's category.
            if (view == null) {
                view = mInflater.inflate(
                        R.layout.user_coupon_list_item, null);
            }
            TextView tv_money = (TextView)view.findViewById(R.id.tv_money);//金额
            TextView tv_man = (TextView)view.findViewById(R.id.tv_man);//满
            TextView tv_title= (TextView)view.findViewById(R.id.tv_title);//标题
            TextView tv_end_time= (TextView)view.findViewById(R.id.tv_end_time);//结束时
            Button btn_use = (Button)view.findViewById(R.id.btn_use);//去使用
            TextView tv_menu= (TextView)view.findViewById(R.id.tv_menu);//餐单标题

            // Declared final so the click listener below can capture this row's packet.
            final RedPacket model = list.get(i);
            tv_money.setText(df.format(model.getMoney()));
            if(model.getMenu()!=null){
                // The menu name is appended with no separator, e.g. title "A" and name "B" display
                // as "AB".
                tv_title.setText(model.getTitle()+ model.getMenu().getName());
            }else{
                tv_title.setText(model.getTitle());
            }
            // The threshold uses the same formatter as the amount, e.g. man 20.0 gives "满20元可用".
            tv_man.setText("满"+ df.format(model.getMan())+ "元可用");
            tv_end_time.setText("有效期至: "+ common.timeToBirth(model.getEnd_time()));
            //如果是全场活动
            if(model.getMenu_id()==467){
                tv_menu.setText("全场通用");
            }else{
                if(model.getMenu()!=null){
                    tv_menu.setText("限品类: "+ model.getMenu().getName());
                }else{
                    tv_menu.setText("");
                }
            }

            // A new listener is set on every bind and replaces the one left by the row's previous
            // position, so a recycled row opens the packet it currently shows.
            btn_use.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //去外卖点餐界面
                    Intent intent_menu = new Intent(UserCouPonActivity.this,MenuActivity.class);
                    //如果为全场通用，则传type=1
                    if(model.getMenu_id()==467){
                        // Id 467 is sent as type 1; any other id is passed on unchanged as the
                        // type.
                        intent_menu.putExtra("type",1);
                    }else{
                        intent_menu.putExtra("type",model.getMenu_id());//根据menu_id显示相应的菜目
                    }
                    startActivity(intent_menu);
                }
            });

            return view;
        }
    }


    /**
     * These lifecycle overrides only call super and hold no state of their own.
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
