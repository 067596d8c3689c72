/*
 * Exercises the shop screens by driving the real activities with clicks: search and its saved
 * history, result lists with sorting and filters, store home pages, following, calling, the
 * product page and the cart. Each test checks the rendered text, the next started activity, the
 * latest toast or the backend's in-memory tables, which it reads through table(). Helpers near the
 * top seed or read those tables directly (row, comment, addCart), so a test can set up state
 * before opening a screen. Tests that need a signed-in user call login() before opening the screen
 * under test.
 */
package com.belranor.ling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.activity.search.SearchProductActivity;
import com.belranor.ling.activity.search.SearchProductListActivity;
import com.belranor.ling.activity.search.SearchStoreListActivity;
import com.belranor.ling.activity.store.ProductCommentsActivity;
import com.belranor.ling.activity.store.StoreHomeActivity;
import com.belranor.ling.activity.store.StoreNowLocationActivity;
import com.belranor.ling.activity.store.StoreProductActivity;
import com.belranor.ling.activity.user.login.LoginActivity;
import com.belranor.ling.activity.user.order.CartSubmitActivity;
import com.belranor.ling.database.DBManager;
import com.belranor.ling.model.ModelNearProduct;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Search, store and product pages, cart. */
public class ShopTest extends AppTest {

    /** Logs in through the login screen, then lets MainService finish its login work. */
    static void login(String phone) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // A successful login finishes the login activity. If the phone is not accepted the
        // activity stays open, and this assertion fails.
        assertTrue(waitUntil(login::isFinishing));
        settle();
    }

    /** A table of the backend stand-in's state. */
    @SuppressWarnings("unchecked")
    static List<JsonObject> table(String name) {
        try {
            // The class is looked up by name, so nothing here depends on it at compile time. Its
            // static field db maps a table name to that table's rows.
            Field f = Class.forName("backend.Api").getDeclaredField("db");
            // This allows the field to be read whatever its access modifier.
            f.setAccessible(true);
            // get(null) reads a static field. computeIfAbsent stores an empty list for an unknown
            // name, so a test can add rows to a table that has none yet, and later reads see the
            // same list.
            return ((Map<String, List<JsonObject>>) f.get(null)).computeIfAbsent(name, k -> new ArrayList<>());
        } catch (ReflectiveOperationException e) {
            // A missing class or field becomes an unchecked exception, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    static JsonObject row(String table, String field, int value) {
        // Returns the first row whose field equals value, or null if no row matches. Every row
        // must carry the field: get returns null for a missing one, and getAsInt then throws
        // NullPointerException.
        for (JsonObject o : table(table)) if (o.get(field).getAsInt() == value) return o;
        return null;
    }

    static String screen(Activity a) {
        // Collects all text under the window's root view, so assertions can look for a string
        // anywhere on the screen.
        return texts(a.getWindow().getDecorView());
    }

    static void clickDialog(int id) {
        // Acts on the most recently shown dialog, so it must run after the click that opens that
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    static <T extends Activity> T open(Class<T> type, String extra, Object value) {
        Intent in = new Intent(app(), type);
        // The cast selects the int overload of putExtra, so the activity can read the value with
        // getIntExtra. Any other value is cast to String, which throws ClassCastException if it is
        // not one.
        if (value instanceof Integer) in.putExtra(extra, (int) (Integer) value);
        else in.putExtra(extra, (String) value);
        return Robolectric.buildActivity(type, in).setup().get();
    }

    static List<String> names(ListView lv) {
        List<String> l = new ArrayList<>();
        // Reads the product name of each adapter item in display order. The list must already have
        // an adapter, and every item must be a ModelNearProduct or the cast throws.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(((ModelNearProduct) lv.getAdapter().getItem(i)).getProduct_name());
        return l;
    }

    static void comment(int productId, int storeId, int stars) {
        JsonObject c = new JsonObject();
        // The id is 100 plus the current row count, so ids keep rising within a test: on a table
        // of 2 rows the next id is 102, then 103.
        c.addProperty("id", 100 + table("comment").size());
        // Every seeded comment has user 1, a fixed date and empty content; only the product, store
        // and stars vary.
        c.addProperty("user_id", 1);
        c.addProperty("product_id", productId);
        c.addProperty("store_id", storeId);
        c.addProperty("product_stars", stars);
        c.addProperty("date", 1700060000);
        c.addProperty("content", "");
        table("comment").add(c);
    }

    @Test
    public void searchKeepsHistoryAndClearsIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_search).performClick();
        SearchProductActivity search = next(main, SearchProductActivity.class);
        // Submitting with an empty key must not record any history, which the next line checks.
        search.findViewById(R.id.tv_search_submit).performClick();
        assertTrue(new DBManager(search).queryHistoryList("searchKey").isEmpty());
        ((EditText) search.findViewById(R.id.search_key)).setText("保洁");
        search.findViewById(R.id.tv_search_submit).performClick();
        // The result section becomes visible only after the search response arrives, so the test
        // waits before reading the screen.
        assertTrue(waitUntil(() -> search.findViewById(R.id.ll_product_result).getVisibility() == View.VISIBLE));
        String s = screen(search);
        assertTrue(s, s.contains("已为您搜索出1个店铺") && s.contains("李师傅家政") && s.contains("已为您搜索出1个服务") && s.contains("日常保洁2小时"));
        ((EditText) search.findViewById(R.id.search_key)).setText("没有这种服务");
        search.findViewById(R.id.tv_search_submit).performClick();
        // A key with no match shows only a toast, yet it is still saved, as the tags on the next
        // screen show.
        assertTrue(waitUntil(() -> "没有搜索到任何服务，换个关键词试试吧".equals(ShadowToast.getTextOfLatestToast())));

        // A fresh activity reloads history from the database, so both keys appear as tags, in the
        // order they were searched.
        SearchProductActivity again = Robolectric.buildActivity(SearchProductActivity.class).setup().get();
        ViewGroup tags = again.findViewById(R.id.simpleFlowLayout);
        assertEquals("保洁\n没有这种服务\n", texts(tags));
        // Clicking the first tag runs its search again. The count stays at 2, so repeating a saved
        // key adds no duplicate.
        tags.getChildAt(0).performClick();
        assertTrue(waitUntil(() -> screen(again).contains("李师傅家政")));
        assertEquals(2, new DBManager(again).queryHistoryList("searchKey").size());
        again.findViewById(R.id.img_delete_keyhistory).performClick();
        // Clearing history only happens after the dialog's positive button is clicked. It empties
        // both the tag layout and the database.
        clickDialog(R.id.custom_dialog_positive);
        assertEquals(0, tags.getChildCount());
        assertTrue(new DBManager(again).queryHistoryList("searchKey").isEmpty());
    }

    @Test
    public void searchResultsOpenStoresProductsAndTheFullLists() {
        SearchProductActivity search = Robolectric.buildActivity(SearchProductActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_key)).setText("装");
        search.findViewById(R.id.tv_search_submit).performClick();
        assertTrue(waitUntil(() -> search.findViewById(R.id.tv_product_more).getVisibility() == View.VISIBLE));
        assertTrue(screen(search).contains("已为您搜索出2个店铺"));

        // rl_product opens the first service in the result section. Its price shows as a double,
        // here 3000.0.
        search.findViewById(R.id.rl_product).performClick();
        StoreProductActivity product = next(search, StoreProductActivity.class);
        String p = screen(product);
        assertTrue(p, p.contains("全屋装修设计") && p.contains("3000.0"));

        // The search activity stays open, so its other links can still be clicked after each new
        // page starts.
        search.findViewById(R.id.tv_store_more).performClick();
        SearchStoreListActivity stores = next(search, SearchStoreListActivity.class);
        assertTrue(waitUntil(() -> screen(stores).contains("安心装饰") && screen(stores).contains("万家维修")));

        search.findViewById(R.id.tv_product_more).performClick();
        SearchProductListActivity products = next(search, SearchProductListActivity.class);
        // The full list loads asynchronously. The test waits for the adapter before counting the
        // three matched services.
        assertTrue(waitUntil(() -> ((ListView) products.findViewById(R.id.lv_list)).getAdapter() != null));
        assertEquals(3, ((ListView) products.findViewById(R.id.lv_list)).getAdapter().getCount());
        assertTrue(waitUntil(() -> screen(products).contains("灯具安装")));
        View list = products.findViewById(R.id.lv_list);
        // inRow picks the row by its service name, so the click hits that row wherever it sits in
        // the list.
        inRow(list, "灯具安装", R.id.rl_product).performClick();
        StoreProductActivity lamp = next(products, StoreProductActivity.class);
        assertTrue(screen(lamp).contains("上门费15.0"));
        inRow(list, "灯具安装", R.id.rl_store).performClick();
        // The store part of the same row starts the store page for store 5. getNextStartedActivity
        // reads the intent without running that activity.
        assertEquals(5, shadowOf(products).getNextStartedActivity().getIntExtra("store_id", 0));
    }

    @Test
    public void moreServicesFindAKeywordWithAPlus() {
        // The test passes only if the key reaches the search with its plus sign unchanged; in URL
        // form encoding an unescaped plus decodes as a space.
        row("product", "product_id", 4).addProperty("product_name", "水管+龙头维修");
        SearchProductListActivity list = open(SearchProductListActivity.class, "key", "水管+龙头");
        assertTrue(waitUntil(() -> screen(list).contains("水管+龙头维修")));
    }

    @Test
    public void productListSortsByCommentRateSalesAndPriceAndFilters() {
        // With four and five stars counting as good, product 4 has three good comments out of four
        // and product 9 has one good out of two.
        comment(4, 2, 5);
        comment(4, 2, 5);
        comment(4, 2, 4);
        comment(4, 2, 1);
        comment(9, 5, 5);
        comment(9, 5, 2);
        SearchProductListActivity list = open(SearchProductListActivity.class, "key", "装");
        ListView lv = list.findViewById(R.id.lv_list);
        assertTrue(waitUntil(() -> lv.getAdapter() != null));

        // ll_sort_more reveals the extra sort options. The price sheng button orders by price,
        // lowest first, and jiang orders it the other way.
        list.findViewById(R.id.ll_sort_more).performClick();
        list.findViewById(R.id.rl_sort_by_price_sheng).performClick();
        assertEquals("[灯具安装, 厨房局部翻新, 全屋装修设计]", names(lv).toString());
        list.findViewById(R.id.rl_sort_by_price_jiang).performClick();
        assertEquals("[全屋装修设计, 厨房局部翻新, 灯具安装]", names(lv).toString());
        list.findViewById(R.id.ll_sort_sales).performClick();
        assertEquals("[厨房局部翻新, 全屋装修设计, 灯具安装]", names(lv).toString());
        // The list goes back to price order first. The comment order equals the sales order, so
        // without this step a comment sort that did nothing would still pass.
        list.findViewById(R.id.rl_sort_by_price_sheng).performClick();
        // no comments count as 99%, then 3 of 4 good (75%) before 1 of 2 (50%)
        list.findViewById(R.id.rl_sort_by_comments).performClick();
        assertEquals("[厨房局部翻新, 全屋装修设计, 灯具安装]", names(lv).toString());

        TextView submit = list.findViewById(R.id.tv_shaixuan_submit);
        list.findViewById(R.id.ll_shaixuan).performClick();
        // A geren store combined with the redpacket option matches nothing. The submit label shows
        // the count before submitting, and submitting with zero matches leaves all 3 services
        // listed.
        list.findViewById(R.id.tv_shaixuan_store_geren).performClick();
        list.findViewById(R.id.tv_shaixuan_youhui_redpacket).performClick();
        assertEquals("查看0个服务", submit.getText().toString());
        submit.performClick();
        assertEquals(3, lv.getAdapter().getCount());
        // Switching to qiye stores with the nodoor option matches one service. Submitting narrows
        // the list to it and hides the filter panel.
        list.findViewById(R.id.tv_shaixuan_store_qiye).performClick();
        list.findViewById(R.id.tv_shaixuan_youhui_nodoor).performClick();
        assertEquals("查看1个服务", submit.getText().toString());
        submit.performClick();
        assertEquals("[全屋装修设计]", names(lv).toString());
        assertEquals(View.GONE, list.findViewById(R.id.ll_shaixuan_list).getVisibility());
    }

    @Test
    public void storeHomeShowsProductsIntroAndCommentsAndOpensAProduct() {
        StoreHomeActivity home = open(StoreHomeActivity.class, "store_id", 2);
        assertTrue(waitUntil(() -> screen(home).contains("全屋装修设计")));
        String s = screen(home);
        assertTrue(s, s.contains("安心装饰") && s.contains("经营范围:全屋装修、局部翻新") && s.contains("厨房局部翻新") && s.contains("企业简介"));
        // Opening a store's home page adds one visitor row.
        assertEquals(1, table("visitor").size());

        // The intro tab for this company store shows the company name and description.
        home.findViewById(R.id.store_menu_intro).performClick();
        s = screen(home);
        assertTrue(s, s.contains("杭州安心装饰有限公司") && s.contains("十年家装经验，设计施工一站式。"));
        home.findViewById(R.id.store_menu_comment).performClick();
        // The comment tab loads asynchronously and shows an all-comments count of zero for this
        // store.
        assertTrue(waitUntil(() -> screen(home).contains("全部(0)")));

        home.findViewById(R.id.store_menu_product).performClick();
        ((View) home.findViewById(R.id.contentView)).findViewById(R.id.store_product_item_layout).performClick();
        StoreProductActivity product = next(home, StoreProductActivity.class);
        assertTrue(screen(product).contains("全屋装修设计"));

        // Store 1 is a personal store, so its intro lists personal fields rather than a company
        // profile. Its single comment is counted as good.
        StoreHomeActivity personal = open(StoreHomeActivity.class, "store_id", 1);
        assertTrue(waitUntil(() -> screen(personal).contains("日常保洁2小时")));
        personal.findViewById(R.id.store_menu_intro).performClick();
        s = screen(personal);
        assertTrue(s, s.contains("李师傅") && s.contains("高中") && s.contains("8年") && s.contains("保洁、收纳"));
        personal.findViewById(R.id.store_menu_comment).performClick();
        assertTrue(waitUntil(() -> screen(personal).contains("打扫得很干净，准时。")));
        assertTrue(screen(personal).contains("好评(1)"));
    }

    @Test
    public void storeHomeOfAMissingStoreStaysOpenWithoutItsIntro() {
        // Id 99 has no store row. The page must stay usable, and its intro tab then adds nothing
        // to contentView.
        StoreHomeActivity home = open(StoreHomeActivity.class, "store_id", 99);
        settle();
        home.findViewById(R.id.store_menu_intro).performClick();
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.contentView)).getChildCount());
    }

    @Test
    public void followAndUnfollowAStore() {
        StoreHomeActivity guest = open(StoreHomeActivity.class, "store_id", 2);
        assertTrue(waitUntil(() -> screen(guest).contains("安心装饰")));
        // Without a login, tapping follow only shows a toast and adds no focus row.
        guest.findViewById(R.id.tv_guanzhu).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        login("13800000001");
        StoreHomeActivity home = open(StoreHomeActivity.class, "store_id", 2);
        assertTrue(waitUntil(() -> screen(home).contains("安心装饰")));
        home.findViewById(R.id.tv_guanzhu).performClick();
        // The follow request is asynchronous, so the test polls the table. The row records store
        // 2.
        assertTrue(waitUntil(() -> table("focus").size() == 1));
        assertEquals(2, table("focus").get(0).get("store_id").getAsInt());

        // A newly opened page reads the follow state from the backend, so tapping the same button
        // now unfollows and deletes the row.
        StoreHomeActivity later = open(StoreHomeActivity.class, "store_id", 2);
        assertTrue(waitUntil(() -> screen(later).contains("安心装饰")));
        later.findViewById(R.id.tv_guanzhu).performClick();
        assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
        assertTrue(waitUntil(() -> table("focus").isEmpty()));
    }

    @Test
    public void callAStoreThroughAMiddleNumber() {
        login("13800000001");
        // Permissions are granted up front, so the call flow proceeds without any prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_NUMBERS);
        StoreHomeActivity home = open(StoreHomeActivity.class, "store_id", 1);
        assertTrue(waitUntil(() -> home.findViewById(R.id.btn_call).getVisibility() == View.VISIBLE));
        home.findViewById(R.id.btn_call).performClick();
        // Calling records one call_history row holding the caller's phone, the store owner's phone
        // and a middle number, xPhone.
        assertTrue(waitUntil(() -> table("call_history").size() == 1));
        JsonObject call = table("call_history").get(0);
        assertEquals("13800000001", call.get("aPhone").getAsString());
        assertEquals("13800000002", call.get("bPhone").getAsString());
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The dial intent targets xPhone, not the store owner's phone.
        assertEquals("tel:" + call.get("xPhone").getAsString(), dial.getData().toString());
    }

    @Test
    public void ownStoreHidesCallAndChatAndItsProductsCannotBeBought() {
        // an id above 127: Integer objects are no longer shared, so only a value compare finds the own store
        row("store", "id", 1).addProperty("id", 300);
        // User 2 now owns store 300, and store 1's products move with it, so the page and its
        // product list still load.
        row("user", "id", 2).addProperty("store_id", 300);
        for (JsonObject p : table("product")) if (p.get("store_id").getAsInt() == 1) p.addProperty("store_id", 300);
        login("13800000002");
        // The logged-in store record must carry the new id before the page compares it with the
        // store being viewed.
        assertTrue(waitUntil(() -> Store.getInstance().getId() == 300));
        StoreHomeActivity home = open(StoreHomeActivity.class, "store_id", 300);
        assertTrue(waitUntil(() -> screen(home).contains("日常保洁2小时")));
        assertTrue(home.findViewById(R.id.btn_call).getVisibility() != View.VISIBLE);
        assertTrue(home.findViewById(R.id.btn_chat).getVisibility() != View.VISIBLE);

        ((View) home.findViewById(R.id.contentView)).findViewById(R.id.store_product_item_layout).performClick();
        StoreProductActivity product = next(home, StoreProductActivity.class);
        // Adding a product from one's own store is refused with a toast instead of creating a cart
        // row.
        product.findViewById(R.id.store_product_add_cart).performClick();
        assertEquals("不能加入自己店铺的产品", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownStoreLocationOpensItsHomePage() {
        login("13800000002");
        assertTrue(waitUntil(() -> Store.getInstance().getId() == 1));
        StoreNowLocationActivity location = Robolectric.buildActivity(StoreNowLocationActivity.class).setup().get();
        // The location page shows the stored coordinates as text, with three decimals here.
        assertEquals("30.276", ((TextView) location.findViewById(R.id.tv_latitude)).getText().toString());
        assertEquals("120.157", ((TextView) location.findViewById(R.id.tv_longitude)).getText().toString());
        BaiduMap map = ((MapView) location.findViewById(R.id.bmapView)).getMap();
        // Exactly one marker is placed. Clicking it opens that store's home page.
        assertEquals(1, map.getMarkers().size());
        map.performMarkerClick(map.getMarkers().get(0));
        StoreHomeActivity home = next(location, StoreHomeActivity.class);
        assertTrue(waitUntil(() -> screen(home).contains("李师傅家政")));
    }

    @Test
    public void productPageShowsDetailsCommentsAndFavouriteAndAddsToCart() {
        login("13800000001");
        StoreHomeActivity home = open(StoreHomeActivity.class, "store_id", 1);
        assertTrue(waitUntil(() -> screen(home).contains("日常保洁2小时")));
        ((View) home.findViewById(R.id.contentView)).findViewById(R.id.store_product_item_layout).performClick();
        StoreProductActivity product = next(home, StoreProductActivity.class);
        assertTrue(waitUntil(() -> screen(product).contains("两小时上门保洁，自带工具。")));
        String s = screen(product);
        assertTrue(s, s.contains("日常保洁2小时") && s.contains("60.0") && s.contains("上门费10.0") && s.contains("8人付款"));
        // The comment count shown here is the product's one comment, and opening the page adds one
        // traffic row.
        assertEquals("1", ((TextView) product.findViewById(R.id.tv_comments_count)).getText().toString());
        assertEquals(1, table("traffic").size());

        product.findViewById(R.id.rl_pingjia).performClick();
        ProductCommentsActivity comments = next(product, ProductCommentsActivity.class);
        assertTrue(waitUntil(() -> screen(comments).contains("打扫得很干净，准时。")));
        assertTrue(screen(comments).contains("小王"));

        // The favourite label changes at once, while the backend row appears later, so the table
        // is polled. A second click removes the row.
        product.findViewById(R.id.ll_favor).performClick();
        assertEquals("已收藏", ((TextView) product.findViewById(R.id.tv_favor)).getText().toString());
        assertTrue(waitUntil(() -> table("favor").size() == 1));
        product.findViewById(R.id.ll_favor).performClick();
        assertTrue(waitUntil(() -> table("favor").isEmpty()));

        product.findViewById(R.id.store_product_add_cart).performClick();
        assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast());
        assertTrue(waitUntil(() -> table("cart").size() == 1));
        // The cart row records product 1, the product this page shows.
        assertEquals(1, table("cart").get(0).get("product_id").getAsInt());

        product.findViewById(R.id.ll_store).performClick();
        // ll_store opens the home page of the product's own store, store 1.
        assertEquals(1, shadowOf(product).getNextStartedActivity().getIntExtra("store_id", 0));
    }

    /** The view with that id in the innermost group that shows the text. */
    static View inRow(View v, String text, int id) {
        // Leaves, and groups whose text lacks the string, return null, so the search only descends
        // into branches that show the text. Children are tried first, so the deepest matching
        // group runs findViewById. If that group lacks the id it returns null, and the search
        // falls back to an ancestor, whose findViewById can then find a view in another row.
        if (!(v instanceof ViewGroup) || !texts(v).contains(text)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = inRow(((ViewGroup) v).getChildAt(i), text, id);
            if (r != null) return r;
        }
        return v.findViewById(id);
    }

    static void addCart(int productId) throws Exception {
        // Posts straight to the backend with the saved login key, so a login must come first. The
        // response is closed at once to release its connection.
        RequestBody form = new FormBody.Builder().add("key", Constant.key).add("product_id", "" + productId).build();
        new OkHttpClient().newCall(new Request.Builder().url(Constant.SERVER_HOST + "/mobile/order/addCart.html").post(form).build()).execute().close();
    }

    static int cartNum(int productId) {
        JsonObject c = row("cart", "product_id", productId);
        // A product with no cart row counts as 0.
        return c == null ? 0 : c.get("cart_num").getAsInt();
    }

    @Test
    public void cartListsChangesCountsRemovesOpensAndChecksOut() throws Exception {
        login("13800000001");
        addCart(1);
        addCart(5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_cart).performClick();
        View cart = main.findViewById(R.id.ll_cart);
        TextView total = main.findViewById(R.id.tv_total_money);
        assertTrue(waitUntil(() -> screen(main).contains("厨房局部翻新")));
        assertTrue(screen(main).contains("日常保洁2小时") && screen(main).contains("安心装饰"));
        // The total adds each line as price times quantity plus one door fee. For the cleaning
        // line this is 60 + 10 = 70, so the other line is 130, and together they make 200.00.
        assertEquals("200.00", total.getText().toString());

        inRow(cart, "日常保洁2小时", R.id.img_add_num).performClick();
        // With quantity 2 the cleaning line becomes 2 × 60 + 10 = 130, since the door fee is
        // counted once. The total rises to 260.00.
        assertEquals("260.00", total.getText().toString());
        assertTrue(waitUntil(() -> "130.00".equals(((TextView) inRow(cart, "李师傅家政", R.id.tv_total_price)).getText().toString())));
        assertTrue(waitUntil(() -> cartNum(1) == 2));
        // Two decreases from 2 leave the quantity at 1: it does not drop below 1, and the total
        // returns to 200.00.
        inRow(cart, "日常保洁2小时", R.id.img_reduce_num).performClick();
        inRow(cart, "日常保洁2小时", R.id.img_reduce_num).performClick();
        assertTrue(waitUntil(() -> cartNum(1) == 1));
        assertEquals("200.00", total.getText().toString());

        inRow(cart, "日常保洁2小时", R.id.rl_product).performClick();
        StoreProductActivity product = next(main, StoreProductActivity.class);
        assertEquals("60.0", ((TextView) product.findViewById(R.id.product_price)).getText().toString());
        assertEquals("上门费10.0", ((TextView) product.findViewById(R.id.tv_door_price)).getText().toString());
        // rl_store_enter on the company store's group starts the home page for store 2.
        inRow(cart, "安心装饰", R.id.rl_store_enter).performClick();
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("store_id", 0));

        // Deleting needs the dialog's confirm button. Once the row is gone, only the cleaning
        // line's 70.00 is left in the total.
        inRow(cart, "厨房局部翻新", R.id.img_delete_cart).performClick();
        clickDialog(R.id.custom_dialog_positive);
        assertTrue(waitUntil(() -> cartNum(5) == 0));
        assertFalse(screen(main).contains("厨房局部翻新"));
        assertEquals("70.00", total.getText().toString());

        main.findViewById(R.id.tv_jiesuan).performClick();
        // Checkout opens the submit page listing the remaining item.
        CartSubmitActivity submit = next(main, CartSubmitActivity.class);
        assertTrue(waitUntil(() -> screen(submit).contains("日常保洁2小时")));
    }

    @Test
    public void emptyCartCannotBeCheckedOut() {
        login("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_cart).performClick();
        settle();
        // With no cart rows the cart layout is not shown, and checkout only shows a toast.
        assertTrue(main.findViewById(R.id.ll_cart).getVisibility() != View.VISIBLE);
        main.findViewById(R.id.tv_jiesuan).performClick();
        assertEquals("购物车没有商品", ShadowToast.getTextOfLatestToast());
    }
}
