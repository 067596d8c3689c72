/*
 * Robolectric tests of the main screen's Me tab and the pages it opens: wallet, coupon and order
 * figures, avatar upload, the customer service call, coupons, invites, the ling money page,
 * favourites, followed stores, footprints and the profile edit. Tests log in through the login
 * screen the Me tab opens, act on real activities, then check both the screen and the server,
 * which they read and write through AccountTest.call with name and value pairs. Constant.key
 * carries the app's login and me() reads the server with it, so a test that swaps the key restores
 * it before relying on the server again. The helpers at the end build rows from list adapters and
 * search view trees.
 */
package com.belranor.ling;

import static com.belranor.ling.AccountTest.call;
import static com.belranor.ling.AccountTest.text;
import static com.belranor.ling.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belranor.ling.activity.MenuPage.MenuActivity;
import com.belranor.ling.activity.main.AppShareActivity;
import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.activity.user.UserGuanZhuActivity;
import com.belranor.ling.activity.user.UserUpdateInfoActivity;
import com.belranor.ling.activity.user.UserZuJiActivity;
import com.belranor.ling.activity.user.collection.UserCollectionActivity;
import com.belranor.ling.activity.user.coupon.UserCouPonActivity;
import com.belranor.ling.activity.user.coupon.UserCouPonHelpActivity;
import com.belranor.ling.activity.user.invite.UserInviteListActivity;
import com.belranor.ling.activity.user.ling_money.LingMoneyManagerActivity;
import com.belranor.ling.activity.user.login.LoginActivity;
import com.belranor.ling.utils.Constant;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import cn.jpush.im.android.api.JMessageClient;

/** The Me tab's figures and its own pages. */
public class MeTabTest extends AppTest {

    @Test
    public void meTabShowsWalletLingMoneyCouponsAndOrderBadges() {
        MainActivity main = loggedInMeTab("13800000001");
        // All four figures are waited for in one condition, so it passes only once every one has
        // loaded.
        assertTrue(waitUntil(() -> "500.00".equals(text(main, R.id.tv_wallet_money)) && "10.00".equals(text(main, R.id.tv_ling_money))
                && "15.00".equals(text(main, R.id.tv_coupon_money)) && "1".equals(text(main, R.id.tv_order_daifu))));
        // A badge with a count of 1 is shown, not hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_order_daifu).getVisibility());
        assertEquals("1", text(main, R.id.tv_order_fuwu));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_order_fuwu).getVisibility());
    }

    @Test
    public void pickedAvatarIsUploadedAndBecomesTheChatAvatar() throws Exception {
        // A 20 by 20 PNG under DCIM on external storage, where the picker can list it as a picture
        // on the device.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/me.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity main = loggedInMeTab("13800000001");
        // with a login the server no longer knows, the avatar is refused and not shown as taken
        String key = Constant.key;
        // The expired key makes the server refuse the upload.
        Constant.key = "expired";
        pickAvatar(main);
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // failing on a null.
        assertTrue(waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("上传失败")));
        // A refused upload leaves the chat user without an avatar file.
        assertEquals(null, JMessageClient.getMyInfo().getAvatarFile());
        Constant.key = key;
        pickAvatar(main);
        // Waits until the upload indicator is hidden and the chat side has an avatar, so the
        // checks below see the finished upload.
        assertTrue(waitUntil(() -> main.findViewById(R.id.me_uploading).getVisibility() != View.VISIBLE
                && JMessageClient.getMyInfo().getAvatarFile() != null));
        // The chat avatar is the picked file itself; the server keeps its file name and serves a
        // file with the same byte count.
        assertEquals(picture, JMessageClient.getMyInfo().getAvatarFile());
        assertEquals("me.png", me().getString("touxiang"));
        assertEquals(picture.length(), new java.net.URL(Constant.SERVER_FILE_HOST + "me.png").openStream().readAllBytes().length);
    }

    /** Taps the avatar and picks the first picture on the device. */
    private static void pickAvatar(MainActivity main) {
        main.findViewById(R.id.me_touxiang).performClick();
        // The avatar tap starts the picker for a result; its recorded intent is used to build the
        // picker as the system would.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class, pick.intent).setup().get();
        // The first ListView in the picker's view tree, searched depth first.
        ListView files = find(picker.getWindow().getDecorView(), ListView.class);
        // Picks position 0; no row view is passed.
        files.performItemClick(null, 0, 0);
        // Hands the picker's result code and intent back to the Me tab as if the picker had
        // closed.
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void customerServiceIsCalledOnlyWithThePhonePermission() {
        // The Me tab without a login, so the test needs no server state.
        MainActivity main = meTab();
        main.findViewById(R.id.tv_kefu_phone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        // Without CALL_PHONE the confirmed dialog starts no call.
        assertNull(startedCall(main));

        // The permission is granted on the application before the second try.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.tv_kefu_phone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        // With the permission the call goes to the customer service number.
        assertEquals("tel:4000123456", startedCall(main).getDataString());
    }

    /** The phone call the activity started, skipping the permission request. */
    private static Intent startedCall(Activity a) {
        // Takes started intents one by one until a call, dropping any other intent queued before
        // it, such as a permission request; null when none is a call.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void couponsAreListedAndOneOpensItsCategory() {
        MainActivity main = loggedInMeTab("13800000001");
        main.findViewById(R.id.ll_coupon).performClick();
        UserCouPonActivity coupons = next(main, UserCouPonActivity.class);
        ListView list = coupons.findViewById(R.id.lv_list);
        // The buyer holds two coupons.
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        String rows = rows(list);
        // One coupon is limited to a category and the other is valid everywhere, as their rows
        // state.
        assertTrue(rows, rows.contains("家政红包家政服务") && rows.contains("限品类: 家政服务") && rows.contains("全场通用"));
        // The use button of the category-limited coupon opens the menu page for that category,
        // passed as type 2.
        row(list, "家政红包").findViewById(R.id.btn_use).performClick();
        Intent menu = shadowOf(coupons).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(2, menu.getIntExtra("type", 0));
        coupons.findViewById(R.id.tv_help).performClick();
        // The help page only has to show more than 20 characters of text.
        assertTrue(texts(next(coupons, UserCouPonHelpActivity.class).getWindow().getDecorView()).length() > 20);
    }

    @Test
    public void invitedUsersAreListedAndTheAppIsSharedWithMyCode() throws Exception {
        // The buyer (小王) entered the store owner's invite code on his own phone.
        String key = call("user/login", "phone", "13800000001", "pwd", "123456").getString("key");
        call("invite/addUserInviteMa", "key", key, "invite_code", "LI0002");
        // The store owner, whose invite code LI0002 the buyer entered.
        MainActivity main = loggedInMeTab("13800000002");
        main.findViewById(R.id.rl_invite).performClick();
        UserInviteListActivity invites = next(main, UserInviteListActivity.class);
        ListView list = invites.findViewById(R.id.lv_list);
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        String rows = rows(list);
        // One invited user, shown with the reward that invite brought.
        assertTrue(rows, rows.contains("小王") && rows.contains("+5.00令币"));

        main.findViewById(R.id.ll_coupon).performClick();
        UserCouPonActivity coupons = next(main, UserCouPonActivity.class);
        coupons.findViewById(R.id.tv_share).performClick();
        AppShareActivity share = next(coupons, AppShareActivity.class);
        assertEquals("LI0002", text(share, R.id.tv_code));
        share.findViewById(R.id.btn_share).performClick();
        // The share button starts an intent wrapping the share intent in EXTRA_INTENT; its text
        // carries the owner's code.
        Intent sent = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("LI0002"));
    }

    @Test
    public void lingMoneyGrowsWhenTheInvitersCodeIsEntered() throws Exception {
        MainActivity main = loggedInMeTab("13800000001");
        main.findViewById(R.id.ll_ling_money).performClick();
        LingMoneyManagerActivity ling = next(main, LingMoneyManagerActivity.class);
        // The invite panel is shown while no inviter code has been entered.
        assertTrue(waitUntil(() -> "10.00".equals(text(ling, R.id.tv_money))
                && ling.findViewById(R.id.ll_invite).getVisibility() == View.VISIBLE));
        type(ling, R.id.et_ma, "WANG01");
        ling.findViewById(R.id.btn_submit).performClick();
        // The buyer's own code is refused with a toast.
        assertEquals("不能填写自己的邀请码", ShadowToast.getTextOfLatestToast());
        type(ling, R.id.et_ma, "LI0002");
        ling.findViewById(R.id.btn_submit).performClick();
        // 10.00 plus the 5.00 reward gives 15.00, and the invite panel is then hidden.
        assertTrue(waitUntil(() -> "15.00".equals(text(ling, R.id.tv_money))));
        assertEquals(View.GONE, ling.findViewById(R.id.ll_invite).getVisibility());
        assertEquals("LI0002", me().getString("invite_code"));
    }

    @Test
    public void favouritesFollowedStoresAndFootprintsAreListed() throws Exception {
        // Sets up through the server as the buyer: one favourite product, one followed store and
        // three product visits in store 1.
        String key = call("user/login", "phone", "13800000001", "pwd", "123456").getString("key");
        call("product/favorProduct", "key", key, "product_id", "2");
        call("store/guanzhuStore", "key", key, "store_id", "2");
        // Product 1 is visited twice, so the footprints below hold two rows, not three.
        for (String p : new String[]{"1", "4", "1"}) {
            call("store/addProductTraffic", "key", key, "store_id", "1", "product_id", p);
        }
        MainActivity main = loggedInMeTab("13800000001");

        main.findViewById(R.id.ll_collection).performClick();
        ListView favours = next(main, UserCollectionActivity.class).findViewById(R.id.lv_list);
        assertTrue(waitUntil(() -> favours.getAdapter().getCount() == 1));
        assertTrue(rows(favours).contains("全屋深度清洁"));

        main.findViewById(R.id.ll_guanzhu).performClick();
        ListView stores = next(main, UserGuanZhuActivity.class).findViewById(R.id.lv_list);
        assertTrue(waitUntil(() -> stores.getAdapter().getCount() == 1));
        assertTrue(rows(stores).contains("安心装饰"));

        main.findViewById(R.id.ll_zuji).performClick();
        ListView seen = next(main, UserZuJiActivity.class).findViewById(R.id.lv_list);
        assertTrue(waitUntil(() -> seen.getAdapter().getCount() == 2));
        String rows = rows(seen);
        // Footprint order: the joined row text must hold one product's name before the other's.
        assertTrue(rows, rows.indexOf("日常保洁2小时") >= 0 && rows.indexOf("日常保洁2小时") < rows.indexOf("全屋装修设计"));
    }

    @Test
    public void profileEditIsSavedAndShownInTheHeader() throws Exception {
        MainActivity main = loggedInMeTab("13800000001");
        main.findViewById(R.id.rl_update_info).performClick();
        UserUpdateInfoActivity edit = next(main, UserUpdateInfoActivity.class);
        assertEquals("wang@example.com", text(edit, R.id.et_email));
        // A nick of a single space is refused like an empty one.
        type(edit, R.id.et_nick, " ");
        edit.findViewById(R.id.btn_submit).performClick();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_nick, "王小明");
        type(edit, R.id.et_email, "xm@example.com");
        // The server stores this choice as gender 2.
        edit.findViewById(R.id.rb_woman).performClick();
        edit.findViewById(R.id.btn_submit).performClick();
        // A valid submit closes the edit page at once; the header and server are checked by
        // waiting afterwards.
        assertTrue(edit.isFinishing());
        assertTrue(waitUntil(() -> "王小明".equals(text(main, R.id.me_name))));
        // The lambda cannot throw the checked exception of me(), so it is rethrown unchecked.
        assertTrue(waitUntil(() -> {
            try {
                return "王小明".equals(me().getString("nick"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        assertEquals("xm@example.com", me().getString("email"));
        assertEquals(2, me().getInt("gender"));
    }

    // ---- helpers ----

    private static MainActivity meTab() {
        // Builds the main screen and switches to the Me tab, with or without a login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        settle();
        return main;
    }

    /** The Me tab after logging in through the login screen it opens. */
    private static MainActivity loggedInMeTab(String phone) {
        MainActivity main = meTab();
        // Tapping the name opens the login screen while logged out.
        main.findViewById(R.id.me_name).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        type(login, R.id.login_phone, phone);
        type(login, R.id.login_pwd, "123456");
        login.findViewById(R.id.btn_login).performClick();
        // The header leaves its 登录/注册 text once the login has gone through.
        assertTrue(waitUntil(() -> !"登录/注册".equals(text(main, R.id.me_name))));
        settle();
        return main;
    }

    /** The logged-in user as the server holds it. */
    private static JSONObject me() throws Exception {
        // Reads with the app's current key, so it returns the user logged in to the app.
        return call("user/findUserByKey", "key", Constant.key).getJSONObject("data");
    }

    /** The texts of every row the list's adapter makes. */
    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter and its texts appended with no separator.
            s.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return s.toString();
    }

    private static View row(ListView list, String text) {
        // Returns the first row containing the text and fails the test when none does.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (texts(v).contains(text)) {
                return v;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        // The view itself is checked before its children, so the result is the first match in
        // depth-first order, or null when the tree holds none.
        if (type.isInstance(v)) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
