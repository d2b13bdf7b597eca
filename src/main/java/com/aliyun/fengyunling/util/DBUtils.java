/*
 * Reports whether a table exists by looking for a table entry with the given name in
 * sqlite_master.
 */
package com.aliyun.fengyunling.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBUtils {
    /**
     * 检查表是否存在
     *
     * @param database  SQLiteDatabase 数据库实例
     * @param tableName String 表名称
     * @return
     */
    public static boolean tableExist(SQLiteDatabase database, String tableName) {
        boolean result = false;
        try {
            String sql = "select * from sqlite_master where type ='table' and name = ? ";
            Cursor cursor = database.rawQuery(sql, new String[]{tableName});
            // Any matching row means the table exists. A query failure is logged and falls through
            // to false, so an error looks the same as a missing table.
            if (cursor.getCount() > 0) {
                result = true;
            }

            if(!cursor.isClosed() ){
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("DBUtils","TableExist " + tableName + " Error",e);
            e.printStackTrace();
        }
        Log.d("DBUtils", "tableExist result is " + result);
        return result;
    }
}
