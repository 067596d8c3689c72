/*
 * Adapts the rows from GetCountryData to a two-line platform list item and finds the first row of
 * a letter for the side bar. The list is used as given, so its order decides which row a letter
 * jumps to.
 */
package com.fendetia.facesdk.viewmodel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the country list: the name with its dialling code (rows as from GetCountryData).
 */
public class CountryAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String[]> data;

    public CountryAdapter(Context context, ArrayList<String[]> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * @return the first row under the letter, -1 if none
     */
    public int getPositionForSection(String letter) {
        // A linear scan in list order, matching column 0 without regard to case; "#" matches no
        // row of GetCountryData's table and so returns -1.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i)[0].equalsIgnoreCase(letter)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        String[] row = data.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(row[1]);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText("+" + row[3]);
        return convertView;
    }
}
