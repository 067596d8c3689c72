/*
 * Adapter for the list of places found near a point. It inflates user_fabu_address_item for a row
 * only when there is no recycled view, then fills in the name and the address of the AddressModel
 * at that position.
 */
package com.belranor.ling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belranor.ling.R;
import com.belranor.ling.model.AddressModel;

import java.util.List;

/** Places found near a point: each row shows the place's name and its address. */
public class UserFabuAddressAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private List<AddressModel> list;

    public UserFabuAddressAdapter(Context context, List<AddressModel> list) {
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
    }

    /**
     * Only replaces the list; the caller must then call notifyDataSetChanged for the rows to
     * change.
     */
    public void setList(List<AddressModel> list) {
        this.list = list;
    }

    /**
     * Counts the current list, so a null list passed in would throw here.
     */
    public int getCount() {
        return list.size();
    }

    public AddressModel getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled row keeps its views, and both texts are overwritten, so no text from an earlier
     * place is left behind.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.user_fabu_address_item, parent, false);
        }
        AddressModel model = list.get(position);
        ((TextView) convertView.findViewById(R.id.user_fabu_address_name)).setText(model.getName());
        ((TextView) convertView.findViewById(R.id.user_fabu_address_address)).setText(model.getAddress());
        return convertView;
    }
}
