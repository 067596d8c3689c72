package com.belranor.ling.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belranor.ling.R;
import com.belranor.ling.model.Menu;

import java.util.List;

/** The menu page's grid of sub-categories; the screen swaps list and then notifies. */
public class MenuPageRightAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    public List<Menu> list;

    public MenuPageRightAdapter(Activity activity, List<Menu> list) {
        this.mInflater = LayoutInflater.from(activity);
        this.list = list;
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

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.menu_grid_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_name1)).setText(list.get(position).getName());
        return convertView;
    }
}
