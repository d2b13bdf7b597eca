/*
 * Builds a full key by joining three parts in a fixed order: the FileKeyUtil part, then the
 * DBKeyUtil part, then the CodeKeyUtil part.
 */
package com.aliyun.fengyunling.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class SuperKeyUtils {
	
    /**
     * =============================
     * 获取三段组成的完整的密钥
     * @param db 数据库
     * @param context 上下文
     * @return 完整的密钥
     */
    public static String get(SQLiteDatabase db,Context context){
        String file = FileKeyUtil.getKey(context);
        String code = DBKeyUtil.getKey(db);
        String database = CodeKeyUtil.getKey();
        // Changing the order yields a different key.
        return file + code + database;
    }
}
