/*
 * Shows the users the current user has invited, fetched from the server once when the screen is
 * created. onCreate wires back navigation and a help icon, then findUserInviteList parses the
 * response's "data" array with Gson into the shared list field. The inner ListAdapter reads that
 * field by reference. Each row shows the invited user's nickname, avatar, registration date and
 * the ling_money amount on its button. An empty result shows the placeholder instead of rows.
 */
package com.belranor.ling.activity.user.invite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.model.UserInvite;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInviteListActivity extends Activity {

    private RelativeLayout back;
    private ImageView img_question;
    private ListView lv_list;
    private RelativeLayout rl_no_coupon;

    /**
     * Created on the first successful response and shared by reference with the adapter, which is
     * only built once the list exists.
     */
    private List<UserInvite> list;
    private DecimalFormat df;
    private ListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_invite_list);
        df = new DecimalFormat();

        back = (RelativeLayout)findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        img_question = (ImageView)findViewById(R.id.img_question);
        img_question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(UserInviteListActivity.this, UserInviteHelpActivity.class);
                startActivity(i);
            }
        });
        lv_list = (ListView)findViewById(R.id.lv_list);

        rl_no_coupon = (RelativeLayout)findViewById(R.id.rl_no_coupon);

        // Single fetch per creation; nothing refreshes the list on resume.
        findUserInviteList();
    }

    /**
     * Sends a GET carrying Constant.key as a query parameter; unlike the coupon screen, the URL
     * itself is not logged.
     */
    private void findUserInviteList(){
        OkGo.<String>get(Constant.SERVER_HOST+ "/mobile/invite/findUserInviteList.html?key="+Constant.key)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        if(s!=null){
                            LogUtils.d("findUserInviteList s:"+ s);
                            if(list==null){
                                list = new ArrayList<UserInvite>();
                            }
                            // Cleared before refilling so a second response does not duplicate
                            // rows.
                            list.clear();
                            Gson gson = new Gson();
                            try {
                                JSONObject object = new JSONObject(s);
                                // A missing or non-array "data" throws into the catch, which
                                // leaves the list empty and shows the placeholder.
                                JSONArray jsonArray = object.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    list.add(gson.fromJson(jsonArray.get(i).toString(), UserInvite.class));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(list.size()==0){
                                rl_no_coupon.setVisibility(View.VISIBLE);
                            }else{
                                // Built once and bound to the list field, so a later response only
                                // needs notifyDataSetChanged.
                                if(adapter==null){
                                    adapter = new ListAdapter();
                                    lv_list.setAdapter(adapter);
                                }else{
                                    adapter.notifyDataSetChanged();
                                }
                                // The placeholder keeps its space but is hidden once there is at
                                // least one invite.
                                rl_no_coupon.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                    }
                });
    }

    class ListAdapter extends BaseAdapter {


        private LayoutInflater mInflater;

        public ListAdapter() {
            this.mInflater = LayoutInflater.from(UserInviteListActivity.this);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public UserInvite getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are rebound in full below; every view that shows data is set on each
            // call.
            if (view == null) {
                view = mInflater.inflate(
                        R.layout.user_invite_list_item, null);
            }
            ImageView img_touxiang = (ImageView)view.findViewById(R.id.img_touxiang);
            TextView tv_nick = (TextView)view.findViewById(R.id.tv_nick);
            TextView tv_create_time= (TextView)view.findViewById(R.id.tv_create_time);
            // Used only as a label for the reward amount; no click listener is attached to it.
            Button btn_use = (Button)view.findViewById(R.id.btn_use);

            UserInvite model = list.get(i);
            // Every row needs a nested user object, since the nickname, avatar and date all come
            // from getUser().
            tv_nick.setText(model.getUser().getNick());
            // The avatar URL is SERVER_FILE_HOST joined directly with the stored path. Picasso's
            // into() replaces any earlier request on the same ImageView, so a recycled row ends up
            // with this position's avatar.
            Picasso.with(UserInviteListActivity.this).load(Constant.SERVER_FILE_HOST+ model.getUser().getTouxiang()).into(img_touxiang);
            tv_create_time.setText("注册日期: "+ common.timeToBirth(model.getUser().getCreate_time()));
            // The label is "+", then the amount formatted by common.formatPrice, then the currency
            // word.
            btn_use.setText("+"+common.formatPrice(model.getLing_money())+"令币");


            return view;
        }
    }


    /**
     * These lifecycle overrides only call super and add no behaviour.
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
}
