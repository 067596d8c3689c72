package com.belranor.ling.adapter;

import android.app.Activity;

import com.belranor.ling.model.Menu;

import java.util.List;

/** The menu page's grid of sub-categories; the screen swaps list and then notifies. */
public class MenuPageRightAdapter extends RightAdapter {

    /**
     * Same grid row and name view as RightAdapter.
     */
    public MenuPageRightAdapter(Activity activity, List<Menu> list) {
        super(activity, list);
    }
}
