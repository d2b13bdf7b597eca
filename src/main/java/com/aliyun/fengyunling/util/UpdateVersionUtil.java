/*
 * Checks for an app update by comparing a version from the update server with the one in the
 * bundled raw version resource. getKey_Version asks the update endpoint for a code and version
 * string and converts the version to an integer with getVersionNum. Only if that number beats the
 * local one does it make a second request for the download URL and release notes, both decoded
 * with BaseCustom. Both sides go through getVersionNum, so they are compared on the same scale.
 */
package com.aliyun.fengyunling.util;

import android.content.Context;
import android.util.Log;

import com.aliyun.fengyunling.Key_Version;
import com.aliyun.fengyunling.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateVersionUtil {
	
	private Context context = null;
	private Key_Version localVersion = null;
	
	public UpdateVersionUtil(Context context) {
		this.context = context;
	}
	
	public Key_Version getKey_Version() {
		
		HttpDownloader hd = new HttpDownloader();
		
		String urlStr_ver = "https://otp.service.example/cltsvr/update";
		Log.e("update", "urlStr"+urlStr_ver);
		// If parsing fails, arr stays null and the getString below throws into the catch, so the
		// remaining fields keep their Key_Version defaults.
		String temp = hd.download(urlStr_ver);
		
		Key_Version key = new Key_Version();
		JSONObject arr = null;
		try {
			arr = new JSONObject(temp);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			//获取返回码code
			key.setCode(arr.getString("code"));
			
			// A non-zero code records version "0" and number 0, which cannot exceed a local number
			// built from non-negative parts.
			if(key.getCode().equals("0")){
				//获取云端服务器版本
				key.setVersion(arr.getString("ver"));
				key.setVer_num(getVersionNum(key.getVersion()));
			}else {
				key.setVersion("0");
				key.setVer_num(0);
			}
			Log.e("UpdateVersionUtil","first update code ver"+key.getCode()+key.getVersion()+" and verNum"+key.getVer_num());
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		
		/**判断本地版本与云端版本号，决定是否加载云端apk下载链接URL和版本更新信息*/
		if(key.getVer_num() > getLocalVersion().getVer_num()){
			//获取apk下载链接URL和版本更新信息
			String urlStr_info = "https://otp.service.example/cltsvr/update?info";
			// Reached only when the server number is greater than the local one; getLocalVersion
			// rereads the raw file on every call.
			temp = hd.download(urlStr_info);
			try {
				arr = new JSONObject(temp);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				// The details reply overwrites version, code and number from the first reply; a
				// missing key ends the block silently, leaving later fields such as info unset.
				key.setVersion(arr.getString("ver"));
				//获取返回码code
				key.setCode(arr.getString("code"));
				key.setVer_num(getVersionNum(key.getVersion()));
				//获取apk下载链接URL且进行解码
				String encoded_url = arr.getString("url");
				Log.e("UpdateVersionUtil","before base64decode url"+encoded_url);
				// Decoded bytes become a String in the platform default charset.
				String res_url = new String(BaseCustom.decode(encoded_url));
				Log.e("UpdateVersionUtil","after base64decode url"+res_url);
				key.setDownload_url(res_url);
				
				//获取版本更新信息并进行解码
				String encoded_info = arr.getString("info");
				Log.e("UpdateVersionUtil","before base64decode info"+encoded_info);
				String res_info = new String(BaseCustom.decode(encoded_info));
				Log.e("UpdateVersionUtil","after base64decode info"+res_info);
				key.setInfo(res_info);
			} catch (Exception e) {
			}
		}
		
		return key;
	}
	
	/**从raw/version文件读取本地应用程序版本信息*/
	public Key_Version getLocalVersion() {
		
		FileUtils fileUtils = new FileUtils();
		InputStream is = fileUtils.getInputStreamFromRaw(R.raw.version, context);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		
		Key_Version key = new Key_Version();
		String line = null;
		try {
			//每行格式：版本;更新日志;标记，以最后一行为准
			while((line = br.readLine()) != null){
				// A line with fewer than three fields throws ArrayIndexOutOfBoundsException, which
				// is not caught here and reaches the caller.
				String [] temp = line.split(";");
				key.setVersion(temp[0]);
				key.setChange_log(temp[1]);
				key.setMark(temp[2]);
			}
			key.setVer_num(getVersionNum(key.getVersion()));
		}  catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing in finally releases the stream even when reading fails.
				br.close();
			} catch (IOException e) {
			}
		}
		
		return key;
		
	}
	
	//根据版本名称取得版本号：主版本*100 + 次版本*10 + 修订号
	private int getVersionNum(String versionName){
		
		// For example "1.2.3" gives 1*100 + 2*10 + 3 = 123; fewer than three parts, or a
		// non-numeric part, throws.
		String [] temp = versionName.split("\\.");
		int num = Integer.parseInt(temp[0]) * 100 + Integer.parseInt(temp[1]) * 10 + Integer.parseInt(temp[2]);
		
		return num;
	}
}
