/*
 * Drives the store owner's back-office screens under Robolectric: each test logs the owner in
 * through the login screen, taps views as a user would, and checks both what the screen shows and
 * what the backend returns through direct calls. When a screen starts another, the test takes the
 * started intent and builds that activity. For activities started for a result, it feeds the
 * finished activity's result code and intent back to the starter. State is shared through static
 * singletons such as Store and Constant, so the test that swaps Constant.SERVER_HOST and
 * Constant.key puts each back before its next submit.
 */
package com.belranor.ling;

import static com.belranor.ling.CertifyTest.answer;
import static com.belranor.ling.CertifyTest.call;
import static com.belranor.ling.CertifyTest.fill;
import static com.belranor.ling.CertifyTest.login;
import static com.belranor.ling.CertifyTest.meTab;
import static com.belranor.ling.CertifyTest.pick;
import static com.belranor.ling.CertifyTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.activity.store.MerchantBackActivity;
import com.belranor.ling.activity.store.MerchantProductActivity;
import com.belranor.ling.activity.store.MerchantProductAddActivity;
import com.belranor.ling.activity.store.MerchantProductAddDetailActivity;
import com.belranor.ling.activity.store.MerchantProductCangkuActivity;
import com.belranor.ling.activity.store.MerchantProductCaozuoActivity;
import com.belranor.ling.activity.store.MerchantProductModelListActivity;
import com.belranor.ling.activity.store.MerchantProductModelWebViewActivity;
import com.belranor.ling.activity.store.MerchantProductUpdateActivity;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The back office of a logged-in store owner and its products. */
public class BackOfficeTest extends AppTest {

    /**
     * Account whose login leads to store id 1; ownerLogin waits for the Store singleton to hold
     * that id before any test goes on.
     */
    private static final String OWNER = "13800000002";

    @Test
    public void dashboardShowsTodayBannerAndNearbyRequests() {
        ownerLogin();
        // meTab returns only once the Me tab shows this label, so the rl_merchant_back row is laid
        // out before the tap.
        MainActivity main = meTab("商家后台>>");
        main.findViewById(R.id.rl_merchant_back).performClick();
        MerchantBackActivity back = next(main, MerchantBackActivity.class);
        // Today's figures are read from the backend for store 1, so the screen is compared with
        // the server's own values rather than fixed numbers.
        JsonObject today = call("store/findStoreBackData", "store_id=1");
        // The nearby requests arrive asynchronously, so the screen text is read only after one
        // known request title appears; the whole text then serves as the failure message.
        assertTrue(waitUntil(() -> texts(back.getWindow().getDecorView()).contains("家里空调不制冷")));
        String screen = texts(back.getWindow().getDecorView());
        assertTrue(screen, screen.contains("李师傅家政") && screen.contains("抢单￥3.0"));
        assertEquals(today.get("waitPay").getAsString(), text(back, R.id.tv_waitPay));
        assertEquals(today.get("waitRefund").getAsString(), text(back, R.id.tv_waitRefund));
        // the two ads of the city take turns on the banner: 0, 1, 0
        ViewPager banner = back.findViewById(R.id.vp);
        // The adapter is null until the city's ads load, hence the null check before getCount; the
        // two waits that follow watch the pager move on by itself.
        assertTrue(waitUntil(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 2));
        assertTrue(waitUntil(() -> banner.getCurrentItem() == 1));
        assertTrue(waitUntil(() -> banner.getCurrentItem() == 0));
    }

    @Test
    public void workStatusSwitches() {
        ownerLogin();
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tap.
        MerchantBackActivity back = Robolectric.buildActivity(MerchantBackActivity.class).setup().get();
        back.findViewById(R.id.img_yingye).performClick();
        // The first tap asks for confirmation in a custom dialog. Both the local Store singleton
        // and the server's work_status are checked, so a change made only on screen would fail.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        assertTrue(waitUntil(() -> Store.getInstance().getWork_status() == 0));
        assertEquals(0, call("store/findStore", "").get("work_status").getAsInt());
        // The tap back to 1 gets no dialog answer here, yet the status must still reach the
        // server.
        back.findViewById(R.id.img_yingye).performClick();
        assertTrue(waitUntil(() -> Store.getInstance().getWork_status() == 1));
        assertEquals(1, call("store/findStore", "").get("work_status").getAsInt());
    }

    @Test
    public void productsOnSaleAndInTheWarehouse() {
        ownerLogin();
        MerchantProductActivity products = Robolectric.buildActivity(MerchantProductActivity.class).setup().get();
        assertTrue(waitUntil(() -> texts(products.getWindow().getDecorView()).contains("日常保洁2小时")));
        String screen = texts(products.getWindow().getDecorView());
        // The on-sale list must include a product still under review and leave out the product
        // that only the other list holds.
        assertTrue(screen, screen.contains("月嫂服务") && screen.contains("审核中") && !screen.contains("擦玻璃"));
        // rl_more opens a menu; its tv_cangku item starts MerchantProductCangkuActivity, which
        // next takes from what products started.
        products.findViewById(R.id.rl_more).performClick();
        products.findViewById(R.id.tv_cangku).performClick();
        MerchantProductCangkuActivity warehouse = next(products, MerchantProductCangkuActivity.class);
        assertTrue(waitUntil(() -> texts(warehouse.getWindow().getDecorView()).contains("擦玻璃")));
        screen = texts(warehouse.getWindow().getDecorView());
        // That list shows the removed product with its status and not the on-sale one, so the two
        // lists do not overlap for these two products.
        assertTrue(screen, screen.contains("已下架") && !screen.contains("日常保洁2小时"));
    }

    @Test
    public void addProductWithoutDescription() throws Exception {
        ownerLogin();
        MerchantProductActivity products = Robolectric.buildActivity(MerchantProductActivity.class).setup().get();
        products.findViewById(R.id.rl_more).performClick();
        products.findViewById(R.id.tv_addproduct).performClick();
        MerchantProductAddActivity add = next(products, MerchantProductAddActivity.class);
        // Name and prices are filled first, so each submit below fails only on the next missing
        // field: first the type, then the main picture.
        fill(add, R.id.et_name, "开荒保洁", R.id.et_door_price, "0", R.id.et_service_price, "300");
        add.findViewById(R.id.submit).performClick();
        assertEquals("请选择产品类型", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.tv_type).performClick();
        // The type picker is two nested dialogs. The first positive answer opens a second
        // AlertDialog, noticed when the latest dialog is no longer the first one, and the second
        // answer sets the type.
        AlertDialog parent = ShadowAlertDialog.getLatestAlertDialog();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != parent));
        answer(DialogInterface.BUTTON_POSITIVE);
        add.findViewById(R.id.submit).performClick();
        assertEquals("请上传产品主图", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.img_upload_main).performClick();
        // pick answers the image picker that the upload tap started and hands its result back to
        // add.
        pick(add, picture("kaihuang.png"));
        add.findViewById(R.id.submit).performClick();
        // A successful submit finishes the screen; the product is then read back from the server's
        // on-sale list.
        assertTrue(waitUntil(add::isFinishing));
        JsonObject p = product("开荒保洁", false);
        assertEquals("kaihuang.png", p.get("pic1").getAsString());
        assertEquals(300.0, p.get("service_price").getAsDouble(), 0.001);
        assertEquals(1, p.get("status").getAsInt());
    }

    @Test
    public void addProductWithATemplateDescription() throws Exception {
        ownerLogin();
        MerchantProductAddActivity add = Robolectric.buildActivity(MerchantProductAddActivity.class).setup().get();
        add.findViewById(R.id.rl_detail).performClick();
        // The description editor is started for a result. Each nested screen below is built from
        // its parent's intent, and the answers go back in reverse order: template to list, list to
        // editor, editor to the add screen.
        MerchantProductAddDetailActivity editor = nextForResult(add, MerchantProductAddDetailActivity.class);
        editor.findViewById(R.id.btn_add_content).performClick();
        popup().getContentView().findViewById(R.id.ll_add_modal).performClick();
        MerchantProductModelListActivity models = nextForResult(editor, MerchantProductModelListActivity.class);
        assertTrue(waitUntil(() -> texts(models.getWindow().getDecorView()).contains("家政服务模板")));
        models.findViewById(R.id.img_logo).performClick();
        MerchantProductModelWebViewActivity template = nextForResult(models, MerchantProductModelWebViewActivity.class);
        template.findViewById(R.id.btn_submit).performClick();
        answerTo(models, template);
        answerTo(editor, models);
        LinearLayout blocks = editor.findViewById(R.id.ll_detail);
        // The chosen template must become exactly one block in the editor before it is submitted.
        assertTrue(waitUntil(() -> blocks.getChildCount() == 1));
        editor.findViewById(R.id.submit).performClick();
        answerTo(add, editor);

        fill(add, R.id.et_name, "开荒保洁", R.id.et_door_price, "0", R.id.et_service_price, "300");
        add.findViewById(R.id.tv_type).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        add.findViewById(R.id.img_upload_main).performClick();
        pick(add, picture("kaihuang.png"));
        add.findViewById(R.id.submit).performClick();
        assertTrue(waitUntil(add::isFinishing));
        // The detail list can be saved after the product itself, so it is polled until it holds
        // the one block; the template's block is stored with type 1 and a picture file name as
        // content.
        assertTrue(waitUntil(() -> product("开荒保洁", false).getAsJsonArray("detail_list").size() == 1));
        JsonObject block = product("开荒保洁", false).getAsJsonArray("detail_list").get(0).getAsJsonObject();
        assertEquals(1, block.get("type").getAsInt());
        assertEquals("m1.png", block.get("content").getAsString());
    }

    @Test
    public void editProductPicturesKeepsThemOverAFailedSubmit() throws Exception {
        ownerLogin();
        // editProduct(0) opens the edit screen of the first on-sale row.
        MerchantProductUpdateActivity edit = editProduct(0);
        fill(edit, R.id.et_name, "日常保洁3小时");
        edit.findViewById(R.id.img_upload1).performClick();
        pick(edit, picture("clean2.png"));
        String host = Constant.SERVER_HOST;
        try {
            // This address cannot reach the backend, so the submit fails on the network; the
            // finally block restores the host even if the click throws.
            Constant.SERVER_HOST = "http://127.0.0.1:9";
            edit.findViewById(R.id.submit).performClick();
            settle();
        } finally {
            Constant.SERVER_HOST = host;
        }
        // After the network failure the screen stays open and still holds the picked picture for
        // the next try.
        assertFalse(edit.isFinishing());
        // a refused submit (the login has expired) keeps the screen too
        String key = Constant.key;
        Constant.key = "expired";
        edit.findViewById(R.id.submit).performClick();
        assertTrue(waitUntil(() -> texts(edit.getWindow().getDecorView()).contains("请先登录")));
        assertFalse(edit.isFinishing());
        Constant.key = key;
        // With the real key back, the same screen submits again without a new pick. The server
        // then holds the untouched first picture and the new second one, so the edits survived
        // both failed submits.
        edit.findViewById(R.id.submit).performClick();
        assertTrue(waitUntil(edit::isFinishing));
        JsonObject p = product("日常保洁3小时", false);
        assertEquals("p1.jpg", p.get("pic1").getAsString());
        assertEquals("clean2.png", p.get("pic2").getAsString());
    }

    @Test
    public void descriptionBlocksAreAddedMovedAndDeleted() {
        ownerLogin();
        MerchantProductUpdateActivity edit = editProduct(0);
        MerchantProductAddDetailActivity editor = openEditor(edit);
        LinearLayout blocks = editor.findViewById(R.id.ll_detail);
        // The product starts with one text block.
        assertTrue(texts(blocks).contains("两小时上门保洁，自带工具。"));
        editor.findViewById(R.id.btn_add_content).performClick();
        popup().getContentView().findViewById(R.id.ll_add_text).performClick();
        editor.findViewById(R.id.btn_add_content).performClick();
        popup().getContentView().findViewById(R.id.ll_add_line).performClick();
        // A text block and a line block are appended after it, giving three.
        assertEquals(3, blocks.getChildCount());
        ((EditText) blocks.getChildAt(1).findViewById(R.id.et_text)).setText("工具自带，环保清洁剂");
        // Moving block 1 up swaps it with the original text, so the typed text comes first; moving
        // the top block up only shows a toast.
        blocks.getChildAt(1).findViewById(R.id.ll_move_up).performClick();
        blocks.getChildAt(0).findViewById(R.id.ll_move_up).performClick();
        assertEquals("已经在最上面了", ShadowToast.getTextOfLatestToast());
        // Index 1 now holds the original text. Deleting it needs confirmation, which leaves the
        // typed text and the line.
        blocks.getChildAt(1).findViewById(R.id.ll_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        editor.findViewById(R.id.submit).performClick();
        answerTo(edit, editor);
        edit.findViewById(R.id.submit).performClick();
        assertTrue(waitUntil(edit::isFinishing));
        // Polled until the server holds two blocks and none of the old text, since the detail save
        // can trail the product save; the line block is stored with type 4.
        assertTrue(waitUntil(() -> product("日常保洁2小时", false).getAsJsonArray("detail_list").size() == 2
                && !product("日常保洁2小时", false).toString().contains("两小时上门保洁")));
        JsonArray list = product("日常保洁2小时", false).getAsJsonArray("detail_list");
        assertEquals("工具自带，环保清洁剂", list.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals(4, list.get(1).getAsJsonObject().get("type").getAsInt());
    }

    @Test
    public void deletionsFromEveryEditorVisitReachTheServer() {
        ownerLogin();
        // A second block is added on the server directly, so the product has one block to delete
        // on each of two editor visits.
        call("product/addProductDetail", "store_id=1&create_time=1700000001&json_model={\"sort\":2,\"type\":2,\"content\":\"第二段\"}");
        MerchantProductUpdateActivity edit = editProduct(0);
        // Each visit opens a fresh editor, deletes its top block and hands the result back. The
        // final check fails unless both visits' deletions reach the server, not only the last
        // one's.
        for (int visit = 0; visit < 2; visit++) {
            MerchantProductAddDetailActivity editor = openEditor(edit);
            ((LinearLayout) editor.findViewById(R.id.ll_detail)).getChildAt(0).findViewById(R.id.ll_delete).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            editor.findViewById(R.id.submit).performClick();
            answerTo(edit, editor);
        }
        edit.findViewById(R.id.submit).performClick();
        assertTrue(waitUntil(edit::isFinishing));
        assertTrue(waitUntil(() -> product("日常保洁2小时", false).getAsJsonArray("detail_list").size() == 0));
    }

    @Test
    public void bulkDelete() {
        ownerLogin();
        MerchantProductActivity products = Robolectric.buildActivity(MerchantProductActivity.class).setup().get();
        assertTrue(waitUntil(() -> texts(products.getWindow().getDecorView()).contains("全屋深度清洁")));
        products.findViewById(R.id.rl_more).performClick();
        products.findViewById(R.id.tv_morecaozuo).performClick();
        MerchantProductCaozuoActivity bulk = next(products, MerchantProductCaozuoActivity.class);
        ListView rows = bulk.findViewById(R.id.lv_list_cangku);
        // tick lays out the rows and clicks row 1, which selects it for the bulk delete.
        tick(rows, 1);
        bulk.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        // The list must shrink by one once the confirmed delete returns.
        assertTrue(waitUntil(() -> rows.getAdapter().getCount() == 2));
        // the ticks went with the deleted product: a tap on the row now in its place ticks that one
        tick(rows, 1);
        bulk.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        assertTrue(waitUntil(() -> rows.getAdapter().getCount() == 1));
        // Only the first product survives; product returns null when no on-sale product has the
        // name.
        assertTrue(product("日常保洁2小时", false) != null && product("全屋深度清洁", false) == null && product("月嫂服务", false) == null);
    }

    // ---- helpers ----

    /** The store owner logged in, with the store loaded as the app loads it. */
    private static void ownerLogin() {
        login(OWNER);
        // login returns before the store is loaded, so this waits for the Store singleton to hold
        // store 1, which the store_id=1 backend calls in these tests assume.
        assertTrue(waitUntil(() -> Store.getInstance().getId() == 1));
    }

    private static String text(Activity a, int id) {
        // A view under this id that is not a TextView throws ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The store's product of that name, on sale (false) or in the warehouse (true), as the server holds it; null if none. */
    private static JsonObject product(String name, boolean warehouse) {
        // Each call fetches the whole list again, so waits that call product re-query the server
        // on every check. status=0 is added only for the warehouse list, and the first exact name
        // match wins.
        for (JsonElement e : call("product/findMerchantProductList", "store_id=1" + (warehouse ? "&status=0" : "")).getAsJsonArray("data")) {
            if (name.equals(e.getAsJsonObject().get("product_name").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /** The product list, and the edit screen of its row. */
    private static MerchantProductUpdateActivity editProduct(int row) {
        MerchantProductActivity products = Robolectric.buildActivity(MerchantProductActivity.class).setup().get();
        ListView list = products.findViewById(R.id.lv_list_sale);
        // Waits until the ListView has laid out more children than the row index, so
        // getChildAt(row) is not null when tapped.
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getChildCount() > row));
        list.getChildAt(row).findViewById(R.id.rl_product).performClick();
        return next(products, MerchantProductUpdateActivity.class);
    }

    private static MerchantProductAddDetailActivity openEditor(MerchantProductUpdateActivity edit) {
        edit.findViewById(R.id.rl_detail).performClick();
        // The editor is started for a result, so the caller must later hand its answer back with
        // answerTo.
        return nextForResult(edit, MerchantProductAddDetailActivity.class);
    }

    private static void tick(ListView rows, int row) {
        // populateItems lays out the ListView's children, which getChildAt needs before
        // performItemClick; the id passed equals the position.
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(row), row, row);
    }

    private static PopupWindow popup() {
        // The application's latest popup window, which the editor's add-content button opens.
        return shadowOf(app()).getLatestPopupWindow();
    }

    /** The activity the given one started for a result, built and shown. */
    private static <T extends Activity> T nextForResult(Activity from, Class<T> type) {
        // Fails unless the next intent started for a result targets the expected class; the new
        // activity is built with that same intent, so it receives what the starter sent.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the finished activity's answer back to the one that started it for a result. */
    private static void answerTo(Activity from, Activity finished) {
        assertTrue(waitUntil(finished::isFinishing));
        // Waits for the finished activity to call finish, then delivers its result code and intent
        // to the starter through its shadow; activities built separately here get no result
        // otherwise.
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
