/*
 * Keeps an encrypted key in a one-row SQLite table and reads it back decrypted with AESUtils.
 * saveKey recreates the table before inserting, so it leaves exactly one row; getKey reads that
 * row and decrypts it. SQL errors are logged, not thrown.
 */
package com.aliyun.fengyunling.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBKeyUtil {

	//数据库表名
	private static final String TABLE_NAME = "dbCodeKey";
	private static final String DB_KEY =  "7EAB70613A308B67FFCE9E4047880DBA63BC3B8AA70ECAF7B971E9D1AB5133B5";
	private static final String DB_AES_KEY =  "@^()DB-KEY";
	private static final int DB_KEY_SIZE = 1;
	private static final String COL_NAME = "key";
	private static final String create_table_sql = "CREATE TABLE "+TABLE_NAME+" ("+COL_NAME+" text not null );";
	private static final String drop_table_sql = "DROP TABLE IF EXISTS "+TABLE_NAME;

    /**
     * 保存DB 密钥信息
     * @param db
     */
	public static void saveKey(SQLiteDatabase db) {
		String saveKeySql = "insert into " + TABLE_NAME + " (key) values('" + DB_KEY + "');";
		createDBCodeTable(db);
		insertKey(db,saveKeySql);
	}

    /**
     * 获取DB 密钥信息
     * @param db
     */
    public static String getKey(SQLiteDatabase db) {
		String keyStr = queryItem(db);
		String result ;
		// queryItem yields null when the table is missing, empty or holds more than one row. In
		// that case the fixed passphrase itself is returned instead of a decrypted key.
		if(keyStr == null){
			Log.e("DBKeyUtil", "Get DB key Error");
			result = DB_AES_KEY;
		}else{
			result = AESUtils.decrypt(DB_AES_KEY,keyStr);
		}
		return result;
	}

	private static String queryItem(SQLiteDatabase db){
		String dbKey = null;
		try{
			String columns[] = {COL_NAME};
			Cursor cur = db.query(TABLE_NAME,columns,null,null,null,null,null);
			// Exactly DB_KEY_SIZE rows are needed; any other count gives null.
			if(cur.getCount() != DB_KEY_SIZE ){
				dbKey = null;
			}else{
				cur.moveToFirst();
				int nameColumnIndex = cur.getColumnIndex(COL_NAME);
				dbKey = cur.getString(nameColumnIndex);
			}
			cur.close();
		}catch (Throwable t){
			Log.e("DBKeyUtil","QueryItem Error",t);
		}
		return dbKey;
	}

	private static void createDBCodeTable(SQLiteDatabase db) {
		try{
			// Dropping first means a repeated saveKey doesn't add a second row, which would make
			// queryItem return null.
			db.execSQL(drop_table_sql);
			db.execSQL(create_table_sql);
		}catch(SQLException e){
			Log.e("DBKeyUtil","CreateDBCodeTable Error",e);
		}
		
	}

	private static void insertKey(SQLiteDatabase db,String insert_sql){
		try{
			db.execSQL(insert_sql);
		}catch(SQLException e){
			Log.e("DBKeyUtil","InsertKey Error",e);
		}
	}

}
