/*
 * Sets up app-wide services once per process (shared preferences under "JChat_configs" and the
 * FileDownloader library). It also keeps a static registry from name to Activity, so one screen
 * can finish another by name.
 */
package com.belranor.ling;

import android.app.Activity;
import android.app.Application;

import com.belranor.ling.chat.utils.SharePreferenceManager;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.HashMap;
import java.util.Map;

public class BaseApplication extends Application {

    /** Screens of a multi-step flow (login, register) that a later step closes by name. */
    private static final Map<String, Activity> destoryMap = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        SharePreferenceManager.init(this, "JChat_configs");
        FileDownloader.setup(this);
    }

    public static void addDestoryActivity(Activity activity, String activityName) {
        destoryMap.put(activityName, activity);
    }

    public static void destoryActivity(String activityName) {
        // The entry is removed before finish is called, so a second call with the same name, or
        // with a name never added, does nothing.
        Activity activity = destoryMap.remove(activityName);
        if (activity != null) {
            activity.finish();
        }
    }
}
