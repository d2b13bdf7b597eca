/*
 * Enum whose constants each carry one fixed string: a database name, a table name, and key or
 * column names. getValue returns that string unchanged.
 */
package com.aliyun.fengyunling;

public enum EumnContent {
	DATABASE_NAME("Aliyun_OTP"),
	KEY_TABLE_NAME("Aliyun_OTP_TABLE"),
	KEY_ID("id"),
	KEY_NAME("name"),
	KEY_VALUE("value"),
	KEY_SERTIME("svrtm"),
	KEY_BID("bid"),
	KEY_SSNKEY("ssnkey"),
	KEY_TMKEY("tmkey"),
	KEY_SN("sn"),
	KEY_DB_VERSION("db_version"),
	KEY_OTP("otp"),
	KEY_DIF_TIME_TMK_SYS("diff_time_tmk_sys"),
	KEY_DIF_TIME_TMK_SVR("diff_time_tmk_svr"),
	KEY_DIF_TIME_SVR_SYS("diff_time_svr_sys");

	private String value;

	EumnContent(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for text that is not a decimal integer, such
	 * as "id".
	 */
	public Integer getIntValue() {
		return Integer.parseInt(value);
	}
}
