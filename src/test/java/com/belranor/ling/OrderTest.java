/*
 * Robolectric tests drive the buyer's screens by clicking views, then check the results against
 * the backend through direct form POSTs. Each test logs in through the login screen. It then walks
 * from the product page, the cart or the 我的 tab into the pay screen or an order list. It asserts
 * on screen text, toasts, started activities and the order fields the server returns. The helpers
 * chain together: post sends Constant.key with every form, api parses post's body as a JSON
 * object, and order and wallet read single fields from that object.
 */
package com.belranor.ling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.activity.order.AllOrderListActivity;
import com.belranor.ling.activity.order.DaiFuKuanOrderListActivity;
import com.belranor.ling.activity.order.FuWuOrderListActivity;
import com.belranor.ling.activity.store.MerchantBackActivity;
import com.belranor.ling.activity.store.OrderTuiKuanListActivity;
import com.belranor.ling.activity.store.StoreProductActivity;
import com.belranor.ling.activity.store.StoreProductOrderSubmitActivity;
import com.belranor.ling.activity.user.address.UserAddAddressActivity;
import com.belranor.ling.activity.user.login.LoginActivity;
import com.belranor.ling.activity.user.order.CartSubmitActivity;
import com.belranor.ling.activity.user.order.DaiFuKuanSubmitActivity;
import com.belranor.ling.activity.user.order.OrderDetailActivity;
import com.belranor.ling.activity.user.order.OrderPingJiaActivity;
import com.belranor.ling.activity.user.order.OrderTuiKuanActivity;
import com.belranor.ling.model.ModelStoreHomeProduct;
import com.belranor.ling.model.OrderResult;
import com.belranor.ling.utils.Constant;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** Ordering, paying and the buyer's orders, from the product page, the cart and the Me tab. */
public class OrderTest extends AppTest {

    /**
     * Phone number of the buying account used by most tests; login pairs it with the password
     * "123456".
     */
    private static final String BUYER = "13800000001";

    @Test
    public void orderFromProductPage() throws Exception {
        login(BUYER);
        // The product is built by hand and passed as the "product" extra, so the page opens
        // without loading it; the 60 and 10 prices feed the 130.00 checked later.
        ModelStoreHomeProduct product = new ModelStoreHomeProduct();
        product.setProduct_id(1);
        product.setStore_id(1);
        product.setStore_name("李师傅家政");
        product.setProduct_name("日常保洁2小时");
        product.setService_price(60);
        product.setDoor_price(10);
        Activity page = Robolectric.buildActivity(StoreProductActivity.class,
                new Intent(app(), StoreProductActivity.class).putExtra("product", product)).setup().get();
        page.findViewById(R.id.store_product_add_order).performClick();
        StoreProductOrderSubmitActivity submit = next(page, StoreProductOrderSubmitActivity.class);
        // One tap on tv_add brings the quantity to the 2 that the server-side product_num
        // assertion below expects.
        submit.findViewById(R.id.tv_add).performClick();
        submit.findViewById(R.id.ll_time).performClick();
        // Picking tomorrow keeps the 10:00 slot after the current time, whatever hour the test
        // runs.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time dialog appears only after the date dialog is confirmed, so the test waits for
        // it before casting.
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run the time callback so the chosen time is on the form before
        // submitting.
        settle();
        submit.findViewById(R.id.tv_submit).performClick();

        DaiFuKuanSubmitActivity pay = waitForNext(submit, DaiFuKuanSubmitActivity.class);
        // 130.00 matches two units at 60 plus the door price of 10 once: 2 × 60 + 10 = 130.
        assertTrue(waitUntil(() -> total(pay).equals("130.00") && screen(pay).contains("日常保洁2小时")));
        // Reads the new order back by the order_number extra the pay screen was started with. The
        // order is the first entry of list_daifu.
        JSONObject order = api("/mobile/order/findOrderByOrderNumber.html", "order_number", pay.getIntent().getStringExtra("order_number"))
                .getJSONArray("list_daifu").getJSONObject(0);
        assertEquals(2, order.getJSONArray("product_list").getJSONObject(0).getInt("product_num"));
        assertEquals(0, order.getJSONObject("order").getInt("order_status"));
    }

    @Test
    public void orderFromCart() throws Exception {
        login(BUYER);
        // Two products of store 1 go into the cart through the API rather than the UI, so only
        // checkout is exercised on screen.
        api("/mobile/order/addCart.html", "store_id", "1", "product_id", "1");
        api("/mobile/order/addCart.html", "store_id", "1", "product_id", "2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_cart).performClick();
        // Waits for the cart tab to render the second product before tapping 结算, so the list is
        // loaded.
        assertTrue(waitUntil(() -> screen(main).contains("全屋深度清洁")));
        main.findViewById(R.id.tv_jiesuan).performClick();
        CartSubmitActivity cart = next(main, CartSubmitActivity.class);
        assertTrue(waitUntil(() -> screen(cart).contains("290.00")));
        cart.findViewById(R.id.tv_submit).performClick();

        DaiFuKuanSubmitActivity pay = waitForNext(cart, DaiFuKuanSubmitActivity.class);
        assertTrue(waitUntil(() -> total(pay).equals("290.00")));
        // Checkout must empty the cart. The unpaid list then holds two orders, one more than the
        // single unpaid order the wrong-password test finds.
        assertEquals(0, api("/mobile/order/findCartListByUid.html").getJSONArray("list_cart").length());
        assertEquals(2, api("/mobile/order/findDaiFuKuanListByUid.html").getJSONArray("list_daifu").length());
    }

    @Test
    public void payWithWalletAndPasswordWithZeros() throws Exception {
        login(BUYER);
        // Changes the wallet PIN from 123456 to 205070, so the pad must accept 0 keys. 205070
        // clicks rl_2, rl_0, rl_5, rl_0, rl_7, rl_0.
        api("/mobile/user/updateWalletPwd.html", "old_pwd", "123456", "pwd1", "205070", "pwd2", "205070");
        DaiFuKuanSubmitActivity pay = payScreen(meTab(), "日常保洁2小时");
        // The service price row shows 60.00, while the total for this order is 70.00, as
        // addAddressWhilePaying waits for.
        assertEquals("60.00", ((TextView) pay.findViewById(R.id.tv_service_price)).getText().toString());
        payByWallet(pay, "205070");
        assertTrue(waitUntil(pay::isFinishing));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals("O1001", api("/mobile/order/findFuWuListByUid.html").getJSONArray("list_fuwu").getJSONObject(0)
                .getJSONObject("order").getString("order_number"));
        // 500 before paying minus the 70.00 total leaves 430.
        assertEquals(430.0, wallet(), 0.001);
    }

    @Test
    public void wrongPayPasswordLeavesOrderUnpaid() throws Exception {
        login(BUYER);
        DaiFuKuanSubmitActivity pay = payScreen(meTab(), "日常保洁2小时");
        // 123450 differs from the PIN 123456 that other tests pay with, so the server rejects it.
        payByWallet(pay, "123450");
        settle();
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        assertEquals(1, api("/mobile/order/findDaiFuKuanListByUid.html").getJSONArray("list_daifu").length());
        // A refused PIN must leave the order unpaid and the 500 balance untouched.
        assertEquals(500.0, wallet(), 0.001);
    }

    @Test
    public void shortBalanceIsRefused() throws Exception {
        login(BUYER);
        // Adds an order for store 2's product, whose 3000.00 total is above the 500 balance the
        // other tests show.
        api("/mobile/order/addOrder.html", "json_model", "{\"product_list\":[{\"store_id\":2,\"product_id\":4,\"product_num\":1}]}");
        DaiFuKuanSubmitActivity pay = payScreen(meTab(), "全屋装修设计");
        assertTrue(waitUntil(() -> total(pay).equals("3000.00")));
        pay.findViewById(R.id.tv_submit).performClick();
        topWindow().findViewById(R.id.btn_submit).performClick();
        assertEquals("钱包余额不足，请先充值", ShadowToast.getTextOfLatestToast());
        // The refused payment leaves both unpaid orders in place: the seeded one and the one just
        // added.
        assertEquals(2, api("/mobile/order/findDaiFuKuanListByUid.html").getJSONArray("list_daifu").length());
    }

    @Test
    public void alipayAnswersUnpaidAndOrderStaysUnpaid() throws Exception {
        login(BUYER);
        DaiFuKuanSubmitActivity pay = payScreen(meTab(), "日常保洁2小时");
        pay.findViewById(R.id.tv_submit).performClick();
        View popup = topWindow();
        // Switches the payment popup from the preselected wallet to Alipay before confirming.
        popup.findViewById(R.id.rl_alipay).performClick();
        popup.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(pay.isFinishing());
        // order_status 0 is the unpaid state that listsShowAllUnpaidAndInServiceOrders filters on.
        assertEquals(0, api("/mobile/order/findDaiFuKuanListByUid.html").getJSONArray("list_daifu").getJSONObject(0)
                .getJSONObject("order").getInt("order_status"));
    }

    @Test
    public void addAddressWhilePaying() throws Exception {
        login(BUYER);
        MainActivity main = meTab();
        main.findViewById(R.id.rl_order_daifu).performClick();
        DaiFuKuanOrderListActivity list = next(main, DaiFuKuanOrderListActivity.class);
        assertTrue(waitUntil(() -> screen(list).contains("日常保洁2小时")));
        // Taps the first row's pay button; the total of 70.00 below identifies the order.
        list.findViewById(R.id.tv_pay).performClick();
        // The pay screen is built from its own controller rather than through next, so the test
        // can later stop and restart it like a screen the user left and came back to.
        ActivityController<DaiFuKuanSubmitActivity> payCtl = Robolectric.buildActivity(DaiFuKuanSubmitActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        DaiFuKuanSubmitActivity pay = payCtl.get();
        assertTrue(waitUntil(() -> total(pay).equals("70.00")));
        pay.findViewById(R.id.rl_address).performClick();
        pay.findViewById(R.id.btn_add_address).performClick();
        // Pausing and stopping the pay screen mirrors it going to the background while the
        // add-address screen is on top.
        payCtl.pause().stop();

        UserAddAddressActivity add = next(pay, UserAddAddressActivity.class);
        ((EditText) add.findViewById(R.id.et_name)).setText("李四");
        ((EditText) add.findViewById(R.id.et_phone)).setText("13900000009");
        add.findViewById(R.id.rl_choose_address).performClick();
        ListView places = add.findViewById(R.id.lv_address);
        // The place list fills asynchronously, so the test waits for at least one child before
        // clicking the first place.
        assertTrue(waitUntil(() -> places.getChildCount() > 0));
        places.performItemClick(null, 0, 0);
        ((EditText) add.findViewById(R.id.et_address_detail)).setText("3楼");
        // with a login the server no longer knows, the address is refused and the form stays
        String key = Constant.key;
        // Any other value for the key works here; the failed save must show 保存失败 and keep the form
        // open.
        Constant.key = "expired";
        add.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(() -> screen(add).contains("保存失败")));
        assertFalse(add.isFinishing());
        // The real key is restored before the retry; settle lets the failure callbacks finish
        // first so they don't mix with the second save.
        Constant.key = key;
        settle();
        add.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(add::isFinishing));

        // Restarting the pay screen must reload the address list so the new address appears.
        payCtl.restart().start().resume();
        ListView addresses = pay.findViewById(R.id.lv_address);
        assertTrue(waitUntil(() -> screen(pay).contains("李四")));
        row(addresses, "李四").findViewById(R.id.rl_address_item).performClick();
        assertEquals("李四", ((TextView) pay.findViewById(R.id.tv_consignee)).getText().toString());
        // post is used directly because this endpoint answers a JSON array, which api would fail
        // to parse as an object.
        JSONArray saved = new JSONArray(post("/mobile/order/findUserAddressList.html"));
        assertEquals(2, saved.length());
        // The new address comes second in the saved list, and the detail "3楼" is the end of its
        // address_address.
        assertTrue(saved.getJSONObject(1).getString("address_address").endsWith("3楼"));
    }

    @Test
    public void paidOrderGoesToTheAddressPickedOnThePayScreen() throws Exception {
        login(BUYER);
        // Seeds a second address through the API so the pay screen's address list has a row to
        // pick.
        api("/mobile/user/addAddress.html", "json_model", "{\"address_name\":\"李四\",\"address_phone\":\"13900000009\",\"address_address\":\"文二路8号\"}");
        DaiFuKuanSubmitActivity pay = payScreen(meTab(), "日常保洁2小时");
        pay.findViewById(R.id.rl_address).performClick();
        assertTrue(waitUntil(() -> screen(pay).contains("李四")));
        row(pay.findViewById(R.id.lv_address), "李四").findViewById(R.id.rl_address_item).performClick();
        pay.onStart();   // back on the pay screen from another one, such as the add-address screen
        settle();
        assertEquals("李四", ((TextView) pay.findViewById(R.id.tv_consignee)).getText().toString());
        payByWallet(pay, "123456");
        assertTrue(waitUntil(pay::isFinishing));
        // The order paid on the pay screen must carry the picked address, not the one shown first.
        assertEquals("文二路8号", order("O1001").getString("address_address"));
    }

    @Test
    public void redPacketLowersThePayment() throws Exception {
        login(BUYER);
        DaiFuKuanSubmitActivity pay = payScreen(meTab(), "日常保洁2小时");
        // "2个可用" shows the buyer has two red packets before one is used.
        assertTrue(waitUntil(() -> screen(pay).contains("2个可用")));
        pay.findViewById(R.id.rl_redpacket).performClick();
        ListView packets = topWindow().findViewById(R.id.lv_list);
        assertTrue(waitUntil(() -> packets.getChildCount() > 0));
        row(packets, "家政红包").performClick();
        // Advances the main looper's clock by 600 ms so the delayed work after the packet tap runs
        // before the total is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The 70.00 total minus the 10.00 packet gives 60.00.
        assertEquals("60.00", total(pay));
        payByWallet(pay, "123456");
        assertTrue(waitUntil(pay::isFinishing));
        JSONObject paid = api("/mobile/order/findFuWuListByUid.html").getJSONArray("list_fuwu").getJSONObject(0).getJSONObject("order");
        assertEquals(60.0, paid.getDouble("pay_money"), 0.001);
        assertEquals(10.0, paid.getDouble("redpacket_money"), 0.001);
        // One packet is used, so one of the two remains; 500 − 60 leaves 440 in the wallet.
        assertEquals(1, api("/mobile/redpacket/findRedPacketListByUserId.html").getJSONArray("data").length());
        assertEquals(440.0, wallet(), 0.001);
    }

    @Test
    public void listsShowAllUnpaidAndInServiceOrders() {
        login(BUYER);
        MainActivity main = meTab();
        main.findViewById(R.id.rl_order_all).performClick();
        AllOrderListActivity all = next(main, AllOrderListActivity.class);
        // Waits for both an in-service order and a refund row (取消退款) to be shown, so all three
        // orders are loaded.
        assertTrue(waitUntil(() -> screen(all).contains("全屋深度清洁") && screen(all).contains("取消退款")));
        ListView rows = all.findViewById(R.id.lv_tab3_shouhou);
        assertEquals(3, rows.getAdapter().getCount());
        // Finds the rows for order_status 0 and 2 by reading the adapter's items; if either status
        // is absent the index stays −1.
        int unpaidRow = -1, inServiceRow = -1;
        for (int i = 0; i < 3; i++) {
            int status = ((OrderResult) rows.getAdapter().getItem(i)).getOrder().getOrder_status();
            if (status == 0) unpaidRow = i;
            if (status == 2) inServiceRow = i;
        }
        // an in-service order's row, scrolled away and reused for the unpaid order, offers no button of it
        View reused = rows.getAdapter().getView(unpaidRow, rows.getAdapter().getView(inServiceRow, null, rows), rows);
        assertEquals(View.GONE, reused.findViewById(R.id.tv_pay).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.tv_close).getVisibility());
        main.findViewById(R.id.rl_order_daifu).performClick();
        DaiFuKuanOrderListActivity unpaid = next(main, DaiFuKuanOrderListActivity.class);
        assertTrue(waitUntil(() -> screen(unpaid).contains("日常保洁2小时")));
        // Unpaid and in-service lists must each hold only their own kind of order.
        assertFalse(screen(unpaid).contains("全屋深度清洁"));
        main.findViewById(R.id.rl_order_fuwu).performClick();
        FuWuOrderListActivity fuwu = next(main, FuWuOrderListActivity.class);
        assertTrue(waitUntil(() -> screen(fuwu).contains("全屋深度清洁")));
        assertFalse(screen(fuwu).contains("日常保洁2小时"));
    }

    @Test
    public void closeUnpaidOrder() throws Exception {
        login(BUYER);
        MainActivity main = meTab();
        main.findViewById(R.id.rl_order_daifu).performClick();
        DaiFuKuanOrderListActivity list = next(main, DaiFuKuanOrderListActivity.class);
        assertTrue(waitUntil(() -> screen(list).contains("日常保洁2小时")));
        list.findViewById(R.id.tv_close).performClick();
        // Confirms the custom dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        assertTrue(waitUntil(() -> !screen(list).contains("日常保洁2小时")));
        // The server must drop the closed order from list_daifu; the check is retried until it is
        // empty.
        assertTrue(waitUntil(() -> api("/mobile/order/findDaiFuKuanListByUid.html").optJSONArray("list_daifu").length() == 0));
    }

    @Test
    public void finishServiceOpensTheReview() throws Exception {
        login(BUYER);
        MainActivity main = meTab();
        main.findViewById(R.id.rl_order_fuwu).performClick();
        FuWuOrderListActivity list = next(main, FuWuOrderListActivity.class);
        assertTrue(waitUntil(() -> screen(list).contains("全屋深度清洁")));
        // On the in-service list tv_pay finishes the service once the dialog is confirmed, and the
        // review screen then starts.
        list.findViewById(R.id.tv_pay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        waitForNext(list, OrderPingJiaActivity.class);
        // Finishing turns O1002's order_status to 3.
        assertEquals(3, order("O1002").getInt("order_status"));
        // a second tap on the finished order's row: the server refuses and no review opens
        list.findViewById(R.id.tv_pay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        assertTrue(waitUntil(() -> "该订单不在服务中".equals(ShadowToast.getTextOfLatestToast())));
        settle();
        // No activity is started for the refused second finish.
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void askForRefund() throws Exception {
        login(BUYER);
        MainActivity main = meTab();
        main.findViewById(R.id.rl_order_fuwu).performClick();
        FuWuOrderListActivity list = next(main, FuWuOrderListActivity.class);
        assertTrue(waitUntil(() -> screen(list).contains("全屋深度清洁")));
        // On the in-service list tv_close opens the refund screen, which shows the paid amount
        // 220.00.
        list.findViewById(R.id.tv_close).performClick();
        OrderTuiKuanActivity refund = next(list, OrderTuiKuanActivity.class);
        assertTrue(screen(refund).contains("220.00"));
        ((EditText) refund.findViewById(R.id.et_reason)).setText("时间改了");
        refund.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(refund::isFinishing));
        // A submitted refund request sets O1002's order_status to 5.
        assertEquals(5, order("O1002").getInt("order_status"));
    }

    @Test
    public void cancelRefund() throws Exception {
        login(BUYER);
        MainActivity main = meTab();
        main.findViewById(R.id.rl_order_all).performClick();
        AllOrderListActivity all = next(main, AllOrderListActivity.class);
        assertTrue(waitUntil(() -> screen(all).contains("取消退款")));
        ListView orders = all.findViewById(R.id.lv_tab3_shouhou);
        // On the all-orders list the row showing 取消退款 carries the cancel action on its tv_pay
        // button.
        row(orders, "取消退款").findViewById(R.id.tv_pay).performClick();
        assertTrue(waitUntil(() -> !screen(all).contains("取消退款")));
        // Cancelling returns O1003 to order_status 2.
        assertEquals(2, order("O1003").getInt("order_status"));
        // Both orders in service offer 退款 again.
        assertEquals(3, screen(all).split("\n退款\n", -1).length);
    }

    @Test
    public void orderDetailFromTheListAndFromTheStoresRefunds() {
        login(BUYER);
        MainActivity main = meTab();
        main.findViewById(R.id.rl_order_fuwu).performClick();
        FuWuOrderListActivity list = next(main, FuWuOrderListActivity.class);
        assertTrue(waitUntil(() -> screen(list).contains("全屋深度清洁")));
        ListView products = list.findViewById(R.id.lv_cart_product_daifu);
        // Clicks the first product row of the in-service list, which opens that order's detail.
        products.performItemClick(products.getChildAt(0), 0, 0);
        OrderDetailActivity detail = next(list, OrderDetailActivity.class);
        assertTrue(screen(detail).contains("O1002") && screen(detail).contains("周末上门") && screen(detail).contains("李师傅家政"));

        // Logs in as a second account to reach the merchant's back office and its refund list.
        login("13800000002");
        Activity back = Robolectric.buildActivity(MerchantBackActivity.class).setup().get();
        back.findViewById(R.id.ll_order_tuikuan_count).performClick();
        OrderTuiKuanListActivity refunds = next(back, OrderTuiKuanListActivity.class);
        // Either the order number or the refund reason is enough to know the refund list has
        // loaded.
        assertTrue(waitUntil(() -> screen(refunds).contains("O1003") || screen(refunds).contains("临时有事")));
        ListView refunded = refunds.findViewById(R.id.lv_cart_product);
        refunded.performItemClick(refunded.getChildAt(0), 0, 0);
        OrderDetailActivity refundDetail = next(refunds, OrderDetailActivity.class);
        assertTrue(screen(refundDetail).contains("O1003"));
    }

    @Test
    public void reviewWithStarsTextAndPhotoOnTheRightProduct() throws Exception {
        login(BUYER);
        // Builds and pays a two-product order through the API, then finishes its service, so the
        // review screen has one row per product.
        String number = api("/mobile/order/addOrder.html", "json_model",
                "{\"product_list\":[{\"store_id\":1,\"product_id\":1,\"product_num\":1},{\"store_id\":1,\"product_id\":2,\"product_num\":1}]}")
                .getString("order_number");
        api("/mobile/order/payOrder.html", "pay_type", "2", "order_number", number, "pay_way", "wallet", "redPacketMap", "{}",
                "userAddress", "{\"address_name\":\"王小明\",\"address_phone\":\"13800000001\",\"address_address\":\"文三路100号\"}");
        api("/mobile/order/finishFuWu.html", "order_number", number);
        // Writes a three-byte file under DCIM so the image picker has an entry to select.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/room.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[]{1, 2, 3});

        MainActivity main = meTab();
        main.findViewById(R.id.rl_order_all).performClick();
        AllOrderListActivity all = next(main, AllOrderListActivity.class);
        assertTrue(waitUntil(() -> screen(all).contains("评价")));
        row(all.findViewById(R.id.lv_tab3_shouhou), "评价").findViewById(R.id.tv_pay).performClick();
        OrderPingJiaActivity review = next(all, OrderPingJiaActivity.class);
        ListView rows = review.findViewById(R.id.lv_list);
        View first = row(rows, "日常保洁2小时"), second = row(rows, "全屋深度清洁");
        // Tapping the third star on the first product should store product_stars 3 for product 1.
        first.findViewById(R.id.pro_start3).performClick();
        ((EditText) second.findViewById(R.id.et_content)).setText("很干净");
        second.findViewById(R.id.upload_img).performClick();
        // Captures the picker intent the review screen started for a result, then runs the picker
        // with that intent.
        Intent pick = shadowOf(review).getNextStartedActivityForResult().intent;
        ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class, pick).setup().get();
        ListView pictures = findList(picker.getWindow().getDecorView());
        pictures.performItemClick(null, 0, 0);
        // Hands the picker's result back to the review screen as the selection.
        shadowOf(review).receiveResult(pick, ImagePicker.RESULT_CODE_ITEMS, shadowOf(picker).getResultIntent());
        // The photo must land only in the row whose upload button was pressed, not in the first
        // one.
        assertEquals(0, ((LinearLayout) first.findViewById(R.id.ll_photo)).getChildCount());
        assertEquals(1, ((LinearLayout) second.findViewById(R.id.ll_photo)).getChildCount());

        review.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(review::isFinishing));
        JSONObject stars = api("/mobile/product/findProductCommentsList.html", "product_id", "1").getJSONArray("data").getJSONObject(0);
        assertEquals(3, stars.getInt("product_stars"));
        JSONObject text = api("/mobile/product/findProductCommentsList.html", "product_id", "2").getJSONArray("data").getJSONObject(0);
        assertEquals("很干净", text.getString("content"));
        // After the review is submitted the server reports order_status 1 for this order.
        assertEquals(1, order(number).getInt("order_status"));
    }

    // ---- helpers ----

    /** Logs in through the login screen. */
    static void login(String phone) {
        // The login screen must finish before the test goes on; the password is "123456" for every
        // account used here.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(waitUntil(login::isFinishing));
    }

    /** The tabs on "我的", once the wallet has been read. */
    static MainActivity meTab() {
        // A new MainActivity is built on each call.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        TextView money = main.findViewById(R.id.tv_wallet_money);
        // The wallet amount contains a decimal point once it has loaded, and the test waits for
        // that.
        assertTrue(waitUntil(() -> money.getText().toString().contains(".")));
        return main;
    }

    /** 我的 → 待付款 → the order with the product → 去付款, once its orders are shown. */
    private static DaiFuKuanSubmitActivity payScreen(MainActivity main, String product) {
        // Opens the unpaid list and finds the row by product name among the rows now laid out.
        main.findViewById(R.id.rl_order_daifu).performClick();
        DaiFuKuanOrderListActivity list = next(main, DaiFuKuanOrderListActivity.class);
        assertTrue(waitUntil(() -> screen(list).contains(product)));
        row(list.findViewById(R.id.lv_tab3_daifu), product).findViewById(R.id.tv_pay).performClick();
        DaiFuKuanSubmitActivity pay = next(list, DaiFuKuanSubmitActivity.class);
        // The pay screen is ready once its total is no longer 0.00 and the default consignee's
        // name is shown.
        assertTrue(waitUntil(() -> !total(pay).equals("0.00") && screen(pay).contains("王小明")));
        return pay;
    }

    /** 提交订单 → 钱包支付 (preselected) → 确认支付 → the six digits on the pad. */
    private static void payByWallet(DaiFuKuanSubmitActivity pay, String pin) {
        // Submitting opens the payment popup; its confirm button then opens the PIN pad as a new
        // top window.
        pay.findViewById(R.id.tv_submit).performClick();
        topWindow().findViewById(R.id.btn_submit).performClick();
        View pad = topWindow();
        for (char c : pin.toCharArray()) {
            // Each digit maps to a view id "rl_" plus the digit, looked up by name in the app's
            // package.
            pad.findViewById(pay.getResources().getIdentifier("rl_" + c, "id", pay.getPackageName())).performClick();
        }
    }

    /** 实付 in the bar beside 提交订单 (the store rows have a tv_total_money too). */
    private static String total(DaiFuKuanSubmitActivity pay) {
        // findViewById on the bar searches only the bar's subtree, so the store rows' views of the
        // same id are skipped.
        View bar = (View) pay.findViewById(R.id.tv_submit).getParent();
        return ((TextView) bar.findViewById(R.id.tv_total_money)).getText().toString();
    }

    static String screen(Activity activity) {
        // Reads all text under the activity's decor view.
        return texts(activity.getWindow().getDecorView());
    }

    /** The row of a list showing the text. */
    static View row(ListView list, String text) {
        // Only children currently laid out are searched, so a row scrolled out of view is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The error message includes the whole list's text to show what was on screen.
        throw new AssertionError("no row with " + text + " in " + texts(list));
    }

    /**
     * Depth-first search in child order that returns the first ListView found, or null if the tree
     * has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) view).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** The next activity the given one started, once it has started it. */
    static <T extends Activity> T waitForNext(Activity from, Class<T> type) {
        // peekNextStartedActivity leaves the intent in place so next can still read it.
        assertTrue(waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null));
        return next(from, type);
    }

    /** The window shown last (a popup over the screen). */
    static View topWindow() {
        try {
            // Reads WindowManagerGlobal's private list of attached root views via reflection; the
            // last entry is the window added most recently.
            Object global = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
            List<View> views = ReflectionHelpers.getField(global, "mViews");
            // An empty list throws here, so a popup must already be shown.
            return views.get(views.size() - 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's order as the server holds it now. */
    private static JSONObject order(String number) throws Exception {
        // Scans list_all for the order number and returns its inner "order" object; a missing
        // number fails the test.
        JSONArray all = api("/mobile/order/findAllOrderListByUid.html").getJSONArray("list_all");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getJSONObject("order").getString("order_number").equals(number)) {
                return all.getJSONObject(i).getJSONObject("order");
            }
        }
        throw new AssertionError("no order " + number);
    }

    static double wallet() throws Exception {
        // Reads the balance from the wallet endpoint.
        return api("/mobile/user/findUserWallet.html").getJSONObject("wallet").getDouble("wallet_money");
    }

    static JSONObject api(String path, String... params) {
        try {
            // A body that is not a JSON object raises JSONException, which is rethrown unchecked.
            return new JSONObject(post(path, params));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** POSTs the form (with the session key) to the backend and answers the body. */
    static String post(String path, String... params) {
        try {
            // The form always starts with the current Constant.key; only the values after it are
            // URL-encoded, not the key or the names.
            StringBuilder form = new StringBuilder("key=" + Constant.key);
            // params come in name/value pairs; an odd count throws on params[i + 1].
            for (int i = 0; i < params.length; i += 2) {
                form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            // Constant.SERVER_HOST supplies the backend base, and the path is appended to it.
            HttpURLConnection c = (HttpURLConnection) new URL(Constant.SERVER_HOST + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) {
                o.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // An HTTP error status makes getInputStream throw IOException, which ends up as
            // IllegalStateException.
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
