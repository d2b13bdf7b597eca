/*
 * Byte counts arrive as doubles and are cast to int, which drops fractions and saturates at
 * Integer.MAX_VALUE.
 */
package com.aliyun.fengyunling.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 下载apk时的进度对话框，最大值与进度都以字节数给出
 */
public class ProgressDialogKM extends ProgressDialog {

	public ProgressDialogKM(Context context) {
		super(context);
	}

	public void setDMax(double bytes) {
		setMax((int) bytes);
	}

	public void setDProgress(double bytes) {
		setProgress((int) bytes);
	}
}
