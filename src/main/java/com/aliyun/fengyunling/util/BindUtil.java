/*
 * Sends the app secret, serial number and one-time code to the bind endpoint as URL query
 * parameters, and returns the error code parsed from the JSON reply as an int.
 */
package com.aliyun.fengyunling.util;

import android.app.Activity;
import android.util.Log;

/**
 * <http 请求服务器进行绑定>
 * 
 */
public class BindUtil {

	public  String ClientPrivateKey = "";
	public int bindUtil(Activity act, String appsecret,String sn, String otp) {
		String errorDisc="";
		String result="";
		// Stays -1 unless the reply parses to a numeric error code, because any exception during
		// parsing is swallowed.
		int ret=-1;
		String urlString="https://otp.example"+appsecret+"&sn="+sn+"&otp="+otp;
		Log.e("绑定","bind request sn is "+sn);
		HttpDownloader httpDownloader=new HttpDownloader();

		try{
			result=httpDownloader.download(urlString);
		} catch (Exception e1) {

			e1.printStackTrace();
		}
		try {
			JsonUtil jsonUtil=new JsonUtil();
			String errorCode= jsonUtil.GetBindResult(result).getErrorcode();
			Log.d("BindUtil","errorCode is "+errorCode+"errorDisc"+errorDisc);
			ret=Integer.parseInt(errorCode);
		} catch (Exception e) {
		}
		return ret;
	}

}
