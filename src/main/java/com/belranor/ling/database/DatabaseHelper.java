/*
 * Opens the local UserDB.db database and creates its six tables the first time it is opened. When
 * DB_VERSION differs from the version on the device, onUpgrade drops every table and builds them
 * again, so all rows stored on the device are lost.
 */
package com.belranor.ling.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库 UserDB.db：登录用户、登录信息、版本、搜索历史、分类和开关，表和列与DBManager的SQL一致
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "UserDB.db";
	/**
	 * Changing this makes onUpgrade run on devices that have the older version, which wipes all
	 * six tables.
	 */
	private static final int DB_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onCreate also run from onUpgrade after the drops without failing.
		db.execSQL("CREATE TABLE IF NOT EXISTS user (_id INTEGER PRIMARY KEY, store_id INTEGER, nick TEXT,"
				+ " touxiang TEXT, phone TEXT, password TEXT, birth INTEGER, gender INTEGER, email TEXT,"
				+ " signature TEXT, create_time TEXT, score INTEGER, money REAL, level INTEGER,"
				+ " certification INTEGER, favor INTEGER, focus INTEGER, history INTEGER, work_year INTEGER,"
				+ " xueli TEXT, techang TEXT, jobs TEXT, login_key TEXT, now_address TEXT, now_phone TEXT,"
				+ " fengcai1 TEXT, fengcai2 TEXT, fengcai3 TEXT, user_name TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS login (_id INTEGER PRIMARY KEY, phone TEXT, password TEXT,"
				+ " jiguang_username TEXT, jiguang_password TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS app_version (_id INTEGER PRIMARY KEY, last_time REAL,"
				+ " version_name TEXT, now_version TEXT)");
		// AUTOINCREMENT keeps a deleted history row's _id from being used again.
		db.execSQL("CREATE TABLE IF NOT EXISTS app_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,"
				+ " history_id INTEGER, content TEXT, create_time INTEGER)");
		// id is UNIQUE, so a second insert of the same menu id fails or conflicts, depending on
		// how the insert handles conflicts.
		db.execSQL("CREATE TABLE IF NOT EXISTS menu (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE, pid INTEGER,"
				+ " name TEXT, status INTEGER, sort INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS open_close (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
				+ " open INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Must name every table onCreate makes; a table left out would survive, and IF NOT EXISTS
		// would keep its old columns.
		String[] tables = {"user", "login", "app_version", "app_history", "menu", "open_close"};
		for (String table : tables) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
}
