/*
 * Serializable city record holding a cid, a city name, a pid, a provincial name and a per-city
 * price, each stored exactly as given.
 */
package com.belranor.ling.model;

import java.io.Serializable;

public class CityModel implements Serializable{

	/**
	 * cid and pid are primitives, so an unset id reads as 0 rather than null.
	 */
	private int cid;
	private String city;
	private int pid;
	private double city_price;
	private String provincial;
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public int getPid() {
		return pid;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}
	public double getCity_price() {
		return city_price;
	}
	public void setCity_price(double city_price) {
		this.city_price = city_price;
	}
	public String getProvincial() {
		return provincial;
	}
	public void setProvincial(String provincial) {
		this.provincial = provincial;
	}
	public int getCid() {
		return cid;
	}
	public void setCid(int cid) {
		this.cid = cid;
	}
	
}
