/*
 * Lists ModelNearProduct entries as user_collection_item rows with name, service price and menu
 * name, and loads each product picture with Picasso. Tapping a row builds a ModelStoreHomeProduct
 * from that row's product and opens StoreProductActivity with it. Views are looked up again on
 * every getView call. setList only swaps the backing list reference, leaving the widget refresh to
 * the caller.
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
import com.belranor.ling.activity.store.StoreProductActivity;
import com.belranor.ling.model.ModelNearProduct;
import com.belranor.ling.model.ModelStoreHomeProduct;
import com.belranor.ling.utils.Constant;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UserCollectionAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<ModelNearProduct> list;

    public UserCollectionAdapter(Context context, List<ModelNearProduct> list) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
    }

    public void setList(List<ModelNearProduct> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ModelNearProduct getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.user_collection_item, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.product_name);
        TextView price = (TextView) convertView.findViewById(R.id.product_price);
        TextView type = (TextView) convertView.findViewById(R.id.product_type);
        RelativeLayout rl_product = (RelativeLayout) convertView.findViewById(R.id.rl_product);
        ImageView img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
        // The model is captured as final, so the click handler below uses this exact entry even if
        // setList later replaces the list.
        final ModelNearProduct model = list.get(position);
        name.setText(model.getProduct_name());
        price.setText(model.getService_price() + "");
        // getMenu() is dereferenced without a check, so each entry needs a menu for its row to
        // bind.
        type.setText(model.getMenu().getName());

        rl_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy also carries the store name from the nested store, so a tap requires
                // getStore() to be non-null; the result travels as the "product" extra.
                Intent i = new Intent(parent.getContext(), StoreProductActivity.class);
                ModelStoreHomeProduct pro = new ModelStoreHomeProduct();
                pro.setProduct_id(model.getProduct_id());
                pro.setProduct_name(model.getProduct_name());
                pro.setStore_name(model.getStore().getStore_name());
                pro.setStore_id(model.getStore_id());
                pro.setService_price(model.getService_price());
                pro.setDoor_price(model.getDoor_price());
                pro.setPic1(model.getPic1());
                pro.setSales(model.getSales());
                i.putExtra("product", pro);
                parent.getContext().startActivity(i);
            }
        });
        // Picasso uses the parent's context and loads asynchronously from SERVER_FILE_HOST plus
        // the product's pic1 value.
        Picasso.with(parent.getContext()).load(Constant.SERVER_FILE_HOST + model.getPic1()).into(img_pic);
        return convertView;
    }
}
