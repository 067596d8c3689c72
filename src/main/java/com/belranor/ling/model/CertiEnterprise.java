/*
 * Certification record for a company: a status code, a note, company and owner details, an intro
 * text, three numbered zhengshu slots and three numbered fengcai slots. Every field is read-only
 * except intro, which setIntro can overwrite.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 企业认证
 */
public class CertiEnterprise implements Serializable {

	/**
	 * Status is a bare int; its values are interpreted by callers, not here.
	 */
	private int status;
	private String note;
	private String company_name;
	private String company_address;
	private String boss_name;
	private String boss_card;
	private String intro;
	private String company_license;
	/**
	 * The numbered slots 1 to 3 are independent fields rather than a list, and an unfilled slot
	 * stays null.
	 */
	private String zhengshu1;
	private String zhengshu2;
	private String zhengshu3;
	private String fengcai1;
	private String fengcai2;
	private String fengcai3;

	public int getStatus() {
		return status;
	}

	public String getNote() {
		return note;
	}

	public String getCompany_name() {
		return company_name;
	}

	public String getCompany_address() {
		return company_address;
	}

	public String getBoss_name() {
		return boss_name;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getCompany_license() {
		return company_license;
	}

	public String getZhengshu1() {
		return zhengshu1;
	}

	public String getZhengshu2() {
		return zhengshu2;
	}

	public String getZhengshu3() {
		return zhengshu3;
	}

	public String getFengcai1() {
		return fengcai1;
	}

	public String getFengcai2() {
		return fengcai2;
	}

	public String getFengcai3() {
		return fengcai3;
	}

	public String getBoss_card() {
		return boss_card;
	}
}
