// Stand-in for OkGo 2.x (com.lzy.okgo.request.GetRequest): a GET whose params go into the query string.
package com.lzy.okgo.request;

import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetRequest extends BaseRequest<GetRequest> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    Request.Builder build(HttpUrl base, ProgressListener progress) {
        HttpUrl.Builder url = base.newBuilder();
        for (Map.Entry<String, List<Object>> e : params.entrySet()) {
            for (Object v : e.getValue()) {
                url.addQueryParameter(e.getKey(), String.valueOf(v));
            }
        }
        return new Request.Builder().url(url.build()).get();
    }
}
