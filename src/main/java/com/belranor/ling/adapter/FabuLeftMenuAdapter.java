package com.belranor.ling.adapter;

import android.app.Activity;

import com.belranor.ling.R;
import com.belranor.ling.model.Menu;

import java.util.List;

/** The left list of top-level categories on the publish screens; the screen marks the chosen row. */
public class FabuLeftMenuAdapter extends MenuNameAdapter {

    /**
     * Rows use fabu_left_menu_item with the name in tv_name. Marking the chosen row is left to the
     * screen.
     */
    public FabuLeftMenuAdapter(Activity activity, List<Menu> list) {
        super(activity, list, R.layout.fabu_left_menu_item, R.id.tv_name);
    }
}
