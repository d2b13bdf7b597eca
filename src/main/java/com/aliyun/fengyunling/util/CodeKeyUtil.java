/*
 * Returns the code key by AES-decrypting a stored constant with a fixed passphrase through
 * AESUtils.
 */
package com.aliyun.fengyunling.util;

public class CodeKeyUtil {

	private static final String CODE_KEY = "088DC1AD0CC4616FA8E70DACD978186912D98B42D5F519B0489AAC757A2B89AC";
	private static final String CODE_AES_KEY = "*^%$-code-key!";

	/**
	 * 获取Key
	 * @return
	 */
	public static String getKey(){
        return AESUtils.decrypt(CODE_AES_KEY,CODE_KEY);
	}

}
