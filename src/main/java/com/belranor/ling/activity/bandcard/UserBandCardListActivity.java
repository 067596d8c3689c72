/*
 * Shows the user's payout accounts, fetched with tixian=1, as "number (name)" rows and returns the
 * tapped one to the caller. Two collections move in step: list holds the parsed BandCard objects
 * and the adapter holds their display strings at the same positions, so a row position indexes
 * straight into list. The add button opens UserBandCardAddActivity, and a result of 1 from it
 * triggers a fresh fetch.
 */
package com.belranor.ling.activity.bandcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belranor.ling.R;
import com.belranor.ling.model.BandCard;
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
 * 选择提现账号: lists the user's payout accounts; a tap returns "result"=1 and the chosen "card".
 */
public class UserBandCardListActivity extends Activity {

    /**
     * Parallel to the adapter's rows; findBandCardList clears and refills both together.
     */
    private List<BandCard> list = new ArrayList<BandCard>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_band_card_list);
        RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView lv_list = (ListView) findViewById(R.id.lv_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        lv_list.setAdapter(adapter);
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("result", 1);
                // Relies on list and adapter having the same order. The BandCard travels as an
                // Intent extra, so it must be Serializable or Parcelable.
                data.putExtra("card", list.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        Button btn_add = (Button) findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(UserBandCardListActivity.this, UserBandCardAddActivity.class), 1);
            }
        });
        findBandCardList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the extra is checked, not requestCode or resultCode. Leaving the add screen through
        // its back row sets no result, so data is null and nothing reloads.
        if (data != null && data.getIntExtra("result", 0) == 1) {
            findBandCardList();
        }
    }

    private void findBandCardList() {
        OkGo.get(Constant.SERVER_HOST + "/mobile/bandcard/findBandCardListByUidAndTixian.html?key=" + Constant.key + "&tixian=1")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("findBandCardList s:" + s);
                        // Both collections are emptied before parsing. A malformed reply therefore
                        // leaves an empty list instead of stale rows, and a failure partway
                        // through keeps the rows parsed so far.
                        list.clear();
                        adapter.clear();
                        Gson gson = new Gson();
                        try {
                            JSONArray array = new JSONObject(s).getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                BandCard card = gson.fromJson(array.getString(i), BandCard.class);
                                list.add(card);
                                adapter.add(card.getCard_number() + " (" + card.getReal_name() + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Placed after the try, so the view updates after both a full parse and a
                        // failed one.
                        adapter.notifyDataSetChanged();
                    }
                });
    }
}
