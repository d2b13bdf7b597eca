/*
 * Mutable data holder with one private field per value, a public getter and setter for each, and a
 * toString that prints every field. No setter checks its input. String fields stay null and
 * numeric fields stay zero until set, and any value can be overwritten at any time.
 */
package com.aliyun.fengyunling;

public class DkBase {

	private String code;
	private String sdata;
	private String bid;
	/**
	 * server_time and tmkey are primitive longs, so an instance never given them reports 0, which
	 * cannot be told apart from a real zero.
	 */
	private long server_time;
	private long tmkey;
	private String session_key;
	private String serial_id;
	private String otp;

	/**
	 * Three signed long differences between time values, named by the pairs tmk, svr and sys;
	 * nothing in this class keeps them consistent with each other or with server_time and tmkey.
	 */
	private long diff_time_tmk_sys;
	private long diff_time_tmk_svr;
	private long diff_time_svr_sys;

	/**
	 * Primitive int, so an unset rn reads as 0 rather than null.
	 */
	private int rn;
	private String db_version;
	private String client_private_key;
	private String errorcode;
	private String errordisc;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSdata() {
		return sdata;
	}

	public void setSdata(String sdata) {
		this.sdata = sdata;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public long getServer_time() {
		return server_time;
	}

	public void setServer_time(long server_time) {
		this.server_time = server_time;
	}

	public long getTmkey() {
		return tmkey;
	}

	public void setTmkey(long tmkey) {
		this.tmkey = tmkey;
	}

	public String getSession_key() {
		return session_key;
	}

	public void setSession_key(String session_key) {
		this.session_key = session_key;
	}

	public String getSerial_id() {
		return serial_id;
	}

	public void setSerial_id(String serial_id) {
		this.serial_id = serial_id;
	}

	public String getDb_version() {
		return db_version;
	}

	public void setDb_version(String db_version) {
		this.db_version = db_version;
	}

	public long getDiff_time_tmk_sys() {
		return diff_time_tmk_sys;
	}

	public void setDiff_time_tmk_sys(long diff_time_tmk_sys) {
		this.diff_time_tmk_sys = diff_time_tmk_sys;
	}

	public long getDiff_time_tmk_svr() {
		return diff_time_tmk_svr;
	}

	public void setDiff_time_tmk_svr(long diff_time_tmk_svr) {
		this.diff_time_tmk_svr = diff_time_tmk_svr;
	}

	public long getDiff_time_svr_sys() {
		return diff_time_svr_sys;
	}

	public void setDiff_time_svr_sys(long diff_time_svr_sys) {
		this.diff_time_svr_sys = diff_time_svr_sys;
	}

	public int getRn() {
		return rn;
	}

	public void setRn(int rn) {
		this.rn = rn;
	}

	public String getClient_private_key() {
		return client_private_key;
	}

	public void setClient_private_key(String client_private_key) {
		this.client_private_key = client_private_key;
	}

	public String getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	public String getErrordisc() {
		return errordisc;
	}

	public void setErrordisc(String errordisc) {
		this.errordisc = errordisc;
	}

	public String getOtp() {
		return otp;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	/**
	 * Joins all fields by plain concatenation in declaration order; null Strings print as the word
	 * null and unset numbers as 0.
	 */
	@Override
	public String toString() {
		return "DkBase [code=" + code + ", sdata=" + sdata + ", bid=" + bid
				+ ", server_time=" + server_time + ", tmkey=" + tmkey
				+ ", session_key=" + session_key + ", serial_id=" + serial_id
				+ ", otp=" + otp + ", diff_time_tmk_sys=" + diff_time_tmk_sys
				+ ", diff_time_tmk_svr=" + diff_time_tmk_svr
				+ ", diff_time_svr_sys=" + diff_time_svr_sys + ", rn=" + rn
				+ ", db_version=" + db_version + ", client_private_key="
				+ client_private_key + ", errorcode=" + errorcode
				+ ", errordisc=" + errordisc + "]";
	}

}
