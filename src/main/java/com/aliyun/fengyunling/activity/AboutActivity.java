/*
 * Shows a screen without a title bar that displays the local version, change log and mark read
 * through UpdateVersionUtil, with a back button that finishes the activity.
 */
package com.aliyun.fengyunling.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.aliyun.fengyunling.Key_Version;
import com.aliyun.fengyunling.R;
import com.aliyun.fengyunling.util.UpdateVersionUtil;

public class AboutActivity extends Activity {
	private UpdateVersionUtil upUtil = null;
	private Key_Version localVersion = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because requestWindowFeature throws once content has
		// been set.
		setFullscreen();
		setContentView(R.layout.about);

		TextView text_version = (TextView) findViewById(R.id.about_version);
		
		upUtil = new UpdateVersionUtil(this);
		localVersion = upUtil.getLocalVersion();
		
		
		// Concatenates the prefix, version, a dot, the change log and the mark in parentheses; for
		// example, version 2.1, change log 3 and mark beta give the prefix followed by
		// 2.1.3(beta).
		text_version.setText("阿里云手机风云令" + localVersion.getVersion()+ "."
				+ localVersion.getChange_log()
				+ "(" + localVersion.getMark() + ")");

		
		Button backBtn = (Button) findViewById(R.id.about_back_btn);
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void setFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
