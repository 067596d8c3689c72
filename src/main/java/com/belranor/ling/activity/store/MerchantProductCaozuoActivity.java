/*
 * Lets the user tick products from a list passed in the "list" intent extra and delete the ticked
 * ones on the server. The map field holds the selection, keyed by list position. Row clicks and
 * the select-all toggle add and remove entries, and the nested adapter draws each row's tick from
 * the map. The delete button opens a confirmation dialog when something is ticked, and confirming
 * posts the ticked product ids. The response's data array then replaces the list contents and the
 * selection is reset. Without the extra, the list, adapter and delete button are never set up.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.lzy.okgo.request.PostRequest;
import com.belranor.ling.R;
import com.belranor.ling.model.Product;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomDialog;
import com.belranor.ling.utils.LogUtils;
import com.squareup.picasso.Picasso;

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

public class MerchantProductCaozuoActivity extends Activity {
    // 销售列表
    private ListView lv_list_cangku;
    /**
     * Holds the products from the intent extra; the nested adapter reads it directly, and a
     * successful delete refills it in place.
     */
    private List<Product> list;
    /**
     * Refers to the nested adapter class declared below, which reads list and map from this
     * activity.
     */
    private MerchantProductAdapter adapter;

    // 标题栏 更多与返回
    private RelativeLayout rl_more, back;

    // 更多
    private LinearLayout ll_more_list;

    /**
     * True while select-all is on; it is cleared by its own toggle and after a successful delete.
     */
    private boolean selectall = false;
    private Button btn_delete;
    private ImageView img_selectall;
    private TextView tv_selectall;

    /**
     * Selected products keyed by list position; a row counts as ticked while its position has an
     * entry.
     */
    private Map<Integer, Product> map = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_product_caozuo);

        // 返回
        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_selectall = (TextView) findViewById(R.id.tv_selectall);
        img_selectall = (ImageView) findViewById(R.id.img_selectall);

        tv_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning select-all off drops every tick, including ones set by row clicks before
                // select-all was turned on.
                if (selectall) {
                    img_selectall.setImageResource(R.mipmap.icn_select_more);
                    selectall = false;
                    map.clear();
                } else {
                    img_selectall.setImageResource(R.mipmap.icn_select_more_focus);
                    selectall = true;
                    for (int i = 0; i < list.size(); i++) {
                        // getView ticks the positions in map; delete picks them up.
                        map.put(i, list.get(i));
                    }
                }
                // Redraws the visible rows so their tick images match the map.
                adapter.notifyDataSetChanged();
            }
        });

        // Read after the select-all listener is set; that handler only touches list when it is
        // clicked.
        list = (List) getIntent().getSerializableExtra("list");

        // 展示列表
        if (list != null) {
            lv_list_cangku = (ListView) findViewById(R.id.lv_list_cangku);
            adapter = new MerchantProductAdapter();
            lv_list_cangku.setAdapter(adapter);

            lv_list_cangku.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // 切换选中状态
                    ImageView box = (ImageView) view.findViewById(R.id.img_select);
                    // Only the clicked row's image changes, with no full redraw; getView reads the
                    // same map, so a recycled row still shows the right tick.
                    if (map.containsKey(i)) {
                        box.setImageResource(R.mipmap.icn_select_more);
                        map.remove(i);
                    } else {
                        box.setImageResource(R.mipmap.icn_select_more_focus);
                        map.put(i, list.get(i));
                    }
                }
            });

            // 删除销售品
            btn_delete = (Button) findViewById(R.id.btn_delete);
            btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty selection shows a toast and no dialog.
                    if (map.size() == 0) {
                        Toast.makeText(MerchantProductCaozuoActivity.this, "没有选中任何产品", Toast.LENGTH_SHORT).show();
                    } else {
                        ShowDialog();
                    }
                }
            });
        }

    }

    // 显示删除确认提示
    private void ShowDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("确定删除选中的产品吗？");
        builder.setMessage("删除后不可恢复");
        // The delete request is asynchronous, so the dialog closes at once without waiting for the
        // response.
        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteProduct();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    private void deleteProduct() {
        // With the "-1" key no request is sent and only a toast is shown.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(MerchantProductCaozuoActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            Set<Integer> set = map.keySet();
            Iterator iterator = set.iterator();
            String str = "";
            while (iterator.hasNext()) {
                // Each id is followed by a comma, in the map's iteration order; ticked ids 3 and 7
                // give "3,7," or "7,3,".
                str += map.get(iterator.next()).getProduct_id() + ",";
            }
            LogUtils.d("delStr:" + str);

            final String finalStr = str;
            PostRequest postRequest = OkGo.post(Constant.SERVER_HOST + "/mobile/product/deleteProduct.html").tag(this)
                    .params("key", Constant.key, new boolean[0])
                    .params("del_str", finalStr, new boolean[0]);
            postRequest.execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    LogUtils.d("删除产品回调成功:" + s);
                    // A null or empty body leaves the list and selection unchanged.
                    if (s != null && !"".equals(s)) {
                        // Cleared before parsing, so a JSONException leaves only the products
                        // parsed before the error, and the refresh below shows those.
                        list.clear();
                        try {
                            JSONArray array = (JSONArray) new JSONObject(s).get("data");
                            for (int i = 0; i < array.length(); i++) {
                                list.add(new Gson().fromJson(array.getString(i), Product.class));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The ticks are cleared, as the positions now point to other products.
                        map.clear();
                        selectall = false;
                        img_selectall.setImageResource(R.mipmap.icn_select_more);
                        adapter.notifyDataSetChanged();
                    }

                }

                @Override
                public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                }
            });
        }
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    class MerchantProductAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MerchantProductAdapter() {
            this.mInflater = LayoutInflater.from(MerchantProductCaozuoActivity.this);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Product getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            // Every row reports id 0; selection uses the position passed to onItemClick and not
            // this id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so every field below is set on each call, the image and tick
            // included.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.merchant_product_caozuo_item, null);
            }

            // 设置预览图
            ImageView product_img = (ImageView) convertView.findViewById(R.id.product_img);

            // 设置标题
            TextView name = (TextView) convertView.findViewById(R.id.product_name);

            // 设置价格
            TextView price = (TextView) convertView.findViewById(R.id.product_price);

            // 设置类型
            TextView type = (TextView) convertView.findViewById(R.id.product_type);

            ImageView img_select = (ImageView) convertView.findViewById(R.id.img_select);

            Product newsModel = list.get(position);
            name.setText(newsModel.getProduct_name());
            price.setText("￥ " + newsModel.getService_price());
            type.setText(newsModel.getMenu().getName());
            // With no picture, any pending Picasso load into this recycled view is cancelled
            // first, so it cannot replace the default image later.
            if (newsModel.getPic1() != null && !newsModel.getPic1().equals("")) {
                Picasso.with(parent.getContext())
                        .load(Constant.SERVER_FILE_HOST + newsModel.getPic1())
                        .into(product_img);
            } else {
                Picasso.with(parent.getContext()).cancelRequest(product_img);
                product_img.setImageResource(R.mipmap.image_default);
            }

            // 选中标记：map 里的位置
            img_select.setImageResource(map.containsKey(position) ? R.mipmap.icn_select_more_focus : R.mipmap.icn_select_more);



            return convertView;
        }
    }
}
