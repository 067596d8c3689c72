/*
 * Binds store summaries to list rows and opens StoreHomeActivity when a row is tapped. getView
 * looks up the row's views and fills them from the ModelTypeStore at that position: the name,
 * store-type badge, red-packet marker, sales count, top marker, logo, main service, distance and
 * good-rating percentage. The list is held by reference, and setList swaps it without redrawing,
 * so the host must call notifyDataSetChanged afterwards.
 */
package com.belranor.ling.adapter;

import android.app.Activity;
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
import com.belranor.ling.model.ModelTypeStore;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MenuPageListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<ModelTypeStore> list;
    private Activity mContext;

    public MenuPageListAdapter(Activity context, List<ModelTypeStore> list) {
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
        this.mContext = context;
    }

    public void setList(List<ModelTypeStore> list) {
        this.list = list;
    }

    public int getCount() {
        return list.size();
    }

    public ModelTypeStore getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    public View getView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.menu_page_list_item, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.name);
        RelativeLayout rl_store = (RelativeLayout) convertView.findViewById(R.id.rl_store);
        ImageView img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
        ImageView img_hot = (ImageView) convertView.findViewById(R.id.img_hot);
        TextView store_sale = (TextView) convertView.findViewById(R.id.tv_store_sale);
        TextView km = (TextView) convertView.findViewById(R.id.km);
        TextView tv_haoping = (TextView) convertView.findViewById(R.id.tv_haoping);
        TextView tv_store_type = (TextView) convertView.findViewById(R.id.tv_store_type);
        TextView tv_store_redpacket = (TextView) convertView.findViewById(R.id.tv_store_redpacket);
        TextView tv_store_sales = (TextView) convertView.findViewById(R.id.tv_store_sales);

        final ModelTypeStore model = list.get(position);
        name.setText(model.getStore_name());
        // Certification value 2 gets the first badge text in dark red with the bordereddark
        // background. Every other value gets the second text in orange with borderorange. Both
        // branches set text, colour and background, so a recycled row never keeps the other style.
        if (model.getCertification() == 2) {
            tv_store_type.setText("企业店铺");
            tv_store_type.setTextColor(parent.getResources().getColor(R.color.colorRedShen));
            tv_store_type.setBackgroundResource(R.drawable.bordereddark_bgwhite);
        } else {
            tv_store_type.setText("个人店铺");
            tv_store_type.setTextColor(parent.getResources().getColor(R.color.colorOrange));
            tv_store_type.setBackgroundResource(R.drawable.borderorange_bgwhite);
        }

        if (model.getSupport_redpacket() == 1) {
            tv_store_redpacket.setVisibility(View.VISIBLE);
        } else {
            tv_store_redpacket.setVisibility(View.GONE);
        }

        tv_store_sales.setText("已服务"+model.getSales()+"人");

        if (model.isTop()) {
            img_hot.setVisibility(View.VISIBLE);
        } else {
            img_hot.setVisibility(View.GONE);
        }
        // Each bind installs a new listener that replaces the old one and captures this call's
        // model, so a recycled row opens the store it currently shows, passed as the "store_id"
        // extra.
        rl_store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(parent.getContext(), StoreHomeActivity.class);
                i.putExtra("store_id", model.getId());
                parent.getContext().startActivity(i);
            }
        });
        // Picasso loads the logo from SERVER_FILE_HOST joined with the logo path. A new into() on
        // the same ImageView supersedes any load still pending from the row's previous use.
        Picasso.with(mContext).load(Constant.SERVER_FILE_HOST + model.getStore_logo()).into(img_pic);
        store_sale.setText("主要服务：" +  model.getStore_sale());
        // The distance comes from common.getDistance, given the coordinates held in
        // Constant.nowLon and Constant.nowLat and the store's own longitude and latitude, with "
        // km" appended.
        km.setText(common.getDistance(Constant.nowLon, Constant.nowLat, model.getLongitude(), model.getLatitude()) + " km");
        // With no comments a fixed 99% is shown, which also keeps the division below from dividing
        // by zero.
        if (model.getAllCommentsCount() == 0) {
            tv_haoping.setText("99%");
        } else {
            // Integer arithmetic truncates the result: 7 good comments out of 9 gives 700 / 9 =
            // 77, shown as "77%".
            tv_haoping.setText(model.getGoodCommentsCount() * 100 / model.getAllCommentsCount() + "%");
        }
        return convertView;
    }

}
