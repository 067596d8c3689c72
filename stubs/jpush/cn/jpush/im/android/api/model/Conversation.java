// Stand-in for JMessage (cn.jpush.im.android.api.model.Conversation): the signed-in user's one-to-one chat
// with another account, kept by the in-memory chat service.
package cn.jpush.im.android.api.model;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private final UserInfo targetInfo;
    final List<Message> messages = new ArrayList<>();

    Conversation(UserInfo targetInfo) {
        this.targetInfo = targetInfo;
    }

    /** The signed-in user's chat with that account (made if new); null when nobody is signed in. */
    public static Conversation createSingleConversation(String userName, String appKey) {
        return ChatService.conversation(userName, appKey, true);
    }

    /** The other side; local changes to it (e.g. extras) stay with this conversation. */
    public Object getTargetInfo() {
        return targetInfo;
    }

    public Message createSendTextMessage(String text) {
        return new Message(ChatService.myInfo(), targetInfo.getUserName(), text);
    }

    public List<Message> getAllMessage() {
        return new ArrayList<>(messages);
    }
}
