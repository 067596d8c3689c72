/*
 * Robolectric tests of the buyer's wallet, reached from the Me tab: balance and records, and
 * setting, changing and SMS-resetting the pay password. They also cover withdrawing to a newly
 * added card within the balance, the withdrawal history and Alipay top-up. The tests share
 * OrderTest's login, api, meTab, screen, row and wallet helpers, and they read SMS codes from the
 * in-process backend classes. PayTask's paid answer is a static switch, so unpaidAgain turns it
 * off after every test.
 */
package com.belranor.ling;

import static com.belranor.ling.OrderTest.api;
import static com.belranor.ling.OrderTest.login;
import static com.belranor.ling.OrderTest.meTab;
import static com.belranor.ling.OrderTest.row;
import static com.belranor.ling.OrderTest.screen;
import static com.belranor.ling.OrderTest.wallet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.belranor.ling.activity.bandcard.UserBandCardAddActivity;
import com.belranor.ling.activity.bandcard.UserBandCardListActivity;
import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.activity.user.wallet.WalletChongZhiActivity;
import com.belranor.ling.activity.user.wallet.WalletManagerActivity;
import com.belranor.ling.activity.user.wallet.WalletSetPwdActivity;
import com.belranor.ling.activity.user.wallet.WalletTiXianActivity;
import com.belranor.ling.activity.user.wallet.WalletTiXianHistoryListActivity;
import com.belranor.ling.activity.user.wallet.WalletUpdatePwdActivity;
import com.belranor.ling.activity.user.wallet.WalletUpdatePwdPhone2Activity;
import com.belranor.ling.activity.user.wallet.WalletUpdatePwdPhoneActivity;
import com.belranor.ling.model.Wallet;
import com.belranor.ling.utils.MD5;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The wallet, from the Me tab's 我的钱包. */
public class WalletTest extends AppTest {

    /**
     * The seeded buyer, whose wallet starts at 500 with pay password 123456, as the balances and
     * old-password steps below check.
     */
    private static final String BUYER = "13800000001";

    @After
    public void unpaidAgain() {
        PayTask.answerPaid(false);
    }

    @Test
    public void seeBalanceAndRecords() {
        login(BUYER);
        // Paying order O1001 from the wallet takes 70.00, so the screen shows 430.00 and a [产品付款]
        // record of -70.00.
        api("/mobile/order/payOrder.html", "pay_type", "2", "order_number", "O1001", "pay_way", "wallet", "redPacketMap", "{}",
                "userAddress", "{\"address_name\":\"王小明\",\"address_phone\":\"13800000001\",\"address_address\":\"文三路100号\"}");
        WalletManagerActivity wallet = walletScreen(meTab());
        assertEquals("430.00", ((TextView) wallet.findViewById(R.id.tv_money)).getText().toString());
        assertTrue(waitUntil(() -> screen(wallet).contains("[产品付款]") && screen(wallet).contains("-70.00")));
    }

    @Test
    public void setPayPasswordFirstTimeAfterAMismatch() throws Exception {
        // A fresh account has no pay password, so the wallet entry opens the set-password screen.
        // A mismatched second entry sends the screen back to its first step, and the server stores
        // the MD5 of the matching digits.
        String phone = register();
        login(phone);
        MainActivity main = meTab();
        settle(); // the Me tab loads the wallet twice (onStart, setUserData): let both answer first
        main.findViewById(R.id.ll_wallet).performClick();
        WalletSetPwdActivity set = next(main, WalletSetPwdActivity.class);
        pad(set, "111111");
        pad(set, "222222");
        assertTrue(screen(set).contains("两次密码不一致"));
        assertEquals("第一次输入密码", ((TextView) set.findViewById(R.id.tv_again)).getText().toString());
        pad(set, "102030");
        assertEquals("第二次输入密码", ((TextView) set.findViewById(R.id.tv_again)).getText().toString());
        pad(set, "102030");
        assertTrue(waitUntil(set::isFinishing));
        assertEquals(MD5.GetMD5Code("102030"), payPassword());
        // The wallet entry now knows there is a pay password.
        main.findViewById(R.id.ll_wallet).performClick();
        next(main, WalletManagerActivity.class);
    }

    @Test
    public void changePayPasswordWithTheOldOne() throws Exception {
        login(BUYER);
        WalletManagerActivity wallet = walletScreen(meTab());
        WalletUpdatePwdActivity update = updateScreen(wallet);
        // A wrong old password is refused with a toast. After the change, a second screen accepts
        // 205070 as the old password and moves on to asking for the new one.
        pad(update, "654321");
        assertEquals("原密码不正确", ShadowToast.getTextOfLatestToast());
        pad(update, "123456");
        pad(update, "205070");
        pad(update, "205070");
        assertTrue(waitUntil(update::isFinishing));
        assertEquals(MD5.GetMD5Code("205070"), payPassword());
        // The new password is the old one at once, without reloading the wallet.
        WalletUpdatePwdActivity again = updateScreen(wallet);
        pad(again, "205070");
        assertEquals("第一次输入新密码", ((TextView) again.findViewById(R.id.tv_again)).getText().toString());
    }

    @Test
    public void resetPayPasswordBySms() throws Exception {
        login(BUYER);
        WalletUpdatePwdActivity update = updateScreen(walletScreen(meTab()));
        update.findViewById(R.id.tv_forget).performClick();
        WalletUpdatePwdPhoneActivity phone = next(update, WalletUpdatePwdPhoneActivity.class);
        assertEquals(BUYER, ((TextView) phone.findViewById(R.id.et_phone)).getText().toString());
        phone.findViewById(R.id.tv_sendsms).performClick();
        // The backend keeps sent codes in a static map keyed by phone, and the map is read here by
        // reflection.
        Map<String, Integer> inbox = ReflectionHelpers.getStaticField(Class.forName("backend.Api"), "sms");
        assertTrue(waitUntil(() -> inbox.containsKey(BUYER)));
        // Lets pending answers reach the screen before the code is typed.
        settle();
        ((EditText) phone.findViewById(R.id.et_mama)).setText(String.valueOf(inbox.get(BUYER)));
        phone.findViewById(R.id.btn_reg).performClick();
        WalletUpdatePwdPhone2Activity reset = next(phone, WalletUpdatePwdPhone2Activity.class);
        pad(reset, "305060");
        pad(reset, "305060");
        assertTrue(waitUntil(reset::isFinishing));
        assertEquals(MD5.GetMD5Code("305060"), payPassword());
        // The in-memory Wallet singleton holds the new digest too, not only the server.
        assertEquals(MD5.GetMD5Code("305060"), Wallet.getInstance().getPay_pwd());
    }

    @Test
    public void withdrawToANewCardButNotOverTheBalance() throws Exception {
        login(BUYER);
        WalletManagerActivity wallet = walletScreen(meTab());
        wallet.findViewById(R.id.ll_tixian).performClick();
        WalletTiXianActivity tixian = next(wallet, WalletTiXianActivity.class);
        assertTrue(waitUntil(() -> screen(tixian).contains("6222020200001234")));

        // The card list and add-card screens are started for a result. Each is built from its
        // recorded intent, and the results are fed back by hand in order: add-card to the list,
        // then the list to the withdrawal screen.
        tixian.findViewById(R.id.rl_number).performClick();
        ShadowActivity.IntentForResult toList = shadowOf(tixian).getNextStartedActivityForResult();
        UserBandCardListActivity cards = Robolectric.buildActivity(UserBandCardListActivity.class, toList.intent).setup().get();
        cards.findViewById(R.id.btn_add).performClick();
        ShadowActivity.IntentForResult toAdd = shadowOf(cards).getNextStartedActivityForResult();
        UserBandCardAddActivity add = Robolectric.buildActivity(UserBandCardAddActivity.class, toAdd.intent).setup().get();
        ((EditText) add.findViewById(R.id.et_real_name)).setText("王小明");
        ((EditText) add.findViewById(R.id.et_card_number)).setText("wang@example.com");
        add.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(add::isFinishing));
        shadowOf(cards).receiveResult(toAdd.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        ListView list = cards.findViewById(R.id.lv_list);
        // The list shows the existing card and the new one, and the new row is found by its text
        // rather than by its position.
        assertTrue(waitUntil(() -> list.getChildCount() == 2));
        int picked = list.indexOfChild(row(list, "wang@example.com"));
        list.performItemClick(list.getChildAt(picked), picked, 0);
        shadowOf(tixian).receiveResult(toList.intent, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        assertTrue(screen(tixian).contains("wang@example.com (王小明)"));

        EditText money = tixian.findViewById(R.id.et_money);
        // 600 against the 500.0 balance is refused with a toast naming the maximum. 100 goes
        // through and leaves 400.
        money.setText("600");
        tixian.findViewById(R.id.btn_submit).performClick();
        assertEquals("最多可以提现500.0元", ShadowToast.getTextOfLatestToast());
        money.setText("100");
        tixian.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(tixian::isFinishing));
        assertEquals(400.0, wallet(), 0.001);
        assertTrue(api("/mobile/wallet/findWalletTiXianHistoryList.html").getJSONArray("data").getJSONObject(0)
                .getString("order_name").contains("wang@example.com"));
    }

    @Test
    public void withdrawalHistory() {
        login(BUYER);
        // A withdrawal of 100 to card 1 is made through the API first, so the history shows it as
        // pending.
        api("/mobile/wallet/walletTixian.html", "money", "100", "card_id", "1");
        WalletManagerActivity wallet = walletScreen(meTab());
        wallet.findViewById(R.id.ll_tixian).performClick();
        WalletTiXianActivity tixian = next(wallet, WalletTiXianActivity.class);
        tixian.findViewById(R.id.tv_tixian_history).performClick();
        WalletTiXianHistoryListActivity history = next(tixian, WalletTiXianHistoryListActivity.class);
        assertTrue(waitUntil(() -> screen(history).contains("￥100.0") && screen(history).contains("提现申请中")));
    }

    @Test
    public void topUpIsAddedOnlyWhenAlipayPaid() throws Exception {
        // Without a paid answer the top-up fails and the balance stays at 500. Once PayTask
        // answers paid, the same 50 is added, giving 550, which the top-up screen also shows.
        login(BUYER);
        WalletManagerActivity wallet = walletScreen(meTab());
        wallet.findViewById(R.id.ll_chongzhi).performClick();
        WalletChongZhiActivity chongzhi = next(wallet, WalletChongZhiActivity.class);
        ((EditText) chongzhi.findViewById(R.id.et_money)).setText("50");
        chongzhi.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(() -> "充值失败".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(500.0, wallet(), 0.001);

        PayTask.answerPaid(true);
        chongzhi.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(() -> "充值成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(550.0, wallet(), 0.001);
        assertTrue(screen(chongzhi).contains("550.00"));
        wallet.onStart();   // back on the wallet screen
        assertEquals("550.00", ((TextView) wallet.findViewById(R.id.tv_money)).getText().toString());
    }

    // ---- helpers ----

    /** 我的 → 我的钱包 (the pay password is set). */
    private static WalletManagerActivity walletScreen(MainActivity main) {
        main.findViewById(R.id.ll_wallet).performClick();
        return next(main, WalletManagerActivity.class);
    }

    /** The wallet's menu → 修改支付密码. */
    private static WalletUpdatePwdActivity updateScreen(WalletManagerActivity wallet) {
        // The menu is opened first, then its first button is tapped.
        wallet.findViewById(R.id.img_more).performClick();
        wallet.findViewById(R.id.btn_menu1).performClick();
        return next(wallet, WalletUpdatePwdActivity.class);
    }

    /** Taps the digits on the screen's 6-digit pad. */
    private static void pad(Activity screen, String digits) {
        for (char c : digits.toCharArray()) {
            // Each digit maps to the view id rl_<digit>, looked up by name in the app's package,
            // so only the digits 0 to 9 have keys.
            screen.findViewById(screen.getResources().getIdentifier("rl_" + c, "id", screen.getPackageName())).performClick();
        }
    }

    private static String payPassword() throws Exception {
        // The stored pay password from the server, which holds the MD5 digest that the tests
        // compare against.
        return api("/mobile/user/findUserWallet.html").getJSONObject("wallet").getString("pay_pwd");
    }

    /** A new account (phone, SMS code, password 123456) made by the registration calls. */
    private static String register() throws Exception {
        String phone = "13800000099";
        api("/mobile/user/registerSendSms.html", "phone", phone);
        // The code sent to the phone is read straight from the backend and sent back with
        // register_new. The user_id it returns is needed by the password step.
        int rand = backend.Backend.smsCode(phone);
        int id = api("/mobile/user/register_new.html", "phone", phone, "rand", String.valueOf(rand)).getInt("user_id");
        api("/mobile/user/registerSetPwd.html", "phone", phone, "pwd", "123456", "user_id", String.valueOf(id));
        return phone;
    }
}
