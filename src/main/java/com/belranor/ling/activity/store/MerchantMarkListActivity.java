/*
 * Lists the landmarks the server holds for the current store and lets the owner pick one to edit.
 * onStart fetches the list again each time the screen becomes visible, so changes made in
 * MerchantMarkLocationActivity appear on return. The response replaces the shared list, which the
 * inner adapter reads directly and the click handler indexes by position. An empty-state text
 * shows when no landmark came back.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.model.LandMark;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's landmarks (MerchantBackActivity's landmark tile); a tap opens
 * MerchantMarkLocationActivity with the landmark to move it. Reloaded on every return.
 */
public class MerchantMarkListActivity extends Activity {
    /**
     * Written by the network callback and read by the adapter and the item click handler, all on
     * the main thread; the adapter holds no copy.
     */
    private List<LandMark> list = new ArrayList<>();
    private ListAdapter adapter = new ListAdapter();
    private TextView text1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_mark_list);
        findViewById(R.id.rl_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        text1 = (TextView) findViewById(R.id.text1);
        ListView lv_list = (ListView) findViewById(R.id.lv_list);
        lv_list.setAdapter(adapter);
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MerchantMarkListActivity.this, MerchantMarkLocationActivity.class);
                // The position indexes list directly, in the same order the adapter draws its
                // rows.
                intent.putExtra("landmark", list.get(position));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Placed in onStart rather than onCreate so that coming back from the location editor
        // reloads the list.
        OkGo.get(Constant.SERVER_HOST + "/mobile/landmark/findStoreLandMarkList.html?key=" + Constant.key
                + "&store_id=" + Store.getInstance().getId())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("findStoreLandMarkList:" + s);
                        // Cleared before parsing, so a malformed response ends with whatever
                        // elements were parsed before the error, possibly none, and an empty
                        // result shows the hint.
                        list.clear();
                        try {
                            JSONArray jsonArray = new JSONObject(s).getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each array element is read back as a JSON string and mapped onto
                                // LandMark by field name with Gson.
                                list.add(new Gson().fromJson(jsonArray.getString(i), LandMark.class));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // text1 is the empty-state hint: visible only when zero landmarks were
                        // parsed, hidden otherwise.
                        text1.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    class ListAdapter extends BaseAdapter {
        public int getCount() {
            return list.size();
        }

        public LandMark getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled row when one is given; the built-in two-line layout puts the name
         * above the address.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            LandMark mark = list.get(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(mark.getName());
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(mark.getAddress());
            return convertView;
        }
    }
}
