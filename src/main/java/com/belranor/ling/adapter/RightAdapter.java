package com.belranor.ling.adapter;

import android.app.Activity;

import com.belranor.ling.R;
import com.belranor.ling.model.Menu;

import java.util.List;

/** The right grid of sub-categories on the publish and product screens (and, as MenuPageRightAdapter, the menu page). */
public class RightAdapter extends MenuNameAdapter {

    public RightAdapter(Activity activity, List<Menu> list) {
        super(activity, list, R.layout.menu_grid_item, R.id.tv_name1);
    }

    /**
     * Only swaps the list. The caller must call notifyDataSetChanged to redraw the grid.
     */
    public void setdata(List<Menu> list) {
        this.list = list;
    }
}
