// Stand-in for OkGo 2.x (com.lzy.okgo.request.BaseRequest): what GET and POST requests share: params,
// tag, and execute(callback), which hands the request to okhttp3 and answers on the main thread.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

public abstract class BaseRequest<R extends BaseRequest> {
    protected final String url;
    protected Object tag;
    /** Param values in the order given; a key may hold several values when isReplace is false. */
    protected final LinkedHashMap<String, List<Object>> params = new LinkedHashMap<>();

    interface ProgressListener {
        void onProgress(long written, long total);
    }

    BaseRequest(String url) {
        this.url = url;
    }

    /** The okhttp3 request for these params, on the given url. */
    abstract okhttp3.Request.Builder build(HttpUrl url, ProgressListener progress);

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    // one form per value type, as callers pass (a long must not be sent as a double)
    public R params(String key, String value, boolean... isReplace) {
        return put(key, value, isReplace);
    }

    public R params(String key, int value, boolean... isReplace) {
        return put(key, value, isReplace);
    }

    public R params(String key, long value, boolean... isReplace) {
        return put(key, value, isReplace);
    }

    public R params(String key, float value, boolean... isReplace) {
        return put(key, value, isReplace);
    }

    public R params(String key, double value, boolean... isReplace) {
        return put(key, value, isReplace);
    }

    public R params(String key, char value, boolean... isReplace) {
        return put(key, value, isReplace);
    }

    public R params(String key, boolean value, boolean... isReplace) {
        return put(key, value, isReplace);
    }

    /** A file makes a POST go out as multipart/form-data. */
    public R params(String key, File file) {
        return put(key, file);
    }

    @SuppressWarnings("unchecked")
    private R put(String key, Object value, boolean... isReplace) {
        if (key == null || value == null) return (R) this; // a null value is not sent
        List<Object> values = params.get(key);
        if (values == null || isReplace.length == 0 || isReplace[0]) {
            values = new ArrayList<>();
            params.put(key, values);
        }
        values.add(value);
        return (R) this;
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void execute(final StringCallback callback) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            onMain(() -> callback.onError(null, null, new IllegalArgumentException("bad url: " + url)));
            return;
        }
        final long start = SystemClock.elapsedRealtime();
        ProgressListener progress = new ProgressListener() {
            long lastReport;

            @Override
            public void onProgress(final long written, final long total) {
                long now = SystemClock.elapsedRealtime();
                if (written < total && now - lastReport < 100) return;
                lastReport = now;
                final long speed = written * 1000 / Math.max(1, now - start);
                onMain(() -> callback.upProgress(written, total, total > 0 ? written * 1f / total : 1f, speed));
            }
        };
        OkGo.getOkHttpClient().newCall(build(httpUrl, progress).tag(tag).build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                onMain(() -> callback.onError(call, null, e));
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    final String body = response.body().string();
                    if (response.isSuccessful()) {
                        onMain(() -> callback.onSuccess(body, call, response));
                    } else {
                        onMain(() -> callback.onError(call, response,
                                new IllegalStateException("HTTP " + response.code() + ": " + body)));
                    }
                } catch (final IOException e) {
                    onMain(() -> callback.onError(call, response, e));
                }
            }
        });
    }
}
