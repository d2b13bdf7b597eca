/*
 * Builds the three-tab main screen, with each tab starting its own activity by intent. It
 * publishes the TabHost in a static field so the other screens can switch tabs.
 */
package com.aliyun.fengyunling.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * 主界面的三个标签：0 动态口令，1 绑定，2 设置；各界面通过 mTabHost 切换
 */
public class TabHostActivity extends TabActivity {

	/**
	 * Static and reassigned on every onCreate, so it points at the newest host; until the first
	 * onCreate it is null.
	 */
	public static TabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabHost = getTabHost();
		mTabHost.addTab(mTabHost.newTabSpec("otp").setIndicator("动态口令")
				.setContent(new Intent(this, OtpActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("bind").setIndicator("绑定")
				.setContent(new Intent(this, BindTypeActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("manager").setIndicator("设置")
				.setContent(new Intent(this, LockManagerActivity.class)));
		mTabHost.setCurrentTab(0);
	}
}
