/*
 * Keeps string and int values in one private SharedPreferences file through static helpers that
 * share a lazily created instance. Every write is committed synchronously.
 */
package com.fendetia.facesdk.common;

import android.content.Context;
import android.content.SharedPreferences;

public class Cache {

	private static Cache instance;

	private SharedPreferences preferences;

	private Cache(Context context) {
		if (!"v1".equals("test")) {// 发布版本
			preferences = context.getSharedPreferences("superid_userinfo", Context.MODE_PRIVATE);
		} else {// 测试版本
			preferences = context.getSharedPreferences("superid_userinfo_test", Context.MODE_PRIVATE);
		}
	}

	/**
	 * Built from the first context passed in; later contexts are ignored.
	 */
	private static Cache getInstance(Context context) {
		if (instance == null) {
			instance = new Cache(context);
		}
		return instance;
	}

	public static void clearCached(Context context) {
		SharedPreferences.Editor edit = getInstance(context).preferences.edit();
		edit.clear();
		edit.commit();
	}

	/**
	 * Removes each key given; no keys still commits an empty edit.
	 */
	public static void deleCached(Context context, String... args) {
		SharedPreferences.Editor edit = getInstance(context).preferences.edit();
		for (int i = 0; i < args.length; i++) {
			edit.remove(args[i]);
		}
		edit.commit();
	}

	public static String getCached(Context context, String name) {
		// Returns an empty string when the key is absent.
		return getInstance(context).preferences.getString(name, "");
	}

	public static int getIntCached(Context context, String name, int def) {
		return getInstance(context).preferences.getInt(name, def);
	}

	/**
	 * Takes alternating key and value arguments, as in saveCached(ctx, "k1", "v1", "k2", "v2"); an
	 * odd count fails on args[i + 1] before commit.
	 */
	public static void saveCached(Context context, String... args) {
		SharedPreferences.Editor edit = getInstance(context).preferences.edit();
		for (int i = 0; i < args.length; i += 2) {
			edit.putString(args[i], args[i + 1]);
		}
		edit.commit();
	}

	public static void saveIntCached(Context context, String name, int value) {
		SharedPreferences.Editor edit = getInstance(context).preferences.edit();
		edit.putInt(name, value);
		edit.commit();
	}

}
