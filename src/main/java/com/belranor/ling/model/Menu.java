/*
 * Category record with id, pid, name, status, sort and qiang_price; every field except qiang_price
 * has a setter.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 分类实体类
 */
public class Menu implements Serializable {

	private int id;
	private int pid;
	private String name;
	private int status;
	/**
	 * sort is stored as a plain int; ordering by it is left to callers.
	 */
	private int sort;
	/**
	 * qiang_price has no setter, so it is set only through deserialization or reflection.
	 */
	private double qiang_price;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public double getQiang_price() {
		return qiang_price;
	}
}
