/*
 * Base Activity that adds a debug log helper tagged with the subclass's local class name.
 */
package com.aliyun.fengyunling.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class BaseActivity extends Activity {

	protected void log(String log) {
		Log.d(getLocalClassName(), log);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

}
