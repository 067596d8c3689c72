/*
 * Robolectric tests that drive the account screens the way a user would: they click views, type
 * into fields and tap the code keypad, then check the results in toasts, screen texts, the login
 * stored through DBManager, the User instance and Constant.key, which the tests treat as "-1"
 * while logged out. SMS codes are read from Backend.smsCode, so a test can enter the right code
 * or, through wrong(), one that is sure to fail. The call helper asks the server directly as
 * another device would, which confirms what the server now holds apart from the app's own state.
 * assertTheNextStartLogsIn clears the in-memory login to act out a restart, leaving only the
 * stored login.
 */
package com.belranor.ling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.activity.set.ChangePhoneSms2Activity;
import com.belranor.ling.activity.set.ChangePhoneSmsActivity;
import com.belranor.ling.activity.set.SetPassword2Activity;
import com.belranor.ling.activity.set.SetPasswordActivity;
import com.belranor.ling.activity.set.UserSetActivity;
import com.belranor.ling.activity.user.UserFindPwdActivity;
import com.belranor.ling.activity.user.UserSetPwdActivity;
import com.belranor.ling.activity.user.login.LoginActivity;
import com.belranor.ling.activity.user.login.LoginBySms2Activity;
import com.belranor.ling.activity.user.login.LoginBySmsActivity;
import com.belranor.ling.activity.user.login.RegisterSendSmsActivity;
import com.belranor.ling.activity.user.login.RegisterSetPwdActivity;
import com.belranor.ling.database.DBManager;
import com.belranor.ling.model.User;
import com.belranor.ling.utils.Constant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLEncoder;

import backend.Backend;
import cn.jpush.im.android.api.JMessageClient;

/** Logging in, registering, passwords, phone change, logging out and back in. */
public class AccountTest extends AppTest {

    /**
     * The buyer account the tests log in with, using password "123456"; the server knows it by the
     * nick 小王 and the invite code WANG01.
     */
    static final String BUYER = "13800000001";

    @Test
    public void passwordLoginFromTheMeTabShowsTheHeaderAndKeepsTheLogin() {
        MainActivity main = meTab();
        assertEquals("登录/注册", text(main, R.id.me_name));
        main.findViewById(R.id.me_name).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        type(login, R.id.login_phone, BUYER);
        type(login, R.id.login_pwd, "123456");
        login.findViewById(R.id.btn_login).performClick();
        // The reply arrives asynchronously, so both signs are awaited together: the login screen
        // closes and the Me header shows the nick.
        assertTrue(waitUntil(() -> login.isFinishing() && "小王".equals(text(main, R.id.me_name))));
        assertEquals("邀请码 WANG01", text(main, R.id.tv_my_code));
        assertEquals(BUYER, new DBManager(app()).queryLogin().getPhone());
        // The JMessage login finishes later than the app login, so it gets its own wait.
        assertTrue(waitUntil(() -> JMessageClient.getMyInfo() != null));
        assertEquals("ling1", JMessageClient.getMyInfo().getUserName());
    }

    @Test
    public void loginRefusesEmptyFieldsAWrongPasswordAndTheCancelledQq() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_phone, BUYER);
        // The password field is left empty, and the assert that follows requires that no toast
        // appears.
        login.findViewById(R.id.btn_login).performClick();
        settle();
        assertNull(ShadowToast.getLatestToast());
        // The cancelled QQ login must also leave this screen open and the key at "-1", as the last
        // asserts check.
        login.findViewById(R.id.img_qq).performClick();
        settle();

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(again, R.id.login_phone, BUYER);
        type(again, R.id.login_pwd, "654321");
        again.findViewById(R.id.btn_login).performClick();
        assertTrue(waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(login.isFinishing() || again.isFinishing());
        // None of the three attempts may have logged in.
        assertEquals("-1", Constant.key);
    }

    @Test
    public void smsLoginTakesOnlyTheSentCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_login_sms).performClick();
        LoginBySmsActivity sms = next(login, LoginBySmsActivity.class);
        sms.findViewById(R.id.btn_reg).performClick();
        // The empty phone number is rejected at once, so the toast is checked without waiting.
        assertEquals("请输入有效的手机号", ShadowToast.getTextOfLatestToast());
        type(sms, R.id.et_phone, BUYER);
        sms.findViewById(R.id.btn_reg).performClick();
        // The code screen starts only after the send request returns, hence the wait for the next
        // started activity.
        assertTrue(waitUntil(() -> shadowOf(sms).peekNextStartedActivity() != null));
        LoginBySms2Activity codes = next(sms, LoginBySms2Activity.class);
        keyIn(codes, wrong(Backend.smsCode(BUYER)));
        assertTrue(waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        // The four "d" taps delete the wrong code keyed in before, so only the real code is left.
        keyIn(codes, "dddd" + Backend.smsCode(BUYER));
        // A correct code closes all three screens of the SMS login.
        assertTrue(waitUntil(() -> codes.isFinishing() && login.isFinishing() && sms.isFinishing()));
        assertTrue(waitUntil(() -> "小王".equals(User.getInstance().getNick()) && !"-1".equals(Constant.key)));
    }

    @Test
    public void theNextStartLogsInFromAStoredSmsLogin() {
        LoginBySmsActivity sms = Robolectric.buildActivity(LoginBySmsActivity.class).setup().get();
        type(sms, R.id.et_phone, BUYER);
        sms.findViewById(R.id.btn_reg).performClick();
        assertTrue(waitUntil(() -> shadowOf(sms).peekNextStartedActivity() != null));
        // Prefixing "" turns the int code into the text that keyIn taps out.
        keyIn(next(sms, LoginBySms2Activity.class), "" + Backend.smsCode(BUYER));
        // The SMS login must also be stored, because the restart check below depends on it.
        assertTrue(waitUntil(() -> BUYER.equals(new DBManager(app()).queryLogin().getPhone())));
        assertTheNextStartLogsIn();
    }

    @Test
    public void registeringSetsThePasswordAndLogsIn() throws Exception {
        // A phone number the buyer does not use, so it registers as a new user.
        String phone = "13900001111";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_reg).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_phone, phone);
        login.findViewById(R.id.tv_reg).performClick();
        RegisterSendSmsActivity codes = next(login, RegisterSendSmsActivity.class);
        // The code screen opens right away, but a non-zero code shows that the server has actually
        // sent one.
        assertTrue(waitUntil(() -> Backend.smsCode(phone) != 0));
        keyIn(codes, wrong(Backend.smsCode(phone)));
        assertTrue(waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        keyIn(codes, "dddd" + Backend.smsCode(phone));
        assertTrue(waitUntil(() -> shadowOf(codes).peekNextStartedActivity() != null));
        RegisterSetPwdActivity pwd = next(codes, RegisterSetPwdActivity.class);
        // Opening the password screen has already closed the login and code screens.
        assertTrue(login.isFinishing() && codes.isFinishing());
        type(pwd, R.id.et_pwd, "abc123");
        type(pwd, R.id.et_pwd2, "abc123");
        pwd.findViewById(R.id.btn_reg).performClick();
        assertTrue(waitUntil(() -> pwd.isFinishing() && phone.equals(User.getInstance().getPhone()) && !"-1".equals(Constant.key)));
        // A direct server login with the new password proves that the registration stored it,
        // since code 1 means success.
        assertEquals(1, call("user/login", "phone", phone, "pwd", "abc123").getInt("code"));
    }

    @Test
    public void forgottenPasswordIsResetAfterTheSmsCheck() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget_pwd).performClick();
        UserFindPwdActivity find = next(login, UserFindPwdActivity.class);
        find.findViewById(R.id.tv_sendsms).performClick();
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        type(find, R.id.et_phone, BUYER);
        find.findViewById(R.id.tv_sendsms).performClick();
        assertTrue(waitUntil(() -> Backend.smsCode(BUYER) != 0));
        settle();
        type(find, R.id.et_mama, "12345678901");   // too long for a number
        find.findViewById(R.id.btn_reg).performClick();
        // This check runs without a request, so the toast is there straight after the tap.
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        idle(1100);
        // the reply brings no code: the server checks the typed one with the new password
        type(find, R.id.et_mama, wrong(Backend.smsCode(BUYER)));
        find.findViewById(R.id.btn_reg).performClick();
        // The wrong code still opens the password screen; the server rejects it only together with
        // the new password.
        UserSetPwdActivity refused = next(find, UserSetPwdActivity.class);
        type(refused, R.id.et_pwd, "newpass");
        type(refused, R.id.et_pwd2, "newpass");
        refused.findViewById(R.id.btn_reg).performClick();
        // The failure is shown as text in the screen's window, not as a toast, so the window's
        // texts are searched.
        assertTrue(waitUntil(() -> texts(refused.getWindow().getDecorView()).contains("修改失败")));
        // The refused reset must leave the old password in place on the server.
        assertEquals(-1, call("user/login", "phone", BUYER, "pwd", "newpass").getInt("code"));
        // The right code is typed into the find screen, which is still open behind the refused
        // password screen.
        type(find, R.id.et_mama, "" + Backend.smsCode(BUYER));
        idle(1100);
        find.findViewById(R.id.btn_reg).performClick();
        UserSetPwdActivity set = next(find, UserSetPwdActivity.class);
        type(set, R.id.et_pwd, "newpass");
        type(set, R.id.et_pwd2, "newpass");
        set.findViewById(R.id.btn_reg).performClick();
        assertTrue(waitUntil(set::isFinishing));
        assertEquals(1, call("user/login", "phone", BUYER, "pwd", "newpass").getInt("code"));
        // After the reset the old password no longer works.
        assertEquals(-1, call("user/login", "phone", BUYER, "pwd", "123456").getInt("code"));
    }

    @Test
    public void settingsChangeThePasswordAfterTheSmsCheck() throws Exception {
        MainActivity main = loggedInMeTab();
        UserSetActivity set = settings(main);
        // The settings screen masks the number as the first 3 and last 2 digits, "138******01".
        assertEquals("138******01", text(set, R.id.tv_phone));
        set.findViewById(R.id.rl_pwd).performClick();
        SetPasswordActivity check = next(set, SetPasswordActivity.class);
        // The check screen masks it differently, keeping the last 3 digits: "138*****001".
        assertEquals("138*****001", text(check, R.id.et_phone));
        check.findViewById(R.id.tv_sendsms).performClick();
        assertTrue(waitUntil(() -> Backend.smsCode(BUYER) != 0));
        settle();
        type(check, R.id.et_mama, "" + Backend.smsCode(BUYER));
        check.findViewById(R.id.btn_next).performClick();
        SetPassword2Activity pwd = next(check, SetPassword2Activity.class);
        type(pwd, R.id.et_pwd, "secret9");
        type(pwd, R.id.et_pwd2, "secret9");
        pwd.findViewById(R.id.btn_reg).performClick();
        assertTrue(waitUntil(pwd::isFinishing));
        assertEquals(1, call("user/login", "phone", BUYER, "pwd", "secret9").getInt("code"));
        // The stored login follows the new password, so the next start can log in with it.
        assertEquals("secret9", new DBManager(app()).queryLogin().getPassword());
    }

    @Test
    public void settingsChangeThePhoneAfterBothSmsChecks() throws Exception {
        String phone = "13900002222";
        MainActivity main = loggedInMeTab();
        UserSetActivity set = settings(main);
        set.findViewById(R.id.rl_change_phone).performClick();
        ChangePhoneSmsActivity old = next(set, ChangePhoneSmsActivity.class);
        // The old phone's check screen uses the same mask as the settings screen.
        assertEquals("138******01", text(old, R.id.et_phone));
        old.findViewById(R.id.tv_sendsms).performClick();
        assertTrue(waitUntil(() -> Backend.smsCode(BUYER) != 0));
        settle();
        type(old, R.id.et_mama, "" + Backend.smsCode(BUYER));
        old.findViewById(R.id.btn_next).performClick();
        ChangePhoneSms2Activity change = next(old, ChangePhoneSms2Activity.class);
        change.findViewById(R.id.tv_sendsms).performClick();
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        type(change, R.id.et_phone, phone);
        change.findViewById(R.id.tv_sendsms).performClick();
        assertTrue(waitUntil(() -> Backend.smsCode(phone) != 0));
        settle();
        type(change, R.id.et_mama, wrong(Backend.smsCode(phone)));
        change.findViewById(R.id.btn_reg).performClick();
        assertTrue(waitUntil(() -> texts(change.getWindow().getDecorView()).contains("更换失败")));
        // The failed change keeps the old phone number in memory.
        assertEquals(BUYER, User.getInstance().getPhone());
        idle(2100);
        type(change, R.id.et_mama, "" + Backend.smsCode(phone));
        change.findViewById(R.id.btn_reg).performClick();
        // The new number must be in memory before the server and the stored login are checked.
        assertTrue(waitUntil(() -> change.isFinishing() && phone.equals(User.getInstance().getPhone())));
        // The password is unchanged, so the new phone logs in with "123456".
        assertEquals(1, call("user/login", "phone", phone, "pwd", "123456").getInt("code"));
        assertTrue(waitUntil(() -> phone.equals(new DBManager(app()).queryLogin().getPhone())));
        // The restart must now log in with the stored new phone number.
        assertTheNextStartLogsIn();
    }

    @Test
    public void logoutForgetsTheStoredLoginSoTheNextStartStaysLoggedOut() {
        MainActivity main = loggedInMeTab();
        // Balances shown after login, which logging out must reset to "0".
        assertTrue(waitUntil(() -> "10.00".equals(text(main, R.id.tv_ling_money)) && "15.00".equals(text(main, R.id.tv_coupon_money))));
        UserSetActivity set = settings(main);
        assertEquals("退出", text(set, R.id.btn_login));
        set.findViewById(R.id.btn_login).performClick();
        // Confirms logout through the positive button of the dialog the exit button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        assertTrue(waitUntil(() -> set.isFinishing() && "-1".equals(Constant.key) && "登录/注册".equals(text(main, R.id.me_name))));
        assertEquals("0", text(main, R.id.tv_ling_money));
        assertEquals("0", text(main, R.id.tv_coupon_money));
        // Logging out clears the stored phone number, which is why the next start stays logged
        // out.
        assertNull(new DBManager(app()).queryLogin().getPhone());

        // A new MainActivity stands in for the next start and must come up logged out.
        MainActivity restarted = meTab();
        settle();
        assertEquals("-1", Constant.key);
        assertEquals("登录/注册", text(restarted, R.id.me_name));
    }

    @Test
    public void theNextStartLogsInFromTheStoredLogin() {
        loggedInMeTab();
        assertTheNextStartLogsIn();
    }

    // ---- helpers ----

    /** A new start of the app: nothing in memory, only the stored login; the Me tab shows the buyer logged in. */
    private static void assertTheNextStartLogsIn() {
        // Clears the in-memory login, the key and the User instance, so only the stored login can
        // log the buyer back in.
        Constant.key = "-1";
        User.setInstance(null);
        MainActivity restarted = meTab();
        assertTrue(waitUntil(() -> "小王".equals(text(restarted, R.id.me_name))));
        assertFalse("-1".equals(Constant.key));
    }

    private static MainActivity meTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the Me tab, and settle lets its pending work run before the tab's views are read.
        main.findViewById(R.id.tab_me).performClick();
        settle();
        return main;
    }

    /** Logs the buyer in through the login screen the Me tab opens. */
    private static MainActivity loggedInMeTab() {
        // Uses the same password login as the first test, then waits for the header, so callers
        // start out logged in.
        MainActivity main = meTab();
        main.findViewById(R.id.me_name).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        type(login, R.id.login_phone, BUYER);
        type(login, R.id.login_pwd, "123456");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(waitUntil(() -> "小王".equals(text(main, R.id.me_name))));
        settle();
        return main;
    }

    private static UserSetActivity settings(MainActivity main) {
        main.findViewById(R.id.rl_set).performClick();
        return next(main, UserSetActivity.class);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Taps the code keypad: "d" is the delete key. */
    static void keyIn(Activity a, String keys) {
        for (char k : keys.toCharArray()) {
            // The keypad's views are looked up by name at run time: '7' becomes "rl_7" and 'd'
            // becomes "rl_del".
            String name = k == 'd' ? "rl_del" : "rl_" + k;
            a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName())).performClick();
        }
    }

    /** A 4-digit code other than the given one. */
    static String wrong(int code) {
        // Steps down by one, but 1000 maps to 1001 so the result keeps 4 digits: 4821 gives
        // "4820", and 1000 gives "1001" instead of 999.
        return "" + (code == 1000 ? 1001 : code - 1);
    }

    static void idle(long ms) {
        // The wait is measured on the wall clock, and waitUntil's condition turns true once ms
        // have passed.
        long end = System.currentTimeMillis() + ms;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Asks the backend directly (form params), as another device would. */
    static JSONObject call(String path, String... kv) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int k = 0; k < kv.length; k += 2) {
            // Pairs kv as key, value: ("phone", "x", "pwd", "y") gives "?phone=x&pwd=y"; only the
            // values are URL-encoded, and kv must have an even length.
            q.append(k == 0 ? "?" : "&").append(kv[k]).append('=').append(URLEncoder.encode(kv[k + 1], "UTF-8"));
        }
        // The same URL form the app posts to, e.g. SERVER_HOST + "/mobile/user/login.html?...".
        URL url = new URL(Constant.SERVER_HOST + "/mobile/" + path + ".html" + q);
        // The reply body is read as UTF-8 and parsed as the server's JSON, whose "code" the tests
        // compare.
        return new JSONObject(new String(url.openStream().readAllBytes(), "UTF-8"));
    }
}
