/*
 * Lists products fetched from a server path, and is the base for UserZuJiActivity, which swaps in
 * its own layout and listPath from its constructor. onCreate and onStart read these fields, so a
 * subclass must set them before those run, as a constructor does. Every onStart clears the shared
 * list, refetches listPath with the key, and parses each data element into a ModelNearProduct with
 * Gson. It then refreshes the adapter and the empty hint.
 */
package com.belranor.ling.activity.user.collection;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belranor.ling.R;
import com.belranor.ling.adapter.UserCollectionAdapter;
import com.belranor.ling.model.ModelNearProduct;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 我的收藏: the products the user has saved (favorProduct.html), a tap opens the product.
 */
public class UserCollectionActivity extends Activity {

    /** 页面与列表地址：我的足迹（UserZuJiActivity）沿用本页面 */
    protected int layout = R.layout.activity_user_collection;
    /**
     * The path is appended to SERVER_HOST and followed by "?key=", so it must start with "/" and
     * carry no query of its own.
     */
    protected String listPath = "/mobile/product/findFavorProductList.html";
    private List<ModelNearProduct> list = new ArrayList<ModelNearProduct>();
    private UserCollectionAdapter adapter;
    private TextView tv_empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the layout field rather than a fixed resource, which is what lets a subclass supply
        // its own page.
        setContentView(layout);
        RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        ListView lv_list = (ListView) findViewById(R.id.lv_list);
        // The adapter holds the same list instance that onStart clears and refills.
        adapter = new UserCollectionAdapter(this, list);
        lv_list.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged out (key "-1"): nothing is fetched, and the list keeps its previous contents.
        if ("-1".equals(Constant.key)) {
            return;
        }
        OkGo.get(Constant.SERVER_HOST + listPath + "?key=" + Constant.key)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d(getClass().getSimpleName() + " 返回:" + s);
                        // Cleared before parsing. If an element fails to parse, the items read
                        // before it stay and the rest are dropped.
                        list.clear();
                        Gson gson = new Gson();
                        try {
                            JSONArray array = new JSONObject(s).getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                list.add(gson.fromJson(array.get(i).toString(), ModelNearProduct.class));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                        tv_empty.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
    }
}
