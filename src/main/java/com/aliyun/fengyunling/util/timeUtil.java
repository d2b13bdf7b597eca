/*
 * Builds a minute-precision date string, so any two moments within the same minute format
 * identically.
 */
package com.aliyun.fengyunling.util;

public class timeUtil {

	/**
	 * 显示的日期时间，如 2012-03-05 08:07；month 为 Calendar 的月份，从0开始
	 */
	public static String showTime(int year, int month, int day, int hour, int minute) {
		return String.format("%d-%02d-%02d %02d:%02d", year, month + 1, day, hour, minute);
	}
}
