package com.fendetia.facesdk.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.net.HttpRequest;
import com.fendetia.facesdk.net.framework.base.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Usage events of the face screens (3-digit codes) and liveness scores, collected in memory and sent
 * to the face cloud by uploadAnalytics.
 */
public class ExperientialAnalytics {
    private static ExperientialAnalytics instance;
    private final Context context;
    private final List<String> events = new ArrayList<>();
    private final List<String> livenessScores = new ArrayList<>();

    private ExperientialAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized ExperientialAnalytics getAnalyticsInstance(Context context) {
        if (instance == null) {
            // The singleton holds the application context, so it keeps no activity alive.
            instance = new ExperientialAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void addEvent(String code) {
        // An event is stored as "<code>:<seconds since 1970>". Events are joined by commas when
        // sent.
        events.add(code + ":" + System.currentTimeMillis() / 1000);
    }

    public synchronized void addLivenessScore(String score) {
        livenessScores.add(score);
    }

    /**
     * Sends what was collected and starts a new batch; a failed send is dropped.
     */
    public synchronized void uploadAnalytics() {
        // When nothing has been collected, nothing is sent.
        if (events.isEmpty() && livenessScores.isEmpty()) {
            return;
        }
        new HttpRequest(context, Request.HttpMethod.POST, "/v1/sdk/analytics", null, null, (HttpRequest.SuccessCallback) null, null,
                "app_token", Cache.getCached(context, "app_token"), "events", TextUtils.join(",", events),
                "liveness_scores", TextUtils.join(",", livenessScores));
        // The lists are cleared as soon as the request is built, whatever its outcome, so a failed
        // batch is lost.
        events.clear();
        livenessScores.clear();
    }
}
