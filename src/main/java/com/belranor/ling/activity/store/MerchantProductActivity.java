/*
 * Shows the store's products on sale in a list and reloads them from the server each time the
 * screen starts. onStart runs getDataTask when a login key is set. Its background step sends the
 * request, then sleeps in one-second steps until the response callback has filled saleList and
 * marked success, or about 20 seconds pass. onPostExecute builds the adapter on the first
 * successful load and swaps the new list into it on later ones. The title-bar menu opens and
 * closes on each tap and leads to the warehouse, add-product and batch-operation screens; the last
 * one is handed the current saleList.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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
import com.belranor.ling.adapter.MerchantProductAdapter;
import com.belranor.ling.model.Product;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantProductActivity extends Activity implements View.OnClickListener {
    // 销售列表
    private ListView lv_list_sale;

    /**
     * Replaced by a new list on each successful load, so anything holding the old reference, such
     * as the adapter, must be given the new one.
     */
    private List<Product> saleList = new ArrayList();
    /**
     * Created only by showSaleList on the first successful load and null until then.
     */
    private MerchantProductAdapter adapterSale;

    // 标题栏 更多与返回
    private RelativeLayout rl_more, back;

    // 更多
    private LinearLayout ll_more_list;
    private TextView tv_addproduct, tv_morecaozuo;
    /**
     * Tracks whether the menu panel is shown; onClick flips it, and onPostExecute sets it back to
     * false when it hides the panel.
     */
    private boolean more_lsit_open = false;

    /**
     * Hidden whenever a load ends, whatever the outcome; loadFailed is shown in its place when
     * there is no result or no login key.
     */
    private LoadingView loadingView;
    private TextView loadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_product_manager);

        // 更多单击事件
        rl_more = (RelativeLayout) findViewById(R.id.rl_more);
        // Only rl_more is wired here; the menu items get their listeners when the menu is opened
        // in onClick.
        rl_more.setOnClickListener(this);
        ll_more_list = (LinearLayout) findViewById(R.id.ll_more_list);

        // 返回
        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ll_sale = (LinearLayout) findViewById(R.id.ll_sale);

        loadingView = (LoadingView) findViewById(R.id.loadView);
        loadFailed = (TextView) findViewById(R.id.tv_loadFailed);

    }


    private LinearLayout ll_sale;

    // 展示销售列表
    private void showSaleList() {
        // Binds the list view to saleList as it stands; onPostExecute calls this only while
        // lv_list_sale is still null, and later loads reuse the adapter.
        lv_list_sale = (ListView) findViewById(R.id.lv_list_sale);
        adapterSale = new MerchantProductAdapter(this, saleList);
        lv_list_sale.setAdapter(adapterSale);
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

        // Runs on every start, so coming back from the add or operation screens reloads the list;
        // the "-1" key skips the request and shows the failure text.
        if (!"-1".equals(Constant.key)) {
            getDataTask gd = new getDataTask();
            gd.execute();
        } else {

            loadingView.setVisibility(View.INVISIBLE);
            loadFailed.setVisibility(View.VISIBLE);

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // 更多
            case R.id.rl_more:
                if (more_lsit_open) {
                    ll_more_list.setVisibility(View.INVISIBLE);
                    more_lsit_open = false;
                } else {
                    // The three item listeners are set again on each opening; setting the same
                    // listener again just replaces it.
                    ll_more_list.setVisibility(View.VISIBLE);

                    // 添加产品
                    tv_addproduct = (TextView) findViewById(R.id.tv_addproduct);
                    tv_addproduct.setOnClickListener(this);

                    // 操作
                    tv_morecaozuo = (TextView) findViewById(R.id.tv_morecaozuo);
                    tv_morecaozuo.setOnClickListener(this);

                    // 仓库中
                    findViewById(R.id.tv_cangku).setOnClickListener(this);

                    more_lsit_open = true;
                }
                break;

            case R.id.tv_cangku:// 仓库中
                Intent intent = new Intent(this, MerchantProductCangkuActivity.class);
                startActivity(intent);
                break;

            case R.id.tv_addproduct:// 添加产品
                Intent intent2 = new Intent(this, MerchantProductAddActivity.class);
                startActivity(intent2);
                break;

            case R.id.tv_morecaozuo:// 更多操作
                // saleList is always an ArrayList here, so the Serializable cast holds; with no
                // products a toast is shown instead of opening the screen.
                if (saleList != null && saleList.size() > 0) {
                    Intent moreIntent = new Intent(this, MerchantProductCaozuoActivity.class);
                    moreIntent.putExtra("list", (Serializable) saleList);
                    startActivity(moreIntent);
                } else {
                    Toast.makeText(this, "请先上传产品", Toast.LENGTH_SHORT).show();
                }

                break;

        }

    }

    /**
     * Yields "1" on success and null otherwise, and onPostExecute picks between the list and the
     * failure text by that value.
     */
    private class getDataTask extends AsyncTask<Void, Void, String> {
        /**
         * Written by the response callback and polled by doInBackground; it stays null if the
         * request fails or the JSON cannot be parsed.
         */
        String str = null;

        @Override
        protected String doInBackground(Void... voids) {
            // A store id of 0 returns null at once without a request, and onPostExecute then shows
            // a failed load.
            if (Store.getInstance().getId() == 0) {
                return null;
            } else {
                LogUtils.d("store_id:" + Store.getInstance().getId());
                OkGo.get(Constant.SERVER_HOST + "/mobile/product/findMerchantProductList.html?key=" + Constant.key
                        + "&store_id=" + Store.getInstance().getId())
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                if (s != null) {
                                    LogUtils.d("s:" + s);
                                    JSONObject json;
                                    // A fresh list is built instead of clearing the old one, so
                                    // the adapter keeps the previous items until onPostExecute
                                    // hands it this list.
                                    saleList = new ArrayList<Product>();
                                    Gson jsonSale = new Gson();
                                    try {
                                        json = new JSONObject(s);
                                        // count is only logged; the products come from the data
                                        // array, one Gson-parsed Product per element.
                                        int code = (int) json.get("count");
                                        JSONArray jsonarray = (JSONArray) json.get("data");
                                        LogUtils.d("产品列表 count:" + code + " jsonarray:" + jsonarray.length());
                                        for (int i = 0; i < jsonarray.length(); i++) {
                                            Product productModel = jsonSale.fromJson(jsonarray.getString(i),
                                                    Product.class);
                                            saleList.add(productModel);
                                        }
                                        // Set only after every element has parsed; a JSONException
                                        // leaves it null, so the task reports failure even if
                                        // saleList already holds some items.
                                        str = "1";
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
                // 等待回调结果，最多约20秒
                for (int i = 0; i < 20; i++) {
                    // Checked before each sleep, so a response is noticed up to a second after it
                    // lands; after 20 sleeps the loop stops and str is returned as it is.
                    if (str != null)
                        break;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return str;
            }
        }

        @Override
        protected void onPostExecute(String backStr) {

            // The menu panel closes whatever the outcome, and its flag is reset so the next tap on
            // rl_more opens it again.
            ll_more_list.setVisibility(View.INVISIBLE);
            more_lsit_open = false;
            if (backStr != null) {
                loadingView.setVisibility(View.INVISIBLE);
                loadFailed.setVisibility(View.GONE);
                // 展示销售列表
                if (lv_list_sale == null) {
                    // First successful load: the adapter is created and bound here.
                    showSaleList();
                } else {
                    // Later loads: the adapter still holds the previous list object, so the new
                    // one must be set before the refresh.
                    adapterSale.setList(saleList);
                    adapterSale.notifyDataSetChanged();
                }

            } else {
                loadingView.setVisibility(View.INVISIBLE);
                // Covers both a store id of 0 and a request that gave no parsed result within the
                // wait.
                loadFailed.setVisibility(View.VISIBLE);
            }
            super.onPostExecute(backStr);
        }
    }
}
