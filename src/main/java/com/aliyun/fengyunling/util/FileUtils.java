/*
 * Opens a raw resource by id; the caller owns the returned stream and must close it.
 */
package com.aliyun.fengyunling.util;

import android.content.Context;

import java.io.InputStream;

public class FileUtils {

	/**
	 * 打开raw目录下的资源文件
	 */
	public InputStream getInputStreamFromRaw(int id, Context context) {
		return context.getResources().openRawResource(id);
	}
}
