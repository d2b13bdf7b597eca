/*
 * Declares operations that create, drop and write key/value entries for an Activity and return
 * success flags, plus a focus-change callback and a prompt string constant.
 */
package com.aliyun.fengyunling.action;

import android.app.Activity;
import android.view.View;

import com.aliyun.fengyunling.DkBase;

public interface InitAction {
	public static final String INIT_STRING = "请输入初始动态码";
	public boolean createTable(Activity activity);
	public boolean drop_table(Activity activity);
	public void clearInitStr(View v, boolean hasFocus);
	public boolean update_value(Activity activity, String key, String value);
	public boolean insert_all(Activity activity, DkBase builder);	
	public boolean update_all(Activity activity, DkBase builder);	
}
