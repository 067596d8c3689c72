// Part of the stand-in for JMessage (not a JMessage class): the chat service itself, in memory: accounts,
// who is signed in on this device, and the one-to-one conversations with their messages. Answers go to
// callbacks on the main thread, as the real client does.
package cn.jpush.im.android.api.model;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import cn.jpush.im.api.BasicCallback;

public final class ChatService {
    /** This app's key on the chat service (the setting the app's Constant.APP_KEY reads too). */
    static final String APP_KEY = System.getProperty("ling.chat.appkey", "ling");
    private static final Map<String, UserInfo> accounts = new HashMap<>();
    private static final Map<String, String> passwords = new HashMap<>();
    /** owner name + "/" + target name -> conversation */
    private static final Map<String, Conversation> conversations = new HashMap<>();
    private static long nextId = 10001;
    static UserInfo me;

    /** Forgets every account, conversation and sign-in, as a newly installed service would have none. */
    public static synchronized void reset() {
        accounts.clear();
        passwords.clear();
        conversations.clear();
        me = null;
    }

    public static void answer(final BasicCallback callback, final int code, final String message) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(code, message);
            }
        });
    }

    private static synchronized UserInfo account(String userName, String appKey) {
        UserInfo u = accounts.get(userName);
        if (u == null) {
            u = new UserInfo(nextId++, userName, appKey != null ? appKey : APP_KEY);
            accounts.put(userName, u);
        }
        return u;
    }

    public static synchronized void register(String userName, String password, BasicCallback callback) {
        if (accounts.containsKey(userName)) {
            answer(callback, 898001, "user exist");
            return;
        }
        account(userName, null);
        passwords.put(userName, password);
        answer(callback, 0, "Success");
    }

    /**
     * The app's backend opens the chat accounts of its users on the service (the app never registers
     * them), so a name seen for the first time is taken as such an account, with this password.
     */
    public static synchronized void login(String userName, String password, BasicCallback callback) {
        if (!passwords.containsKey(userName)) {
            account(userName, null);
            passwords.put(userName, password);
        }
        if (!passwords.get(userName).equals(password)) {
            answer(callback, 801004, "invalid password");
            return;
        }
        me = accounts.get(userName);
        answer(callback, 0, "Success");
    }

    public static synchronized void logout() {
        me = null;
    }

    public static synchronized UserInfo myInfo() {
        return me == null ? null : me.copy();
    }

    public static synchronized void updateNickname(UserInfo info, BasicCallback callback) {
        if (me == null) {
            answer(callback, 871300, "not logged in");
            return;
        }
        me.setNickname(info.getNickname());
        answer(callback, 0, "Success");
    }

    public static synchronized void updateAvatar(File avatar, BasicCallback callback) {
        if (me == null) {
            answer(callback, 871300, "not logged in");
        } else if (avatar == null || !avatar.isFile()) {
            answer(callback, 871301, "avatar file not found");
        } else {
            me.setAvatarFile(avatar);
            answer(callback, 0, "Success");
        }
    }

    public static synchronized Conversation conversation(String userName, String appKey, boolean create) {
        if (me == null || userName == null) return null;
        return conversation(me.getUserName(), account(userName, appKey), create);
    }

    private static Conversation conversation(String owner, UserInfo target, boolean create) {
        String key = owner + "/" + target.getUserName();
        Conversation c = conversations.get(key);
        if (c == null && create) {
            c = new Conversation(target.copy());
            conversations.put(key, c);
        }
        return c;
    }

    /** Puts the message into both sides' conversations. */
    public static synchronized void send(Message message) {
        if (me == null) return;
        conversation(me.getUserName(), account(message.targetName, null), true).messages.add(message);
        conversation(message.targetName, me, true).messages.add(message);
    }
}
