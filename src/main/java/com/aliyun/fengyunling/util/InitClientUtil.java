/*
 * Builds an init request from the device identifier, OS type, OS version, a random number and the
 * local version, fetches the response with HttpDownloader, and returns the boolean that
 * JsonUtil.initUtil produces from that response and the same random number.
 */
package com.aliyun.fengyunling.util;

import android.app.Activity;
import android.util.Log;

import com.aliyun.fengyunling.Key_Version;

public class InitClientUtil {
	
	
	/**
	 * @desc 传入4个参数，然后拼装成http请求参数，返回init之后的结果。
	 * @param activity
	 * @param imei
	 * @param ostype
	 * @param osversion
	 * @return
	 */
	public boolean init_Client(Activity activity,String imei,String ostype,String osversion){
		
		// The value is drawn from 0 to 999, and JsonUtil.initUtil inserts data only when the
		// decrypted rn equals it.
		int randomint = SuperDKeyUtils.random.nextInt(1000);
		
		
		//进行url的拼装，url传入到下载类,然后调用解析初始化的Json类，返回解析结果
		UpdateVersionUtil upUtil = new UpdateVersionUtil(activity);
		Key_Version localVersion = upUtil.getLocalVersion();
		
		// ver is taken from UpdateVersionUtil, the same local version that initUtil later stores
		// as the database version.
		String initStr="dk="+imei+"&ot="+ostype+"&ov="+osversion+"&rn="+randomint+"&ver="+localVersion.getVersion();
		
		Log.d("InitClientUtil","发送的明文"+initStr);
        //通过拼接成的明文去获取url，然后拼装完整的http请求
		String urlstr="https://otp.example/cltsvr/init?"+initStr;
		Log.e("InitClientUtil","请求url"+urlstr);
		HttpDownloader downloader = new HttpDownloader();
		//获取到下载内容
		String result = downloader.download(urlstr);
	    //返回解析结果
		JsonUtil jsonUtil = new JsonUtil();
		//参数1：activity：里面包含DB,参数2：下载内容,参数3：随机数.功能是对下载内容解密后解析，返回是否初始化成功。
		return jsonUtil.initUtil(activity,result,  randomint);
		
	}
}
