/*
 * Exercises the home tab and the screens it leads to: the category map screen with its
 * sub-category grid, store list, markers and ads; the place and city screen; a few list pages; and
 * the store's location update at start. Each test builds MainActivity through home(), which waits
 * until a position is known. Later steps reuse that controller to pause, resume or recreate the
 * home. Effects on the server, such as ad clicks and a store's coordinates, are checked with plain
 * GET calls to the backend.
 */
package com.belranor.ling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.belranor.ling.activity.MenuPage.MenuActivity;
import com.belranor.ling.activity.MenuPage.ZhuangXiuFreeDesignActivity;
import com.belranor.ling.activity.main.HeadPushActivity;
import com.belranor.ling.activity.main.LocationChangeActivity;
import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.activity.main.NearFreeActivity;
import com.belranor.ling.activity.search.SearchProductActivity;
import com.belranor.ling.activity.store.StoreHomeActivity;
import com.belranor.ling.activity.store.StoreProductActivity;
import com.belranor.ling.activity.user.login.LoginActivity;
import com.belranor.ling.model.ModelStoreHomeProduct;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class HomeTest extends AppTest {

    /**
     * Controller of the latest home built by home(); placeScreen pauses it, and tests resume or
     * recreate it.
     */
    private ActivityController<MainActivity> home;

    /** The app's home tab, once the position is known. */
    private MainActivity home() {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // cleanState clears nowCity, so a non-null city shows that the position has arrived.
        assertTrue(waitUntil(() -> Constant.nowCity != null));
        return home.get();
    }

    private MenuActivity openCategory(int tile) {
        MainActivity main = home();
        main.findViewById(tile).performClick();
        MenuActivity menu = next(main, MenuActivity.class);
        // Waits for three asynchronous loads: sub-categories, the store list adapter and at least
        // one marker; settle then lets calls still running finish.
        assertTrue(waitUntil(() -> grid(menu).getAdapter().getCount() > 0 && ((ListView) menu.findViewById(R.id.lvList)).getAdapter() != null
                && !map(menu).getMarkers().isEmpty()));
        settle();
        return menu;
    }

    private static GridView grid(MenuActivity menu) {
        return menu.findViewById(R.id.menu_grid);
    }

    private static BaiduMap map(MenuActivity menu) {
        return ((com.baidu.mapapi.map.MapView) menu.findViewById(R.id.bmapView)).getMap();
    }

    /** The marker whose click opens this store, or the product marker (store_id 0) when storeId is 0. */
    private static Marker marker(MenuActivity menu, int storeId) {
        // A marker without store_id reads as 0, which is how the product marker is found; the
        // first match wins.
        for (Marker m : map(menu).getMarkers()) {
            if (m.getExtraInfo().getInt("store_id", 0) == storeId) return m;
        }
        throw new AssertionError("no marker for store " + storeId);
    }

    private static String gridTexts(GridView grid) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter; texts() ends each text with a newline.
            b.append(texts(grid.getAdapter().getView(i, null, grid)));
        }
        return b.toString();
    }

    private static String listTexts(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            b.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return b.toString();
    }

    private static JSONObject call(String path, String query) throws Exception {
        // The query goes into the URL as given, so a key is sent only when the query carries one.
        HttpURLConnection c = (HttpURLConnection) new URL(Constant.SERVER_HOST + "/mobile/" + path + ".html?" + query).openConnection();
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes the Scanner return the whole body as one token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void aRecreatedHomeKeepsOneHiddenCopyOfEachTab() {
        home().findViewById(R.id.tab_fabu).performClick();
        // After recreation there must be exactly one FragmentFabu, and it must be hidden.
        home.recreate();   // as on a rotation
        int fabuTabs = 0;
        for (android.support.v4.app.Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof com.belranor.ling.fragment.FragmentFabu) {
                fabuTabs++;
                assertTrue(f.isHidden());
            }
        }
        assertEquals(1, fabuTabs);
    }

    @Test
    public void categoryShowsSubCategoriesNearbyStoresAndMarkers() {
        MenuActivity menu = openCategory(R.id.layout_menuJiaZheng);
        String subs = gridTexts(grid(menu));
        assertTrue(subs, subs.contains("日常保洁") && subs.contains("深度清洁") && subs.contains("保姆月嫂"));
        assertTrue(listTexts(menu.findViewById(R.id.lvList)).contains("李师傅家政"));
        // Two markers: the store's own, and the product marker with store_id 0.
        assertEquals(2, map(menu).getMarkers().size());
        ModelStoreHomeProduct p = (ModelStoreHomeProduct) marker(menu, 0).getExtraInfo().getSerializable("product");
        assertEquals("日常保洁2小时", p.getProduct_name());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_rlMenu).getVisibility());
    }

    @Test
    public void subCategoryRedrawsMarkersAndClosesThePanel() {
        MenuActivity menu = openCategory(R.id.layout_menuJiaZheng);
        GridView grid = grid(menu);
        // Picks the second sub-category, at position 1.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // The marker count stays at 2, but the product marker must now carry this sub-category's
        // product.
        assertTrue(waitUntil(() -> map(menu).getMarkers().size() == 2 && "全屋深度清洁".equals(
                ((ModelStoreHomeProduct) marker(menu, 0).getExtraInfo().getSerializable("product")).getProduct_name())));
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.menu_rlMenu).getVisibility());
    }

    @Test
    public void markerOpensTheStoreOrTheService() {
        MenuActivity menu = openCategory(R.id.layout_menuJiaZheng);
        map(menu).performMarkerClick(marker(menu, 1));
        StoreHomeActivity store = next(menu, StoreHomeActivity.class);
        assertTrue(waitUntil(() -> texts(store.getWindow().getDecorView()).contains("李师傅家政")));
        // The product screen is not built; only the started intent's product id is checked.
        map(menu).performMarkerClick(marker(menu, 0));
        Intent product = shadowOf(menu).getNextStartedActivity();
        assertEquals(StoreProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(1, ((ModelStoreHomeProduct) product.getSerializableExtra("product")).getProduct_id());
    }

    @Test
    public void centreAdOpensItsStoreAndCountsTheClick() throws Exception {
        MenuActivity menu = openCategory(R.id.layout_menuZhuangXiu);
        // The centre ad loads on its own call after the category, so its visibility is waited for.
        assertTrue(waitUntil(() -> menu.findViewById(R.id.rl_ad_center).getVisibility() == View.VISIBLE));
        menu.findViewById(R.id.img_ad_center).performClick();
        assertEquals(2, shadowOf(menu).getNextStartedActivity().getIntExtra("store_id", 0));
        // settle gives the click-count call time to reach the backend before the count is read
        // back.
        settle();
        // ad_type 2, menu 1 and the URL-encoded city select the ad list; one click must have been
        // counted.
        JSONObject ads = call("ad/findAdListByCity", "ad_type=2&menu_id=1&city=" + URLEncoder.encode("杭州市", "UTF-8"));
        assertEquals(1, ads.getJSONArray("data").getJSONObject(0).getInt("click_num"));
    }

    @Test
    public void gifAdOpensTheCompanysFreeDesignPage() {
        MenuActivity menu = openCategory(R.id.layout_menuZhuangXiu);
        View gif = menu.findViewById(R.id.gif_photo_view);
        assertTrue(waitUntil(() -> gif.getVisibility() == View.VISIBLE));
        gif.performClick();
        ZhuangXiuFreeDesignActivity page = next(menu, ZhuangXiuFreeDesignActivity.class);
        WebView web = page.findViewById(R.id.webView);
        // The page must load the company page with id 1 from the server host.
        assertEquals(Constant.SERVER_HOST + "/mobile/ad_company/findMapPageListView.html?id=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void storeListInTheDrawerOpensAStore() {
        MenuActivity menu = openCategory(R.id.layout_menuZhuangXiu);
        SlidingDrawer drawer = menu.findViewById(R.id.sliding);
        // On this category the drawer starts open.
        assertTrue(drawer.isOpened());
        ListView list = menu.findViewById(R.id.lvList);
        // Unlike the adapter-built rows elsewhere, this waits for laid-out children, so the row
        // tapped is the one on screen.
        assertTrue(waitUntil(() -> list.getChildCount() > 0));
        assertTrue(texts(list.getChildAt(0)).contains("安心装饰"));
        list.getChildAt(0).findViewById(R.id.rl_store).performClick();
        assertEquals(2, shadowOf(menu).getNextStartedActivity().getIntExtra("store_id", 0));
        drawer.close();
        // Closing the drawer hides the GIF ad entirely, as GONE.
        assertEquals(View.GONE, menu.findViewById(R.id.gif_photo_view).getVisibility());
    }

    @Test
    public void mapControlsRecentreAndFoldThePanel() {
        MenuActivity menu = openCategory(R.id.layout_menuJiaZheng);
        com.baidu.mapapi.map.MapView view = menu.findViewById(R.id.bmapView);
        long t = SystemClock.uptimeMillis();
        // A drag from (300,300) to (500,500) over 100 ms moves the map centre off the phone's
        // position.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500, 500, 0));
        assertTrue(Math.abs(map(menu).getMapStatus().target.latitude - 30.2741) > 1e-4);
        menu.findViewById(R.id.ll_location_refresh).performClick();
        // The refresh button brings the centre back to exactly 30.2741, 120.1551.
        assertEquals(30.2741, map(menu).getMapStatus().target.latitude, 1e-6);
        assertEquals(120.1551, map(menu).getMapStatus().target.longitude, 1e-6);
        // The fold button toggles the panel: the first tap hides it and the second shows it again.
        menu.findViewById(R.id.ll_suo).performClick();
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.menu_rlMenu).getVisibility());
        menu.findViewById(R.id.ll_suo).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_rlMenu).getVisibility());
    }

    @Test
    public void searchFromTheMap() {
        MenuActivity menu = openCategory(R.id.layout_menuZhuangXiu);
        menu.findViewById(R.id.search_product).performClick();
        // next() by itself asserts that the search screen was started.
        next(menu, SearchProductActivity.class);
    }

    @Test
    public void switchingCategoryQuicklyShowsOnlyTheNewSubCategories() {
        MenuActivity menu = openCategory(R.id.layout_menuZhuangXiu);
        // Two taps with no wait between them, so answers for the earlier categories may still be
        // in flight when the last one is requested.
        menu.findViewById(R.id.btnJiaZheng).performClick();
        menu.findViewById(R.id.btnBanJia).performClick();
        assertTrue(waitUntil(() -> gridTexts(grid(menu)).contains("居民搬家")));
        // settle leaves time for a late answer from a skipped category to arrive before the grid
        // is checked.
        settle();
        String subs = gridTexts(grid(menu));
        assertFalse(subs, subs.contains("日常保洁"));
        // Only the last category's two sub-categories remain.
        assertEquals(2, grid(menu).getAdapter().getCount());
    }

    @Test
    public void aThirdVisitListsEachSubCategoryOnce() {
        // Three visits in a row, each through a new home; the third grid must list each
        // sub-category exactly once.
        openCategory(R.id.layout_menuBanJia);
        openCategory(R.id.layout_menuBanJia);
        String subs = gridTexts(grid(openCategory(R.id.layout_menuBanJia)));
        // texts() puts a newline after each text, hence this exact string for two entries.
        assertEquals("居民搬家\n小件搬运\n", subs);
    }

    @Test
    public void couponCategoryWithoutButtonOpens() {
        // Opened directly with type 11, a category reached here without any home button.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(app(), MenuActivity.class).putExtra("type", 11)).setup().get();
        settle();
        assertFalse(menu.isFinishing());
        // The screen stays open with an empty sub-category grid.
        assertEquals(0, grid(menu).getAdapter().getCount());
    }

    /** Opens the place screen from home and types a search there. */
    private LocationChangeActivity placeScreen(MainActivity main) {
        main.findViewById(R.id.tv_location).performClick();
        // The home is paused as Android pauses a covered screen; tests resume it later.
        home.pause();
        LocationChangeActivity place = next(main, LocationChangeActivity.class);
        // The nearby tags fill the flow layout once their call returns.
        assertTrue(waitUntil(() -> ((ViewGroup) place.findViewById(R.id.simpleFlowLayout)).getChildCount() > 0));
        return place;
    }

    private static ListView searchPlace(LocationChangeActivity place, String key) {
        ((EditText) place.findViewById(R.id.search_key)).setText(key);
        // Only the typed text starts the search; the wait ends when at least one row arrives.
        ListView rows = place.findViewById(R.id.lv_address);
        assertTrue(waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
        return rows;
    }

    @Test
    public void searchAPlaceMovesTheCentre() {
        MainActivity main = home();
        LocationChangeActivity place = placeScreen(main);
        // The place screen first shows the current address.
        assertTrue(texts(place.getWindow().getDecorView()).contains(Constant.nowLocationAddress));
        ListView rows = searchPlace(place, "外滩");
        assertEquals("外滩", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.user_fabu_address_name)).getText().toString());
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Picking a row closes the place screen at once.
        assertTrue(place.isFinishing());
        // The city changes asynchronously; once it does, the centre latitude matches the picked
        // place.
        assertTrue(waitUntil(() -> "上海".equals(Constant.nowCity)));
        assertEquals(31.2397, Constant.centerLat, 1e-4);
        // After resume, the home's location label shows the picked place.
        home.resume();
        assertEquals("外滩", ((TextView) main.findViewById(R.id.tv_location)).getText().toString());
    }

    @Test
    public void openingThePlaceScreenKeepsTheChosenCity() {
        MainActivity main = home();
        LocationChangeActivity place = placeScreen(main);
        ListView rows = searchPlace(place, "外滩");
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertTrue(waitUntil(() -> "上海".equals(Constant.nowCity)));
        home.resume();
        // Going back from a second visit must not reset the city; settle lets any pending call
        // finish before the check.
        placeScreen(main).findViewById(R.id.rl_goback).performClick();
        settle();
        assertEquals("上海", Constant.nowCity);
    }

    @Test
    public void pickedCityIsWhereThePlaceSearchLooks() throws Exception {
        LocationChangeActivity place = placeScreen(home());
        place.findViewById(R.id.rl_city).performClick();
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker province = findPicker(dialog.getWindow().getDecorView());
        // Sets the province wheel to its first entry.
        province.setValue(0);
        // a turn of the province wheel, as a finger would make it
        java.lang.reflect.Field f = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
        // setValue does not call the change listener, so the private listener is fetched by
        // reflection and called as a finger's turn would call it.
        f.setAccessible(true);
        ((NumberPicker.OnValueChangeListener) f.get(province)).onValueChange(province, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the label shows the chosen province's city.
        assertTrue(waitUntil(() -> "北京市".equals(((TextView) place.findViewById(R.id.tv_city)).getText().toString())));
        ListView rows = searchPlace(place, "广场");
        // settle before counting, so a late answer cannot add rows; exactly one place in that city
        // matches.
        settle();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("天安门广场", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.user_fabu_address_name)).getText().toString());
    }

    private static NumberPicker findPicker(View v) {
        // Depth-first search where the first NumberPicker wins, taken here as the province wheel;
        // returns null when there is none.
        if (v instanceof NumberPicker) return (NumberPicker) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NumberPicker p = findPicker(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    @Test
    public void nearbyTagBecomesTheCurrentPlace() {
        LocationChangeActivity place = placeScreen(home());
        ViewGroup tags = place.findViewById(R.id.simpleFlowLayout);
        TextView tag = null;
        for (int i = 0; i < tags.getChildCount(); i++) {
            // Finds the tag by its text; if several matched, the last one would be kept.
            if ("武林广场".equals(((TextView) tags.getChildAt(i)).getText().toString())) tag = (TextView) tags.getChildAt(i);
        }
        assertNotNull(tag);
        tag.performClick();
        // Tapping a tag closes the screen and sets the place and centre with no wait needed.
        assertTrue(place.isFinishing());
        assertEquals("武林广场", Constant.nowLocationAddress);
        assertEquals(30.2766, Constant.centerLat, 1e-4);
        assertEquals(120.1636, Constant.centerLon, 1e-4);
    }

    @Test
    public void nearFreeList() {
        MainActivity main = home();
        main.findViewById(R.id.tv_near_free).performClick();
        NearFreeActivity free = next(main, NearFreeActivity.class);
        ListView list = free.findViewById(R.id.lvNearfree);
        // No wait: the five rows must be there as soon as the screen is built.
        assertEquals(5, list.getAdapter().getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("免费抢0"));
        free.findViewById(R.id.btn3).performClick();
        // After the tap, btn3 is selected and btn1 is cleared.
        assertTrue(free.findViewById(R.id.btn3).isSelected());
        assertFalse(free.findViewById(R.id.btn1).isSelected());
    }

    @Test
    public void pushedHeadlinePage() {
        MainActivity main = home();
        main.findViewById(R.id.tv_head_push).performClick();
        HeadPushActivity page = next(main, HeadPushActivity.class);
        // The title travels as an intent extra, and the page shows its empty-list text.
        assertEquals("急急令头条：附近商家为您服务", page.getIntent().getStringExtra("title"));
        assertTrue(texts(page.getWindow().getDecorView()).contains("暂无新消息"));
    }

    @Test
    public void startMovesTheOpenStoreToWhereThePhoneIs() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phone)).setText("13800000002");
        ((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // Waits until the login has loaded the store with a real id.
        assertTrue(waitUntil(() -> login.isFinishing() && Store.getInstance().getId() > 0));
        // Sets the store's location-open setting to 1 on the server with the app's key, before
        // home starts.
        call("store/updateStoreLocationOpen", "open=1&key=" + Constant.key);
        home();
        // Polls the store until its coordinates equal the phone's position, 30.2741, 120.1551; a
        // failing request ends the test.
        assertTrue(waitUntil(() -> {
            try {
                JSONObject st = call("store/findStore", "key=" + Constant.key);
                return Math.abs(st.getDouble("latitude") - 30.2741) < 1e-6 && Math.abs(st.getDouble("longitude") - 120.1551) < 1e-6;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
    }
}
