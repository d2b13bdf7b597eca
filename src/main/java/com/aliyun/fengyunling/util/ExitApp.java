/*
 * Shows a confirm dialog whose OK button finishes the given activity, while cancel only dismisses
 * it. The dialog is built on context, which need not be the activity that gets closed.
 */
package com.aliyun.fengyunling.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ExitApp {

	/**
	 * 询问是否退出，确认后关闭界面
	 */
	public static void exitUtil(final Activity activity, Context context) {
		new AlertDialog.Builder(context).setTitle("退出").setMessage("确定要退出吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).setNegativeButton("取消", null).show();
	}
}
