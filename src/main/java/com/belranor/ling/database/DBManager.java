/*
 * Stores and reads the app's local SQLite data through one writable connection opened in the
 * constructor. The user profile, the login record and the version record are each kept as the row
 * with _id 1. History entries are grouped by type, menu items by parent id, and open/close flags
 * by name. Add methods build ContentValues and insert them; queries bind their arguments and copy
 * cursor columns into new model objects. Most methods catch and log their own exceptions, so a
 * failed call gives a default-filled object, an empty list or nothing at all instead of throwing.
 */
package com.belranor.ling.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belranor.ling.model.DbHistory;
import com.belranor.ling.model.Menu;
import com.belranor.ling.model.User;
import com.belranor.ling.model.Version;
import com.belranor.ling.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * data group manager
 */

public class DBManager {

	/**
	 * Builds the database and opens the connection; in the shown code it is used only in the
	 * constructor.
	 */
	private DatabaseHelper helper;
	/**
	 * Shared by every method. It stays null if opening failed, and then each later call hits a
	 * NullPointerException, which most methods catch and log.
	 */
	private SQLiteDatabase db;

	public DBManager(Context context) {
		LogUtils.d("DBManager --> Constructor");
		try {
			// The directory returned by getDir is only logged; the helper below opens the database
			// itself.
			File dbDir = context.getDir("com.belranor.ling", context.MODE_PRIVATE);
			LogUtils.d("DBManager file" + dbDir);
			helper = new DatabaseHelper(context);
			// because getWritableDatabase to write
			db = helper.getWritableDatabase();
		} catch (Exception e) {
			// The failure is logged, not rethrown, so the manager is still constructed with a null
			// db.
			LogUtils.d("getWritableDatabase error" + e.getMessage());
		}
	}

	/**
	 * Writes the whole profile of u as the user row with a fixed _id of 1, the same key that
	 * query() and updateUser() look up.
	 */
	public void add(User u) {
		LogUtils.d("DBManager --> add");
		try {
			ContentValues values = new ContentValues();
			values.put("_id", 1);
			values.put("store_id", u.getStore_id());
			values.put("nick", u.getNick());
			values.put("touxiang", u.getTouxiang());
			values.put("phone", u.getPhone());
			values.put("password", u.getPassword());
			values.put("birth", u.getBirth());
			values.put("gender", u.getGender());
			values.put("email", u.getEmail());
			values.put("signature", u.getSignature());
			values.put("create_time", u.getCreate_time());
			values.put("score", u.getScore());
			values.put("money", u.getMoney());
			values.put("level", u.getLevel());
			values.put("certification", u.getCertification());
			values.put("favor", u.getFavorCount());
			values.put("focus", u.getFocusCount());
			values.put("history", u.getHistoryCount());
			values.put("work_year", u.getWork_year());
			values.put("xueli", u.getXueli());
			values.put("techang", u.getTechang());
			values.put("jobs", u.getJobs());
			values.put("login_key", u.getLogin_key());
			values.put("now_address", u.getNow_address());
			values.put("now_phone", u.getNow_phone());
			values.put("fengcai1", u.getFengcai1());
			values.put("fengcai2", u.getFengcai2());
			values.put("fengcai3", u.getFengcai3());
			// insert returns the new row id, or -1 when SQLite rejects the row; the value is only
			// logged.
			long num = db.insert("user", "_id", values);
			LogUtils.d("添加用户：" + num);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the phone, the password and both jiguang values as the login row with _id 1, which
	 * queryLogin() reads back.
	 */
	public void addLogin(String phone, String password, String jiguang_username, String jiguang_password) {
		LogUtils.d("DBManager --> addLogin");
		try {
			ContentValues values = new ContentValues();
			values.put("_id", 1);
			values.put("phone", phone);
			values.put("password", password);
			values.put("jiguang_username", jiguang_username);
			values.put("jiguang_password", jiguang_password);
			db.insert("login", "_id", values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加版本信息
	 */
	public void addVersion(Version v) {
		// v is dereferenced here, before the try, so a null v throws to the caller instead of
		// being caught.
		LogUtils.d("DBManager --> addVersion now_version:" + v.getNow_version());
		try {
			ContentValues values = new ContentValues();
			// The fixed key 1 matches the lookup in queryVersion().
			values.put("_id", 1);
			values.put("last_time", v.getLast_time());
			values.put("version_name", v.getVersion_name());
			values.put("now_version", v.getNow_version());
			db.insert("app_version", "_id", values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the user, login and version tables, no _id is set here, so the row key is left to the
	 * table and rows are found by type.
	 */
	public void addHistory(DbHistory h) {
		LogUtils.d("DBManager --> addHistory");
		try {
			ContentValues values = new ContentValues();
			values.put("type", h.getType());
			values.put("history_id", h.getHistory_id());
			values.put("content", h.getContent());
			values.put("create_time", h.getCreate_time());
			db.insert("app_history", "_id", values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询user
	 */
	public User query() {
		// This object is returned even when nothing matches, so the caller gets a User with
		// default field values rather than null.
		User user = new User();
		LogUtils.d("DBManager --> query");
		try {
			Cursor c = db.rawQuery("select * from user where _id=?",
					new String[]{"1"});
			// Each matching row overwrites the same object, so the last row read wins; with no row
			// the loop body never runs.
			while (c.moveToNext()) {
				user.setStore_id(c.getInt(c.getColumnIndex("store_id")));
				user.setNick(c.getString(c.getColumnIndex("nick")));
				user.setTouxiang(c.getString(c.getColumnIndex("touxiang")));
				user.setPhone(c.getString(c.getColumnIndex("phone")));
				user.setPassword(c.getString(c.getColumnIndex("password")));
				user.setBirth(c.getInt(c.getColumnIndex("birth")));
				user.setGender(c.getInt(c.getColumnIndex("gender")));
				user.setEmail(c.getString(c.getColumnIndex("email")));
				user.setSignature(c.getString(c.getColumnIndex("signature")));
				user.setCreate_time(c.getString(c.getColumnIndex("create_time")));
				user.setScore(c.getInt(c.getColumnIndex("score")));
				user.setMoney(c.getDouble(c.getColumnIndex("money")));
				user.setLevel(c.getInt(c.getColumnIndex("level")));
				user.setCertification(c.getInt(c.getColumnIndex("certification")));
				user.setFavorCount(c.getInt(c.getColumnIndex("favor")));
				user.setFocusCount(c.getInt(c.getColumnIndex("focus")));
				user.setHistoryCount(c.getInt(c.getColumnIndex("history")));
				user.setWork_year(c.getInt(c.getColumnIndex("work_year")));
				user.setXueli(c.getString(c.getColumnIndex("xueli")));
				user.setTechang(c.getString(c.getColumnIndex("techang")));
				user.setJobs(c.getString(c.getColumnIndex("jobs")));
				user.setLogin_key(c.getString(c.getColumnIndex("login_key")));
				user.setNow_address(c.getString(c.getColumnIndex("now_address")));
				user.setNow_phone(c.getString(c.getColumnIndex("now_phone")));
				user.setFengcai1(c.getString(c.getColumnIndex("fengcai1")));
				user.setFengcai2(c.getString(c.getColumnIndex("fengcai2")));
				user.setFengcai3(c.getString(c.getColumnIndex("fengcai3")));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * 查询login
	 */
	public User queryLogin() {
		// Only the phone, the password and the two jiguang fields are filled; every other User
		// field keeps its default.
		User l = new User();
		LogUtils.d("DBManager --> queryLogin");
		try {
			Cursor c = db.rawQuery("select * from login where _id=?",
					new String[]{"1"});
			while (c.moveToNext()) {
				l.setPhone(c.getString(c.getColumnIndex("phone")));
				l.setPassword(c.getString(c.getColumnIndex("password")));
				l.setJiguang_username(c.getString(c.getColumnIndex("jiguang_username")));
				l.setJiguang_password(c.getString(c.getColumnIndex("jiguang_password")));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return l;
	}

	/**
	 * 查询版本信息
	 */
	public Version queryVersion() {
		LogUtils.d("DBManager --> queryVersion");
		// Returned with default fields when no row with _id 1 exists or the query fails.
		Version version = new Version();
		try {
			Cursor c = db.rawQuery("select * from app_version where _id=?",
					new String[]{"1"});
			while (c.moveToNext()) {
				// last_time is read as a double and create_time in the history tables as an int;
				// the column types must allow these reads.
				version.setLast_time(c.getDouble(c.getColumnIndex("last_time")));
				version.setVersion_name(c.getString(c.getColumnIndex("version_name")));
				version.setNow_version(c.getString(c.getColumnIndex("now_version")));
			}
			LogUtils.d("查询结果 nowVersion2:" + version.getNow_version() + " last_time:" + version.getLast_time() + " version_name:" + version.getVersion_name());
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 查询history
	 *
	 */
	public DbHistory queryHistory(String type) {
		// When a type has several rows, only the last one the cursor returns survives, because
		// each pass writes into the same history object; queryHistoryList keeps them all.
		LogUtils.d("DBManager --> queryHistory");
		DbHistory history = new DbHistory();
		try {
			Cursor c = db.rawQuery("select * from app_history where type=?",
					new String[]{type});
			while (c.moveToNext()) {
				history.setHistory_id(c.getInt(c.getColumnIndex("history_id")));
				history.setContent(c.getString(c.getColumnIndex("content")));
				history.setType(c.getString(c.getColumnIndex("type")));
				history.setCreate_time(c.getInt(c.getColumnIndex("create_time")));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return history;
	}

	/**
	 * 查询history
	 *
	 */
	public List<DbHistory> queryHistoryList(String type) {
		LogUtils.d("DBManager --> queryHistory");
		List<DbHistory> historyList = new ArrayList<>();
		try {
			Cursor c = db.rawQuery("select * from app_history where type=?",
					new String[]{type});
			while (c.moveToNext()) {
				// A new DbHistory is made for each row, so every entry is kept; no ORDER BY is
				// given, so the order is whatever the query returns.
				DbHistory history = new DbHistory();
				history.setHistory_id(c.getInt(c.getColumnIndex("history_id")));
				history.setContent(c.getString(c.getColumnIndex("content")));
				history.setType(c.getString(c.getColumnIndex("type")));
				history.setCreate_time(c.getInt(c.getColumnIndex("create_time")));
				historyList.add(history);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return historyList;
	}

	/**
	 * Copies the menu's own id into the id column; failures are only logged and never leave this
	 * method.
	 */
	public void addMenu(Menu m) {
		try {
			ContentValues values = new ContentValues();
			values.put("id", m.getId());
			values.put("pid", m.getPid());
			values.put("name", m.getName());
			values.put("status", m.getStatus());
			values.put("sort", m.getSort());
			db.insert("menu", "_id", values);
		} catch (Exception e) {
			LogUtils.d("异常：" + e.getMessage());
		}
	}

	public List<Menu> getMenuListByPid(int pid) {
		List<Menu> list = new ArrayList<>();
		LogUtils.d("DBManager --> getMenuListByEngname");
		try {
			// rawQuery takes only string arguments, so pid is bound as text; for example, pid 12
			// is passed as "12".
			Cursor c = db.rawQuery("select * from menu where pid=?",
					new String[]{Integer.toString(pid)});
			while (c.moveToNext()) {
				Menu play = new Menu();
				play.setId(c.getInt(c.getColumnIndex("id")));
				play.setPid(c.getInt(c.getColumnIndex("pid")));
				play.setName(c.getString(c.getColumnIndex("name")));
				play.setStatus(c.getInt(c.getColumnIndex("status")));
				play.setSort(c.getInt(c.getColumnIndex("sort")));
				list.add(play);
			}
			c.close();
		} catch (Exception e) {
			LogUtils.d("异常：" + e.getMessage());
		}
		// The list is empty when no row matches or when any step fails.
		LogUtils.d(" list长度:"+list.size());
		return list;
	}

	/**
	 * delete menu
	 */
	public void deleteTableMenu() {
		// This has no try, so an error such as a null db reaches the caller.
		db.execSQL("delete from menu");
	}

	/**
	 * 更新user
	 */
	public void updateUser(User user) {
		// Writes only the fields that look set: nick when it is non-null and money when it is
		// non-zero. Example: a User with nick "A" and money 0 changes only nick, so this method
		// cannot store a money value of 0.
		LogUtils.d("DBManager --> updateUser");
		ContentValues cv = new ContentValues();
		if (user.getNick() != null) {
			cv.put("nick", user.getNick());
		}
		if (user.getMoney() != 0) {
			cv.put("money", user.getMoney());
		}
		try {
			// Targets the same fixed _id 1 row that add() writes.
			db.update("user", cv, "_id = ?", new String[]{"1"});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * delete
	 */
	public void delete() {
		try {
			// Only NullPointerException is caught, so other database errors reach the caller;
			// deleteVersion does the same.
			db.execSQL("delete from user");
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * delete
	 */
	public void deleteLogin() {
		try {
			db.execSQL("delete from login");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteVersion() {
		try {
			db.execSQL("delete from app_version");
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public void deleteHistoryByType(String type) {
		try {
			// type is passed as a bind argument, not pasted into the SQL text.
			db.execSQL("delete from app_history where type=?", new Object[]{type});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询open
	 */
	public boolean queryOpen(String name) {
		// Reports whether a named flag is still open and creates the flag on first use. Example:
		// the first call for "guide" finds no row, inserts open=1 and returns true. After
		// updateOpen("guide") sets open to 0, later calls return false.
		LogUtils.d("DBManager --> queryOpen");
		boolean b = true;
		try {
			Cursor c = db.rawQuery("select * from open_close where name=?",
					new String[]{name});
			while (c.moveToNext()) {
				// Any row with open 0 turns the result false; rows with other values leave the
				// default of true.
				if (c.getInt(c.getColumnIndex("open")) == 0) {
					b = false;
				}
			}
			if (c.getCount() == 0) {//查询个数为0表示，未添加此数据
				LogUtils.d("queryOpen数量为0");
				// addOpen has no catch of its own, so its failure is caught here and b stays true.
				try {
					addOpen(name);
					//默认执行一次
					b = true;
				} catch (Exception e) {
					LogUtils.d("异常：" + e.getMessage());
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * New flags start open (1); queryOpen calls this when the name has no row yet.
	 */
	public void addOpen(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("open", 1);
		db.insert("open_close", "_id", values);
	}

	/**
	 * 更新open
	 */
	public void updateOpen(String name) {
		// Marks every row with this name as closed (0), so queryOpen returns false from then on. A
		// name with no row is left untouched, so a later queryOpen still creates it as open.
		LogUtils.d("DBManager --> updateOpen");
		ContentValues cv = new ContentValues();
		cv.put("open", 0);
		try {
			db.update("open_close", cv, "name = ?", new String[]{name});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts sqlite_master entries of type table that have this name. The result starts as true,
	 * so any failure, such as a null db, also reports the table as existing; only a count of 0
	 * gives false.
	 */
	public boolean IsTableExist(String tableName) {
		LogUtils.d("IsTableExist 检查" + tableName + "表是否存在");
		boolean isTableExist = true;
		try {
			Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?",
					new String[]{tableName});
			// count(*) always yields exactly one row, so moving to the first row is enough.
			c.moveToFirst();
			LogUtils.d("IsTableExist 检查" + c.getInt(0));
			if (c.getInt(0) == 0) {
				isTableExist = false;
				LogUtils.d("IsTableExist 检查" + isTableExist);
			}
			c.close();
			LogUtils.d("IsTableExist 检查" + isTableExist);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isTableExist;
	}

	/**
	 * close data link
	 */
	public void close() {
		try {
			// Closes the connection that every other method uses, so call it after the last use of
			// this manager.
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
