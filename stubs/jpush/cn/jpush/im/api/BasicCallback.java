// Stand-in for JMessage (cn.jpush.im.api.BasicCallback): the answer of a chat-service call, on the main
// thread; responseCode 0 means success.
package cn.jpush.im.api;

public abstract class BasicCallback {
    public abstract void gotResult(int responseCode, String responseMessage);
}
