/*
 * Builds an OkHttp request from a method, path, optional files and key/value pairs, enqueues it on
 * a shared client, and routes the outcome back to the main thread. The constructor returns before
 * the answer arrives. OkHttp's background callback reads the body and posts success or failure
 * through a main-looper Handler, so callers may touch views in their callbacks.
 */
package com.fendetia.facesdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One call to the face cloud, sent from the constructor. The path is taken under
 * SDKConfig.faceCloudHost(); params are flat key/value strings (null sent as ""), sent as the
 * query of a GET or the form of a POST, which becomes multipart when files come along. The body of
 * a 2xx answer goes to SuccessCallback, anything else to FailCallback, both on the main thread.
 */
public class HttpRequest {
    /**
     * One client serves every request, so connections and threads are reused; connecting waits up
     * to 15 s and reading up to 30 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    public HttpRequest(Context context, Request.HttpMethod method, String path, String fileField, File file,
                       SuccessCallback successCallback, FailCallback failCallback, String... keyValues) {
        // A missing field name or file turns the single-file form into no files, so a POST goes as
        // a plain form.
        this(context, method, path, fileField == null || file == null ? null : Collections.singletonMap(fileField, file),
                successCallback, failCallback, keyValues);
    }

    public HttpRequest(Context context, Request.HttpMethod method, String path, Map<String, File> files,
                       final SuccessCallback successCallback, final FailCallback failCallback, String... keyValues) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        if (method == Request.HttpMethod.GET) {
            // Host plus path must parse as an http or https URL, since HttpUrl.parse returns null
            // otherwise.
            HttpUrl.Builder url = HttpUrl.parse(SDKConfig.faceCloudHost() + path).newBuilder();
            // keyValues are read in pairs, and an odd trailing key is dropped: ("a", "1", "b")
            // sends only a=1.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                url.addQueryParameter(keyValues[i], value(keyValues[i + 1]));
            }
            builder.url(url.build()).get();
        } else {
            RequestBody body;
            if (files == null || files.isEmpty()) {
                FormBody.Builder form = new FormBody.Builder();
                for (int i = 0; i + 1 < keyValues.length; i += 2) {
                    form.add(keyValues[i], value(keyValues[i + 1]));
                }
                body = form.build();
            } else {
                MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (int i = 0; i + 1 < keyValues.length; i += 2) {
                    multipart.addFormDataPart(keyValues[i], value(keyValues[i + 1]));
                }
                for (Map.Entry<String, File> f : files.entrySet()) {
                    // Entries with a null file are skipped; each file is sent with its own name as
                    // the part's filename.
                    if (f.getValue() != null) {
                        multipart.addFormDataPart(f.getKey(), f.getValue().getName(),
                                RequestBody.create(MediaType.parse("application/octet-stream"), f.getValue()));
                    }
                }
                body = multipart.build();
            }
            builder.url(SDKConfig.faceCloudHost() + path).post(body);
        }
        CLIENT.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection errors and timeouts land here and are logged with the URL before the
                // failure callback.
                DebugMode.error("face cloud " + call.request().url() + ": " + e);
                fail(failCallback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx status counts as failure; the response is closed to release its
                // connection.
                if (!response.isSuccessful()) {
                    DebugMode.error("face cloud " + call.request().url() + ": HTTP " + response.code());
                    response.close();
                    fail(failCallback);
                    return;
                }
                // The body is read here, off the main thread, because reading blocks; if reading
                // throws, neither callback runs.
                final String res = response.body().string();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (successCallback != null) successCallback.onSuccess(res);
                    }
                });
            }
        });
    }

    private static String value(String v) {
        // A null value is sent as an empty string rather than skipped.
        return v == null ? "" : v;
    }

    private static void fail(final FailCallback failCallback) {
        // Failure is posted to the main thread just as success is, and a null callback is ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failCallback != null) failCallback.onFail();
            }
        });
    }

    public interface SuccessCallback {
        void onSuccess(String res);
    }

    public interface FailCallback {
        void onFail();
    }
}
