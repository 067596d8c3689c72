// Stand-in for OkGo 2.x (com.lzy.okgo.request.PostRequest): a POST sent as a form, or as multipart when a
// File param is present. Upload progress goes to StringCallback.upProgress.
package com.lzy.okgo.request;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class PostRequest extends BaseRequest<PostRequest> {

    public PostRequest(String url) {
        super(url);
    }

    @Override
    Request.Builder build(HttpUrl url, final ProgressListener progress) {
        boolean multipart = false;
        for (List<Object> values : params.values()) {
            for (Object v : values) multipart |= v instanceof File;
        }
        final RequestBody body;
        if (multipart) {
            MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, List<Object>> e : params.entrySet()) {
                for (Object v : e.getValue()) {
                    if (v instanceof File) {
                        File f = (File) v;
                        String type = URLConnection.guessContentTypeFromName(f.getName());
                        b.addFormDataPart(e.getKey(), f.getName(),
                                RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), f));
                    } else {
                        b.addFormDataPart(e.getKey(), String.valueOf(v));
                    }
                }
            }
            body = b.build();
        } else {
            FormBody.Builder b = new FormBody.Builder();
            for (Map.Entry<String, List<Object>> e : params.entrySet()) {
                for (Object v : e.getValue()) b.add(e.getKey(), String.valueOf(v));
            }
            body = b.build();
        }
        // counts the bytes as okhttp writes them out
        RequestBody counted = new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        // Reports progress on every write, whereas OkGo's own counting body limits
                        // its upProgress calls to roughly one per refresh interval, plus the last
                        // one.
                        progress.onProgress(written, total);
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
        return new Request.Builder().url(url).post(counted);
    }
}
