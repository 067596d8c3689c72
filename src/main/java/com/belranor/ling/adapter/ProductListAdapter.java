/*
 * Renders ModelNearProduct items as product_list_item rows showing store details, product name and
 * menu name, price, door fee, sales and a good-review percentage. Every getView call looks its
 * child views up again rather than caching them. The row has two click areas that start
 * activities. The product block opens StoreProductActivity with a ModelStoreHomeProduct built from
 * the row. The store block opens StoreHomeActivity with the store id. The distance comes from
 * common.getDistance, fed Constant.nowLon/nowLat and the store's coordinates.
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
import com.belranor.ling.activity.store.StoreProductActivity;
import com.belranor.ling.model.ModelNearProduct;
import com.belranor.ling.model.ModelStoreHomeProduct;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProductListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<ModelNearProduct> list;
    /**
     * Kept as an Activity and used only as the Picasso context; the click handlers start
     * activities through the parent's context instead.
     */
    private Activity mContext;

    public ProductListAdapter(Activity context, List<ModelNearProduct> list) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
        mContext = context;
    }

    /**
     * Only replaces the reference, so callers refresh with notifyDataSetChanged; the click
     * handlers read list.get(position) at click time and therefore see the new list.
     */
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
        // A recycled row is reused as is, and its child views are looked up and filled again
        // below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.product_list_item, null);
        }

        ImageView img_certification = (ImageView) convertView.findViewById(R.id.img_certification);
        TextView tv_store_name = (TextView) convertView.findViewById(R.id.tv_store_name);
        TextView tv_km = (TextView) convertView.findViewById(R.id.tv_km);
        ImageView img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
        TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        TextView tv_type = (TextView) convertView.findViewById(R.id.tv_type);
        TextView product_price = (TextView) convertView.findViewById(R.id.product_price);
        TextView product_door_price = (TextView) convertView.findViewById(R.id.product_door_price);
        TextView product_sales = (TextView) convertView.findViewById(R.id.product_sales);
        TextView product_comments = (TextView) convertView.findViewById(R.id.product_comments);


        RelativeLayout rl_product = (RelativeLayout) convertView.findViewById(R.id.rl_product);
        RelativeLayout rl_store = (RelativeLayout) convertView.findViewById(R.id.rl_store);

        final ModelNearProduct model = list.get(position);

        // Certification icon, store name and distance depend on the nested store and are set only
        // when it is present; a certification of 2 picks icn_qiye, and any other value picks
        // icn_geti.
        if(model.getStore() != null) {
            if (model.getStore().getCertification() == 2) {
                img_certification.setImageResource(R.mipmap.icn_qiye);
            } else {
                img_certification.setImageResource(R.mipmap.icn_geti);
            }

            tv_store_name.setText(model.getStore().getStore_name());
            tv_km.setText(common.getDistance(Constant.nowLon, Constant.nowLat, model.getStore().getLongitude(), model.getStore().getLatitude()) + "km");
        }
        tv_name.setText(model.getProduct_name());
        tv_type.setText(model.getMenu().getName());
        // Appending an empty string makes the value a String, so the CharSequence overload of
        // setText is used whatever the numeric type of the price.
        product_price.setText(model.getService_price() + "");
        product_door_price.setText("上门费：" + model.getDoor_price());
        product_sales.setText(model.getSales() + "人付款");
        // Integer arithmetic truncates: 7 good out of 9 gives 700 / 9 = 77, shown as "77%". With
        // no comments, the fixed "99%" avoids dividing by zero.
        if (model.getAllCommentsCount() > 0) {
            product_comments.setText(model.getGoodCommentsCount() * 100 / model.getAllCommentsCount() + "%");
        } else {
            product_comments.setText("99%");
        }

        // Picasso fetches the picture asynchronously from SERVER_FILE_HOST joined with the
        // product's pic1 value.
        Picasso.with(mContext).load(Constant.SERVER_FILE_HOST + model.getPic1()).into(img_pic);

        rl_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies id, name, store id, both prices, picture and sales from the row into a
                // new ModelStoreHomeProduct, which travels as the "product" extra.
                Intent i = new Intent(parent.getContext(), StoreProductActivity.class);
                ModelNearProduct p = list.get(position);
                ModelStoreHomeProduct product = new ModelStoreHomeProduct();
                product.setProduct_id(p.getProduct_id());

                product.setProduct_name(p.getProduct_name());
                product.setStore_id(p.getStore_id());
                product.setService_price(p.getService_price());
                product.setDoor_price(p.getDoor_price());
                product.setPic1(p.getPic1());
                product.setSales(p.getSales());

                i.putExtra("product", product);
                parent.getContext().startActivity(i);
            }
        });

        rl_store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the store id is passed, and it is read from the list at click time rather
                // than at bind time.
                Intent i = new Intent(parent.getContext(), StoreHomeActivity.class);
                i.putExtra("store_id", list.get(position).getStore_id());
                parent.getContext().startActivity(i);
            }
        });

        return convertView;
    }
}
