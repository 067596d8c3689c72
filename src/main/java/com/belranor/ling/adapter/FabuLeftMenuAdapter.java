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

/** The left list of top-level categories on the publish screens; the screen marks the chosen row. */
public class FabuLeftMenuAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final List<Menu> list;

    public FabuLeftMenuAdapter(Activity activity, List<Menu> list) {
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
            convertView = mInflater.inflate(R.layout.fabu_left_menu_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(list.get(position).getName());
        return convertView;
    }
}
