/*
 * Shared helpers: a process-wide SecureRandom used for request random numbers, a DkBase factory,
 * and a lookup that opens the app's private database, reads a key through DkeyUtil and closes it.
 */
package com.aliyun.fengyunling.util;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.aliyun.fengyunling.DkBase;
import com.aliyun.fengyunling.EumnContent;

import java.security.SecureRandom;
import java.util.Random;

public class SuperDKeyUtils {


	/**
	 * 随机数生成器
	 */
	public final static Random random = new SecureRandom();
	
	/**
	 * 调用此方法，产生一个实例。
	 * 
	 * @return
	 */
	public static DkBase generateDkBase() {
		return new DkBase();
	}

	/**
	 * @Desc 通过键值名称查找值
	 * @param activity ：上下文信息或调用者
	 * @param AliyunName ：键值名称
	 * @return 值
	 */
	public static String getValue(android.content.Context activity,String AliyunName){
		SQLiteDatabase db=null;
		// "0" is returned when opening or querying throws; the database is closed either way.
		String result = "0";
		try {
			//获取数据库操作对象
			db=activity.openOrCreateDatabase(EumnContent.DATABASE_NAME.getValue(), activity.MODE_PRIVATE, null);
			
			result=DkeyUtil.query(db, AliyunName);
			
		} catch (Exception e) {
		}finally{
			try {
				if (db!=null) {
					db.close();	
				}			
			} catch (Exception e) {
				
			}
		}
		return result;
	}
}
