package com.belranor.ling;

import android.app.Activity;
import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class BaseApplication extends Application {

    /** Screens of a multi-step flow (login, register) that a later step closes by name. */
    private static final Map<String, Activity> destoryMap = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static void addDestoryActivity(Activity activity, String activityName) {
        destoryMap.put(activityName, activity);
    }

    public static void destoryActivity(String activityName) {
        Activity activity = destoryMap.remove(activityName);
        if (activity != null) {
            activity.finish();
        }
    }
}
