/*
 * Drives the merchant back office as the store owner through BackOffice, then checks both the
 * screens and the backend's figures. Grab tests first set the owner's wallet with withdrawTo.
 * Tests on grabbed requests first create one through myGrabs. Order and refund tests open a tile
 * and act on list rows. Balances and order states are read back by direct form posts, using either
 * the app's logged-in key or a key from a separate login.
 */
package com.belranor.ling;

import static com.belranor.ling.BackOffice.call;
import static com.belranor.ling.BackOffice.keyOf;
import static com.belranor.ling.BackOffice.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belranor.ling.activity.map.MapRoutLineActivity;
import com.belranor.ling.activity.store.MerchantQiangListActivity;
import com.belranor.ling.activity.store.MerchantQiangMyManagerActivity;
import com.belranor.ling.activity.store.OrderListActivity;
import com.belranor.ling.activity.store.OrderTuiKuanListActivity;
import com.belranor.ling.activity.store.OrderWaitPayListActivity;
import com.belranor.ling.activity.user.order.OrderDetailActivity;
import com.belranor.ling.chat.activity.ChatActivity;
import com.belranor.ling.model.AddressModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Grabbing nearby requests and the store's own orders, from the merchant back office. */
public class GrabTest extends AppTest {

    @Test
    public void grabANearbyRequestPayingLingMoneyFirst() {
        withdrawTo(1.0); // with 2.00 ling money the 3.00 grab is still covered
        BackOffice office = BackOffice.login("13800000002");
        MerchantQiangListActivity grabs = next(office.open(R.id.tv_qiang_more), MerchantQiangListActivity.class);
        ListView list = grabs.findViewById(R.id.lv_list);
        // The list fills asynchronously; exactly one nearby request is expected.
        assertTrue(waitUntil(() -> list.getCount() == 1));
        View row = row(list, 0);
        assertTrue(texts(row), texts(row).contains("家里空调不制冷") && texts(row).contains("抢单￥3.0"));
        row.findViewById(R.id.qiang).performClick();
        // The tap must open the confirm dialog at once; its texts are read from its decor view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String split = texts(dialog.getWindow().getDecorView());
        // The dialog lists the split: 2.00 from ling money and 1.00 from the wallet, together the
        // 3.00 price.
        assertTrue(split, split.contains("2.00") && split.contains("1.00"));
        dialog.findViewById(R.id.custom_qiangdan_dialog_positive).performClick();
        assertTrue(waitUntil(() -> "抢单成功,可在我的抢单里查看".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(waitUntil(() -> texts(list).contains("已抢")));
        // Both balances end at zero: 2.00 - 2.00 and 1.00 - 1.00.
        assertEquals(0.0, lingMoney(), 0.001);
        assertEquals(0.0, wallet(), 0.001);
    }

    @Test
    public void grabRefusedWhenLingMoneyAndWalletFallShort() {
        // 2.00 ling money plus 0.50 left in the wallet makes 2.50, short of the 3.00 price.
        withdrawTo(0.5);
        BackOffice office = BackOffice.login("13800000002");
        MerchantQiangListActivity grabs = next(office.open(R.id.tv_qiang_more), MerchantQiangListActivity.class);
        ListView list = grabs.findViewById(R.id.lv_list);
        assertTrue(waitUntil(() -> list.getCount() == 1));
        // The latest dialog is remembered so the identity check below proves the refused tap
        // opened no new one.
        Dialog before = ShadowDialog.getLatestDialog();
        row(list, 0).findViewById(R.id.qiang).performClick();
        assertEquals("钱包余额不足，请先充值", ShadowToast.getTextOfLatestToast());
        assertTrue(before == ShadowDialog.getLatestDialog());
        // Nothing was charged: ling money stays at 2.00.
        assertEquals(2.0, lingMoney(), 0.001);
    }

    @Test
    public void myGrabsShowTheBuyerMaskedAndCallThroughABoundNumber() {
        ListView list = myGrabs();
        View row = row(list, 0);
        // The buyer's number appears only masked in the row.
        assertTrue(texts(row), texts(row).contains("138******01"));
        // Permissions are granted before the tap so the call is not held up by a permission
        // request.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_NUMBERS);
        row.findViewById(R.id.ll_phone).performClick();
        Intent[] dial = new Intent[1];
        assertTrue(waitUntil(() -> {
            // Started activities are drained in order, skipping any non-call screen, until a call
            // intent is found.
            for (Intent i; dial[0] == null && (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CALL.equals(i.getAction())) dial[0] = i;
            }
            return dial[0] != null;
        }));
        // The dialled number starts with 170 followed by eight digits, not the buyer's own number
        // shown masked above.
        assertTrue(dial[0].getData().toString(), dial[0].getData().toString().matches("tel:170\\d{8}"));
    }

    @Test
    public void navigateToAGrabbedRequest() {
        ListView list = myGrabs();
        row(list, 0).findViewById(R.id.tv_daohang).performClick();
        // The route screen is started from the manager screen, reached here as the list's context.
        MapRoutLineActivity route = next((MerchantQiangMyManagerActivity) list.getContext(), MapRoutLineActivity.class);
        AddressModel address = (AddressModel) route.getIntent().getSerializableExtra("address");
        // The address travels as a serializable extra and its latitude must arrive unchanged.
        assertEquals(30.278, address.getLat(), 1e-6);
        assertTrue(texts(route.getWindow().getDecorView()).contains("文三路100号"));
    }

    @Test
    public void giveBackAFreshGrab() {
        ListView list = myGrabs();
        row(list, 0).findViewById(R.id.tuikuan).performClick();
        // Confirming the dialog sends the refund; the row is then rebuilt until it shows the
        // refunded 3.0.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        assertTrue(waitUntil(() -> "退款成功,已退款到账号余额".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(waitUntil(() -> texts(row(list, 0)).contains("已退款￥3.0")));
        // After the give-back, ling money is at 2.00 and the wallet at 200.00.
        assertEquals(2.0, lingMoney(), 0.001);
        assertEquals(200.0, wallet(), 0.001);
    }

    @Test
    public void aGrabOlderThanThirtyMinutesCannotBeGivenBack() {
        ListView list = myGrabs();
        // Row 1 is the older grab that myGrabs expects beside the fresh one in row 0.
        View old = row(list, 1);
        assertTrue(texts(old), texts(old).contains("卫生间下水道堵了"));
        // A grey button background marks the grab as past the 30-minute window even before any
        // tap.
        assertEquals(R.drawable.btn_gray_bg, shadowOf(old.findViewById(R.id.tuikuan).getBackground()).getCreatedFromResId());
        Dialog before = ShadowDialog.getLatestDialog();
        old.findViewById(R.id.tuikuan).performClick();
        assertEquals("已超时，30分钟后不能申请退款", ShadowToast.getTextOfLatestToast());
        // No new dialog opened: the same one is still the latest.
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    @Test
    public void theStoresServiceOrdersAndAChatWithTheBuyer() {
        BackOffice office = BackOffice.login("13800000002");
        OrderListActivity orders = next(office.open(R.id.ll_order_money), OrderListActivity.class);
        ListView list = orders.findViewById(R.id.lv_list);
        // The adapter is set only after the order answer arrives, so the wait checks it for null
        // before counting the two orders.
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        String screen = texts(row(list, 0)) + texts(row(list, 1));
        assertTrue(screen, screen.contains("小王") && screen.contains("服务中") && screen.contains("同意退款") && screen.contains("220.00"));
        // The store-entry part of the first row opens a chat whose target id and title come from
        // that order's buyer.
        row(list, 0).findViewById(R.id.rl_store_enter).performClick();
        Intent chat = shadowOf(orders).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("ling1", chat.getStringExtra("targetId"));
        assertEquals("小王", chat.getStringExtra("conv_title"));
    }

    @Test
    public void theStoresUnpaidOrders() {
        BackOffice office = BackOffice.login("13800000002");
        OrderWaitPayListActivity orders = next(office.open(R.id.ll_order_waitpay_count), OrderWaitPayListActivity.class);
        ListView list = orders.findViewById(R.id.lv_list);
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        String row = texts(row(list, 0));
        assertTrue(row, row.contains("小王") && row.contains("70.00") && row.contains("待付款"));
    }

    @Test
    public void agreeToARefundRequestAfterLookingAtTheOrder() {
        BackOffice office = BackOffice.login("13800000002");
        OrderTuiKuanListActivity refunds = next(office.open(R.id.ll_order_tuikuan_count), OrderTuiKuanListActivity.class);
        ListView list = refunds.findViewById(R.id.lv_list);
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        View row = row(list, 0);
        assertTrue(texts(row), texts(row).contains("临时有事，不需要了"));
        // Tapping a product inside the refund row opens that order's detail screen.
        ListView products = row.findViewById(R.id.lv_cart_product);
        products.performItemClick(products.getAdapter().getView(0, null, products), 0, 0);
        OrderDetailActivity detail = next(refunds, OrderDetailActivity.class);
        assertTrue(texts(detail.getWindow().getDecorView()).contains("O1003"));
        // Agreeing goes through the row's pay button and then the confirm dialog.
        row.findViewById(R.id.tv_pay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        // The status is read back from the buyer's own order list until it becomes 6.
        assertTrue(waitUntil(() -> order("O1003").get("order_status").getAsInt() == 6));
        // The buyer holds 630.00 after agreeing but 500.00 after refusing below, so agreeing
        // credits 130.00.
        assertEquals(630.0, buyerWallet(), 0.001);
    }

    @Test
    public void refuseARefundRequest() {
        BackOffice office = BackOffice.login("13800000002");
        OrderTuiKuanListActivity refunds = next(office.open(R.id.ll_order_tuikuan_count), OrderTuiKuanListActivity.class);
        ListView list = refunds.findViewById(R.id.lv_list);
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        row(list, 0).findViewById(R.id.tv_close).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        // Refusing sets status 2 and the buyer's wallet stays at 500.00.
        assertTrue(waitUntil(() -> order("O1003").get("order_status").getAsInt() == 2));
        assertEquals(500.0, buyerWallet(), 0.001);
    }

    // ---- helpers ----

    /** The buyer's request grabbed a moment ago (as the app's grab button does), then 我的抢单 in the back office. */
    private static ListView myGrabs() {
        // Grabs request 1 for store 1 through a separate owner login, before the app logs in, and
        // requires code 1.
        JsonObject grab = post(keyOf("13800000002"), "order/addQiangOrder", "fabu_id", "1", "store_id", "1").getAsJsonObject();
        assertEquals(1, grab.get("code").getAsInt());
        BackOffice office = BackOffice.login("13800000002");
        MerchantQiangMyManagerActivity manager = next(office.open(R.id.ll_myqiangdan_manager), MerchantQiangMyManagerActivity.class);
        ListView list = manager.findViewById(R.id.lv_list);
        // Two rows are expected: the fresh grab at position 0 and an older one at position 1.
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        return list;
    }

    private static View row(ListView list, int position) {
        // Rows are built from the adapter without a recycled view, so they do not depend on the
        // ListView's layout; wait loops call this again to see the current data.
        return list.getAdapter().getView(position, null, list);
    }

    /** Before logging in here, the store owner takes money out to the bound card until the wallet holds what is left. */
    private static void withdrawTo(double left) {
        // Worked case: with a wallet of W and left = 1.0, W - 1.0 is withdrawn to card id 2.
        String key = keyOf("13800000002");
        double wallet = post(key, "user/findUserWallet").getAsJsonObject().getAsJsonObject("wallet").get("wallet_money").getAsDouble();
        JsonObject answer = post(key, "wallet/walletTixian", "money", String.valueOf(wallet - left), "card_id", "2").getAsJsonObject();
        assertEquals(1, answer.get("code").getAsInt());
    }

    private static double wallet() {
        // Uses the app's logged-in key from Constant, so it only means something after
        // BackOffice.login.
        return call("user/findUserWallet").getAsJsonObject().getAsJsonObject("wallet").get("wallet_money").getAsDouble();
    }

    private static double buyerWallet() {
        // Reads the buyer's wallet with a key from a separate buyer login.
        return post(keyOf("13800000001"), "user/findUserWallet").getAsJsonObject().getAsJsonObject("wallet").get("wallet_money").getAsDouble();
    }

    private static double lingMoney() {
        return call("wallet/findUserLingMoney").getAsJsonObject().getAsJsonObject("model").get("ling_money").getAsDouble();
    }

    /** The order as the buyer's order list holds it. */
    private static JsonObject order(String number) {
        JsonArray all = post(keyOf("13800000001"), "order/findAllOrderListByUid").getAsJsonObject().getAsJsonArray("list_all");
        for (int i = 0; i < all.size(); i++) {
            JsonObject o = all.get(i).getAsJsonObject().getAsJsonObject("order");
            // Matches on order_number; a missing order fails the test with an AssertionError.
            if (o.get("order_number").getAsString().equals(number)) return o;
        }
        throw new AssertionError("no order " + number);
    }
}
