// Stand-in for JMessage (cn.jpush.im.android.api.JMessageClient): the app's door to the chat service,
// here the in-memory ChatService. Callbacks answer on the main thread; 0 means success.
package cn.jpush.im.android.api;

import java.io.File;

import cn.jpush.im.android.api.model.ChatService;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

public class JMessageClient {

    public static void register(String userName, String password, BasicCallback callback) {
        ChatService.register(userName, password, callback);
    }

    public static void login(String userName, String password, BasicCallback callback) {
        ChatService.login(userName, password, callback);
    }

    public static void logout() {
        ChatService.logout();
    }

    /** A copy of the signed-in account, or null when nobody is signed in. */
    public static UserInfo getMyInfo() {
        return ChatService.myInfo();
    }

    public static void updateMyInfo(UserInfo.Field field, UserInfo info, BasicCallback callback) {
        // The field is ignored and only the nickname is copied, unlike JMessage, which updates the
        // named field.
        ChatService.updateNickname(info, callback);
    }

    public static void updateUserAvatar(File avatar, BasicCallback callback) {
        ChatService.updateAvatar(avatar, callback);
    }

    /** The signed-in user's chat with that account, or null if there is none yet. */
    public static Conversation getSingleConversation(String userName, String appKey) {
        return ChatService.conversation(userName, appKey, false);
    }

    public static void sendMessage(Message message) {
        ChatService.send(message);
    }
}
