/*
 * Decodes standard Base64 text to bytes through Android's Base64.
 */
package com.aliyun.fengyunling.util;

import android.util.Base64;

public class BaseCustom {

	/**
	 * base64解码
	 */
	public static byte[] decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
