/*
 * Stores DkBase fields and single values as string key/value pairs through DkeyUtil, in the
 * private database named by EumnContent.DATABASE_NAME. Each database method opens the database
 * itself, runs its DkeyUtil calls and closes the handle in a finally block. It returns true only
 * if every call returned without throwing. Long fields are written with Long.toString, so readers
 * must parse them back. insert_all creates the table first, but update_all does not, so update_all
 * expects insert_all to have run.
 */
package com.aliyun.fengyunling.action.impl;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import com.aliyun.fengyunling.DkBase;
import com.aliyun.fengyunling.EumnContent;
import com.aliyun.fengyunling.action.InitAction;
import com.aliyun.fengyunling.util.DkeyUtil;

public class InitActionImpl implements InitAction {
	private static final String TAG = InitActionImpl.class.getSimpleName();
	private static final String EMPTY = "";
	
	@Override
	public boolean update_value(Activity activity, String key, String value) {
		// Stays false if opening the database or the update throws; the exception is caught, so
		// callers see a failure only through this flag.
		boolean result = false;
		SQLiteDatabase db = null;
		try {
			db = activity.openOrCreateDatabase(EumnContent.DATABASE_NAME.getValue(), Context.MODE_PRIVATE, null);
			DkeyUtil.update(db, key, value);
			result = true;
		} catch(Exception e) {

		} finally {
			// db is still null when openOrCreateDatabase threw, which leaves nothing to close.
			if (db != null) {
				// A failing close is logged and does not change the result already computed.
				try {
					db.close();
				} catch (Exception e) {
					Log.e(TAG, "Close Database Error", e);
				}
			}
		}
		return result;
	}

	@Override
	public boolean drop_table(Activity a) {
		boolean drop_result = false;
		SQLiteDatabase db = null;
		try {
			db = a.openOrCreateDatabase(EumnContent.DATABASE_NAME.getValue(), Context.MODE_PRIVATE, null);
			DkeyUtil.dropTable(db);
			drop_result = true;
		} catch(Exception e) {

		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
					Log.e(TAG, "Close Database Error", e);
				}
			}
		}
		return drop_result;
	}

	@Override
	public void clearInitStr(View v, boolean hasFocus) {
		
	}

	@Override
	public boolean createTable(Activity a) {
		boolean result = false;
		SQLiteDatabase db = null;
		try {
			db = a.openOrCreateDatabase(EumnContent.DATABASE_NAME.getValue(), Context.MODE_PRIVATE, null);
			DkeyUtil.createTable(db);
			result = true;
		} catch(Exception e) {
			// Unlike the other methods here, this one logs the failure before returning false.
			Log.e(TAG, "CommitValue Error", e);
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
					Log.e(TAG, "Close Database Error", e);
				}
			}
		}
		return result;		
	}

	@Override
	public boolean insert_all(Activity a, DkBase builder) {
		boolean timedif_result = false;
		SQLiteDatabase db = null;
		// Runs in its own open/close cycle so the inserts below have a table to write into; its
		// return value is not checked here.
		createTable(a);		
		try {
			db = a.openOrCreateDatabase(EumnContent.DATABASE_NAME.getValue(), Context.MODE_PRIVATE, null);
			// Ten values are inserted in sequence; a throw from any call skips the rest, and the
			// method returns false.
			DkeyUtil.insert(db, EumnContent.KEY_SERTIME.getValue(), Long.toString(builder.getServer_time()));
			DkeyUtil.insert(db, EumnContent.KEY_BID.getValue(), builder.getBid());
			DkeyUtil.insert(db, EumnContent.KEY_SSNKEY.getValue(), builder.getSession_key());
			DkeyUtil.insert(db, EumnContent.KEY_TMKEY.getValue(), Long.toString(builder.getTmkey()));
			DkeyUtil.insert(db, EumnContent.KEY_SN.getValue(), builder.getSerial_id());
			DkeyUtil.insert(db, EumnContent.KEY_OTP.getValue(), builder.getOtp());
			DkeyUtil.insert(db, EumnContent.KEY_DIF_TIME_TMK_SYS.getValue(), Long.toString(builder.getDiff_time_tmk_sys()));
			DkeyUtil.insert(db, EumnContent.KEY_DIF_TIME_TMK_SVR.getValue(), Long.toString(builder.getDiff_time_tmk_svr()));
			DkeyUtil.insert(db, EumnContent.KEY_DIF_TIME_SVR_SYS.getValue(), Long.toString(builder.getDiff_time_svr_sys()));
			DkeyUtil.insert(db, EumnContent.KEY_DB_VERSION.getValue(), builder.getDb_version());
			timedif_result = true;
		} catch(Exception e) {

		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
					Log.e(TAG, "Close Database Error", e);
				}
			}
		}
		return timedif_result;
	}

	@Override
	public boolean update_all(Activity a, DkBase builder) {
		boolean timedif_result = false;
		SQLiteDatabase db = null;
		try {
			db = a.openOrCreateDatabase(EumnContent.DATABASE_NAME.getValue(), Context.MODE_PRIVATE, null);
			// Only five keys are rewritten; KEY_SERTIME, KEY_TMKEY, KEY_OTP, KEY_DIF_TIME_TMK_SVR
			// and KEY_DB_VERSION keep the values insert_all stored.
			DkeyUtil.update(db, EumnContent.KEY_BID.getValue(), builder.getBid());
			DkeyUtil.update(db, EumnContent.KEY_SSNKEY.getValue(), builder.getSession_key());
			DkeyUtil.update(db, EumnContent.KEY_SN.getValue(), builder.getSerial_id());
			DkeyUtil.update(db, EumnContent.KEY_DIF_TIME_TMK_SYS.getValue(), Long.toString(builder.getDiff_time_tmk_sys()));
			DkeyUtil.update(db, EumnContent.KEY_DIF_TIME_SVR_SYS.getValue(), Long.toString(builder.getDiff_time_svr_sys()));
			timedif_result = true;
		} catch(Exception e) {

		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
					Log.e(TAG, "Close Database Error", e);
				}
			}
		}
		
		return timedif_result;
	}

}
