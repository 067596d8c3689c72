// Stand-in for OkGo 2.x (com.lzy.okgo.callback.StringCallback): receives the body of a request as text.
// Every method is called on the Android main thread.
package com.lzy.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class StringCallback {

    /** The server answered with a 2xx status; s is the whole body. */
    public abstract void onSuccess(String s, Call call, Response response);

    /** The request failed: no answer (response null) or a non-2xx status. */
    public void onError(Call call, Response response, Exception e) {
    }

    /** Upload progress of a POST body. */
    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
    }
}
