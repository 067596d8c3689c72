/*
 * Backs a list of Store rows using the same menu_page_list_item layout as the menu page list.
 * getView inflates that layout only when no recycled view is given, and the certification icon is
 * the only value it sets. setList swaps the list by reference, so the host still calls
 * notifyDataSetChanged to redraw.
 */
package com.belranor.ling.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belranor.ling.R;
import com.belranor.ling.model.Store;

import java.util.List;

public class MenuPageStoreListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Store> list;
    private Activity mContext;

    public MenuPageStoreListAdapter(Activity context, List<Store> list) {
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
        this.mContext = context;
    }

    public void setList(List<Store> list) {
        this.list = list;
    }

    public int getCount() {
        return list.size();
    }

    public Store getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // Every position yields id 0.
        return 0;
    }

    public View getView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null root drops the layout root's own layout parameters, so the
            // list supplies default ones.
            convertView = mInflater.inflate(R.layout.menu_page_list_item, null);
        }
        ImageView img_certification = (ImageView) convertView.findViewById(R.id.img_certification);
        TextView storeName = (TextView) convertView.findViewById(R.id.tv_store_name);
        TextView km = (TextView) convertView.findViewById(R.id.tv_km);
        ImageView imgPic = (ImageView) convertView.findViewById(R.id.img_pic);
        TextView name = (TextView) convertView.findViewById(R.id.tv_name);
        TextView type = (TextView) convertView.findViewById(R.id.tv_type);
        TextView productPrice = (TextView) convertView.findViewById(R.id.product_price);
        TextView productSales = (TextView) convertView.findViewById(R.id.product_sales);
        RelativeLayout productLayout = (RelativeLayout) convertView.findViewById(R.id.rl_product);
        RelativeLayout storeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_store);

        final Store model = list.get(position);
        // Certification 2 shows icn_qiye and any other value shows icn_geti. Both branches set the
        // image, so a recycled row never keeps the previous store's icon.
        if (model.getCertification() == 2) {
            img_certification.setImageResource(R.mipmap.icn_qiye);
        } else {
            img_certification.setImageResource(R.mipmap.icn_geti);
        }
        return convertView;
    }

}
