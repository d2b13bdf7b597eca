/*
 * Sends a sync request carrying a serial number, an OTP and a fresh random number, then returns
 * the int that JsonUtil.syncUtil makes from the response and that number. The local version is
 * compared with KEY_DB_VERSION stored in the database. Only when they differ is ver added to the
 * query and the stored version overwritten, and both happen before the request goes out.
 */
package com.aliyun.fengyunling.util;

import android.app.Activity;
import android.util.Log;

import com.aliyun.fengyunling.EumnContent;
import com.aliyun.fengyunling.Key_Version;
import com.aliyun.fengyunling.action.InitAction;
import com.aliyun.fengyunling.action.impl.AdaptInitActionImpl;

public class SyncUtil {

	/**
	 * Used only for the version write here; the JsonUtil created below builds its own default
	 * InitAction, so a custom action set on this class does not reach it.
	 */
	private InitAction initAction;
	public SyncUtil() {
		// 默认使用适配类
		setInitAction(new AdaptInitActionImpl());
	}

	public void setInitAction(InitAction initAction) {
		this.initAction = initAction;
	}

	/**
	 * @desc 传入3个参数，然后拼装成http请求参数，返回sync之后的结果。
	 * @param activity
	 * @param sn
	 * @param otp
	 * @return
	 */
	public int syncUtil(Activity activity, String sn, String otp) {

		int randomint = SuperDKeyUtils.random.nextInt(1000);

		// 进行url的拼装，url传入到下载类,然后调用解析的Json类，返回解析结果
		UpdateVersionUtil upUtil = new UpdateVersionUtil(activity);
		Key_Version localVersion = upUtil.getLocalVersion();

		String dbVersion = SuperDKeyUtils.getValue(activity,
				EumnContent.KEY_DB_VERSION.getValue());

		String syncStr = "";
		// With a local version of 1.2 and a stored 1.1, ver=1.2 is appended and 1.2 is saved.
		if (localVersion.getVersion().equals(dbVersion)) {
			syncStr = "sn=" + sn + "&otp=" + otp + "&rn=" + randomint;
		} else {
			// 更新数据库数据
			syncStr = "sn=" + sn + "&otp=" + otp + "&rn=" + randomint + "&ver="
					+ localVersion.getVersion();
			// This write happens before the download, so it remains even if the request or its
			// parsing then fails.
			initAction.update_value(activity, EumnContent.KEY_DB_VERSION.getValue(),
					localVersion.getVersion());
		}

		// 通过拼接成的明文去获取url，然后拼装完整的http请求
		String urlstr = "https://otp.example/cltsvr/sync?" + syncStr;
		Log.e("sync", "urlString" + urlstr);
		HttpDownloader downloader = new HttpDownloader();
		// 获取到下载内容
		String s_downloadstr = downloader.download(urlstr);

		JsonUtil jsonUtil = new JsonUtil();
		// 参数1：activity：里面包含DB,参数2：下载内容,参数3：随机数.功能是对下载内容解密后解析，返回同步结果。
		return jsonUtil.syncUtil(activity, s_downloadstr, randomint);
	}

}
