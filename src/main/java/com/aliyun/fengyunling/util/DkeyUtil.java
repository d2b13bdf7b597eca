/*
 * Manages a name-value table. Values are encrypted with ServiceRSA.ciphertext on insert and
 * update, and decrypted with ServiceRSA.decipher on query. createTable, dropTable and update take
 * the table name from EumnContent, while insert, delete and query write Aliyun_OTP_TABLE with
 * columns name and value, so those must match.
 */
package com.aliyun.fengyunling.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.aliyun.fengyunling.EumnContent;

public class DkeyUtil {
    private static final String TABLE_NAME = EumnContent.KEY_TABLE_NAME.getValue();
    private static final String create_table_sql = "CREATE TABLE " + TABLE_NAME + " ("
            + EumnContent.KEY_ID.getValue() + " INTEGER PRIMARY KEY," + EumnContent.KEY_NAME.getValue() + " TEXT,"
            + EumnContent.KEY_VALUE.getValue() + " TEXT)";
    private static final String drop_table_sql = "DROP TABLE IF EXISTS " + TABLE_NAME;

    public static void createTable(SQLiteDatabase db) {
        // There is no IF NOT EXISTS, so running this on an existing table throws SQLException;
        // call dropTable first or check DBUtils.tableExist.
        db.execSQL(create_table_sql);
        Log.d("DkeyUtil", "create_table_sql is" + create_table_sql);

    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL(drop_table_sql);
    }

    public static void insert(SQLiteDatabase db, String kname, String kvalue) {

        Log.d("DkeyUtil插入", "加密前name" + kname);
        String s = ServiceRSA.ciphertext(kvalue);
        // The id column is left out, so SQLite assigns it. Nothing checks for an existing name, so
        // a repeated insert adds another row, and query reads whichever row comes first.
        String sql = "INSERT INTO Aliyun_OTP_TABLE (name,value) values(?,?)";
        Log.d("DkeyUtil插入", "加密后name" + kname + "value" + s);
        db.execSQL(sql, new Object[]{kname, s});
    }

    public static void delete(SQLiteDatabase db, String name) {

        String sql = "DELETE FROM Aliyun_OTP_TABLE where name = ?";
        db.execSQL(sql, new Object[]{name});
    }

    public static String query(SQLiteDatabase db, String name) {
        String sql = "SELECT * FROM  Aliyun_OTP_TABLE where name = ?";
        Cursor cur = db.rawQuery(sql, new String[]{name});
        String result;
        try {
            // 没有该名称时抛出异常，由调用者处理；游标在任何情况下都关闭
            cur.moveToFirst();
            // Index 2 is the value column, following the id, name, value order that createTable
            // defines.
            result = cur.getString(2);
        } finally {
            try {
                if (!cur.isClosed()) {
                    cur.close();
                }
            } catch (Exception e) {
            }
        }

        Log.d("DkeyUtil查询", "解密前name" + name + " result" + result);
        result = ServiceRSA.decipher(result);
        Log.d("DkeyUtil查询", "解密后name" + name);
        return result;

    }

    /**
     * 更新操作
     *
     * @param db
     * @param name
     * @param value
     */
    public static void update(SQLiteDatabase db, String name, String value) {
        Log.d("DkeyUtil更新", "加密前name" + name);
        String s = ServiceRSA.ciphertext(value);
        Log.d("DkeyUtil更新", "加密后name" + name + " value" + s);

        ContentValues cv = new ContentValues();
        cv.put("value", s);
        // Changes every row with that name. An absent name changes nothing and raises no error.
        db.update(EumnContent.KEY_TABLE_NAME.getValue(), cv, "name = ?",
                new String[]{name});
        Log.d("DkeyUtil更新", "name" + name + "value" + s);
    }
}
