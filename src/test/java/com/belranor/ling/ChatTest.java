/*
 * Robolectric tests of the app's chat: signing in to JMessageClient after an app login, opening a
 * chat from a store's home page or from an unpaid order, and sending messages that the server
 * keeps in its chat_history table. Each test drives real activities and buttons, then checks what
 * the screen shows, what JMessageClient reports and which rows the server holds. The ShopTest
 * helpers log in, open activities, read screens and read server tables, and AppTest supplies the
 * waiting.
 */
package com.belranor.ling;

import static com.belranor.ling.ShopTest.login;
import static com.belranor.ling.ShopTest.open;
import static com.belranor.ling.ShopTest.screen;
import static com.belranor.ling.ShopTest.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.activity.store.OrderWaitPayListActivity;
import com.belranor.ling.activity.store.StoreHomeActivity;
import com.belranor.ling.chat.activity.ChatActivity;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.ChatService;
import cn.jpush.im.android.api.model.Conversation;

/** Chat. */
public class ChatTest extends AppTest {

    /**
     * Types the text into the input and taps send, as a user would; an empty string is passed
     * through unchanged, so callers can check that nothing gets sent.
     */
    static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_content)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    static JsonObject lastRecord() {
        // Takes the last row of the table, so callers first wait until the table holds the rows
        // they expect; on an empty table the index would be -1.
        return table("chat_history").get(table("chat_history").size() - 1);
    }

    @Test
    public void appLoginSignsInToChatWithTheUsersNick() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        login("13800000001");
        assertTrue(waitUntil(() -> JMessageClient.getMyInfo() != null && "小王".equals(JMessageClient.getMyInfo().getNickname())));
        assertEquals("ling1", JMessageClient.getMyInfo().getUserName());

        // the chat password was changed on another phone: the app stops after three retries
        ChatService.reset();
        // Logging in as ling1 with another password and out again sets up the state in which the
        // service's login below is expected to be refused.
        JMessageClient.login("ling1", "changed", null);
        JMessageClient.logout();
        // Clears earlier log lines so the count below sees only the attempts made by this service
        // start.
        ShadowLog.clear();
        app().startService(new Intent(app(), MainService.class).setAction("userAction")
                .putExtra("method", MainService.loginSuccess).putExtra("name", "13800000001").putExtra("pwd", "123456"));
        runStartedServices();
        // Pumps the main looper one task at a time for about a second (100 rounds of 10 ms),
        // giving the queued retries time to run.
        for (int n = 0; n < 100; n++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        // Four failure lines are the first attempt plus three retries; a fifth would mean the
        // retries do not stop.
        assertEquals(4, ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("极光登陆失败")).count());
        // After the last refusal no chat user is signed in.
        assertEquals(null, JMessageClient.getMyInfo());
    }

    @Test
    public void chatWithAStoreFromItsHomePage() {
        StoreHomeActivity guest = open(StoreHomeActivity.class, "store_id", 1);
        assertTrue(waitUntil(() -> screen(guest).contains("李师傅家政")));
        guest.findViewById(R.id.btn_chat).performClick();
        // A guest without a login gets only this toast, and no chat opens.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        login("13800000001");
        StoreHomeActivity home = open(StoreHomeActivity.class, "store_id", 1);
        assertTrue(waitUntil(() -> screen(home).contains("李师傅家政")));
        home.findViewById(R.id.btn_chat).performClick();
        ChatActivity chat = next(home, ChatActivity.class);
        assertEquals("李师傅家政", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        // The empty send comes first; the history check below expects exactly one row, which shows
        // the empty text was not stored.
        send(chat, "");
        send(chat, "明天上午有空吗");
        assertTrue(waitUntil(() -> screen(chat).contains("我: 明天上午有空吗")));
        assertTrue(waitUntil(() -> table("chat_history").size() == 1));
        JsonObject r = lastRecord();
        // ling1 is the buyer's chat name, as the first test shows; the record goes to the store's
        // ling2 and carries user_id 1.
        assertEquals("ling1", r.get("from_user").getAsString());
        assertEquals("ling2", r.get("to_user").getAsString());
        assertEquals("明天上午有空吗", r.get("content").getAsString());
        assertEquals(1, r.get("user_id").getAsInt());
    }

    @Test
    public void storeOwnerAnswersABuyerFromAnOrder() {
        // the buyer wrote earlier, from their own phone
        JMessageClient.login("ling1", "ling1pwd", null);
        // Sent straight through JMessageClient rather than the app, so the store owner finds a
        // message already waiting when the chat opens.
        JMessageClient.sendMessage(Conversation.createSingleConversation("ling2", Constant.APP_KEY).createSendTextMessage("在吗"));
        JMessageClient.logout();

        login("13800000002");
        OrderWaitPayListActivity orders = Robolectric.buildActivity(OrderWaitPayListActivity.class).setup().get();
        assertTrue(waitUntil(() -> screen(orders).contains("小王")));
        // The enter button is taken from the row that shows the buyer's name, so the chat opens
        // with that buyer.
        View enter = ShopTest.inRow(orders.getWindow().getDecorView(), "小王", R.id.rl_store_enter);
        enter.performClick();
        ChatActivity chat = next(orders, ChatActivity.class);
        assertTrue(waitUntil(() -> screen(chat).contains("小王: 在吗")));
        send(chat, "在的，请讲");
        assertTrue(waitUntil(() -> screen(chat).contains("我: 在的，请讲")));
        assertTrue(waitUntil(() -> table("chat_history").size() == 1));
        // The direction is reversed here: the store owner's ling2 writes to ling1.
        assertEquals("ling2", lastRecord().get("from_user").getAsString());
        assertEquals("ling1", lastRecord().get("to_user").getAsString());
    }
}
