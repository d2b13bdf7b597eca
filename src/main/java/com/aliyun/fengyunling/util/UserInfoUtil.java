/*
 * Sends the serial number and one-time password, URL-encoded, to the qrypst endpoint and returns
 * the reply's "list" array, or null when the code is not "0" or any step fails.
 */
package com.aliyun.fengyunling.util;

import android.app.Activity;
import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/*该类用于向服务器请求该用户信息*/
public class UserInfoUtil {

	public static JSONArray getUserInfoUtil(Activity activity, String sn,
			String otp) {
		String result = "";
		JSONArray listjsonArray = null;
		String urlString;
		Log.e("Userinfo", "request qrypst for sn " + sn);
		HttpDownloader httpDownloader = new HttpDownloader();
		try {
			urlString = "https://otp.service.example/cltsvr/qrypst?sn=" + URLEncoder.encode(sn, "UTF-8")
					+ "&otp=" + URLEncoder.encode(otp, "UTF-8");
			// If building the URL or downloading throws, result stays empty, JSON parsing fails
			// below, and null is returned.
			result = httpDownloader.download(urlString);
		} catch (java.lang.Exception e2) {
			e2.printStackTrace();
		}

		try {
			JSONObject mjsonObject = new JSONObject(result);
			if (mjsonObject.getString("code").equals("0")) {
				listjsonArray = mjsonObject.getJSONArray("list");
			} else {
				listjsonArray = null;
			}
		} catch (java.lang.Exception e) {
		}
		return listjsonArray;
	}
}
