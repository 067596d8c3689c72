/*
 * Shows a list of Menu items as rows of a layout the caller chooses, putting each menu's name into
 * the text view with the given id. Subclasses fix the layout and the text view.
 */
package com.belranor.ling.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belranor.ling.model.Menu;

import java.util.List;

/** A list of categories, each row the given layout with the menu's name in the given text view. */
public class MenuNameAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * layout is the row layout resource, and nameId is the text view inside it that gets the name.
     */
    private final int layout, nameId;
    /**
     * Public so subclasses can swap it, for example RightAdapter.setdata; getCount reads it on
     * each call, so a swap followed by notifyDataSetChanged shows the new list.
     */
    public List<Menu> list;

    public MenuNameAdapter(Activity activity, List<Menu> list, int layout, int nameId) {
        this.mInflater = LayoutInflater.from(activity);
        this.list = list;
        this.layout = layout;
        this.nameId = nameId;
    }

    public int getCount() {
        return list.size();
    }

    public Menu getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled row is reused as it is, and only its name text changes, so every row layout must
     * contain nameId.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(nameId)).setText(list.get(position).getName());
        return convertView;
    }
}
