package com.belranor.ling.chat.database;

import android.content.SharedPreferences;

import com.belranor.ling.chat.utils.SharePreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * A chat user known on this device (user name and app key), kept in the chat's SharedPreferences
 * (see SharePreferenceManager.init).
 */
public class UserEntry {

    private static final String KEY = "user_entries";

    private final String username;
    private final String appKey;

    public UserEntry(String username, String appKey) {
        this.username = username;
        this.appKey = appKey;
    }

    /** The entry saved for this user name and app key, or null. */
    public static UserEntry getUser(String username, String appKey) {
        SharedPreferences sp = SharePreferenceManager.get();
        // Entries are stored as "username@appKey" in one string set. Before
        // SharePreferenceManager.init this returns null.
        if (sp != null && sp.getStringSet(KEY, new HashSet<String>()).contains(username + "@" + appKey)) {
            return new UserEntry(username, appKey);
        }
        return null;
    }

    public void save() {
        SharedPreferences sp = SharePreferenceManager.get();
        if (sp != null) {
            // Copied because the set getStringSet returns must not be changed. Saving the same
            // user twice leaves one entry.
            Set<String> entries = new HashSet<>(sp.getStringSet(KEY, new HashSet<String>()));
            entries.add(username + "@" + appKey);
            sp.edit().putStringSet(KEY, entries).apply();
        }
    }
}
