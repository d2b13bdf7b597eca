/*
 * Holds one version record as seven independent fields with plain getters and setters. Nothing
 * ties the fields together or checks them, so each String stays null and ver_num stays 0 until its
 * setter runs.
 */
package com.aliyun.fengyunling;

/**
 * Plain data holder for a version: the local one read from raw/version, or the update server's.
 */
public class Key_Version {

	private String code;
	private String version;
	/**
	 * An int, unlike version, so a record whose number was never set reads 0 rather than null; in
	 * raw/version, version 1.2.0 pairs with 120.
	 */
	private int ver_num;
	private String change_log;
	private String mark;
	private String download_url;
	private String info;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getVer_num() {
		return ver_num;
	}

	public void setVer_num(int ver_num) {
		this.ver_num = ver_num;
	}

	public String getChange_log() {
		return change_log;
	}

	public void setChange_log(String change_log) {
		this.change_log = change_log;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public String getDownload_url() {
		return download_url;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
