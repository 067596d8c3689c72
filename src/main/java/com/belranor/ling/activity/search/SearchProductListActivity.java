/*
 * Shows the products the server returns for a search keyword and lets the user sort and filter
 * them on the device. onCreate binds the header buttons, the "more" sort dropdown and the filter
 * panel, reads the keyword extra and sends one GET request. Its callback fills the shared list,
 * sorts it by distance and builds the adapter over that same list. Each sort method and the filter
 * apply step empty and refill list in place and then notify the adapter. Filtering starts from
 * list2, a copy of list taken the first time a filter is touched. The filter buttons only recount
 * matches; the submit button is what replaces the visible list.
 */
package com.belranor.ling.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.mingle.widget.LoadingView;
import com.belranor.ling.R;
import com.belranor.ling.adapter.ProductListAdapter;
import com.belranor.ling.model.ModelNearProduct;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索到的服务
 */
public class SearchProductListActivity extends Activity implements View.OnClickListener {
    private RelativeLayout back;
    private LoadingView loadingView;
    private ProductListAdapter adapter;
    private ListView listView;
    /**
     * Backing list handed to ProductListAdapter on the first successful response. Later code never
     * assigns a new list here. Sorts and filters clear and refill this same object and then call
     * notifyDataSetChanged to redraw.
     */
    private List<ModelNearProduct> list = new ArrayList<>();
    private LinearLayout ll_sort_km, ll_sort_sales, ll_sort_more,ll_sort_more_list;
    private TextView tv_sort_km, tv_sort_sales, tv_sort_more;//tv_sort按钮上的字体
    private RelativeLayout rl_sort_by_comments, rl_sort_by_price_jiang, rl_sort_by_price_sheng;
    private ImageView img_sort1, img_sort2, img_sort3, img_sort_more;//决定排序项是否可见的图标（打钩）

    private TextView tv_sort1, tv_sort2, tv_sort3;//排序项的字体，用于选中后改变颜色
    /**
     * Open state of the "more" sort dropdown. It pairs with shaixuanPageOpen: opening either panel
     * closes the other, so at most one of the two is open.
     */
    private boolean sortPageOpen=false;
    private int sortPageSelect = 0;
    private TextView tv_shaixuan;
    private LinearLayout ll_shaixuan, ll_shaixuan_list;
    private boolean shaixuanPageOpen = false;
    private ImageView img_shaixuan;
    /**
     * Keyword from the launching Intent's "key" extra. It may be null; searchKeyProductList then
     * turns it into the text "null" through String.valueOf before encoding it.
     */
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_product_list);
        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        loadingView = (LoadingView) findViewById(R.id.loadView);
        listView = (ListView) findViewById(R.id.lv_list);//查询到的产品列表
        //初始化排序菜单按钮
        ll_sort_km = (LinearLayout) findViewById(R.id.ll_sort_km);
        ll_sort_km.setOnClickListener(this);
        ll_sort_sales = (LinearLayout) findViewById(R.id.ll_sort_sales);
        ll_sort_sales.setOnClickListener(this);
        ll_sort_more = (LinearLayout) findViewById(R.id.ll_sort_more);
        tv_sort_more = (TextView) findViewById(R.id.tv_sort_more);
        img_sort_more = (ImageView) findViewById(R.id.img_sort_more);
        ll_sort_more.setOnClickListener(this);
        ll_sort_more_list = (LinearLayout) findViewById(R.id.ll_sort_more_list);
        rl_sort_by_comments = (RelativeLayout) findViewById(R.id.rl_sort_by_comments);
        rl_sort_by_price_jiang = (RelativeLayout) findViewById(R.id.rl_sort_by_price_jiang);
        rl_sort_by_price_sheng = (RelativeLayout) findViewById(R.id.rl_sort_by_price_sheng);
        rl_sort_by_comments.setOnClickListener(this);
        rl_sort_by_price_jiang.setOnClickListener(this);
        rl_sort_by_price_sheng.setOnClickListener(this);
        img_sort1 = (ImageView) findViewById(R.id.img_sort1);
        img_sort2 = (ImageView) findViewById(R.id.img_sort2);
        img_sort3 = (ImageView) findViewById(R.id.img_sort3);
        tv_sort1 = (TextView) findViewById(R.id.tv_sort1);
        tv_sort2 = (TextView) findViewById(R.id.tv_sort2);
        tv_sort3 = (TextView) findViewById(R.id.tv_sort3);
        tv_sort_km = (TextView) findViewById(R.id.tv_sort_km);
        tv_sort_sales = (TextView) findViewById(R.id.tv_sort_sales);
        //初始化筛选按钮
        tv_shaixuan = (TextView) findViewById(R.id.tv_shaixuan);
        img_shaixuan = (ImageView) findViewById(R.id.img_shaixuan);
        ll_shaixuan = (LinearLayout) findViewById(R.id.ll_shaixuan);
        ll_shaixuan.setOnClickListener(this);
        ll_shaixuan_list = (LinearLayout) findViewById(R.id.ll_shaixuan_list);
        tv_shaixuan_store_qiye = (TextView) findViewById(R.id.tv_shaixuan_store_qiye);
        tv_shaixuan_store_qiye.setOnClickListener(this);
        tv_shaixuan_store_geren = (TextView) findViewById(R.id.tv_shaixuan_store_geren);
        tv_shaixuan_store_geren.setOnClickListener(this);
        tv_shaixuan_youhui_redpacket = (TextView) findViewById(R.id.tv_shaixuan_youhui_redpacket);
        tv_shaixuan_youhui_redpacket.setOnClickListener(this);
        tv_shaixuan_youhui_nodoor = (TextView) findViewById(R.id.tv_shaixuan_youhui_nodoor);
        tv_shaixuan_youhui_nodoor.setOnClickListener(this);
        tv_shaixuan_submit = (TextView) findViewById(R.id.tv_shaixuan_submit);
        tv_shaixuan_submit.setOnClickListener(this);

        Intent intent = getIntent();
        key = intent.getStringExtra("key");
        // The first request passes "km". That is the only sort value that also makes the success
        // callback reorder the list locally by distance.
        searchKeyProductList("km");


    }


    private void searchKeyProductList(final String sort) {
        // String.valueOf avoids a NullPointerException in URLEncoder when key is null. Encoding
        // with UTF-8 turns reserved and non-ASCII characters into percent escapes and a space into
        // '+'. If encoding throws, the raw key is sent instead.
        String encodedKey = String.valueOf(key);
        try {
            encodedKey = URLEncoder.encode(encodedKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The query sends the app-wide key, the encoded keyword, the map centre
        // (centerLon/centerLat) and the sort name. Only the "data" array and "productCount" are
        // read from the reply.
        OkGo.get(Constant.SERVER_HOST + "/mobile/search/searchKeyProductList.html?key=" + Constant.key
                + "&searchKey=" + encodedKey
                + "&longitude=" + Constant.centerLon + "&latitude=" + Constant.centerLat + "&sort=" + sort)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        // The loading view is hidden when a body arrives. onError also hides it,
                        // shows a toast and leaves the list untouched.
                        if (s != null) {
                            loadingView.setVisibility(View.GONE);//搜索关闭loading视图
                            // List is cleared before parsing. If the body is malformed, the list
                            // keeps only the items parsed before the JSONException, not the
                            // previous results.
                            list.clear();
                            Gson gson = new Gson();
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each array element is taken back out as a JSON string and
                                    // handed to Gson. So Gson's field mapping for ModelNearProduct
                                    // decides what each product holds.
                                    list.add(gson.fromJson(jsonArray.getString(i), ModelNearProduct.class));
                                }
                                // productCount is only logged, and it is read after the loop. If
                                // the field is missing, the JSONException fires after every item
                                // has already been added, so the list still fills.
                                LogUtils.d("productCount:" + jsonObject.getInt("productCount"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if ("km".equals(sort)) {//按距离排序
                                sortProductListByKm();
                            }
                            LogUtils.d("list size:" + list.size());
                            // The adapter is created once, over the list instance itself. Every
                            // later response only notifies it.
                            if (adapter == null) {
                                LogUtils.d("adapter==null");
                                adapter = new ProductListAdapter(SearchProductListActivity.this, list);
                                listView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }

                        }

                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(SearchProductListActivity.this, "搜索失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    //对当前的产品列表按照距离排序
    public void sortProductListByKm() {
        LogUtils.d("对产品列表进行排序");
        // Sorting works on a copy. List is emptied and the adapter notified first, then the sorted
        // copy is added back, so list keeps its identity as the adapter's data.
        List<ModelNearProduct> sales_list = new ArrayList<>();
        sales_list.addAll(list);
        list.clear();
        if (adapter!=null){
            adapter.notifyDataSetChanged();
            LogUtils.d("对产品列表进行排序 1");
        }
        for (int i = 0; i < sales_list.size(); i++) {//计算每个产品到当前位置的距离，没有店铺的按0处理
            if (sales_list.get(i).getStore()==null){
                sales_list.get(i).setKm(0.0);
                continue;
            }
            // The distance is measured from the device position nowLon/nowLat, not from
            // centerLon/centerLat sent with the search. The result is stored on each product
            // through setKm.
            double distanceDouble = common.getDistanceDouble(Constant.nowLon, Constant.nowLat, sales_list.get(i).getStore().getLongitude(), sales_list.get(i).getStore().getLatitude());
            sales_list.get(i).setKm(distanceDouble);
        }

        // Exchange sort, ascending by km. For each position i, any later product with a smaller
        // distance is swapped into i. Example: distances [3,1,2]. At i=0, 1 is swapped forward,
        // giving [1,3,2]. At i=1, 2 is swapped ahead of 3, giving [1,2,3]. Cost grows with the
        // square of the list size.
        for (int i = 0; i < sales_list.size(); i++) {// 外循环是循环的次数
            for (int j = i + 1; j < sales_list.size(); j++) {// 内循环是 外循环一次比较的次数
                // The strict < leaves equal distances unswapped when compared directly. Ties can
                // still change order through other swaps. Example: [2a,2b,1] becomes [1,2b,2a]
                // when 1 is swapped with 2a. Products with no store have km 0.0, so they come
                // first.
                if (sales_list.get(j).getKm() < sales_list.get(i).getKm()) {
                    ModelNearProduct product = sales_list.get(i);
                    sales_list.set(i, sales_list.get(j));
                    sales_list.set(j, product);
                }
            }
        }
        list.addAll(sales_list);
        if (adapter!=null){
            adapter.notifyDataSetChanged();
            LogUtils.d("对产品列表进行排序 2");
        }
    }

    //对当前的产品列表按照销量的多少排序
    public void sortProductListBySales() {
        LogUtils.d("对产品列表按销量最高进行排序");
        // Same copy, clear and refill pattern as the distance sort, so list and the adapter keep
        // the same object.
        List<ModelNearProduct> sales_list = new ArrayList<>();
        sales_list.addAll(list);
        list.clear();
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
        // Same exchange sort, but with >, so the highest sales come first. Example: sales [5,9,7].
        // At i=0, 9 moves forward, giving [9,5,7]. At i=1, 7 is swapped ahead of 5, giving
        // [9,7,5].
        for (int i = 0; i < sales_list.size(); i++) {// 外循环是循环的次数
            for (int j = i + 1; j < sales_list.size(); j++) {// 内循环是 外循环一次比较的次数
                if (sales_list.get(j).getSales() > sales_list.get(i).getSales()) {
                    ModelNearProduct product = sales_list.get(i);
                    sales_list.set(i, sales_list.get(j));
                    sales_list.set(j, product);
                }
            }
        }
        list.addAll(sales_list);
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    //对当前的产品列表按照价格降序排序
    public void sortProductListByPriceJiang() {
        LogUtils.d("对产品列表按价格降序");
        List<ModelNearProduct> sales_list = new ArrayList<>();
        sales_list.addAll(list);
        list.clear();
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
        for (int i = 0; i < sales_list.size(); i++) {// 外循环是循环的次数
            for (int j = i + 1; j < sales_list.size(); j++) {// 内循环是 外循环一次比较的次数
                // Descending by service price. Each pass leaves the largest remaining price at
                // position i. Equal prices are not swapped directly.
                if (sales_list.get(j).getService_price() > sales_list.get(i).getService_price()) {
                    ModelNearProduct product = sales_list.get(i);
                    sales_list.set(i, sales_list.get(j));
                    sales_list.set(j, product);
                }
            }
        }
        list.addAll(sales_list);
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    //对当前的产品列表按照价格升序排序
    public void sortProductListByPriceSheng() {
        LogUtils.d("对产品列表按价格升序");
        List<ModelNearProduct> sales_list = new ArrayList<>();
        sales_list.addAll(list);
        list.clear();
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
        for (int i = 0; i < sales_list.size(); i++) {// 外循环是循环的次数
            for (int j = i + 1; j < sales_list.size(); j++) {// 内循环是 外循环一次比较的次数
                // Mirror of the descending price sort. The < puts the lowest remaining service
                // price at position i, so the cheapest product ends up first.
                if (sales_list.get(j).getService_price() < sales_list.get(i).getService_price()) {
                    ModelNearProduct product = sales_list.get(i);
                    sales_list.set(i, sales_list.get(j));
                    sales_list.set(j, product);
                }
            }
        }
        list.addAll(sales_list);
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    //对当前的产品列表按照好评率排序
    public void sortProductListByComments() {
        LogUtils.d("对产品列表按好评率排序");
        List<ModelNearProduct> sales_list = new ArrayList<>();
        sales_list.addAll(list);
        list.clear();
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
        for (int i = 0; i < sales_list.size(); i++) {// 外循环是循环的次数
            for (int j = i + 1; j < sales_list.size(); j++) {// 内循环是 外循环一次比较的次数

                // A product with no comments gets a fixed score of 99.0 instead of dividing by
                // zero. It therefore ranks above a product at 80.0 (8 good of 10) but below one at
                // 100.0 (5 of 5). The 100.0 factor forces floating-point division; without it,
                // integer counts would truncate.
                double haoping1=0.0;
                if (sales_list.get(j).getAllCommentsCount()==0){
                    haoping1=99.0;
                }else {
                    // Good comments divided by all comments, scaled by 100 to a percentage score.
                    haoping1=sales_list.get(j).getGoodCommentsCount()*100.0/sales_list.get(j).getAllCommentsCount();
                }
                double haoping2=0.0;
                if (sales_list.get(i).getAllCommentsCount()==0){
                    haoping2=99.0;
                }else{
                    haoping2=sales_list.get(i).getGoodCommentsCount()*100.0/sales_list.get(i).getAllCommentsCount();
                }

                // Strict > gives descending order of good-comment percentage. Both scores are
                // recomputed on every comparison, because the products at i and j change as swaps
                // happen.
                if (haoping1 > haoping2) {
                    ModelNearProduct product = sales_list.get(i);
                    sales_list.set(i, sales_list.get(j));
                    sales_list.set(j, product);
                }
            }
        }

        list.addAll(sales_list);
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Lifecycle overrides only forward to the superclass and add no behaviour of their own.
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


    @Override
    public void onClick(View v) {
        // Central click handler for the sort headers, the dropdown items and the filter panel. The
        // filter toggles only change state and refresh the match count. Only the submit button
        // rewrites list.
        switch (v.getId()){
            case R.id.tv_shaixuan_store_geren://店铺：个人按钮
                // Store type is a single value. Choosing personal (1) clears the enterprise
                // button's highlight, and tapping the selected button goes back to 0. That way
                // shaixuan_store never means both types.
                if (shaixuan_store==1){//如果个人被选中，就取消个人的选中，并且没有任何店铺被选中
                    tv_shaixuan_store_geren.setBackgroundColor(getResources().getColor(R.color.bg_horizontal_btn_normal));
                    shaixuan_store=0;
                }else {
                    tv_shaixuan_store_geren.setBackgroundColor(getResources().getColor(R.color.colorPrimaryQian2));
                    tv_shaixuan_store_qiye.setBackgroundColor(getResources().getColor(R.color.bg_horizontal_btn_normal));
                    shaixuan_store=1;
                }
                findShaiXuanResultCount();
                break;
            case R.id.tv_shaixuan_store_qiye://店铺：企业按钮
                if (shaixuan_store==2){
                    tv_shaixuan_store_qiye.setBackgroundColor(getResources().getColor(R.color.bg_horizontal_btn_normal));
                    shaixuan_store=0;
                }else {
                    tv_shaixuan_store_qiye.setBackgroundColor(getResources().getColor(R.color.colorPrimaryQian2));
                    tv_shaixuan_store_geren.setBackgroundColor(getResources().getColor(R.color.bg_horizontal_btn_normal));
                    shaixuan_store=2;
                }
                findShaiXuanResultCount();
                break;
            case R.id.tv_shaixuan_youhui_redpacket://优惠：红包的按钮
                // The red-packet filter is an independent 0/1 flag. It combines with the store
                // type instead of replacing it.
                if (shaixuan_youhui_redpacket==1){
                    tv_shaixuan_youhui_redpacket.setBackgroundColor(getResources().getColor(R.color.bg_horizontal_btn_normal));
                    shaixuan_youhui_redpacket=0;
                }else {
                    tv_shaixuan_youhui_redpacket.setBackgroundColor(getResources().getColor(R.color.colorPrimaryQian2));
                    shaixuan_youhui_redpacket=1;
                }
                findShaiXuanResultCount();
                break;
            case R.id.tv_shaixuan_youhui_nodoor://优惠：无上门费用的按钮
                // The no-door-fee filter is also an independent 0/1 flag. It is applied last in
                // the filter chain.
                if (shaixuan_youhui_nodoor==1){
                    tv_shaixuan_youhui_nodoor.setBackgroundColor(getResources().getColor(R.color.bg_horizontal_btn_normal));
                    shaixuan_youhui_nodoor=0;
                }else {
                    tv_shaixuan_youhui_nodoor.setBackgroundColor(getResources().getColor(R.color.colorPrimaryQian2));
                    shaixuan_youhui_nodoor=1;
                }
                findShaiXuanResultCount();
                break;
            case R.id.tv_shaixuan_submit://底部显示筛选结果按钮
                if (shaixuan_result_count!=0){//没有筛选到结果就不做什么
                    LogUtils.d("关闭筛选");
                    // Applying a filter closes the panel and resets its header look before list is
                    // rebuilt from list2.
                    shaixuanPageOpen = false;
                    ll_shaixuan_list.setVisibility(View.GONE);
                    tv_shaixuan.setTextColor(getResources().getColor(R.color.colorGrayMenu));
                    img_shaixuan.setImageResource(R.mipmap.icn_shaixuan_gray);
                    showShaiXuanResult();
                }
                break;
            case R.id.ll_shaixuan:
                // Toggles the filter panel. Opening it also closes the sort dropdown and resets
                // that header's arrow and colour, so the two overlays never show together.
                if (shaixuanPageOpen) {
                    LogUtils.d("关闭筛选");
                    shaixuanPageOpen = false;
                    ll_shaixuan_list.setVisibility(View.GONE);
                    tv_shaixuan.setTextColor(getResources().getColor(R.color.colorGrayMenu));
                    img_shaixuan.setImageResource(R.mipmap.icn_shaixuan_gray);
                } else {
                    LogUtils.d("打开筛选框");
                    shaixuanPageOpen = true;
                    ll_shaixuan_list.setVisibility(View.VISIBLE);
                    tv_shaixuan.setTextColor(getResources().getColor(R.color.colorPrimary));
                    img_shaixuan.setImageResource(R.mipmap.icn_shaixuan_red);

                    LogUtils.d("关闭更多排序");
                    tv_sort_more.setTextColor(getResources().getColor(R.color.colorGrayMenu));
                    img_sort_more.setImageResource(R.mipmap.icn_jiantou_xia);
                    ll_sort_more_list.setVisibility(View.GONE);
                    sortPageOpen = false;
                }
                break;
            case R.id.ll_sort_km://按距离排序
                // When list is empty, the sort is skipped and only the header colours change to
                // mark distance as chosen.
                if (list.size()>0){
                    sortProductListByKm();
                    if (adapter==null){
                        break;
                    }
                    adapter.notifyDataSetChanged();
                }
                resetSortTextColor();
                tv_sort_km.setTextColor(getResources().getColor(R.color.colorShenBlack));
                break;
            case R.id.ll_sort_sales://按销量排序
                // Sales sorting follows the same guard as distance. The sales header is darkened
                // after all three headers are reset to grey.
                if (list.size()>0){
                    sortProductListBySales();
                    if (adapter!=null){
                        adapter.notifyDataSetChanged();
                    }
                }
                resetSortTextColor();
                tv_sort_sales.setTextColor(getResources().getColor(R.color.colorShenBlack));
                break;
            case R.id.ll_sort_more:
                // Toggles the sort dropdown. Opening it closes the filter panel, mirroring the
                // filter header's handling.
                if (sortPageOpen) {//如果菜单按钮是开启状态，就点击一次是关闭
                    LogUtils.d("关闭更多排序");
                    tv_sort_more.setTextColor(getResources().getColor(R.color.colorGrayMenu));
                    img_sort_more.setImageResource(R.mipmap.icn_jiantou_xia);
                    ll_sort_more_list.setVisibility(View.GONE);
                    sortPageOpen = false;
                } else {
                    ll_sort_more_list.setVisibility(View.VISIBLE);
                    sortPageOpen = true;
                    tv_sort_more.setTextColor(getResources().getColor(R.color.colorPrimary));
                    img_sort_more.setImageResource(R.mipmap.icn_jiantou_shang_red);

                    LogUtils.d("关闭筛选");
                    shaixuanPageOpen = false;
                    ll_shaixuan_list.setVisibility(View.GONE);
                    tv_shaixuan.setTextColor(getResources().getColor(R.color.colorGrayMenu));
                    img_shaixuan.setImageResource(R.mipmap.icn_shaixuan_gray);
                }
                break;
            case R.id.rl_sort_by_comments:
                // Each dropdown item clears every check mark and header colour and closes the
                // dropdown. It then marks its own row, copies its label into the "more" header and
                // sorts the current list, which may already be filtered.
                resetSortImage();
                resetSortTextColor();
                closeSortPage();
                img_sort1.setVisibility(View.VISIBLE);
                tv_sort1.setTextColor(getResources().getColor(R.color.colorPrimary));
                tv_sort_more.setText(tv_sort1.getText());
                tv_sort_more.setTextColor(getResources().getColor(R.color.colorShenBlack));
                sortProductListByComments();
                break;
            case R.id.rl_sort_by_price_jiang:
                // Same sequence as the comments item, but with the second row and the descending
                // price sort.
                resetSortImage();
                resetSortTextColor();
                closeSortPage();
                img_sort2.setVisibility(View.VISIBLE);
                tv_sort2.setTextColor(getResources().getColor(R.color.colorPrimary));
                tv_sort_more.setText(tv_sort2.getText());
                tv_sort_more.setTextColor(getResources().getColor(R.color.colorShenBlack));
                sortProductListByPriceJiang();
                break;
            case R.id.rl_sort_by_price_sheng:
                // Same sequence, but with the third row and the ascending price sort.
                resetSortImage();
                resetSortTextColor();
                closeSortPage();
                img_sort3.setVisibility(View.VISIBLE);
                tv_sort3.setTextColor(getResources().getColor(R.color.colorPrimary));
                tv_sort_more.setText(tv_sort3.getText());
                tv_sort_more.setTextColor(getResources().getColor(R.color.colorShenBlack));
                sortProductListByPriceSheng();
                break;

        }
    }

    /**
     * 根据选择的项目结果，更新adapter的数据源
     * 筛选：“店铺”里的个人、企业；
     * “优惠”中的红包、无上门费用
     */
    private void showShaiXuanResult() {
        if (list2 == null) {//用list2来存储未经筛选的产品列表，每次筛选都用list2作为数据源
            list2 = new ArrayList<>();
            list2.addAll(list);
        }
        // The adapter is notified without a null check. This relies on it already existing, which
        // holds once a response has filled list, because the same callback creates it.
        list.clear();
        adapter.notifyDataSetChanged();

        // Three chained stages: store type, then red packet, then door fee. Each stage feeds the
        // next list. Example: list2 holds 5 products, 3 are personal stores and 2 of those support
        // red packets. With store=1 and red packet=1, 2 products remain.
        List<ModelNearProduct> list3 = new ArrayList<>();
        if (shaixuan_store==1){//查询“个人”类型的店铺
            for (int i = 0; i < list2.size(); i++) {
                // Products with no store are dropped whenever a store type is selected, since
                // their certification cannot be checked.
                if (list2.get(i).getStore() != null && list2.get(i).getStore().getCertification() == 1) {
                    list3.add(list2.get(i));
                }
            }
        }else if (shaixuan_store==2){//查询“企业”类型的店铺
            for (int i = 0; i < list2.size(); i++) {
                if (list2.get(i).getStore() != null && list2.get(i).getStore().getCertification() == 2) {
                    list3.add(list2.get(i));
                }
            }
        }else if (shaixuan_store==0){//如果没有选择筛选店主类型，就直接全部到list3里
            list3.addAll(list2);
        }

        List<ModelNearProduct> list_youhui = new ArrayList<>();
        if (shaixuan_youhui_redpacket == 1) {//list3的红包优惠的数据源
            for (int i = 0; i < list3.size(); i++) {
                // A store is also required here, so a store-less product never passes the
                // red-packet filter.
                if (list3.get(i).getStore() != null && list3.get(i).getStore().getSupport_redpacket() == 1) {
                    list_youhui.add(list3.get(i));
                }
            }
        } else {
            list_youhui.addAll(list3);
        }


        List<ModelNearProduct> list_door = new ArrayList<>();
        if (shaixuan_youhui_nodoor == 1) {//如果选择了上门费用是0的产品，用【上门价格】来判断
            for (int i = 0; i < list_youhui.size(); i++) {
                // Door fee is read from the product itself, not its store, so store-less products
                // can still pass this stage.
                if (list_youhui.get(i).getDoor_price() == 0) {
                    list_door.add(list_youhui.get(i));
                }
            }
        } else {
            list_door.addAll(list_youhui);
        }

        shaixuan_result_count=list_door.size();//记录筛选后的结果数量，和在点击筛选结果后使用
        // List now follows list2's order. A sort chosen after list2 was copied is not carried into
        // the filtered list.
        list.addAll(list_door);
        adapter.notifyDataSetChanged();
    }

    //实时查看筛选结果数量
    private void findShaiXuanResultCount() {
        // Runs the same three-stage filter as showShaiXuanResult but only counts the matches. List
        // and the adapter are left untouched. The dots are shown while the count is computed.
        tv_shaixuan_submit.setText("......");
        // The count is reset first, so the submit guard sees the fresh value rather than the
        // previous selection's count.
        shaixuan_result_count=0;
        // The snapshot is taken here when the first filter toggle is pressed, before any filter is
        // applied. That way list2 holds the unfiltered products.
        if (list2 == null) {//用list2来存储未经筛选的产品列表，每次筛选都用list2作为数据源
            list2 = new ArrayList<>();
            list2.addAll(list);
        }

        List<ModelNearProduct> list3 = new ArrayList<>();
        if (shaixuan_store==1){//查询“个人”类型的店铺
            for (int i = 0; i < list2.size(); i++) {
                if (list2.get(i).getStore() != null && list2.get(i).getStore().getCertification() == 1) {
                    list3.add(list2.get(i));
                }
            }
        }else if (shaixuan_store==2){//查询“企业”类型的店铺
            for (int i = 0; i < list2.size(); i++) {
                if (list2.get(i).getStore() != null && list2.get(i).getStore().getCertification() == 2) {
                    list3.add(list2.get(i));
                }
            }
        }else if (shaixuan_store==0){//如果没有选择筛选店主类型，就直接全部到list3里
            list3.addAll(list2);
        }
        LogUtils.d("list3 size:" + list3.size());
        List<ModelNearProduct> list_youhui = new ArrayList<>();
        if (shaixuan_youhui_redpacket == 1) {//list3的红包优惠的数据源
            for (int i = 0; i < list3.size(); i++) {
                if (list3.get(i).getStore() != null && list3.get(i).getStore().getSupport_redpacket() == 1) {
                    list_youhui.add(list3.get(i));
                }
            }
        } else {
            list_youhui.addAll(list3);
        }
        LogUtils.d("list_youhui size:" + list_youhui.size());

        List<ModelNearProduct> list_door = new ArrayList<>();
        if (shaixuan_youhui_nodoor == 1) {//如果选择了上门费用是0的产品，用【上门价格】来判断
            for (int i = 0; i < list_youhui.size(); i++) {
                if (list_youhui.get(i).getDoor_price() == 0) {
                    list_door.add(list_youhui.get(i));
                }
            }
        } else {
            list_door.addAll(list_youhui);
        }
        LogUtils.d("list_door size:" + list_door.size());
        shaixuan_result_count=list_door.size();//记录筛选后的结果数量，和在点击筛选结果后使用
        // Button text reports the match count, for example "查看3个服务" when three products pass.
        tv_shaixuan_submit.setText("查看"+ shaixuan_result_count+"个服务");
        // A zero result uses the lighter colour. The submit case in onClick ignores taps while the
        // count is 0.
        if (shaixuan_result_count==0){
            tv_shaixuan_submit.setBackgroundColor(getResources().getColor(R.color.colorPrimaryQian));
        }else {
            tv_shaixuan_submit.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    //重置菜单打钩的图标
    private void resetSortImage() {
        // The check-mark icons are hidden only when found. The three row labels are always reset
        // to black, so the caller can then highlight exactly one.
        if (img_sort1 != null) {
            img_sort1.setVisibility(View.GONE);
        }
        if (img_sort2 != null) {
            img_sort2.setVisibility(View.GONE);
        }
        if (img_sort3 != null) {
            img_sort3.setVisibility(View.GONE);
        }
        tv_sort1.setTextColor(getResources().getColor(R.color.colorBlack));
        tv_sort2.setTextColor(getResources().getColor(R.color.colorBlack));
        tv_sort3.setTextColor(getResources().getColor(R.color.colorBlack));
    }

    //点击具体的某项，关闭菜单显示
    private void closeSortPage() {
        // Unlike the header toggle, this leaves tv_sort_more's colour alone. Each caller sets it
        // right after.
        img_sort_more.setImageResource(R.mipmap.icn_jiantou_xia);
        ll_sort_more_list.setVisibility(View.GONE);
        sortPageOpen = false;
    }

    //重置排序菜单三个按钮的颜色为灰色
    private void resetSortTextColor(){
        // All three header labels turn grey. Callers then darken only the chosen one, so a single
        // header stands out.
        tv_sort_km.setTextColor(getResources().getColor(R.color.colorGrayMenu));
        tv_sort_sales.setTextColor(getResources().getColor(R.color.colorGrayMenu));
        tv_sort_more.setTextColor(getResources().getColor(R.color.colorGrayMenu));
    }

    private TextView tv_shaixuan_store_qiye, tv_shaixuan_store_geren;//店铺类型
    private TextView tv_shaixuan_youhui_redpacket;//可优惠红包
    private TextView tv_shaixuan_youhui_nodoor;//无上门费用
    private int shaixuan_store = 0;//进行筛选的店铺类型，1是个人，2是企业，默认是0，都不选
    /**
     * When 1, only products whose store has support_redpacket == 1 pass the filter.
     */
    private int shaixuan_youhui_redpacket = 0;//默认是0，都不选
    /**
     * When 1, only products whose door price equals 0 pass the filter.
     */
    private int shaixuan_youhui_nodoor = 0;//默认是0，都不选
    private TextView tv_shaixuan_submit;//底部确认筛选的结果按钮
    private int shaixuan_result_count=0;//底部确认筛选结果，且是筛选到的结果数量，默认是0
    private List<ModelNearProduct> list2;//用来存储未经筛选的服务数据源，每次筛选前都从它开始筛选
}
