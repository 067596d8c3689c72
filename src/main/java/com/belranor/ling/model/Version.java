/*
 * Serializable update-check record holding a version name, a current version string and last_time.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 版本更新实体类
 *
 */
public class Version implements Serializable {

	private String version_name;
	private double last_time;
	/**
	 * Kept as text, so versions must be parsed before ordering them: a plain string compare puts
	 * "1.10" before "1.9".
	 */
	private String now_version;
	
	public String getVersion_name() {
		return version_name;
	}
	public void setVersion_name(String version_name) {
		this.version_name = version_name;
	}
	public double getLast_time() {
		return last_time;
	}
	public void setLast_time(double last_time) {
		this.last_time = last_time;
	}
	public String getNow_version() {
		return now_version;
	}
	public void setNow_version(String now_version) {
		this.now_version = now_version;
	}
}
