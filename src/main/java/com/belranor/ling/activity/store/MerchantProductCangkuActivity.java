/*
 * Lists a store's warehouse products and offers the same title-bar menu as the sale list. onCreate
 * binds the adapter to cangkuList at once, so the list view always has an adapter; with no login
 * key the list holds sample products. With a key, each onStart runs getDataTask, which requests
 * the warehouse with status=0 and waits up to about 20 seconds for the callback to set a result
 * code. onPostExecute then swaps the fetched list into the adapter. The menu opens the add-product
 * and batch-operation screens, and its sale item closes this screen.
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
import com.belranor.ling.R;
import com.belranor.ling.adapter.MerchantProductAdapter;
import com.belranor.ling.model.Product;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Warehouse product list (products off sale). When logged out it shows five built-in sample
 * products. Otherwise getDataTask loads the store's warehouse on every onStart.
 */
public class MerchantProductCangkuActivity extends Activity implements View.OnClickListener {
    // 仓库列表
    private ListView lv_list_cangku;
    /**
     * Starts empty and is replaced whole by onPostExecute, so the batch-operation screen gets the
     * most recently loaded list.
     */
    private List<Product> cangkuList = new ArrayList();
    private MerchantProductAdapter adapterCangku;

    // 标题栏 更多与返回
    private RelativeLayout rl_more, back;

    // 更多
    private LinearLayout ll_more_list;
    private TextView tv_addproduct, tv_morecaozuo, tv_cangku;
    private boolean more_lsit_open = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_product_cangku);

        // 更多单击事件
        rl_more = (RelativeLayout) findViewById(R.id.rl_more);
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

        // Sample data is used only with the "-1" key; otherwise the list starts empty and onStart
        // fills it.
        if ("-1".equals(Constant.key)) {
            // 初始化 测试数据
            initList();
        }

        // 展示仓库列表
        showCangkuList();
    }

    /**
     * 创建测试数据
     */
    private void initList() {
        // Builds five items with ids 0 to 4; for i = 3 the name ends in 3, the price is 999 * 3 =
        // 2997 and sales are 103.
        for (int i = 0; i < 5; i++) {
            Product temp = new Product();
            temp.setProduct_id(i);
            temp.setProduct_name("仓库产品测试" + i);
            temp.setNew_price(999 * i);
            temp.setSales(100 + i);

            cangkuList.add(temp);
        }
    }

    // 展示仓库列表
    private void showCangkuList() {
        // Called from onCreate, which runs before onStart, so adapterCangku exists by the time
        // getDataTask reaches onPostExecute.
        lv_list_cangku = (ListView) findViewById(R.id.lv_list_cangku);
        adapterCangku = new MerchantProductAdapter(this, cangkuList);
        lv_list_cangku.setAdapter(adapterCangku);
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
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back from the add or operation screens fetches the
        // warehouse again.
        if (!"-1".equals(Constant.key)) {
            new getDataTask().execute();
        }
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
        switch (v.getId()) {

            // 更多
            case R.id.rl_more:
                if (more_lsit_open) {
                    ll_more_list.setVisibility(View.INVISIBLE);
                    more_lsit_open = false;
                } else {
                    ll_more_list.setVisibility(View.VISIBLE);

                    // 添加产品
                    tv_addproduct = (TextView) findViewById(R.id.tv_addproduct);
                    tv_addproduct.setOnClickListener(this);

                    // 操作
                    tv_morecaozuo = (TextView) findViewById(R.id.tv_morecaozuo);
                    tv_morecaozuo.setOnClickListener(this);

                    // 销售中
                    tv_cangku = (TextView) findViewById(R.id.tv_cangku);
                    tv_cangku.setOnClickListener(this);

                    more_lsit_open = true;
                }
                break;

            case R.id.tv_addproduct:// 添加产品
                startActivity(new Intent(this, MerchantProductAddActivity.class));
                break;

            case R.id.tv_morecaozuo:// 更多操作
                // cangkuList is always an ArrayList, so the Serializable cast holds; an empty
                // warehouse gets a toast instead.
                if (cangkuList.size() > 0) {
                    Intent moreIntent = new Intent(this, MerchantProductCaozuoActivity.class);
                    moreIntent.putExtra("list", (Serializable) cangkuList);
                    startActivity(moreIntent);
                } else {
                    Toast.makeText(this, "仓库中没有产品", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tv_cangku:// 销售中
                // The sale item closes this screen instead of starting a new one.
                finish();
                break;
        }

    }

    /**
     * Loads the store's warehouse (status 0) into cangkuList, polling for the "code" field for up
     * to about 20 seconds; onPostExecute shows the list.
     */
    private class getDataTask extends AsyncTask<Void, Void, String> {
        /**
         * Stays -1 until the callback reads the response code; any value of 0 or more counts as a
         * finished load.
         */
        int str = -1;
        /**
         * Filled by the callback and handed over whole in onPostExecute, so a failed load leaves
         * cangkuList as it was.
         */
        List<Product> list = new ArrayList<Product>();

        @Override
        protected String doInBackground(Void... voids) {
            OkGo.get(Constant.SERVER_HOST + "/mobile/product/findMerchantProductList.html?key=" + Constant.key
                    + "&store_id=" + Store.getInstance().getId() + "&status=0")
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            if (s != null) {
                                JSONObject json;
                                try {
                                    json = new JSONObject(s);
                                    // optJSONArray gives null for a missing or non-array data
                                    // field, and the loop condition then adds nothing.
                                    JSONArray data = json.optJSONArray("data");
                                    for (int i = 0; data != null && i < data.length(); i++) {
                                        list.add(new Gson().fromJson(data.getString(i), Product.class));
                                    }
                                    // Read after the products, so a missing code field throws,
                                    // leaves str at -1 and keeps the parsed products from being
                                    // shown.
                                    str = (int) json.get("code");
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
                // Checked before each one-second sleep, for at most 20 sleeps; the returned value
                // is unused because onPostExecute reads str directly.
                if (str > -1)
                    break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String backStr) {
            // Only a code of 0 or more replaces the list; after a timeout or parse failure the
            // previous contents stay on screen.
            if (str > -1) {
                cangkuList = list;
                // The adapter still holds the old list object, so it must be given the new one
                // before the refresh.
                adapterCangku.setList(cangkuList);
                adapterCangku.notifyDataSetChanged();
            }
            super.onPostExecute(backStr);
        }
    }
}
