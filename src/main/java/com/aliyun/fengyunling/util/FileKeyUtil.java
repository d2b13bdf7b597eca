/*
 * Writes an encrypted key constant to a private app file and reads it back decrypted with AESUtils
 * under a fixed passphrase. saveKey must run before getKey, or read returns null.
 */
package com.aliyun.fengyunling.util;

import android.content.Context;

public class FileKeyUtil {

	private static final String FILE_KEY = "65CA6B574CB84D9C40E9EFD009E0E6429DA3D84100555F27525BB13EC5703B81";
	private static final String FILE_TEMP_NAME = "tempfile.tmp";
	private static final String FILE_AES_KEY = "@#$file_key";

	public static void saveKey(Context context){
		 FileReaderUtils.write(context,FILE_TEMP_NAME,FILE_KEY);
	}

    public static String getKey(Context context){
        String key = FileReaderUtils.read(context, FILE_TEMP_NAME);
        return AESUtils.decrypt(FILE_AES_KEY,key);
    }
}
