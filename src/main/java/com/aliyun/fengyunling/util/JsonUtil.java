/*
 * Turns server JSON responses into DkBase objects and applies them through an InitAction. ParseRaw
 * reads the outer code, sdata and svrtm envelope. For code 0, sdata is decrypted with ServiceRSA
 * and ParseSdata fills the session and timing fields. initUtil and syncUtil then compute clock
 * offsets in seconds against the device time, compare the returned rn with the random number they
 * sent, and write through initAction. That action defaults to AdaptInitActionImpl and can be
 * swapped with setInitAction before the instance methods run.
 */
package com.aliyun.fengyunling.util;

import android.app.Activity;
import android.util.Log;

import com.aliyun.fengyunling.DkBase;
import com.aliyun.fengyunling.EumnContent;
import com.aliyun.fengyunling.Key_Version;
import com.aliyun.fengyunling.action.InitAction;
import com.aliyun.fengyunling.action.impl.AdaptInitActionImpl;

import org.json.JSONException;
import org.json.JSONObject;

public  class JsonUtil {
	
	/**
	 * Used only by initUtil and syncUtil; the static parsers never touch it.
	 */
	private InitAction initAction;
	public JsonUtil(){
		//默认使用适配类
		setInitAction(new AdaptInitActionImpl());
	}
	
	public void setInitAction(InitAction initAction) {
		this.initAction = initAction;
	}

	/**
	 * @desc 解析Json返回DkBase对象，包含解Json对象一级目录code，sdata，svrtm
	 * @param JsonData ：服务器返回的Json
	 * @return
	 */
	public static DkBase ParseRaw(String JsonData){
	
		Log.d("JsonUtil.java", "ParseRaw  JsonData is "+JsonData);
		// If parsing fails, arr stays null, the first getString below throws, and the catch
		// returns the DkBase with nothing set.
		JSONObject arr=null;
			try {
				arr = new JSONObject(JsonData);
			} catch (JSONException e) {
				Log.d("JsonUtil.java", "ParseRaw err, JsonData is "+JsonData);
                e.printStackTrace();
			}
		DkBase dkBase = new DkBase();
		try {
			
				dkBase.setCode(arr.getString("code"));
				// Code 0 carries the encrypted payload in sdata, and code 2 puts its desc text
				// into the same sdata field; any other code sets only the code.
				if(dkBase.getCode().equals("0")){
					dkBase.setSdata(arr.getString("sdata"));
					// svrtm arrives as a string; a missing or non-numeric value throws into the
					// catch and leaves server_time unset.
					dkBase.setServer_time(Long.parseLong(arr.getString("svrtm")));
				} else if(dkBase.getCode().equals("2")){
					dkBase.setSdata(arr.getString("desc"));
					dkBase.setServer_time(Long.parseLong(arr.getString("svrtm")));
				}
				
				Log.d("JsonUtil.java", "ParseRaw  dkBase is " +dkBase.toString());
			
		} catch (Exception e) {
			Log.d("JsonUtil.java", "ParseRaw err,catch exception JsonData is "+JsonData);
			
		}
		return dkBase; 
	}
	/**
	 * @desc 解析返回的Json字符串，解析Sdata字段内的对象信息
	 * @param JsonData：Sdata内的对象信息
	 * @return
	 */
	public static DkBase ParseSdata(DkBase dkBase,String JsonData){
	
		Log.d("JsonUtil.java", "ParseSdata");
		JSONObject arr=null;
			try {
				arr = new JSONObject(JsonData);
			} catch (JSONException e) {
				Log.d("JsonUtil.java", "ParseSdata err, JsonData is "+JsonData);
                e.printStackTrace();
			}
		// Fields are read in order, so the first missing or non-numeric one stops the rest:
		// earlier fields stay filled and later ones keep whatever the passed DkBase already held.
		try {
			
			dkBase.setSession_key(arr.getString("ssnkey"));
			dkBase.setBid(arr.getString("bid"));
			dkBase.setTmkey(Long.parseLong(arr.getString("tmkey")));
			dkBase.setSerial_id(arr.getString("sn"));	
			// rn is the value initUtil and syncUtil compare with the random number sent in the
			// request.
			dkBase.setRn(Integer.parseInt(arr.getString("rn")));
		
		} catch (Exception e) {
			Log.d("JsonUtil.java", "ParseSdata err,catch exception JsonData is "+JsonData);	
		}
		return dkBase; 
	}

	/**
	 * @desc 解析返回的Json字符串，解析clientprivatekey内的对象信息
	 * @param JsonData：Json字符串
	 * @return
	 */
	public static String GetClientPrivateKey(String JsonData){
		
		JSONObject arr=null;
		// Stays empty when the JSON can't be parsed or has no clientprivatekey.
		String clientkey = "";
			try {
				arr = new JSONObject(JsonData);
				clientkey=arr.getString("clientprivatekey");
			} catch (JSONException e) {
				Log.d("JsonUtil.java", "GetClientPrivateKey err, JsonData is "+JsonData);
                e.printStackTrace();
                // Repeats the lookup on the object if it was parsed; any further failure still
                // returns the empty string.
                try {
        			clientkey=arr.getString("clientprivatekey");
        			
                } catch (Exception e1) {
                }
			}
		return clientkey; 
	}
	/**
	 * @desc 解析绑定动态口令解析DkBase
	 * @param JsonData：绑定结果Json
	 * @return
	 */
	public DkBase GetBindResult(String JsonData){
		JSONObject arr = null;
        try {
                arr = new JSONObject(JsonData);
        } catch (JSONException e) {
                Log.d("JsonUtil.java", "GetBindResult err, JsonData is " + JsonData);
                e.printStackTrace();
        }
        DkBase dkBase = new DkBase();
        try {

                dkBase.setErrorcode(arr.getString("code"));
                // Code 0 gets a fixed text, code 2 takes the server's errordisc and -2 gets a
                // fixed text; any other code leaves errordisc unset.
                if (dkBase.getErrorcode().equals("0")) {
                    dkBase.setErrordisc("bind ok");

                } else if (dkBase.getErrorcode().equals("2")) {
                    dkBase.setErrordisc(arr.getString("errordisc"));
                } else if (dkBase.getErrorcode().equals("-2")) {
                    dkBase.setErrordisc("code is -2");
                }
        } catch (Exception e) {

                Log.d("JsonUtil.java", "GetBindResult err,catch exception JsonData is " + JsonData);

        }
		return dkBase;
	
	}
	
	/**
	 * Returns 0 when a code 0 response decrypts, its rn matches and update_all succeeds; 2 when a
	 * code 2 response's time values are stored; the numeric code itself for any other code; and -1
	 * otherwise, including an rn mismatch, a failed update or any exception.
	 */
	public int syncUtil(Activity activity, String str,  int random) {
		
		try {
			//解析请求结果明文基本信息，获取sdata
			DkBase dkBase=ParseRaw(str);
			if(dkBase.getCode().equals("0")){
				//解析sdata字段
				String sdata=dkBase.getSdata();
				//使用rsa解密
				String result=ServiceRSA.decipher_server(sdata);
				//解析解密后得明文
				dkBase=ParseSdata(dkBase,result);
				//此后数据库不保存服务器返回的sdata
				dkBase.setSdata("null");
				
				// Offsets are in seconds: a tmkey of 1000 at a device time of 990 gives
				// dif_tmk_sys 10.
				long now_time=System.currentTimeMillis()/1000;
				
				long dif_tmk_sys=dkBase.getTmkey()-now_time;
				long dif_svr_sys=dkBase.getServer_time()-now_time;
				
				dkBase.setDiff_time_tmk_sys(dif_tmk_sys);
				dkBase.setDiff_time_svr_sys(dif_svr_sys);
				
				if (dkBase.getRn() == random) {

					boolean updated = initAction.update_all(activity, dkBase);
					
					if (updated)
						return 0;
					else
						return -1;
				}
			} else if (dkBase.getCode().equals("2")) {
				// Code 2 has no encrypted payload, so tmkey is rebuilt from the new server time
				// plus the stored tmkey-to-server offset: server time 5000 and offset 30 give
				// tmkey 5030, and at device time 5010 the offsets become 20 and -10.
				long server_time = dkBase.getServer_time();
				long diff_time_tmk_svr = Long
						.parseLong(SuperDKeyUtils.getValue(activity,
								EumnContent.KEY_DIF_TIME_TMK_SVR.getValue()));
				long tmkey = server_time + diff_time_tmk_svr;
				long system_time = System.currentTimeMillis() / 1000;
				long diff_time_tmk_sys = tmkey - system_time;
				long diff_time_svr_sys = server_time - system_time;
				// 更新所有数据库内置状态
				initAction.update_value(activity, EumnContent.KEY_TMKEY
						.getValue(), Long.toString(tmkey));
				initAction.update_value(activity, EumnContent.KEY_SERTIME.getValue(),
						Long.toString(server_time));
				initAction.update_value(activity,
						EumnContent.KEY_DIF_TIME_TMK_SYS.getValue(), Long
								.toString(diff_time_tmk_sys));
				// Only this last write decides the return value; the results of the three earlier
				// update_value calls are ignored.
				boolean updated = initAction.update_value(activity,
						EumnContent.KEY_DIF_TIME_SVR_SYS.getValue(), Long
								.toString(diff_time_svr_sys));
				// 判断修改结果
				if (updated) {
					return 2;
				} else {
					return -1;
				}
			} else {
				return Integer.parseInt(dkBase.getCode());
			}
		} catch (Exception e) {
			// 捕获异常

		}
		return -1;
	}
	
	
	/**
	 * Returns true only when a code 0 response decrypts, its rn equals random and insert_all
	 * succeeds; every other path, including exceptions, returns false.
	 */
	public boolean initUtil(Activity activity, String str, int random) {
		boolean result=false;
		try {
			//解析请求结果明文基本信息，获取sdata
			DkBase dkBase=ParseRaw(str);
			if(dkBase.getCode().equals("0")){
				//解析sdata字段
				String sdata=dkBase.getSdata();
				//使用rsa解密
				String data=ServiceRSA.decipher_server(sdata);
				Log.d("data:", "sdata decrypted");
				//解析解密后得明文
				dkBase=ParseSdata(dkBase,data);
				//此后数据库不保存服务器返回的sdata
				dkBase.setSdata("null");
				
				long now_time=System.currentTimeMillis()/1000;
				
				dkBase.setDiff_time_tmk_sys(dkBase.getTmkey()-now_time);
				// Also records tmkey minus server time, the offset that syncUtil's code 2 branch
				// adds to a fresh server time.
				dkBase.setDiff_time_tmk_svr(dkBase.getTmkey()-dkBase.getServer_time());
				dkBase.setDiff_time_svr_sys(dkBase.getServer_time()-now_time);
				dkBase.setOtp("123456");
				Log.d("解密后明文result:", "rn " + dkBase.getRn());
			//对比生成的随机数与返回的随机数是否一致，一致则插入全部数据库
			if (dkBase.getRn() == random) {
				UpdateVersionUtil upUtil = new UpdateVersionUtil(activity);
				Key_Version localVersion = upUtil.getLocalVersion();
				// Stores the local version, which SyncUtil later compares with the saved
				// KEY_DB_VERSION.
				dkBase.setDb_version(localVersion.getVersion());
				result = initAction.insert_all(activity, dkBase);
				if(result){//初始化成功
        			Log.d("初始化成功", "result"+result);		
				}else{//初始化失败
					Log.d("初始化失败", "result"+result);
					}
				}
			} else {
				Log.d("JsonUtil.java", "init.Util dkBase.getResult not 0");
			}
		} catch (Exception e) {
			Log.d("JsonUtil.java", "init.Util catch Execption ");
			e.printStackTrace();
		}
		return result;
	}
}
