/*
 * Forwards every InitAction call to a wrapped delegate. The constructor sets the delegate to a new
 * InitActionImpl, and setInitAction can replace it. Each method passes its arguments through
 * unchanged and returns the delegate's result, so the behaviour depends entirely on the current
 * delegate.
 */
package com.aliyun.fengyunling.action.impl;

import android.app.Activity;
import android.view.View;

import com.aliyun.fengyunling.DkBase;
import com.aliyun.fengyunling.action.InitAction;

public class AdaptInitActionImpl implements InitAction {
	private InitAction initAction;
	
	public AdaptInitActionImpl() {
		super();
		this.setInitAction(new InitActionImpl());
	}
	
	private static final String IS_BLANK_ERRER_MESSAGE = "输入的内容不能为空或空格!";
	
	/**
	 * A replacement delegate handles all later calls; a null delegate makes every forwarding
	 * method throw NullPointerException.
	 */
	public void setInitAction(InitAction initAction) {
		this.initAction = initAction;
	}
	
	@Override
	public void clearInitStr(View v, boolean hasFocus) {
		initAction.clearInitStr(v, hasFocus);
	}

	@Override
	public boolean createTable(Activity a) {
		return initAction.createTable(a);		
	}

	@Override
	public boolean insert_all(Activity a, DkBase builder) {
		return initAction.insert_all(a, builder);
	}

	@Override
	public boolean update_all(Activity a, DkBase builder) {	
		return initAction.update_all(a, builder);
	}

	@Override
	public boolean update_value(Activity a, String key, String value) {
		return initAction.update_value(a, key, value);
	}
	
	@Override
	public boolean drop_table(Activity a) {
		return initAction.drop_table(a);
	}
}
