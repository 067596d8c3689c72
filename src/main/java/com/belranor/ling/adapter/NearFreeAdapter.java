/*
 * Fills free-item rows from FreeModel objects using a ViewHolder. The row's TextViews are found
 * once, when the row is inflated, and stored as the view's tag. Each later bind reads them back
 * from the tag instead of searching the layout again.
 */
package com.belranor.ling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belranor.ling.R;
import com.belranor.ling.model.FreeModel;

import java.util.List;

public class NearFreeAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    private List<FreeModel> list;

    public NearFreeAdapter(Context context, List<FreeModel> list) {
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
    }

    public void setList(List<FreeModel> list) {
        this.list = list;
    }

    public int getCount() {
        return list.size();
    }

    public FreeModel getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.activity_nearfree_item, null);
            holder.name = (TextView) convertView.findViewById(R.id.free_name);
            holder.store = (TextView) convertView.findViewById(R.id.free_store);
            holder.location = (TextView) convertView.findViewById(R.id.free_location);
            convertView.setTag(holder);
        } else {
            // The tag is only set to a ViewHolder in the branch above, so this cast holds for
            // every view this adapter created.
            holder = (ViewHolder) convertView.getTag();
        }

        FreeModel freeModel = list.get(position);

        // Both texts are overwritten on every bind, so a recycled row shows the current item
        // rather than the previous one.
        holder.name.setText(freeModel.getName());
        holder.store.setText(freeModel.getStore());

        return convertView;
    }

    static public class ViewHolder {
        public ImageView img;
        public TextView name;
        public TextView store;
        public TextView location;
    }
}
