/*
 * Lists a merchant's own products and opens MerchantProductUpdateActivity with the product that
 * was tapped. getView fills the name, price, door fee, menu name, sales count, image and status
 * note from the Product at that position. In each optional field's other branch it clears or hides
 * the value, so recycled rows do not show stale data.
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
import com.belranor.ling.activity.store.MerchantProductUpdateActivity;
import com.belranor.ling.model.Product;
import com.belranor.ling.utils.Constant;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MerchantProductAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Product> list;
    private Activity mContext;

    public MerchantProductAdapter(Activity context, List<Product> list) {
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
        this.mContext = context;
    }

    public void setList(List<Product> list) {
        this.list = list;
    }

    public int getCount() {
        return list.size();
    }

    public Product getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.merchant_product_item, null);
        }

        ImageView product_img = (ImageView) convertView.findViewById(R.id.product_img);
        TextView name = (TextView) convertView.findViewById(R.id.product_name);
        TextView price = (TextView) convertView.findViewById(R.id.product_price);
        TextView door_price = (TextView) convertView.findViewById(R.id.product_door_price);
        TextView type = (TextView) convertView.findViewById(R.id.product_type);
        TextView product_note = (TextView) convertView.findViewById(R.id.product_note);
        TextView product_sales = (TextView) convertView.findViewById(R.id.product_sales);
        RelativeLayout rl_product = (RelativeLayout) convertView.findViewById(R.id.rl_product);

        final Product newsModel = list.get(position);
        name.setText(newsModel.getProduct_name());
        price.setText("￥ " + newsModel.getService_price());
        // A door fee of 0 or below clears the text instead of showing it.
        if (newsModel.getDoor_price() > 0) {
            door_price.setText("上门费: " + newsModel.getDoor_price());
        } else {
            door_price.setText("");
        }

        // getMenu() must not return null here, or this bind throws.
        type.setText(newsModel.getMenu().getName());
        product_sales.setText(newsModel.getSales()+"人付款");

        // Each bind replaces the listener and captures this call's product, so a recycled row
        // opens the product it currently shows.
        rl_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(parent.getContext(), MerchantProductUpdateActivity.class);
                // The whole Product goes into the intent, so it must be Serializable or Parcelable
                // for this putExtra overload.
                intent.putExtra("product", newsModel);
                parent.getContext().startActivity(intent);
            }
        });
        // A null or empty pic1 falls through to the default image.
        if (newsModel.getPic1() != null && !newsModel.getPic1().equals("")) {
            Picasso.with(parent.getContext()).load(Constant.SERVER_FILE_HOST + newsModel.getPic1()).into(product_img);
        } else {
            // Cancelling first stops a load started when this row showed another product from
            // replacing the default image afterwards.
            Picasso.with(parent.getContext()).cancelRequest(product_img);
            product_img.setImageResource(R.mipmap.image_default);
        }
        // Status 2 shows a fixed under-review text, status 0 shows the product's own note, and any
        // other status clears and hides the note.
        if (newsModel.getStatus() == 2) {
            product_note.setVisibility(View.VISIBLE);
            product_note.setText("审核中");
        } else if (newsModel.getStatus() == 0) {
            product_note.setVisibility(View.VISIBLE);
            product_note.setText(newsModel.getNote());
        } else {
            product_note.setText("");
            product_note.setVisibility(View.GONE);
        }
        return convertView;
    }

}
