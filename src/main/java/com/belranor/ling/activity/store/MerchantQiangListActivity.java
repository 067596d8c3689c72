/*
 * Lists nearby posted jobs for the current store and lets the store grab one. onStart fetches the
 * list whenever the store singleton has a positive id, so it is refreshed each time the screen
 * becomes visible. The fetch parses a JSON array into fabuList, reorders it so ungrabbed jobs
 * (isQiang 0) come first and grabbed ones (isQiang 1) after, each newest first, and builds or
 * refreshes the adapter, which reads fabuList directly. A row's grab button checks that the ling
 * balance plus the wallet covers the price, shows a dialog with the split, and on confirmation
 * posts the order and refetches the list.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.Store;
import com.belranor.ling.model.UserFabuModel;
import com.belranor.ling.model.UserLingMoney;
import com.belranor.ling.model.Wallet;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomQiangDanDialog;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantQiangListActivity extends Activity implements View.OnClickListener{

    private LinearLayout ll_shaixuan;
    private ListView lv_list;
    /**
     * Shared with the adapter; each fetch clears and refills it in place instead of assigning a
     * new list.
     */
    private List<UserFabuModel> fabuList = new ArrayList<>();
    private MerchantQiangAdapter adapter;
    private RelativeLayout back;
    private PromptDialog promptDialog;

    TextView tv_name,tv_price,tv_address,tv_type,tv_endtime;
    ImageView img_logo;
    private Store store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_qiang_list);

        back = (RelativeLayout)findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        lv_list = (ListView)findViewById(R.id.lv_list);

        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3f).loadingDuration(3000);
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
        // With no store id above 0 no request is sent and the list keeps whatever it already
        // holds.
        if(Store.getInstance().getId()>0){
            findNearFaBuList();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onClick(View view) {
        // Each case opens another merchant screen and leaves this one on the back stack.
        switch (view.getId()){

            case R.id.tv_addproduct:
                Intent intent2 = new Intent(this,MerchantProductAddActivity.class);
                startActivity(intent2);
                break;
            case R.id.tv_morecaozuo:
                Intent intent1 = new Intent(this,MerchantProductCaozuoActivity.class);
                startActivity(intent1);
                break;
            case R.id.tv_cangku:
                Intent intent = new Intent(this,MerchantProductCangkuActivity.class);
                startActivity(intent);
                break;
        }
    }


    /**
     * 自定义对话框
     */
    private void ShowCustomDialog(final UserFabuModel model) {
        // Amounts are read from the singletons at the moment the dialog opens, after the row's
        // button has already checked that their sum covers the price.
        double ling_money = UserLingMoney.getInstance().getLing_money();
        double wallet_money = Wallet.getInstance().getWallet_money();
        double qiang_money = model.getMenu().getQiang_price();

        // The ling part is min(ling_money, price) and the wallet pays the rest. Example: ling 3,
        // price 10 gives ling 3 and wallet 7; ling 15 gives ling 10 and wallet 0; equal values
        // take the whole price from ling.
        double ling = ling_money-qiang_money>0?qiang_money:ling_money;
        double wallet = qiang_money-ling;

        CustomQiangDanDialog.Builder builder = new CustomQiangDanDialog.Builder(this);
        builder.setMoney(ling,wallet);
        builder.setPositiveButton("抢", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The order request sends neither part of the split; the amounts shown here are
                // only passed to the dialog.
                addQiangOrder(model);
            }
        });
        builder.setNegativeButton("算了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 抢单
     */
    private void addQiangOrder(final UserFabuModel model) {
        // A key of "-1" means no logged-in user, so only a toast is shown and no request is made.
        if("-1".equals(Constant.key)){
            Toast.makeText(this,"请先登录",Toast.LENGTH_SHORT).show();
        }else {
            // The request is tagged with this activity; store_id is sent as an int taken from the
            // store singleton.
            OkGo.post(Constant.SERVER_HOST + "/mobile/order/addQiangOrder.html").tag(this)
                    .params("key", Constant.key)
                    .params("fabu_id",model.getId())
                    .params("store_id",Store.getInstance().getId().intValue())
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.d("回调成功:"+s);
                            if (s!=null && !s.equals("")){
                                try {
                                    JSONObject json = new JSONObject(s);
                                    // Code 1 is success, 2 means another store got the job first,
                                    // and any other code is a generic failure; the list is
                                    // refetched in every case so the button states follow the
                                    // server.
                                    int code = (int) json.get("code");
                                    if(code == 1){
                                        Toast.makeText(MerchantQiangListActivity.this,"抢单成功,可在我的抢单里查看",Toast.LENGTH_SHORT).show();
                                    }else if(code == 2){
                                        Toast.makeText(MerchantQiangListActivity.this,"下手慢了，已被别人抢去了",Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(MerchantQiangListActivity.this,"抢单失败",Toast.LENGTH_SHORT).show();
                                    }
                                    findNearFaBuList();
                                }catch (JSONException e){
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
     * Unlike the template list, this endpoint is expected to return a bare JSON array of jobs. The
     * list is cleared before parsing, so a parse error partway leaves only the jobs read so far
     * and skips both the sort and the adapter update.
     */
    private void findNearFaBuList(){
        OkGo.get(Constant.SERVER_HOST+"/mobile/store/findNearFaBuList.html?key="+Constant.key+"&store_id="+Store.getInstance().getId())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        if(s!=null){
                            try {
                                JSONArray jsonArray = new JSONArray(s);
                                LogUtils.d("抢列表"+jsonArray.toString());
                                if(fabuList == null) {
                                    fabuList = new ArrayList<>();
                                }
                                fabuList.clear();

                                for(int i=0;i<jsonArray.length();i++){
                                    String log = jsonArray.getString(i);
                                    fabuList.add(new Gson().fromJson(log,UserFabuModel.class));
                                }
                                sortFaBuList();

                                // The adapter is built on the first successful fetch and only
                                // notified afterwards.
                                if(adapter == null){
                                    adapter = new MerchantQiangAdapter();
                                    lv_list.setAdapter(adapter);
                                }else{
                                    adapter.notifyDataSetChanged();
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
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
     * Splits the list by isQiang, sorts each part newest first, and writes ungrabbed followed by
     * grabbed back into fabuList. Jobs whose isQiang is neither 0 nor 1 are left out. Example:
     * A(grabbed, t=5), B(open, t=3), C(open, t=9) ends as C, B, A.
     */
    private void sortFaBuList(){
        if(fabuList!=null && fabuList.size()!=0){
            //排序
            List<UserFabuModel> list = new ArrayList<>();//待抢
            List<UserFabuModel> list_guoqi = new ArrayList<>();//已抢

            for(int i=0;i<fabuList.size();i++){
                if(fabuList.get(i).getIsQiang() == 1){
                    list_guoqi.add(fabuList.get(i));
                }else if(fabuList.get(i).getIsQiang() == 0){
                    list.add(fabuList.get(i));
                }
            }

            // Lists of zero or one item are already in order, so the sort is skipped for them.
            if(list.size()>1){
                list = sortListByTimeDesc(list);
            }
            if(list_guoqi.size()>1){
                list_guoqi = sortListByTimeDesc(list_guoqi);
            }
            fabuList.clear();
            fabuList.addAll(list);
            fabuList.addAll(list_guoqi);

        }
    }


    //将发单按时间从大到小排序
    private List<UserFabuModel> sortListByTimeDesc(List<UserFabuModel> list){
        for(int i=0;i<list.size();i++){
            for(int k=0;k<list.size();k++){
                if(list.get(k).getFabu_time()<list.get(i).getFabu_time()){
                    UserFabuModel tempfabu = list.get(k);
                    list.set(k,list.get(i));
                    list.set(i,tempfabu);
                }
            }
        }
        return list;
    }



    /**
     * 自定义适配器
     */
    class MerchantQiangAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public MerchantQiangAdapter(){
            this.mInflater = LayoutInflater.from(MerchantQiangListActivity.this);
        }
        @Override
        public int getCount() {
            return fabuList.size();
        }
        @Override
        public UserFabuModel getItem(int i) {
            return fabuList.get(i);
        }
        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view == null){
                // Recycled rows are reused, but the child views are looked up again on every call.
                view = mInflater.inflate(R.layout.merchant_qiang_item,null);
            }

            TextView tv_type = (TextView)view.findViewById(R.id.tv_type);
            TextView tv_km = (TextView)view.findViewById(R.id.tv_km);
            TextView tv_title = (TextView)view.findViewById(R.id.tv_title);
            TextView tv_tasktime = (TextView)view.findViewById(R.id.tv_tasktime);
            TextView tv_fabutime = (TextView)view.findViewById(R.id.tv_fabutime);
            TextView tv_address = (TextView)view.findViewById(R.id.tv_address);
            TextView tv_detail = (TextView)view.findViewById(R.id.tv_detail);
            Button qiang = (Button)view.findViewById(R.id.qiang);


            final UserFabuModel model = fabuList.get(i);

            tv_type.setText(model.getMenu().getName());
            // The distance runs from the position held in Constant.nowLon and Constant.nowLat to
            // the job's coordinates, with "km" appended.
            tv_km.setText(common.getDistance(Constant.nowLon,Constant.nowLat,model.getLongitude(),model.getLatitude()) + "km");
            tv_title.setText(model.getTitle());
            // Both times are stored in seconds; the 1000L makes the product a long, since anything
            // beyond about 2,147,483 seconds times 1000 would overflow an int.
            tv_tasktime.setText(common.getTimeDay(model.getDaytime()*1000L));
            tv_fabutime.setText(common.getTimeDay(model.getFabu_time()*1000L));
            tv_address.setText(model.getAddress());
            tv_detail.setText(model.getDetails());

            // A grabbed job gets a gray button that only shows a toast, so no order can be sent
            // for it from the list.
            if(model.getIsQiang() == 1){
                qiang.setText("已抢");
                qiang.setBackgroundResource(R.drawable.btn_gray_bg);
                qiang.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(MerchantQiangListActivity.this,"已经被人抢走了",Toast.LENGTH_SHORT).show();
                    }
                });
            }else if(model.getIsQiang() == 0){
                LogUtils.d("qiang_list 空");
                // An open job shows its grab price on a red button, and tapping it runs the
                // balance check below before any dialog.
                qiang.setText("抢单￥"+model.getMenu().getQiang_price());
                qiang.setBackgroundResource(R.drawable.btn_red_bg);
                qiang.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogUtils.d("钱包余额："+Wallet.getInstance().getWallet_money()+" id:"+Wallet.getInstance().getWallet_id());
                        // The ling balance and the wallet together must cover the price, as the
                        // dialog takes it from the ling balance first.
                        if(UserLingMoney.getInstance().getLing_money() + Wallet.getInstance().getWallet_money() < model.getMenu().getQiang_price()){
                            Toast.makeText(MerchantQiangListActivity.this,"钱包余额不足，请先充值", Toast.LENGTH_SHORT).show();
                        }else{
                            ShowCustomDialog(model);
                        }
                    }
                });
            }

            return view;
        }
    }
}
