/*
 * Robolectric tests that drive a merchant's back office through ad booking and payment, ad
 * listing, detail and deletion, landmark placement, store, intro and company editing, location
 * tracking and the visitor list. The main account is 13800000002, and 13800000003 is used for the
 * company profile. Each test logs in through BackOffice, opens a screen from its menu and fills
 * pickers and dialogs by hand. It then checks the result through the backend calls call and post,
 * not only on screen. The map-centre helpers run in a fixed order: open the screen, then picture,
 * city, category and dates.
 */
package com.belranor.ling;

import static com.belranor.ling.BackOffice.call;
import static com.belranor.ling.BackOffice.keyOf;
import static com.belranor.ling.BackOffice.post;
import static com.belranor.ling.BackOffice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.alipay.sdk.app.PayTask;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.belranor.ling.activity.store.MerchantAdAddHomeActivity;
import com.belranor.ling.activity.store.MerchantAdAddMapCenterActivity;
import com.belranor.ling.activity.store.MerchantAdDetailActivity;
import com.belranor.ling.activity.store.MerchantAdManagerActivity;
import com.belranor.ling.activity.store.MerchantAdUpdateHomeActivity;
import com.belranor.ling.activity.store.MerchantBackActivity;
import com.belranor.ling.activity.store.MerchantMarkListActivity;
import com.belranor.ling.activity.store.MerchantMarkLocationActivity;
import com.belranor.ling.activity.store.StoreSetActivity;
import com.belranor.ling.activity.store.StoreUpdateCompanyActivity;
import com.belranor.ling.activity.store.StoreUpdateIntroActivity;
import com.belranor.ling.activity.store.StoreUpdateLocationActivity;
import com.belranor.ling.activity.store.StoreUpdateStoreActivity;
import com.belranor.ling.activity.store.TrafficListActivity;
import com.belranor.ling.utils.Constant;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The store's ads, landmarks and own settings, from the merchant back office. */
public class StoreAdsTest extends AppTest {

    /**
     * The account starts with a single ad that has already expired, and its row offers delete
     * through the tv_update button. The confirm dialog's positive button removes the ad from the
     * adapter at once and, shortly after, from the server's list.
     */
    @Test
    public void listMyAdsAndDeleteAnExpiredOne() throws Exception {
        BackOffice office = BackOffice.login("13800000002");
        MerchantAdManagerActivity ads = next(office.open(R.id.ll_ad_manager), MerchantAdManagerActivity.class);
        ListView list = ads.findViewById(R.id.lv_list);
        assertTrue(waitUntil(() -> list.getCount() == 1));
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(texts(row), texts(row).contains("已过期,删除"));
        row.findViewById(R.id.tv_update).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(waitUntil(() -> call("ad/findStoreAdList").getAsJsonArray().size() == 0));
    }

    /**
     * The wallet password is first changed to 102030, so the keypad run below must put the 0
     * digits in their places. Three days at 杭州's price of 20.0 make 60.0, which takes the balance
     * from 200 to 140.
     */
    @Test
    public void bookMapCentreAdPayingFromTheWalletWithAPasswordHoldingZeros() throws Exception {
        post(keyOf("13800000002"), "user/updateWalletPwd", "old_pwd", "123456", "pwd1", "102030", "pwd2", "102030");
        BackOffice office = BackOffice.login("13800000002");
        MerchantAdAddMapCenterActivity add = openMapCentreBooking(office);
        fillMapCentreBooking(add, 1, 4);
        assertEquals("60.0", text(add, R.id.tv_total_money));
        add.findViewById(R.id.btn_submit).performClick();
        // The first popup is the payment choice, and its submit opens the six-key password pad,
        // which becomes the next latest popup.
        latestPopup().findViewById(R.id.btn_submit).performClick();
        View pad = latestPopup();
        for (int key : new int[]{R.id.rl_1, R.id.rl_0, R.id.rl_2, R.id.rl_0, R.id.rl_3, R.id.rl_0}) pad.findViewById(key).performClick();
        assertTrue(waitUntil(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast())));
        // Runs the main looper 3 seconds ahead, so that delayed work queued after the success
        // toast has run before the screen is checked for finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(add.isFinishing());
        JsonArray mine = call("ad/findStoreAdList").getAsJsonArray();
        assertEquals(2, mine.size());
        // The new ad is the second entry, after the expired one. menu_id 364 is the same category
        // the booked-periods test posts, and days 1 to 4 give an end 3 × 86400 seconds after the
        // start.
        JsonObject ad = mine.get(1).getAsJsonObject();
        assertEquals(364, ad.get("menu_id").getAsInt());
        assertEquals(3 * 86400, ad.get("end_time").getAsInt() - ad.get("start_time").getAsInt());
        assertEquals(140.0, wallet(), 0.001);
    }

    /**
     * With Alipay chosen, PayTask is told to answer paid, and the finally block turns this back so
     * later tests see unpaid again. The wallet stays at 200 because nothing is taken from it.
     */
    @Test
    public void mapCentreAdPaidByAlipay() throws Exception {
        BackOffice office = BackOffice.login("13800000002");
        MerchantAdAddMapCenterActivity add = openMapCentreBooking(office);
        fillMapCentreBooking(add, 1, 2);
        add.findViewById(R.id.btn_submit).performClick();
        View pay = latestPopup();
        pay.findViewById(R.id.rl_alipay).performClick();
        PayTask.answerPaid(true);
        try {
            pay.findViewById(R.id.btn_submit).performClick();
            assertTrue(waitUntil(add::isFinishing));
        } finally {
            PayTask.answerPaid(false);
        }
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(200.0, wallet(), 0.001);
    }

    /**
     * The new period, days 1 to 10, wholly contains the posted booking of days 3 to 5, so the
     * check must catch a booking inside the range and not only one crossing its ends. Submitting
     * is refused with a sold-out toast and no payment popup. Switching to 宁波市 clears the booked
     * list, shows that city's price of 15.0 and lets the popup open.
     */
    @Test
    public void bookedPeriodsAreCheckedPerCityIncludingOnesInsideTheNewPeriod() throws Exception {
        // another booking of the same category in 杭州, days 3 to 5 from today
        post(keyOf("13800000002"), "ad/addAd", "city_name", "杭州市", "menu_id", "364", "start_time", "" + day(3),
                "end_time", "" + day(5), "pay_way", "wallet", "fileName", "ad1.png");
        BackOffice office = BackOffice.login("13800000002");
        MerchantAdAddMapCenterActivity add = openMapCentreBooking(office);
        fillMapCentreBooking(add, 1, 10);
        ListView booked = add.findViewById(R.id.lv_list);
        // The booked list fills after the dates are chosen, so waiting for a non-null adapter
        // avoids reading it before it is set.
        assertTrue(waitUntil(() -> booked.getAdapter() != null && booked.getAdapter().getCount() == 1));
        add.findViewById(R.id.btn_submit).performClick();
        assertEquals("该时间段广告已抢光，请重新选择时间", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getLatestPopupWindow());
        pickCity(add, "宁波市");
        assertTrue(waitUntil(() -> booked.getAdapter().getCount() == 0 && text(add, R.id.tv_price).equals("15.0")));
        add.findViewById(R.id.btn_submit).performClick();
        assertTrue(latestPopup().isShown());
    }

    /**
     * Days 1 to 12 are 11 days at 20.0, which is 220.0 against a balance of 200. The pay popup's
     * submit therefore gives the short-of-balance toast, keeps the same popup and takes nothing.
     */
    @Test
    public void walletShortOfTheAdPriceIsRefusedBeforeThePassword() throws Exception {
        BackOffice office = BackOffice.login("13800000002");
        MerchantAdAddMapCenterActivity add = openMapCentreBooking(office);
        fillMapCentreBooking(add, 1, 12);
        assertEquals("220.0", text(add, R.id.tv_total_money));
        add.findViewById(R.id.btn_submit).performClick();
        PopupWindow pay = shadowOf(app()).getLatestPopupWindow();
        pay.getContentView().findViewById(R.id.btn_submit).performClick();
        assertEquals("钱包余额不足，请先充值", ShadowToast.getTextOfLatestToast());
        // Identity check: the same PopupWindow is still the latest, so no password pad was opened.
        assertTrue(pay == shadowOf(app()).getLatestPopupWindow());
        assertEquals(200.0, wallet(), 0.001);

        // no city picked: the ad is for the phone's own city, whose price is shown and checked the same
        MerchantAdAddMapCenterActivity own = openMapCentreBooking(office);
        // Builds the booking step by step without pickCity; otherwise the order matches
        // fillMapCentreBooking.
        pickImage(own, R.id.img_logo);
        pickFirstMenu(own);
        pickDay(own, R.id.rl_start_time, 1);
        pickDay(own, R.id.rl_end_time, 12);
        assertTrue(waitUntil(() -> text(own, R.id.tv_total_money).equals("220.0")));
        own.findViewById(R.id.btn_submit).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_submit).performClick();
        assertEquals("钱包余额不足，请先充值", ShadowToast.getTextOfLatestToast());
        assertEquals(200.0, wallet(), 0.001);
    }

    /**
     * The kept MerchantBackActivity reopens the ad manager later, giving a fresh list that
     * includes the new ad. Two days at 20.0 take 40 from 200, leaving 160.
     */
    @Test
    public void bookAHomeAdThenChangeItsPicture() throws Exception {
        BackOffice office = BackOffice.login("13800000002");
        MerchantBackActivity back = office.open(R.id.ll_ad_manager);
        MerchantAdManagerActivity ads = next(back, MerchantAdManagerActivity.class);
        ads.findViewById(R.id.rl_ad_home).performClick();
        MerchantAdAddHomeActivity add = next(ads, MerchantAdAddHomeActivity.class);
        pickImage(add, R.id.img_logo);
        pickCity(add, null);
        assertTrue(waitUntil(() -> text(add, R.id.tv_price).equals("20.0")));
        pickDay(add, R.id.rl_start_time, 1);
        pickDay(add, R.id.rl_end_time, 3);
        add.findViewById(R.id.btn_submit).performClick();
        latestPopup().findViewById(R.id.btn_submit).performClick();
        View pad = latestPopup();
        for (int key : new int[]{R.id.rl_1, R.id.rl_2, R.id.rl_3, R.id.rl_4, R.id.rl_5, R.id.rl_6}) pad.findViewById(key).performClick();
        assertTrue(waitUntil(add::isFinishing));
        assertEquals(160.0, wallet(), 0.001);

        back.findViewById(R.id.ll_ad_manager).performClick();
        ads = next(back, MerchantAdManagerActivity.class);
        ListView list = ads.findViewById(R.id.lv_list);
        // Row 1 is the new home ad, after the expired one. On this row, tv_update reads 修改图片 and
        // opens the picture update screen instead of deleting.
        assertTrue(waitUntil(() -> list.getAdapter().getCount() == 2));
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(texts(row), texts(row).contains("首页广告") && texts(row).contains("修改图片"));
        row.findViewById(R.id.tv_update).performClick();
        MerchantAdUpdateHomeActivity update = next(ads, MerchantAdUpdateHomeActivity.class);
        String picture = pickImage(update, R.id.img_ad);
        update.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(update::isFinishing));
        // ad_type 1 marks the home ad, and img_path holds the bare file name that pickImage
        // returned.
        JsonObject ad = call("ad/findStoreAdList").getAsJsonArray().get(1).getAsJsonObject();
        assertEquals(1, ad.get("ad_type").getAsInt());
        assertEquals(picture, ad.get("img_path").getAsString());
    }

    /**
     * On an ad row, tv_close opens the payment detail. Its fields load after the screen opens, so
     * the order number is awaited before the whole screen's text is read.
     */
    @Test
    public void anAdsPaymentDetail() {
        BackOffice office = BackOffice.login("13800000002");
        MerchantAdManagerActivity ads = next(office.open(R.id.ll_ad_manager), MerchantAdManagerActivity.class);
        ListView list = ads.findViewById(R.id.lv_list);
        assertTrue(waitUntil(() -> list.getCount() == 1));
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_close).performClick();
        MerchantAdDetailActivity detail = next(ads, MerchantAdDetailActivity.class);
        assertTrue(waitUntil(() -> text(detail, R.id.tv_order_number).equals("A1002")));
        String screen = texts(detail.getWindow().getDecorView());
        assertTrue(screen, screen.contains("地图中心广告") && screen.contains("￥ 200.0") && screen.contains("钱包支付")
                && screen.contains("T2002"));
    }

    /**
     * The store's one landmark opens on the map with its marker. A place search moves the map
     * centre to latitude 30.2766, and submit then saves that point with its address and longitude.
     */
    @Test
    public void placeALandmarkOnTheMap() {
        BackOffice office = BackOffice.login("13800000002");
        MerchantMarkListActivity marks = next(office.open(R.id.ll_mark_manager), MerchantMarkListActivity.class);
        ListView list = marks.findViewById(R.id.lv_list);
        assertTrue(waitUntil(() -> list.getCount() == 1));
        assertTrue(texts(list).contains("李师傅家政服务点"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        MerchantMarkLocationActivity map = next(marks, MerchantMarkLocationActivity.class);
        BaiduMap baidu = ((MapView) map.findViewById(R.id.bmapView)).getMap();
        assertTrue(waitUntil(() -> !baidu.getMarkers().isEmpty()));
        EditText search = map.findViewById(R.id.searchkey);
        search.requestFocus();
        // Makes the activity report the search box as its current focus, as a real tap on the box
        // would.
        shadowOf(map).setCurrentFocus(search);
        search.setText("武林广场");
        map.findViewById(R.id.search_location_send).performClick();
        assertTrue(waitUntil(() -> baidu.getMapStatus().target.latitude == 30.2766));
        // Taps the here control and drains the main looper, so its handling is done before the
        // submit.
        map.findViewById(R.id.rl_location_here).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // with a login the server no longer knows, the place is refused and the map stays
        String key = Constant.key;
        // The real key is kept in a local and put back after the refused save, so the second
        // submit runs with a valid login.
        Constant.key = "expired";
        map.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(map.isFinishing());
        Constant.key = key;
        map.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(map::isFinishing));
        // The landmark list answers a JSON object whose data array holds the saved mark first.
        JsonObject mark = call("landmark/findStoreLandMarkList").getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("武林广场", mark.get("address").getAsString());
        assertEquals(30.2766, mark.get("latitude").getAsDouble(), 1e-6);
        assertEquals(120.1636, mark.get("longitude").getAsDouble(), 1e-6);
    }

    /**
     * A new name and new services are typed over the loaded ones. The store record then carries
     * them, together with the picked logo's file name.
     */
    @Test
    public void editTheStoresNameServicesAndLogo() throws Exception {
        BackOffice office = BackOffice.login("13800000002");
        StoreUpdateStoreActivity edit = next(office.open(R.id.ll_update_store), StoreUpdateStoreActivity.class);
        assertEquals("李师傅家政", text(edit, R.id.et_name));
        ((EditText) edit.findViewById(R.id.et_name)).setText("李师傅保洁");
        ((EditText) edit.findViewById(R.id.et_sale)).setText("日常保洁、开荒保洁");
        String logo = pickImage(edit, R.id.img_logo);
        edit.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(edit::isFinishing));
        JsonObject store = call("store/findStore").getAsJsonObject();
        assertEquals("李师傅保洁", store.get("store_name").getAsString());
        assertEquals("日常保洁、开荒保洁", store.get("store_sale").getAsString());
        assertEquals(logo, store.get("store_logo").getAsString());
    }

    /**
     * Only work years and jobs are typed. techang, loaded as 保洁、收纳, must come back unchanged in
     * the saved user record.
     */
    @Test
    public void editThePersonalOwnersIntro() {
        BackOffice office = BackOffice.login("13800000002");
        StoreUpdateIntroActivity edit = next(office.open(R.id.ll_update_intro), StoreUpdateIntroActivity.class);
        assertEquals("保洁、收纳", text(edit, R.id.et_techang));
        ((EditText) edit.findViewById(R.id.et_work_year)).setText("10");
        ((EditText) edit.findViewById(R.id.et_jobs)).setText("自己开家政店");
        edit.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(edit::isFinishing));
        JsonObject user = call("user/findUserByKey").getAsJsonObject().getAsJsonObject("data");
        assertEquals(10, user.get("work_year").getAsInt());
        assertEquals("自己开家政店", user.get("jobs").getAsString());
        assertEquals("保洁、收纳", user.get("techang").getAsString());
    }

    /**
     * For account 13800000003, the same ll_update_intro entry opens the company screen, whereas it
     * opens the personal intro for 13800000002. One picture each goes to the certificate and
     * showcase slots, so zhengshu1 and fengcai1 hold those file names while zhengshu2 stays empty.
     */
    @Test
    public void editTheCompanyProfileWithPictures() throws Exception {
        BackOffice office = BackOffice.login("13800000003");
        StoreUpdateCompanyActivity edit = next(office.open(R.id.ll_update_intro), StoreUpdateCompanyActivity.class);
        // The intro arrives after the screen opens, so its text is awaited before typing;
        // otherwise the typed text could be replaced by the loaded one.
        assertTrue(waitUntil(() -> text(edit, R.id.et_intro).startsWith("十年家装经验")));
        ((EditText) edit.findViewById(R.id.et_intro)).setText("十五年家装经验。");
        String certificate = pickImage(edit, R.id.img_intro_add);
        String showcase = pickImage(edit, R.id.img_fengcai_add);
        edit.findViewById(R.id.submit).performClick();
        assertTrue(waitUntil(edit::isFinishing));
        JsonObject company = call("user/findCompanyData").getAsJsonObject().getAsJsonObject("data");
        assertEquals("十五年家装经验。", company.get("intro").getAsString());
        assertEquals(certificate, company.get("zhengshu1").getAsString());
        assertEquals(showcase, company.get("fengcai1").getAsString());
        assertEquals("", company.get("zhengshu2").getAsString());
    }

    /**
     * From 已关闭, the switch image turns tracking on directly, and the server's code becomes 1. A
     * second tap while tracking is on opens StoreUpdateLocationActivity instead, and its close
     * button sets the code back to 0.
     */
    @Test
    public void turnMovingLocationTrackingOnAndOff() {
        BackOffice office = BackOffice.login("13800000002");
        StoreSetActivity set = next(office.open(R.id.ll_set), StoreSetActivity.class);
        assertTrue(waitUntil(() -> text(set, R.id.tv_isopen).equals("已关闭")));
        set.findViewById(R.id.location_open_img).performClick();
        assertTrue(waitUntil(() -> call("store/findStoreLocationOpen").getAsJsonObject().get("code").getAsInt() == 1));
        set.findViewById(R.id.location_open_img).performClick();
        StoreUpdateLocationActivity location = next(set, StoreUpdateLocationActivity.class);
        assertTrue(waitUntil(() -> text(location, R.id.tv_isopen).equals("已开启")));
        location.findViewById(R.id.btn_close).performClick();
        assertTrue(waitUntil(() -> call("store/findStoreLocationOpen").getAsJsonObject().get("code").getAsInt() == 0));
    }

    @Test
    public void seeTheVisitors() {
        // The buyer account records a view of product 2 in store 1. The merchant's traffic list
        // then shows this as its one row, naming the buyer and the product.
        post(keyOf("13800000001"), "store/addProductTraffic", "store_id", "1", "product_id", "2");
        BackOffice office = BackOffice.login("13800000002");
        TrafficListActivity visitors = next(office.open(R.id.ll_traffic_count), TrafficListActivity.class);
        ListView list = visitors.findViewById(R.id.lv_list);
        assertTrue(waitUntil(() -> list.getCount() == 1));
        assertTrue(texts(list), texts(list).contains("小王 浏览了 全屋深度清洁"));
    }

    // ---- helpers ----

    private MerchantAdAddMapCenterActivity openMapCentreBooking(BackOffice office) {
        // Goes from the back office's ad manager entry, through its rl_ad_center row, to the
        // map-centre booking screen.
        MerchantAdManagerActivity ads = next(office.open(R.id.ll_ad_manager), MerchantAdManagerActivity.class);
        ads.findViewById(R.id.rl_ad_center).performClick();
        return next(ads, MerchantAdAddMapCenterActivity.class);
    }

    /** Picture, 杭州, the first offered category (安装服务) and days from..to counted from today. */
    private void fillMapCentreBooking(MerchantAdAddMapCenterActivity add, int from, int to) throws Exception {
        pickImage(add, R.id.img_logo);
        pickCity(add, null);
        // The city price arrives after the picker closes and the total depends on it, so it is
        // awaited before the category and dates are set.
        assertTrue(waitUntil(() -> text(add, R.id.tv_price).equals("20.0")));
        pickFirstMenu(add);
        pickDay(add, R.id.rl_start_time, from);
        pickDay(add, R.id.rl_end_time, to);
    }

    private void pickFirstMenu(Activity activity) {
        activity.findViewById(R.id.rl_select_menu).performClick();
        // The category dialog opens with its first entry selected, so pressing OK picks 安装服务.
        press((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("安装服务", text(activity, R.id.tv_menu));
    }

    /** The city picker (opening on 浙江省 杭州市), the city wheel turned to the given one (null: as it opens). */
    private void pickCity(Activity activity, String city) {
        // The picker may not be up right after the tap, so the wait compares against the dialog
        // that was latest before it.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.rl_select_city).performClick();
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (city != null) {
            // The second visible wheel is the city wheel, after the province. Its value becomes
            // the index of the city name among the displayed values, so a name missing from the
            // wheel gives -1.
            NumberPicker wheel = wheels(dialog.getWindow().getDecorView(), new ArrayList<>()).get(1);
            wheel.setValue(Arrays.asList(wheel.getDisplayedValues()).indexOf(city));
        }
        press(dialog);
    }

    /** Epoch seconds of the start of the day n days from today. */
    private static int day(int n) {
        // Midnight of the current day in the default time zone is moved n calendar days forward
        // and cut to int seconds. Two results differ by n × 86400 when no clock change falls
        // between them, which the 3 × 86400 check above relies on.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, n);
        return (int) (c.getTimeInMillis() / 1000);
    }

    /** Opens the date picker of the row and turns its year, month and day wheels to n days from today. */
    private void pickDay(Activity activity, int row, int n) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first three visible wheels are read as year, month and day.
        List<NumberPicker> w = wheels(dialog.getWindow().getDecorView(), new ArrayList<>());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day(n) * 1000L);
        // Calendar months count from 0, so 1 is added to match the month wheel's value.
        int[] values = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};
        for (int i = 0; i < 3; i++) {
            int old = w.get(i).getValue();
            w.get(i).setValue(values[i]);
            // NumberPicker.setValue does not notify the wheel's listener, so each change is passed
            // to the listener by hand with its old and new values.
            shadowOf(w.get(i)).getOnValueChangeListener().onValueChange(w.get(i), old, values[i]);
        }
        press(dialog);
    }

    /** 确定 on a picker; the dialog hands the choice on through the main looper. */
    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without this idle, the posted choice would not reach the activity before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects visible NumberPickers depth-first in layout order. The loop does not descend into a
     * picker, itself a ViewGroup, so a picker's inner views are never visited. Hidden pickers are
     * skipped and do not count in the indexes callers use.
     */
    private static List<NumberPicker> wheels(View view, List<NumberPicker> out) {
        if (view instanceof NumberPicker && view.getVisibility() == View.VISIBLE) out.add((NumberPicker) view);
        for (int i = 0; !(view instanceof NumberPicker) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            wheels(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static View latestPopup() {
        // Takes the newest PopupWindow the application has shown and fails the test when none has
        // been shown.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertNotNull(popup);
        return popup.getContentView();
    }

    /**
     * Counter shared by all tests in the class, giving each written picture a new file name and a
     * later modification time.
     */
    private static int pictures;

    /** A picture on the phone, picked through the image picker the view opens; answers its file name. */
    private String pickImage(Activity activity, int view) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File file = new File(dir, "pic" + (++pictures) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Stamps the file the counter's number of seconds ahead of now, so each new picture is
        // newer than every earlier one. The grid's first row is then taken to be the file just
        // written.
        file.setLastModified(System.currentTimeMillis() + pictures * 1000L);
        activity.findViewById(view).performClick();
        // Robolectric records the picker launch without running it. The grid is therefore built
        // from that intent, its first image is clicked, and its result is handed back to the
        // activity by hand.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, intent).setup().get();
        ListView list = lists(grid.getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(grid.isFinishing());
        shadowOf(activity).receiveResult(intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        return file.getName();
    }

    private static ListView lists(View view) {
        // Returns the first ListView met in a depth-first walk, or null when the tree has none.
        // The grid's layout is searched this way instead of by id.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = lists(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static double wallet() {
        // The store account's wallet balance as the server holds it, read through call.
        return call("user/findUserWallet").getAsJsonObject().getAsJsonObject("wallet").get("wallet_money").getAsDouble();
    }
}
