/*
 * Profile record for a user that doubles as a shared current-user holder through the static
 * userInstance. getInstance lazily creates an empty User and setInstance swaps in another object,
 * so every caller going through getInstance sees the same mutable instance. Each field pairs a
 * getter with a setter except id and my_code, which are read-only.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 用户实体类（当前登录用户为单例）
 */
public class User implements Serializable {

	private static User userInstance = null;

	/**
	 * Never returns null, even after setInstance(null); the lazily built User has id 0 and all its
	 * strings null.
	 */
	public static User getInstance() {
		if(userInstance == null){
			userInstance = new User();
		}
		return userInstance;
	}

	/**
	 * Stores the reference as given, so setter calls on the passed object are visible to every
	 * later getInstance caller; passing null makes the next getInstance build a blank User.
	 */
	public static void setInstance(User user) {
		userInstance = user;
	}

	/**
	 * id has no setter, so a User created by getInstance keeps it at 0.
	 */
	private int id;
	/**
	 * store_id is a plain int with its own setter; nothing here ties it to
	 * Store.getInstance().getId(), so the two can disagree unless both are updated together.
	 */
	private int store_id;
	private String nick;
	private String touxiang;
	private String phone;
	private String password;
	private int birth;
	private int gender;
	private String email;
	private String signature;
	/**
	 * create_time is a String here, unlike the numeric times in most other models, so parse it
	 * before doing arithmetic.
	 */
	private String create_time;
	private int score;
	private double money;
	private int level;
	private int certification;
	/**
	 * favorCount, focusCount and historyCount are plain ints set from outside; nothing here
	 * increments them or keeps them in step with any list.
	 */
	private int favorCount;
	private int focusCount;
	private int historyCount;
	private int work_year;
	private String xueli;
	private String techang;
	private String jobs;
	private String login_key;
	private String now_address;
	private String now_phone;
	/**
	 * fengcai1 to fengcai3 are three separate slots, as in CertiEnterprise, so handle a null in
	 * any one of them individually.
	 */
	private String fengcai1;
	private String fengcai2;
	private String fengcai3;
	/**
	 * The jiguang_ pair is stored and changed through its own setters, independently of phone,
	 * password and login_key.
	 */
	private String jiguang_username;
	private String jiguang_password;
	/**
	 * my_code has no setter, so it is set only when the object is filled by deserialization or
	 * reflection.
	 */
	private String my_code;

	public int getId() {
		return id;
	}

	public int getStore_id() {
		return store_id;
	}

	public void setStore_id(int store_id) {
		this.store_id = store_id;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getTouxiang() {
		return touxiang;
	}

	public void setTouxiang(String touxiang) {
		this.touxiang = touxiang;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getBirth() {
		return birth;
	}

	public void setBirth(int birth) {
		this.birth = birth;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public double getMoney() {
		return money;
	}

	public void setMoney(double money) {
		this.money = money;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getCertification() {
		return certification;
	}

	public void setCertification(int certification) {
		this.certification = certification;
	}

	public int getFavorCount() {
		return favorCount;
	}

	public void setFavorCount(int favorCount) {
		this.favorCount = favorCount;
	}

	public int getFocusCount() {
		return focusCount;
	}

	public void setFocusCount(int focusCount) {
		this.focusCount = focusCount;
	}

	public int getHistoryCount() {
		return historyCount;
	}

	public void setHistoryCount(int historyCount) {
		this.historyCount = historyCount;
	}

	public int getWork_year() {
		return work_year;
	}

	public void setWork_year(int work_year) {
		this.work_year = work_year;
	}

	public String getXueli() {
		return xueli;
	}

	public void setXueli(String xueli) {
		this.xueli = xueli;
	}

	public String getTechang() {
		return techang;
	}

	public void setTechang(String techang) {
		this.techang = techang;
	}

	public String getJobs() {
		return jobs;
	}

	public void setJobs(String jobs) {
		this.jobs = jobs;
	}

	public String getLogin_key() {
		return login_key;
	}

	public void setLogin_key(String login_key) {
		this.login_key = login_key;
	}

	public String getNow_address() {
		return now_address;
	}

	public void setNow_address(String now_address) {
		this.now_address = now_address;
	}

	public String getNow_phone() {
		return now_phone;
	}

	public void setNow_phone(String now_phone) {
		this.now_phone = now_phone;
	}

	public String getFengcai1() {
		return fengcai1;
	}

	public void setFengcai1(String fengcai1) {
		this.fengcai1 = fengcai1;
	}

	public String getFengcai2() {
		return fengcai2;
	}

	public void setFengcai2(String fengcai2) {
		this.fengcai2 = fengcai2;
	}

	public String getFengcai3() {
		return fengcai3;
	}

	public void setFengcai3(String fengcai3) {
		this.fengcai3 = fengcai3;
	}

	public String getJiguang_username() {
		return jiguang_username;
	}

	public void setJiguang_username(String jiguang_username) {
		this.jiguang_username = jiguang_username;
	}

	public String getJiguang_password() {
		return jiguang_password;
	}

	public void setJiguang_password(String jiguang_password) {
		this.jiguang_password = jiguang_password;
	}

	public String getMy_code() {
		return my_code;
	}
}
