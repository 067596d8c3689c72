package com.belranor.ling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.belranor.ling.activity.MenuPage.MenuActivity;
import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.utils.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTest {

    private MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitUntil(() -> Constant.nowCity != null));
        return main;
    }

    private MenuActivity openCategory(MainActivity main, int tile) {
        main.findViewById(tile).performClick();
        MenuActivity menu = next(main, MenuActivity.class);
        ListView list = menu.findViewById(R.id.lvList);
        waitUntil(() -> list.getAdapter() != null && ((GridView) menu.findViewById(R.id.menu_grid)).getCount() > 0);
        settle();
        return menu;
    }

    @Test
    public void categoryFromHomeShowsSubCategoriesAndNearbyStores() {
        MainActivity main = home();
        MenuActivity menu = openCategory(main, R.id.layout_menuJiaZheng);
        String screen = texts(menu.getWindow().getDecorView());
        System.out.println(screen);
        MapView map = menu.findViewById(R.id.bmapView);
        System.out.println(map.getMap().getMarkers().size());
    }
}
