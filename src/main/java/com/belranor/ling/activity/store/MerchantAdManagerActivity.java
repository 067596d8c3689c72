/*
 * Lists the current store's ads, fetched from the server by store id. It lets the merchant open
 * the forms for adding a home or map-center ad, edit the image of a running ad, view an ad's
 * details, or delete an expired ad. The fetched ads live in the shared list field, which the inner
 * ListAdapter reads directly. After each fetch the ListView is given a fixed height equal to the
 * sum of its rows, so every row is laid out at once. A fetch runs in onCreate and again in onStart
 * whenever the store id is positive, so the list reloads when the user returns from the add or
 * edit screens.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.Ad;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomDialog;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class MerchantAdManagerActivity extends Activity implements View.OnClickListener {

    private RelativeLayout back;
    //加载对话框
    private PromptDialog promptDialog;

    private ListView lv_list;
    private ListAdapter adapter;
    /**
     * Shared by the fetch callback, the adapter and the delete dialog; each fetch refills this
     * same list object in place.
     */
    private List<Ad> list = new ArrayList<>();


    private RelativeLayout rl_ad_home;
    private RelativeLayout rl_ad_center;
    private int mHeight;
    private int mWidth;
    private float mDensity;
    private int bandHeight = 300;//动态获取布局中头部的高度
    /**
     * Hint view that is shown when a fetch returns no ads.
     */
    private TextView text1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_ad_manager);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensity = dm.density;
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;

        RelativeLayout bandHome = (RelativeLayout) findViewById(R.id.bandHome);
        // Measuring with UNSPECIFIED specs gives the header's natural height before any layout
        // pass has run.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        bandHome.measure(w, h);
        bandHeight = bandHome.getMeasuredHeight();
        bandHome.getMeasuredWidth();

        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MerchantAdManagerActivity.this.finish();
            }
        });
        // The add screens receive no data; the new ad appears through the onStart reload when this
        // screen becomes visible again.
        rl_ad_home = (RelativeLayout) findViewById(R.id.rl_ad_home);
        rl_ad_home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MerchantAdManagerActivity.this, MerchantAdAddHomeActivity.class);
                startActivity(intent);
            }
        });
        rl_ad_center= (RelativeLayout) findViewById(R.id.rl_ad_center);
        rl_ad_center.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MerchantAdManagerActivity.this, MerchantAdAddMapCenterActivity.class);
                startActivity(intent);
            }
        });
        lv_list = (ListView) findViewById(R.id.lv_list);
        text1 = (TextView) findViewById(R.id.text1);
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        // On first launch both this call and the one in onStart run, so two requests go out. This
        // one does not check the store id.
        findStoreAdList();
    }

    private void findStoreAdList(){
        // The response is expected to be a bare JSON array of ads, not an object wrapped around
        // one.
        OkGo.get(Constant.SERVER_HOST+"/mobile/ad/findStoreAdList.html?key="+ Constant.key+"&store_id="+ Store.getInstance().getId())//
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        if (s!=null){
                            try {
                                JSONArray jsonArray = new JSONArray(s);
                                LogUtils.d("广告列表"+jsonArray.toString());
                                if (list == null) {
                                    list = new ArrayList<>();
                                }
                                // tempList is the same object as list and is cleared in place, so
                                // the adapter sees the new contents. If the response is not an
                                // array, the JSONArray constructor throws before clear() and the
                                // old rows stay. If getString fails partway through, the list is
                                // left holding the entries parsed so far.
                                List<Ad> tempList = list;
                                tempList.clear();
                                for(int i = 0; i<jsonArray.length();i++){
                                    tempList.add(new Gson().fromJson(jsonArray.getString(i), Ad.class));
                                }
                                list = tempList;
                                // The empty hint shows only while the result has no entries.
                                text1.setVisibility(list.size()==0 ? View.VISIBLE : View.GONE);
                                // The first response creates the adapter, and later ones only
                                // notify it. Both paths recompute the height because the row count
                                // may have changed.
                                if (adapter==null){
                                    adapter = new ListAdapter();
                                    lv_list.setAdapter(adapter);
                                    updateCartListHeight();
                                }else {
                                    adapter.notifyDataSetChanged();
                                    updateCartListHeight();
                                }
                            } catch (JSONException e) {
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


    /** 计算cartlist的高度 */
    private void updateCartListHeight() {
        // Each row is inflated fresh through getView with no recycled view and measured with a
        // zero spec, which is UNSPECIFIED. The row heights are summed, then one divider per gap
        // and 5 px are added. For example, 3 rows of 200 px with 2 px dividers give 600 + 5 + 2×2
        // = 609.
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, lv_list);
            listItem.measure(0, 0); // 计算子项View 的宽高  
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度  
        }

        ViewGroup.LayoutParams params = lv_list.getLayoutParams();
        params.height = totalHeight + 5
                + (lv_list.getDividerHeight() * (adapter.getCount() - 1));
        lv_list.setLayoutParams(params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    public void onStart() {
        super.onStart();
        // The reload runs only when a store id is set (positive), so the list is fetched again
        // each time the screen returns to the foreground.
        if (Store.getInstance().getId()>0){
            findStoreAdList();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Routes by view id to one of three product screens; other ids fall through and do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cangku:
                Intent intent = new Intent(this,MerchantProductCangkuActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_addproduct:
                Intent intent2 = new Intent(this,MerchantProductAddActivity.class);
                startActivity(intent2);
                break;
            case R.id.tv_morecaozuo:
                Intent intent1 = new Intent(this,MerchantProductCaozuoActivity.class);
                startActivity(intent1);
                break;
        }
    }

    /**
     * Reads the outer list directly, so any change to list must be followed by
     * notifyDataSetChanged; getItemId returns 0 for every row.
     */
    class ListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        public ListAdapter() {
            mInflater = LayoutInflater.from(MerchantAdManagerActivity.this);
        }
        public int getCount() {
            return list.size();
        }
        public Ad getItem(int position) {
            return list.get(position);
        }
        public long getItemId(int arg0) {
            return 0;
        }
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as it is; a new one is inflated from merchant_ad_item_home
            // with no parent.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.merchant_ad_item_home, null);
            }
            ImageView img_ad = (ImageView) convertView.findViewById(R.id.img_ad);
            ImageView img_logo = (ImageView) convertView.findViewById(R.id.img_logo);
            TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            TextView tv_city = (TextView) convertView.findViewById(R.id.tv_city);
            TextView tv_start_time = (TextView) convertView.findViewById(R.id.tv_start_time);
            TextView tv_end_time = (TextView) convertView.findViewById(R.id.tv_end_time);
            TextView tv_look = (TextView) convertView.findViewById(R.id.tv_look);
            TextView tv_click = (TextView) convertView.findViewById(R.id.tv_click);
            TextView tv_update = (TextView) convertView.findViewById(R.id.tv_update);
            TextView tv_close = (TextView) convertView.findViewById(R.id.tv_close);
            final Ad model = list.get(position);
            tv_name.setText(model.getAdPrice().getAd_name());
            tv_city.setText("["+model.getCity().getProvincial()+"-"+model.getCity().getCity()+"]");
            tv_start_time.setText(common.getTimeDay(model.getStart_time()*1000L));
            tv_end_time.setText(common.getTimeDay(model.getEnd_time()*1000L));
            // The current time in seconds, the same unit as getEnd_time, so the two can be
            // subtracted directly.
            int now_time = (int) (System.currentTimeMillis() / 1000);
            tv_look.setText(""+model.getWatch_num());
            tv_click.setText(""+model.getClick_num());
            // Visibility is set explicitly for type 1 because a recycled row may have been made
            // INVISIBLE by a type 2 ad bound to it earlier.
            if (model.getAdPrice().getAd_type()==1){
                img_ad.setVisibility(View.VISIBLE);
                Picasso.with(MerchantAdManagerActivity.this).load(Constant.SERVER_FILE_HOST+model.getImg_path()).into(img_ad);
            }else if (model.getAdPrice().getAd_type()==2){
                img_ad.setVisibility(View.INVISIBLE);
                Picasso.with(MerchantAdManagerActivity.this).load(Constant.SERVER_FILE_HOST+model.getImg_path()).into(img_logo);
            }
            // An ad counts as expired once its end time is before now. For example, an ad that
            // ended 100 s ago gives −100 < 0, and its button becomes a delete button.
            if (model.getEnd_time()-now_time<0){
                tv_update.setText("已过期,删除");
                tv_update.setTextColor(getResources().getColor(R.color.colorGrayMenu));
                tv_update.setBackgroundResource(R.drawable.order_delete);
                // A new listener is set on each bind, so the button always acts on the position of
                // the ad currently shown in this row.
                tv_update.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ShowDialogDelete(position);
                    }
                });
            }else {
                tv_update.setText("修改图片");
                tv_update.setBackgroundResource(R.drawable.order_pingjia);
                tv_update.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Editing goes to the update screen that matches ad_type; for types other
                        // than 1 or 2 the click does nothing.
                        if (model.getAdPrice().getAd_type()==1){
                            Intent intent = new Intent(MerchantAdManagerActivity.this, MerchantAdUpdateHomeActivity.class);
                            intent.putExtra("ad", model);
                            startActivity(intent);
                        }else if (model.getAdPrice().getAd_type()==2){
                            Intent intent = new Intent(MerchantAdManagerActivity.this, MerchantAdUpdateMapCenterActivity.class);
                            intent.putExtra("ad", model);
                            startActivity(intent);
                        }
                    }
                });
            }
            tv_close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Passes the Ad as a Serializable extra under "ad", the key that
                    // MerchantAdDetailActivity reads.
                    Intent intent = new Intent(MerchantAdManagerActivity.this, MerchantAdDetailActivity.class);
                    intent.putExtra("ad", model);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * Asks for confirmation before deleting. Confirming sends the delete request and removes the
     * row locally at once, without waiting for the server's reply.
     */
    private void ShowDialogDelete(final int position) {
        CustomDialog.Builder builder = new CustomDialog.Builder(
                this);
        builder.setTitle("确定删除该广告吗？");
        builder.setMessage(" ");
        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The id is read before remove(), because removing the entry shifts every later
                // position down by one.
                deleteAd(list.get(position).getId());
                list.remove(position);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    private void deleteAd(int id){
        // A key of "-1" stops the request and only shows a short toast, while the dialog still
        // removes the row locally.
        if ("-1".equals(Constant.key)){
            Toast.makeText(MerchantAdManagerActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
        }else {
            // Posts the key and id as form parameters, tagged with this activity. The success
            // callback is empty, so the reply is not examined.
            OkGo.post(Constant.SERVER_HOST+"/mobile/ad/deleteAd.html")
                    .tag(this)//
                    .params("key", Constant.key,new boolean[0])
                    .params("id", id,new boolean[0])
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                        }
                        @Override
                        public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                        }
                    });
        }
    }
}
