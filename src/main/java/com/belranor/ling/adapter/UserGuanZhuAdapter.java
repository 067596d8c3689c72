/*
 * Shows Store entries as user_guanzhu_item rows with name, certification icon, logo, main
 * services, distance and a good-review percentage. The distance is measured from
 * Constant.nowLon/nowLat to the store. Tapping the store block opens StoreHomeActivity with that
 * store's id under "store_id". Views are looked up again on each getView call. setList only swaps
 * the list reference, leaving the refresh to the caller.
 */
package com.belranor.ling.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belranor.ling.R;
import com.belranor.ling.activity.store.StoreHomeActivity;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UserGuanZhuAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<Store> list;
    /**
     * Context used for Picasso logo loads; activities are started through the parent's context
     * instead.
     */
    private Context mContext;

    public UserGuanZhuAdapter(Context context, List<Store> list) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
        mContext = context;
    }

    public void setList(List<Store> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Store getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.user_guanzhu_item, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.name);
        RelativeLayout rl_store = (RelativeLayout) convertView.findViewById(R.id.rl_store);
        ImageView img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
        TextView store_sales = (TextView) convertView.findViewById(R.id.tv_store_sales);
        TextView km = (TextView) convertView.findViewById(R.id.km);
        TextView tv_haoping = (TextView) convertView.findViewById(R.id.tv_haoping);
        ImageView img_certification = (ImageView) convertView.findViewById(R.id.img_certification);
        final Store model = list.get(position);
        name.setText(model.getStore_name());

        // A certification value of 2 shows icn_qiye; every other value, including 0, shows
        // icn_geti.
        if (model.getCertification() == 2) {
            img_certification.setImageResource(R.mipmap.icn_qiye);
        } else {
            img_certification.setImageResource(R.mipmap.icn_geti);
        }

        // The handler captures this row's Store, so the id sent is the one bound here even after
        // the list changes.
        rl_store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(parent.getContext(), StoreHomeActivity.class);
                i.putExtra("store_id", model.getId());
                parent.getContext().startActivity(i);
            }
        });

        Picasso.with(mContext).load(Constant.SERVER_FILE_HOST + model.getStore_logo()).into(img_pic);
        store_sales.setText("主要服务：" + model.getStore_sale());
        // Arguments go longitude first, then latitude, for the current position and then for the
        // store, and the text gets " km" appended.
        km.setText(common.getDistance(Constant.nowLon, Constant.nowLat, model.getLongitude(), model.getLatitude()) + " km");
        // Zero comments fall back to "99%" instead of dividing; otherwise truncating integer math
        // applies, for example 19 good of 20 gives 1900 / 20 = 95%.
        if(model.getAllCommentsCount() == 0){
            tv_haoping.setText("99%");
        }else{
            tv_haoping.setText(model.getGoodCommentsCount() * 100 / model.getAllCommentsCount() + "%");
        }
        return convertView;
    }
}
