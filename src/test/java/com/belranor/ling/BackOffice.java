package com.belranor.ling;

import static com.belranor.ling.AppTest.next;
import static com.belranor.ling.AppTest.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.activity.store.MerchantBackActivity;
import com.belranor.ling.activity.user.login.LoginActivity;
import com.belranor.ling.utils.Constant;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;

import java.util.Locale;
import org.robolectric.android.controller.ActivityController;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Steps StoreAdsTest and GrabTest share: a store owner logs in from the "我的" page, opens the merchant
 * back office and taps one of its tiles; calls to the backend as the app makes them.
 */
final class BackOffice {
    /**
     * The main screen is built with every BackOffice, so login() and open() act on the same
     * instance.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    /** Logs in through the login screen the "我的" page opens (password 123456). */
    static BackOffice login(String phone) {
        BackOffice office = new BackOffice();
        MainActivity main = office.main.get();
        // the start-up check for a saved login ends (none here: the service answers "loginOut")
        assertTrue(waitUntil(() -> shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "loginOut".equals(intent.getAction()))));
        // While nobody is logged in, the back office row opens the login screen.
        main.findViewById(R.id.tab_me).performClick();
        main.findViewById(R.id.rl_merchant_back).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        // Paused and stopped as Android would while login covers it, so open() can bring it back
        // with restart.
        office.main.pause().stop();
        ((EditText) login.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishes once the server has accepted the login.
        assertTrue(waitUntil(login::isFinishing));
        // the 我的 page learns of the login from the service's broadcast and loads the balances
        assertTrue(waitUntil(() -> text(main, R.id.tv_back_addstore).equals("商家后台>>")
                && text(main, R.id.tv_wallet_money).contains(".") && text(main, R.id.tv_ling_money).contains(".")));
        return office;
    }

    /** Back on "我的" (wallet and ling money shown as the server holds them), into the back office, and a tap on one of its tiles. */
    MerchantBackActivity open(int tile) {
        // Two decimals with a dot whatever the default locale, as the page shows it; 10 becomes
        // "10.00".
        String wallet = money(call("user/findUserWallet").getAsJsonObject().getAsJsonObject("wallet").get("wallet_money").getAsDouble());
        String ling = money(call("wallet/findUserLingMoney").getAsJsonObject().getAsJsonObject("model").get("ling_money").getAsDouble());
        // Brings the page back to the front, as after returning from another screen.
        MainActivity page = main.restart().start().resume().get();
        assertTrue(waitUntil(() -> text(page, R.id.tv_wallet_money).equals(wallet) && text(page, R.id.tv_ling_money).equals(ling)));
        page.findViewById(R.id.rl_merchant_back).performClick();
        MerchantBackActivity back = next(page, MerchantBackActivity.class);
        // The store name appears only once the back office data has arrived, so the tile is tapped
        // on a loaded screen.
        assertTrue(waitUntil(() -> !text(back, R.id.tv_store_name).isEmpty()));
        back.findViewById(tile).performClick();
        return back;
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A call to the backend as the app makes it with the logged-in key; the answer parsed. */
    static JsonElement call(String path, String... kv) {
        // Uses the key of whoever the app has logged in; "-1" when nobody is.
        return post(Constant.key, path, kv);
    }

    /** The session key of another user, logged in elsewhere. */
    static String keyOf(String phone) {
        // An empty key, as a login call before any session has one.
        return post("", "user/login", "phone", phone, "pwd", "123456").getAsJsonObject().get("key").getAsString();
    }

    static JsonElement post(String key, String path, String... kv) {
        // The key always goes first; the rest are pairs of name and value, and an odd count
        // throws.
        FormBody.Builder form = new FormBody.Builder().add("key", key);
        for (int i = 0; i < kv.length; i += 2) form.add(kv[i], kv[i + 1]);
        Request request = new Request.Builder().url(Constant.SERVER_HOST + "/mobile/" + path + ".html").post(form.build()).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string());
        } catch (java.io.IOException e) {
            // A failed call ends the test rather than returning an empty answer.
            throw new AssertionError(e);
        }
    }
}
