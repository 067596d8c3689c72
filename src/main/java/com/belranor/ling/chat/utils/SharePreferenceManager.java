package com.belranor.ling.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The chat's settings kept in SharedPreferences: the cached password and avatar of the chat login
 * and the name and password of the last chat registration. init(Context, String) must run first
 * (at app start); before it nothing is kept.
 */
public class SharePreferenceManager {

    private static SharedPreferences sp;

    public static void init(Context context, String name) {
        // The application context, so the preferences don't hold on to the calling activity.
        sp = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The preferences init made, or null before it. */
    public static SharedPreferences get() {
        return sp;
    }

    private static void put(String key, String value) {
        // Before init the value is dropped silently. apply() writes it in the background.
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }

    public static void setCachedPsw(String psw) {
        put("cached_psw", psw);
    }

    public static void setCachedAvatarPath(String path) {
        put("cached_avatar_path", path);
    }

    public static void setRegisterName(String name) {
        put("register_name", name);
    }

    public static void setRegistePass(String pass) {
        put("register_pass", pass);
    }
}
