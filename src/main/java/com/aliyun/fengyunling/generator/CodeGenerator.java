/*
 * Produces the widget's current code from the same stored values the code screen reads. generate
 * first checks that the key table exists, then reads bid, session key and clock offset and hands
 * them to DKeyService. progress depends on the offset that the last generate saved, so it is
 * meaningful only after generate.
 */
package com.aliyun.fengyunling.generator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.aliyun.fengyunling.EumnContent;
import com.aliyun.fengyunling.service.DKeyService;
import com.aliyun.fengyunling.util.DBUtils;
import com.aliyun.fengyunling.util.SuperDKeyUtils;

/**
 * 桌面小部件的动态口令：与动态口令界面相同的口令
 */
public class CodeGenerator {

	/**
	 * Clock offset in seconds, written by generate and read by progress; volatile so a call from
	 * another thread sees the last value written, and 0 before any generate succeeds.
	 */
	private volatile long timeDiff;

	/**
	 * The stored token's current code; throws when the key table does not exist.
	 */
	public String generate(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase(EumnContent.DATABASE_NAME.getValue(), Context.MODE_PRIVATE, null);
		boolean initialized;
		try {
			initialized = DBUtils.tableExist(db, EumnContent.KEY_TABLE_NAME.getValue());
		} finally {
			// Closing in finally releases the database even when tableExist throws.
			db.close();
		}
		if (!initialized) {
			throw new IllegalStateException("no token stored");
		}
		String bid = SuperDKeyUtils.getValue(context, EumnContent.KEY_BID.getValue());
		String sessionKey = SuperDKeyUtils.getValue(context, EumnContent.KEY_SSNKEY.getValue());
		// A stored offset that is not a number makes parseLong throw NumberFormatException here.
		timeDiff = Long.parseLong(SuperDKeyUtils.getValue(context, EumnContent.KEY_DIF_TIME_TMK_SYS.getValue()));
		return DKeyService.getOtp(context, bid, sessionKey, timeDiff);
	}

	/**
	 * Half-seconds left in the 30-second window of the last generated code: 60 at its start.
	 */
	public int progress() {
		long millis = System.currentTimeMillis() + timeDiff * 1000;
		// The remainder is the milliseconds already spent in the window: 12,000 ms in gives (30000
		// - 12000) / 500 = 36, exactly at a window start gives 60, and the last half-second gives
		// 0.
		return (int) ((30000 - millis % 30000) / 500);
	}
}
