// Stand-in for JMessage (cn.jpush.im.android.api.model.Message): a text message of a one-to-one chat.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.TextContent;

public class Message {
    private final UserInfo fromUser;
    final String targetName;
    private final TextContent content;

    Message(UserInfo fromUser, String targetName, String text) {
        this.fromUser = fromUser;
        this.targetName = targetName;
        this.content = new TextContent(text);
    }

    public UserInfo getFromUser() {
        return fromUser;
    }

    /**
     * Typed as TextContent here; JMessage's Message returns the MessageContent base type.
     */
    public TextContent getContent() {
        return content;
    }
}
