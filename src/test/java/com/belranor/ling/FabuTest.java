/*
 * Robolectric tests of the buyer's service requests: listing them on the main screen's fabu tab,
 * publishing, editing and closing one, and following a store that grabbed one to its route map or
 * home page. The UI is driven through real activities, dialogs and list adapters, while call
 * reaches the server's mobile endpoints directly, to read requests back or to act as the store
 * owner from another phone. Constant.key holds the app's current login and the server reads use
 * it, so tests that replace it restore it before reading. Most tests begin with fabuTab, which
 * logs the buyer in and waits for the list to fill.
 */
package com.belranor.ling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.belranor.ling.activity.fabu.AddFaBuActivity;
import com.belranor.ling.activity.fabu.UpdateFaBuActivity;
import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.activity.map.MapRoutLineActivity;
import com.belranor.ling.activity.store.StoreHomeActivity;
import com.belranor.ling.activity.user.login.LoginActivity;
import com.belranor.ling.utils.Constant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class FabuTest extends AppTest {

    /**
     * Posts the form as the body to SERVER_HOST/mobile/<path>.html and parses the whole reply as
     * one JSON object; the form is sent as given, so callers pass values that need no URL
     * encoding.
     */
    private static JSONObject call(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constant.SERVER_HOST + "/mobile/" + path + ".html").openConnection();
        // Output must be enabled before getOutputStream, which also makes the request a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes the Scanner return the whole stream as one token; an empty
            // reply throws instead of parsing.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** The buyer's requests as the server holds them. */
    private static JSONArray myRequests() throws Exception {
        // Uses the app's current key, so the list belongs to whoever is logged in to the app at
        // the moment of the call.
        return call("order/findFaBuListByUid", "key=" + Constant.key).getJSONArray("list_fabu");
    }

    /** The store owner grabs the buyer's request 1 (he logs in from his own phone). */
    private static void storeGrabsRequest() throws Exception {
        // A separate server login gives the owner his own key and leaves the app's Constant.key
        // untouched.
        String key = call("user/login", "phone=13800000002&pwd=123456").getString("key");
        // Code 1 is success for the grab of request 1 by store 1; the tests that call this then
        // expect that store on the request's row.
        assertEquals(1, call("order/addQiangOrder", "key=" + key + "&fabu_id=1&store_id=1").getInt("code"));
    }

    /** The buyer logs in, starts the app and opens the 发布 tab. */
    private MainActivity fabuTab() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // Waits for the login screen to finish before the main screen is built, so it starts with
        // the buyer logged in.
        assertTrue(waitUntil(login::isFinishing));
        settle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_fabu).performClick();
        // The tab loads its list asynchronously; waiting for at least one laid-out row lets
        // callers use getChildAt(0) right away.
        assertTrue(waitUntil(() -> list(main).getAdapter() != null && list(main).getChildCount() > 0));
        return main;
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.lv_tab3_fabu);
    }

    private static String screen(android.app.Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void myRequestsWithTheStoresThatGrabbedThem() throws Exception {
        storeGrabsRequest();
        MainActivity main = fabuTab();
        String row = texts(list(main).getChildAt(0));
        // The row text is the assertion message, so a failure shows what the row really held.
        assertTrue(row, row.contains("家里空调不制冷") && row.contains("家电维修") && row.contains("李师傅家政") && row.contains("导航>>"));
    }

    /** Submits with a login the server no longer knows: refused, the form stays for a second try. */
    private static void refusedWithAnExpiredLogin(android.app.Activity a) throws Exception {
        // The server's list is read before the key is replaced, since myRequests itself needs the
        // valid key.
        String key = Constant.key, before = myRequests().toString();
        Constant.key = "expired";
        a.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(() -> texts(a.getWindow().getDecorView()).contains("发布失败")));
        // A refused submit keeps the form open with its entries, ready for a second submit.
        assertFalse(a.isFinishing());
        // The key must come back before the second read, or that read would use the expired login
        // as well.
        Constant.key = key;
        assertEquals(before, myRequests().toString());
    }

    /** Picks a category: the left row of the parent, then the grid cell of the sub-category. */
    private static void chooseType(android.app.Activity a, int parentRow, String sub) {
        a.findViewById(R.id.rl_choose_type).performClick();
        ListView left = a.findViewById(R.id.lv_left_menu);
        GridView grid = a.findViewById(R.id.right_gridview);
        // The left menu needs more than parentRow rows before that row can be clicked, and the
        // grid needs its adapter before it is searched.
        assertTrue(waitUntil(() -> left.getChildCount() > parentRow && grid.getAdapter() != null));
        left.performItemClick(left.getChildAt(parentRow), parentRow, parentRow);
        // The sub-categories change after the parent is clicked, so the cell is searched until it
        // appears.
        assertTrue(waitUntil(() -> cell(grid, sub) >= 0));
        int pos = cell(grid, sub);
        // The cell view is built from the adapter rather than taken from the grid's children,
        // which may not be laid out in the test.
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        assertEquals(sub, text(a, R.id.tv_type));
    }

    private static int cell(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Matches by contained text and returns the first cell that holds it, or -1 when none
            // does; a name contained in an earlier cell's text would pick that cell.
            if (texts(grid.getAdapter().getView(i, null, grid)).contains(name)) return i;
        }
        return -1;
    }

    /** Opens the time picker; answers its wheels (year, month, day, hour, minute). */
    private static AlertDialog timePicker(android.app.Activity a) {
        a.findViewById(R.id.rl_choose_time).performClick();
        // The picker is taken as the newest dialog, so it must be an AlertDialog before the cast.
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The picker's wheels: 0 year, 1 month, 2 day, 3 hour, 4 minute. */
    private static NumberPicker wheel(AlertDialog picker, int i) {
        // Relies on the dialog's custom view holding one layout whose children are the five wheels
        // in that order.
        return (NumberPicker) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(i);
    }

    /** Picks next year at 00:00, always after now. */
    private static void chooseTime(android.app.Activity a) {
        AlertDialog picker = timePicker(a);
        NumberPicker year = wheel(picker, 0);
        // Picks the highest year the wheel offers; NumberPicker.setValue does not call the change
        // listener.
        year.setValue(year.getMaxValue());
        // a turn of the year wheel, as a finger would make it
        NumberPicker.OnValueChangeListener turned = ReflectionHelpers.getField(year, "mOnValueChangeListener");
        // The listener is read by reflection and called by hand so the picker reacts as after a
        // real turn; 0 is passed as the old value.
        turned.onValueChange(year, 0, year.getValue());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time field fills only once the dialog accepts the choice, so an empty field means it
        // was refused.
        assertTrue(waitUntil(() -> !text(a, R.id.tv_time).isEmpty()));
    }

    /** Opens the address panel and waits for the places around the phone. */
    private static ListView addressPanel(android.app.Activity a) {
        a.findViewById(R.id.rl_choose_address).performClick();
        ListView rows = a.findViewById(R.id.lv_address);
        // The places around the phone arrive asynchronously; settling after they appear lets later
        // updates finish before the rows are read.
        assertTrue(waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
        settle();
        java.util.Set<String> names = new java.util.HashSet<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // HashSet.add returns false for a name already seen, so any place listed twice fails
            // the test with its name.
            assertTrue("listed twice: " + rowName(rows, i), names.add(rowName(rows, i)));
        }
        return rows;
    }

    private static String rowName(ListView rows, int i) {
        // Each row is built fresh from the adapter, so its text can be read whether or not the row
        // is on screen.
        return ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.user_fabu_address_name)).getText().toString();
    }

    private static String address(ListView rows, int i) {
        return ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.user_fabu_address_address)).getText().toString();
    }

    private static void set(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void publishARequestWithAnAddressFromTheSearch() throws Exception {
        MainActivity main = fabuTab();
        main.findViewById(R.id.btn_fabuxuqiu).performClick();
        AddFaBuActivity add = next(main, AddFaBuActivity.class);
        set(add, R.id.et_name, "厨房水管漏水");
        // Parent row 2 and one of its sub-categories; the server later records this choice as
        // menu_id 202.
        chooseType(add, 2, "深度清洁");
        chooseTime(add);
        set(add, R.id.et_phone, "13800000001");
        ListView rows = addressPanel(add);
        set(add, R.id.searchkey, "武林");
        shadowOf(add).setCurrentFocus(add.findViewById(R.id.searchkey));   // the finger is in the search box
        // With the focus in the search box, the send button searches for the typed key.
        add.findViewById(R.id.search_location_send).performClick();
        // The search replaces the rows; the first must be the searched place before it is tapped.
        assertTrue(waitUntil(() -> rows.getAdapter().getCount() > 0 && "武林广场".equals(rowName(rows, 0))));
        settle();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals("武林广场", text(add, R.id.tv_address));
        set(add, R.id.et_address_detail, "3号楼");
        set(add, R.id.et_detail, "水槽下面一直滴水");
        // One refused submit with an expired key comes first; the form stays filled for the real
        // submit below.
        refusedWithAnExpiredLogin(add);
        add.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(add::isFinishing));

        // The new request comes first in the server's list.
        JSONObject f = myRequests().getJSONObject(0);
        assertEquals("厨房水管漏水", f.getString("title"));
        assertEquals(202, f.getInt("menu_id"));
        assertEquals("武林广场", f.getString("address"));
        // The saved detail is the typed detail followed by the place's address in brackets, so
        // only its start is fixed here.
        assertTrue(f.getString("address_detail").startsWith("3号楼("));
        // The latitude of the searched place, to within 1e-4 degrees.
        assertEquals(30.2766, f.getDouble("latitude"), 1e-4);
        // daytime is in seconds; chooseTime picked a time next year, so it lies after the current
        // second.
        assertTrue(f.getInt("daytime") > System.currentTimeMillis() / 1000);
        // Two rows: the one request listed at the start plus the new one.
        assertTrue(waitUntil(() -> list(main).getAdapter().getCount() == 2 && texts(list(main)).contains("厨房水管漏水")));
    }

    @Test
    public void publishChecksTheFormInOrder() {
        MainActivity main = fabuTab();
        main.findViewById(R.id.btn_fabuxuqiu).performClick();
        AddFaBuActivity add = next(main, AddFaBuActivity.class);
        View submit = add.findViewById(R.id.btn_submit);
        // Each tap is refused with the toast for the first field still wrong, so fixing fields one
        // at a time walks the checks in order: title, type, time, phone, address.
        submit.performClick();
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        set(add, R.id.et_name, "修空调");
        submit.performClick();
        assertEquals("请选择任务类型", ShadowToast.getTextOfLatestToast());
        chooseType(add, 6, "家电维修");
        submit.performClick();
        assertEquals("请选择任务时间", ShadowToast.getTextOfLatestToast());
        chooseTime(add);
        set(add, R.id.et_phone, "1380000000a");
        submit.performClick();
        assertEquals("手机号格式不对", ShadowToast.getTextOfLatestToast());
        set(add, R.id.et_phone, "13800000001");
        submit.performClick();
        assertEquals("请选择任务地址", ShadowToast.getTextOfLatestToast());
        // No submit was accepted, so the form stays open.
        assertFalse(add.isFinishing());
    }

    @Test
    public void timePickerRefusesAnHourOfTodayBeforeTheNext() {
        MainActivity main = fabuTab();
        main.findViewById(R.id.btn_fabuxuqiu).performClick();
        AddFaBuActivity add = next(main, AddFaBuActivity.class);
        AlertDialog picker = timePicker(add);
        assertEquals(0, wheel(picker, 3).getMinValue());   // later days take any hour
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // today at 00:00
        settle();
        // Today at 00:00 lies before now, so the picker refuses it and the time field stays empty.
        assertEquals("请选择当前时间之后的时间", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(add, R.id.tv_time));
    }

    @Test
    public void editARequestWithAnAddressFromTheMap() throws Exception {
        MainActivity main = fabuTab();
        // Opens the edit page of the first listed request.
        list(main).getChildAt(0).findViewById(R.id.tv_update).performClick();
        UpdateFaBuActivity edit = next(main, UpdateFaBuActivity.class);
        assertEquals("家里空调不制冷", text(edit, R.id.et_name));
        assertEquals("家电维修", text(edit, R.id.tv_type));
        assertEquals("文三路100号", text(edit, R.id.tv_address));
        set(edit, R.id.et_name, "空调不制冷，需加氟");
        ListView rows = addressPanel(edit);
        // Both values are read before the tap: the expected detail keeps the request's detail and
        // appends the picked row's address in brackets.
        String place = rowName(rows, 1), detail = "2单元501(" + address(rows, 1) + ")";
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        assertEquals(place, text(edit, R.id.tv_address));
        refusedWithAnExpiredLogin(edit);
        edit.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(edit::isFinishing));

        JSONObject f = myRequests().getJSONObject(0);
        assertEquals("空调不制冷，需加氟", f.getString("title"));
        assertEquals(place, f.getString("address"));
        // The category was not touched, so it stays menu_id 601.
        assertEquals(601, f.getInt("menu_id"));
        // 1900000000 / 60 = 31666666 in integer division, times 60 gives 1899999960, so the 40
        // seconds below the minute are lost on the round trip through the form.
        assertEquals(1900000000 / 60 * 60, f.getInt("daytime"));   // shown and sent to the minute
        assertEquals(detail, f.getString("address_detail"));
        // The main list refreshes once the edit page closes.
        assertTrue(waitUntil(() -> texts(list(main)).contains("空调不制冷，需加氟")));

        list(main).getChildAt(0).findViewById(R.id.tv_update).performClick();
        UpdateFaBuActivity again = next(main, UpdateFaBuActivity.class);
        // A second edit of the same request, which now holds the bracketed address from the first
        // edit.
        ListView rows2 = addressPanel(again);
        String detail2 = "2单元501(" + address(rows2, 2) + ")";   // the map address is replaced, not added
        rows2.performItemClick(rows2.getAdapter().getView(2, null, rows2), 2, 2);
        again.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(again::isFinishing));
        assertEquals(detail2, myRequests().getJSONObject(0).getString("address_detail"));

        // a third edit only types a new detail and picks no place: the detail is saved as typed
        list(main).getChildAt(0).findViewById(R.id.tv_update).performClick();
        UpdateFaBuActivity third = next(main, UpdateFaBuActivity.class);
        set(third, R.id.et_address_detail, "3单元601");
        third.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(third::isFinishing));
        assertEquals("3单元601", myRequests().getJSONObject(0).getString("address_detail"));
    }

    @Test
    public void placeTappedWhileTheMapMovesIsIgnored() {
        MainActivity main = fabuTab();
        list(main).getChildAt(0).findViewById(R.id.tv_update).performClick();
        UpdateFaBuActivity edit = next(main, UpdateFaBuActivity.class);
        ListView rows = addressPanel(edit);
        MapView map = edit.findViewById(R.id.bmapView);
        // All events share the down time t; the finger moves the map by 100 by 80 pixels and
        // lifts.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 400, 380, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400, 380, 0));
        // A place tapped right after the map moved is ignored, so the address stays the one
        // already saved.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals("文三路100号", text(edit, R.id.tv_address));
        // After settling, the rows may have changed with the moved map, so the name is read anew
        // before the second tap, which is taken.
        settle();
        String place = rowName(rows, 0);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals(place, text(edit, R.id.tv_address));
    }

    @Test
    public void closeARequest() throws Exception {
        MainActivity main = fabuTab();
        list(main).getChildAt(0).findViewById(R.id.tv_close).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("确定要关闭吗？"));
        dialog.findViewById(R.id.custom_dialog_positive).performClick();
        // The row leaves the list at once, before the server is asked again.
        assertEquals(0, list(main).getAdapter().getCount());
        // Settling lets the close reach the server before its list is read.
        settle();
        assertEquals(0, myRequests().length());
    }

    @Test
    public void navigateToAGrabbingStore() throws Exception {
        storeGrabsRequest();
        MainActivity main = fabuTab();
        // The navigation button of the request that store 1 grabbed.
        list(main).getChildAt(0).findViewById(R.id.tv_daohang).performClick();
        MapRoutLineActivity route = next(main, MapRoutLineActivity.class);
        assertTrue(screen(route).contains("李师傅家政"));
        // One marker on the route map, for the one grabbing store.
        assertEquals(1, ((MapView) route.findViewById(R.id.bmapView)).getMap().getMarkers().size());
    }

    @Test
    public void openAGrabbingStore() throws Exception {
        storeGrabsRequest();
        MainActivity main = fabuTab();
        list(main).getChildAt(0).findViewById(R.id.rl_store).performClick();
        StoreHomeActivity store = next(main, StoreHomeActivity.class);
        // The store page is opened for store 1, the store that grabbed the request.
        assertEquals(1, store.getIntent().getIntExtra("store_id", 0));
        assertTrue(waitUntil(() -> screen(store).contains("李师傅家政")));
    }
}
