/*
 * Walks a buyer account through opening a store under Robolectric. It covers choosing a route from
 * the Me tab, the GeTi form and its photos, activation, the QiYe company and boss forms with the
 * fee and review, and the company basics. Each test logs in through the real login screen, then
 * checks screen text and toasts along with backend state. Backend state is read through call, a
 * direct POST carrying the stored key. The static helpers are shared with BackOfficeTest and act
 * on Robolectric's shadows of activities, dialogs and the main looper.
 */
package com.belranor.ling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.belranor.ling.activity.certification.AddStoreActivity;
import com.belranor.ling.activity.certification.AddStoreShenHeActivity;
import com.belranor.ling.activity.certification.GeTiActivity;
import com.belranor.ling.activity.certification.GeTiActivity2;
import com.belranor.ling.activity.certification.QiYeActivity;
import com.belranor.ling.activity.certification.QiYeBasicActivity;
import com.belranor.ling.activity.certification.QiYeBossActivity;
import com.belranor.ling.activity.certification.QiYeCompanyActivity;
import com.belranor.ling.activity.certification.StorePriceActivity;
import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.activity.store.MerchantBackActivity;
import com.belranor.ling.activity.store.StoreActiveActivity;
import com.belranor.ling.activity.user.login.LoginActivity;
import com.belranor.ling.database.DBManager;
import com.belranor.ling.utils.Constant;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Opening a store — the personal or enterprise certification, its review, the activation. */
public class CertifyTest extends AppTest {

    /**
     * An account with no store. ID_NUMBER passes the form's identity check, while the same number
     * with another last character is rejected in personalFormChecksItsFields.
     */
    private static final String BUYER = "13800000001";
    private static final String ID_NUMBER = "11010519491231002X";

    @Test
    public void meTabChoosesPersonalOrEnterprise() {
        login(BUYER);
        MainActivity main = meTab("邀请码");
        main.findViewById(R.id.rl_addstore).performClick();
        // Tapping a route finishes the chooser before the next screen starts, so going back does
        // not return to it.
        AddStoreActivity chooser = next(main, AddStoreActivity.class);
        chooser.findViewById(R.id.rl_geti).performClick();
        assertTrue(chooser.isFinishing());
        next(chooser, GeTiActivity.class);

        // For a user without a store, the back-office row also leads to the chooser.
        main.findViewById(R.id.rl_merchant_back).performClick();
        chooser = next(main, AddStoreActivity.class);
        chooser.findViewById(R.id.rl_qiye).performClick();
        assertTrue(chooser.isFinishing());
        // The route to the enterprise screen is checked only through its started intent; that
        // screen is not built here.
        assertEquals(QiYeActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void personalCertificationWithIdPhotos() throws Exception {
        login(BUYER);
        GeTiActivity geti = Robolectric.buildActivity(GeTiActivity.class).setup().get();
        fill(geti, R.id.card_name, "王小明", R.id.card_number, ID_NUMBER, R.id.card_address, "浙江省杭州市西湖区");
        geti.findViewById(R.id.btn_submit).performClick();
        // A valid form finishes the screen and starts the photo screen. The local database records
        // certification 1 before any photo is sent.
        assertTrue(waitUntil(geti::isFinishing));
        GeTiActivity2 photos = next(geti, GeTiActivity2.class);
        assertEquals(1, new DBManager(geti).query().getCertification());

        // Slots are filled in order, and each tap starts a picker that pick answers with its own
        // file: id0.png, id1.png, id2.png.
        int[] slots = {R.id.upload_img_front, R.id.upload_img_back, R.id.upload_img_hand};
        for (int k = 0; k < 3; k++) {
            photos.findViewById(slots[k]).performClick();
            pick(photos, picture("id" + k + ".png"));
        }
        photos.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(photos::isFinishing));
        next(photos, StoreActiveActivity.class);
        // The server marks the user certified. The last photo is also served by the file host,
        // which shows the upload reached storage.
        assertEquals(1, call("user/findUserByKey", "").getAsJsonObject("data").get("certification").getAsInt());
        assertEquals(200, status("id2.png"));
    }

    @Test
    public void personalFormChecksItsFields() {
        login(BUYER);
        GeTiActivity geti = Robolectric.buildActivity(GeTiActivity.class).setup().get();
        // Each case spoils one field while the others stay valid, so the toast must name that
        // field. All cases run on one screen, with each fill overwriting all three fields.
        String[][] cases = {
                {"", ID_NUMBER, "杭州", "姓名不能为空"},
                {"王小明", "", "杭州", "身份证号不能为空"},
                {"王小明", "110105194912310021", "杭州", "身份证无效，不是合法的身份证号码"},
                {"王小明", ID_NUMBER, "", "籍贯不能为空"},
        };
        for (String[] c : cases) {
            fill(geti, R.id.card_name, c[0], R.id.card_number, c[1], R.id.card_address, c[2]);
            geti.findViewById(R.id.btn_submit).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // a login the server no longer knows: the refusal keeps the form and the user uncertified
        fill(geti, R.id.card_name, "王小明", R.id.card_number, ID_NUMBER, R.id.card_address, "杭州");
        Constant.key = "expired";
        // The server refuses a key it does not know. The form stays open, the failure text shows
        // on screen, and the local certification stays 0.
        geti.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(() -> texts(geti.getWindow().getDecorView()).contains("提交失败")));
        assertFalse(geti.isFinishing());
        assertEquals(0, new DBManager(geti).query().getCertification());
    }

    @Test
    public void activatedStoreShowsInTheBackOffice() throws Exception {
        login(BUYER);
        // Certification is done by a direct call, so the test starts at activation.
        call("user/certificationGeti", "card_name=王小明&card_number=" + ID_NUMBER + "&card_address=杭州");
        StoreActiveActivity active = Robolectric.buildActivity(StoreActiveActivity.class).setup().get();
        fill(active, R.id.et_name, "小王保洁", R.id.et_phone, "13800000001");
        active.findViewById(R.id.btn_submit).performClick();
        assertEquals("请选择店铺主要类型", ShadowToast.getTextOfLatestToast());
        active.findViewById(R.id.rl_choose_type).performClick();
        // The type picker is answered with its positive button, after which the submit goes
        // through.
        answer(DialogInterface.BUTTON_POSITIVE);
        active.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(active::isFinishing));
        MerchantBackActivity back = next(active, MerchantBackActivity.class);
        assertTrue(waitUntil(() -> texts(back.getWindow().getDecorView()).contains("小王保洁")));
        // The new store's name must show in the back office and also be stored on the server.
        assertEquals("小王保洁", call("store/findStore", "").get("store_name").getAsString());
    }

    @Test
    public void enterpriseCertificationPaysTheFeeAndAwaitsReview() throws Exception {
        login(BUYER);
        // The controller is kept so the hub can later be paused and resumed, as it would be on
        // returning from the sub-forms.
        ActivityController<QiYeActivity> hub = Robolectric.buildActivity(QiYeActivity.class).setup();
        QiYeActivity qiye = hub.get();
        // the screen reloads on return only once its first load is done
        java.lang.reflect.Field loads = QiYeActivity.class.getDeclaredField("time");
        loads.setAccessible(true);
        assertTrue(waitUntil(() -> getInt(loads, qiye) > 0));
        qiye.findViewById(R.id.btn_submit).performClick();
        // A submit before either sub-form is done gives the incomplete-info toast.
        assertEquals("请完善信息后再提交", ShadowToast.getTextOfLatestToast());

        qiye.findViewById(R.id.rl_conpany_info).performClick();
        QiYeCompanyActivity company = next(qiye, QiYeCompanyActivity.class);
        fill(company, R.id.et_company_name, "杭州小王保洁有限公司", R.id.et_company_address, "杭州市西湖区文三路100号");
        company.findViewById(R.id.img_license).performClick();
        pick(company, picture("license.png"));
        company.findViewById(R.id.btn_submit).performClick();
        // The company form finishes only after a name, an address and a license picture are given.
        assertTrue(waitUntil(company::isFinishing));

        qiye.findViewById(R.id.rl_boss_info).performClick();
        QiYeBossActivity boss = next(qiye, QiYeBossActivity.class);
        fill(boss, R.id.et_boss_name, "王小明", R.id.et_boss_card, ID_NUMBER);
        boss.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(boss::isFinishing));

        // Returning to the hub is done by driving the kept controller from pause to resume. This
        // triggers the reload, and both sections must then read as complete, in this order, at the
        // start of the screen text.
        hub.pause().stop().restart().start().resume();
        assertTrue(waitUntil(() -> texts(qiye.getWindow().getDecorView()).startsWith("返回\n企业认证\n企业信息\n已完善\n>\n法人信息\n已完善")));
        qiye.findViewById(R.id.btn_submit).performClick();
        // The submit is refused until tv_accept is tapped; after that it opens StorePriceActivity.
        assertEquals("请同意并接受使用协议", ShadowToast.getTextOfLatestToast());
        qiye.findViewById(R.id.tv_accept).performClick();
        qiye.findViewById(R.id.btn_submit).performClick();
        StorePriceActivity price = next(qiye, StorePriceActivity.class);
        price.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(price::isFinishing));
        // Paying finishes the fee screen and opens the review screen. The server must then hold
        // company status 3 and a wallet balance of 200.0 within 0.001.
        AddStoreShenHeActivity review = next(price, AddStoreShenHeActivity.class);
        assertTrue(waitUntil(() -> texts(review.getWindow().getDecorView()).contains("正在审核，请等待审核结果")));
        JsonObject data = call("user/findCompanyData", "");
        assertEquals(3, data.getAsJsonObject("data").get("status").getAsInt());
        assertEquals(200.0, call("user/findUserWallet", "").getAsJsonObject("wallet").get("wallet_money").getAsDouble(), 0.001);
    }

    @Test
    public void meTabShowsTheReviewStatus() throws Exception {
        login(BUYER);
        // The whole enterprise route is done by direct calls, so the Me tab sees a pending review
        // on its first load.
        call("user/updateCompanyInfo", "company_name=小王公司&company_address=杭州&fileName=license.png");
        call("user/updateCompanyBoss", "boss_name=王小明&boss_card=" + ID_NUMBER);
        call("user/payCompanyYear", "");
        MainActivity main = meTab("邀请码");
        settle();
        main.findViewById(R.id.rl_merchant_back).performClick();
        // With a review pending, the back-office row opens the review screen instead of the
        // chooser.
        AddStoreShenHeActivity review = next(main, AddStoreShenHeActivity.class);
        assertTrue(waitUntil(() -> texts(review.getWindow().getDecorView()).contains("正在审核，请等待审核结果")));
    }

    @Test
    public void companyBasicsAreSaved() throws Exception {
        login(BUYER);
        QiYeCompanyActivity company = Robolectric.buildActivity(QiYeCompanyActivity.class).setup().get();
        company.findViewById(R.id.tv_basic).performClick();
        QiYeBasicActivity basic = next(company, QiYeBasicActivity.class);
        // An empty submit gives the incomplete-info toast.
        basic.findViewById(R.id.btn_submit).performClick();
        assertEquals("请完善信息后再提交", ShadowToast.getTextOfLatestToast());

        fill(basic, R.id.et_name, "杭州小王保洁有限公司", R.id.et_webdress, "www.xiaowang.com",
                R.id.et_group_intro, "小王集团", R.id.et_company_intro, "专业保洁十年");
        // the address picker opens again after a cancelled first pick
        basic.findViewById(R.id.choose_address).performClick();
        // The address picker can appear late, so it is waited for. A negative answer cancels it,
        // and the next tap must open a new dialog instance.
        assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        answer(DialogInterface.BUTTON_NEGATIVE);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        basic.findViewById(R.id.choose_address).performClick();
        assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Each of the four choice rows opens a picker that is answered with its positive button.
        for (int row : new int[]{R.id.ll_choose_company_type, R.id.ll_choose_company_people, R.id.ll_choose_company_xingzhi, R.id.ll_choose_company_level}) {
            basic.findViewById(row).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        basic.findViewById(R.id.img_intro_add).performClick();
        pick(basic, picture("fengcai.png"));
        basic.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitUntil(basic::isFinishing));
        JsonObject data = call("user/findCompanyData", "").getAsJsonObject("data");
        assertEquals("专业保洁十年", data.get("intro").getAsString());
        assertEquals("www.xiaowang.com", data.get("website").getAsString());
        assertEquals("fengcai.png", data.get("fengcai1").getAsString());
        // The saved address must begin with the region the picker gave, separated by a space.
        assertTrue(data.get("company_address").getAsString().startsWith("浙江省 杭州市"));
    }

    // ---- helpers ----

    /** Logs in through the login screen, as a person would. */
    static void login(String phone) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Every account uses the same password; the login screen finishing means success, and
        // settle runs before returning to the caller.
        fill(login, R.id.login_phone, phone, R.id.login_pwd, "123456");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(waitUntil(login::isFinishing));
        settle();
    }

    /** The app opened on its Me tab, once it shows the given text. */
    static MainActivity meTab(String shows) {
        // MainActivity is built fresh on each call, and callers tap its rows only after the wait
        // shows the tab's data has loaded.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        assertTrue(waitUntil(() -> texts(main.getWindow().getDecorView()).contains(shows)));
        return main;
    }

    /** Taps a button of the dialog (a picker) on screen; the dialog hands the tap on through the main looper. */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Without idle, the choice the dialog posts would still be queued when the caller's next
        // line runs, such as a submit.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the fields: id, text, id, text... */
    static void fill(Activity a, Object... idText) {
        // Arguments alternate id and text. An odd count throws ArrayIndexOutOfBoundsException on
        // the last id, and wrong types throw ClassCastException.
        for (int k = 0; k < idText.length; k += 2) ((EditText) a.findViewById((Integer) idText[k])).setText((String) idText[k + 1]);
    }

    /** A picture on the phone's storage, where the image picker finds it. */
    static File picture(String name) throws IOException {
        // Written at the root of external storage, replacing any file of the same name, with a
        // short fixed content.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        return f;
    }

    /** Picks the file in the image picker the activity just started, and hands the answer back. */
    static void pick(Activity from, File file) {
        // The picker is built from the intent that from started. Each item equal to the file is
        // clicked, and the picker's result code and intent go back to from. If nothing matches, no
        // item is clicked but the result is still delivered.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, started.intent).setup().get();
        ListView list = find(grid.getWindow().getDecorView(), ListView.class);
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            if (file.equals(list.getAdapter().getItem(k))) list.performItemClick(null, k, k);
        }
        shadowOf(from).receiveResult(started.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first, pre-order search that returns the first view of the type, or null if the
        // tree holds none.
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                T t = find(((ViewGroup) v).getChildAt(k), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Asks the backend, with the logged-in key, as the app does: POST /mobile/<path>.html. */
    static JsonObject call(String path, String form) {
        try {
            // The URL is SERVER_HOST plus /mobile/<path>.html, and setDoOutput makes the request a
            // POST carrying the form body.
            HttpURLConnection c = (HttpURLConnection) new URL(Constant.SERVER_HOST + "/mobile/" + path + ".html").openConnection();
            c.setDoOutput(true);
            StringBuilder body = new StringBuilder("key=" + Constant.key);
            // An empty form adds nothing after the key. Each value after the first '=' is
            // URL-encoded and its name is kept as given. A pair with no '=' gives e = -1, so the
            // whole pair becomes an encoded value. Example: "store_id=1&status=0" sends
            // "key=<key>&store_id=1&status=0".
            for (String kv : form.isEmpty() ? new String[0] : form.split("&")) {
                int e = kv.indexOf('=');
                body.append('&').append(kv, 0, e + 1).append(URLEncoder.encode(kv.substring(e + 1), "UTF-8"));
            }
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
                // The \A delimiter makes next() return the whole body, which must be a JSON
                // object. An IOException, including one from an error HTTP status, becomes an
                // AssertionError.
                return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static int status(String path) throws IOException {
        // Sends a GET to the file host and returns only the response code, for example 200 when
        // the uploaded file exists.
        return ((HttpURLConnection) new URL(Constant.SERVER_FILE_HOST + path).openConnection()).getResponseCode();
    }

    private static int getInt(java.lang.reflect.Field field, Object owner) {
        try {
            // Wraps the checked reflection exception so the read can be used inside a lambda.
            return field.getInt(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
