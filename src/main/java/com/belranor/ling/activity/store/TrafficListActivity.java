/*
 * Fetches the store's traffic records from findTrafficList.html once, in onCreate, and shows each
 * record as a two-line row. The response's data array replaces the list field only when code is 1;
 * any other code or a parse failure keeps the previous array, which starts empty. The inner
 * adapter reads the same list field, so assigning a new array and calling notifyDataSetChanged is
 * all that updates the screen.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's visitors (MerchantBackActivity's visitor count): each product view the server
 * recorded from StoreProductActivity's addProductTraffic, newest first, as visitor nick, product
 * and time.
 */
public class TrafficListActivity extends Activity {
    /**
     * Starts as an empty array, so getCount returns 0 and the list draws nothing until the
     * response arrives.
     */
    private JSONArray list = new JSONArray();
    private ListAdapter adapter = new ListAdapter();
    private TextView text1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_list);
        findViewById(R.id.rl_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        text1 = (TextView) findViewById(R.id.text1);
        ((ListView) findViewById(R.id.lv_list)).setAdapter(adapter);

        // The key goes straight into the query string. The request is sent once per creation of
        // the activity; there is no refresh.
        OkGo.get(Constant.SERVER_HOST + "/mobile/store/findTrafficList.html?key=" + Constant.key)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("findTrafficList:" + s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.getInt("code") == 1) {
                                list = jsonObject.getJSONArray("data");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs even when code is not 1 or parsing failed, so in those cases the
                        // empty hint shows whenever no earlier data was loaded.
                        text1.setVisibility(list.length() == 0 ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    class ListAdapter extends BaseAdapter {
        public int getCount() {
            return list.length();
        }

        public Object getItem(int position) {
            return list.optJSONObject(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates the platform two-line layout only when there is no view to recycle; the
                // layout provides the text1 and text2 ids used below.
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            // text1 is nick + " 浏览了 " + product_name, and optString yields an empty string for a
            // missing key. create_time is read as seconds and multiplied by 1000L before
            // common.getTimeDay, so 1000 becomes 1000000 ms.
            JSONObject model = list.optJSONObject(position);
            ((TextView) convertView.findViewById(android.R.id.text1))
                    .setText(model.optString("nick") + " 浏览了 " + model.optString("product_name"));
            ((TextView) convertView.findViewById(android.R.id.text2))
                    .setText(common.getTimeDay(model.optLong("create_time") * 1000L));
            return convertView;
        }
    }
}
