/*
 * Checks the app's rules directly, without opening screens: the code algorithm, the encrypted key
 * table, how init and sync answers are read and stored, bind result parsing, the local version
 * file and Calculate's printed pattern. Times are steered through a diff from the device clock,
 * never by changing the clock itself.
 */
package com.aliyun.fengyunling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aliyun.fengyunling.action.impl.AdaptInitActionImpl;
import com.aliyun.fengyunling.service.DKeyService;
import com.aliyun.fengyunling.util.Calculate;
import com.aliyun.fengyunling.util.DkeyUtil;
import com.aliyun.fengyunling.util.JsonUtil;
import com.aliyun.fengyunling.util.ServiceRSA;
import com.aliyun.fengyunling.util.UpdateVersionUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTest {

	/** diff that puts device time at the given token second. */
	private static long at(long tokenSecond) {
		// If the device is at second 1,700,000,010, at(15) is 15 - 1,700,000,010 = -1,699,999,995,
		// so device time plus diff lands on token second 15.
		return tokenSecond - System.currentTimeMillis() / 1000;
	}

	private static String otp(String bid, String key, long diff) {
		return DKeyService.getOtp(RuntimeEnvironment.getApplication(), bid, key, diff);
	}

	@Test
	public void otpIsHotpOverBidAndThirtySecondWindow() {
		// with an empty bid the message is the window number alone: RFC 4226's test values
		assertEquals("755224", otp("", "12345678901234567890", at(15)));
		// Second 15 above falls in window 0 and second 45 in window 1, the first two counters.
		assertEquals("287082", otp("", "12345678901234567890", at(45)));
		long start = 1800000000L; // a window's first second
		String code = otp("bid", "key", at(start));
		// 1,800,000,000 / 30 = 60,000,000 exactly, so start through start + 29 share one window
		// and start + 30 begins the next.
		assertEquals(code, otp("bid", "key", at(start + 29)));
		assertNotEquals(code, otp("bid", "key", at(start + 30)));
		// Changing either the key or the bid alone changes the code, because both feed the HMAC.
		assertNotEquals(code, otp("bid", "other-key", at(start)));
		assertNotEquals(code, otp("other-bid", "key", at(start)));
	}

	@Test
	public void keyTableKeepsValuesEncryptedAndReadsThemBack() {
		SQLiteDatabase db = host().openOrCreateDatabase(EumnContent.DATABASE_NAME.getValue(), Context.MODE_PRIVATE, null);
		DkeyUtil.createTable(db);
		DkeyUtil.insert(db, "sn", SN);
		// The raw row is read with plain SQL, bypassing DkeyUtil, to see the text that is actually
		// stored.
		Cursor cursor = db.rawQuery("SELECT value FROM Aliyun_OTP_TABLE WHERE name = ?", new String[] { "sn" });
		cursor.moveToFirst();
		// The stored text must not contain the plain serial, while query still returns it decoded.
		assertFalse(cursor.getString(0).contains(SN));
		cursor.close();
		assertEquals(SN, DkeyUtil.query(db, "sn"));
		// update must replace the value that query returns rather than add a second row for the
		// name.
		DkeyUtil.update(db, "sn", "6543210987654321");
		assertEquals("6543210987654321", DkeyUtil.query(db, "sn"));
		db.close();
	}

	@Test
	public void initStoresTheServersTokenOnlyForItsOwnRandomNumber() {
		// sdata is produced by ServiceRSA.ciphertext, the encryption the app's reading of server
		// answers expects.
		String sdata = ServiceRSA.ciphertext(
				"{\"ssnkey\":\"k1\",\"bid\":\"b1\",\"tmkey\":\"1000\",\"sn\":\"1111222233334444\",\"rn\":\"7\"}");
		String answer = "{\"code\":\"0\",\"svrtm\":\"990\",\"sdata\":\"" + sdata + "\"}";
		Activity activity = host();
		// The answer carries rn 7, so a call expecting 8 is refused and stores nothing: the serial
		// still reads "0".
		assertFalse(new JsonUtil().initUtil(activity, answer, 8));
		assertEquals("0", stored(EumnContent.KEY_SN));
		assertTrue(new JsonUtil().initUtil(activity, answer, 7));
		assertEquals("1111222233334444", stored(EumnContent.KEY_SN));
		assertEquals("k1", stored(EumnContent.KEY_SSNKEY));
		// tmkey 1000 minus svrtm 990 gives the stored token-server offset of 10.
		assertEquals("10", stored(EumnContent.KEY_DIF_TIME_TMK_SVR));
		assertEquals("1.2.0", stored(EumnContent.KEY_DB_VERSION));
		// The token-system offset is tmkey minus device seconds, allowed one second either way for
		// a tick between the two readings.
		assertEquals(1000 - System.currentTimeMillis() / 1000, Long.parseLong(stored(EumnContent.KEY_DIF_TIME_TMK_SYS)), 1);
	}

	@Test
	public void syncCodeTwoRecalibratesFromServerTimeAndOtherCodesPassThrough() {
		storeToken("bid-sync", "key-sync", 0);
		Activity activity = host();
		// Puts the token clock 40 seconds ahead of the server's before the sync answer arrives.
		new AdaptInitActionImpl().update_value(activity, EumnContent.KEY_DIF_TIME_TMK_SVR.getValue(), "40");
		// Code 2 returns 2 and recalibrates: token time becomes svrtm plus the stored 40, that is
		// 5000 + 40 = 5040, and both offsets follow from the device clock.
		assertEquals(2, new JsonUtil().syncUtil(activity, "{\"code\":\"2\",\"svrtm\":\"5000\",\"desc\":\"late\"}", 1));
		long now = System.currentTimeMillis() / 1000;
		assertEquals("5040", stored(EumnContent.KEY_TMKEY));
		assertEquals("5000", stored(EumnContent.KEY_SERTIME));
		assertEquals(5040 - now, Long.parseLong(stored(EumnContent.KEY_DIF_TIME_TMK_SYS)), 1);
		assertEquals(5000 - now, Long.parseLong(stored(EumnContent.KEY_DIF_TIME_SVR_SYS)), 1);

		// Code 1 is passed back as the result with nothing stored.
		assertEquals(1, new JsonUtil().syncUtil(activity, "{\"code\":\"1\"}", 1));
		String sdata = ServiceRSA.ciphertext(
				"{\"ssnkey\":\"k2\",\"bid\":\"b2\",\"tmkey\":\"9000\",\"sn\":\"9999888877776666\",\"rn\":\"3\"}");
		// rn 3 in the answer does not match the 4 sent, so -1 comes back and the serial stays the
		// one storeToken stored.
		assertEquals(-1, new JsonUtil().syncUtil(activity, "{\"code\":\"0\",\"svrtm\":\"9000\",\"sdata\":\"" + sdata + "\"}", 4));
		assertEquals(SN, stored(EumnContent.KEY_SN));
	}

	@Test
	public void bindResultReadsTheServersCodes() {
		JsonUtil json = new JsonUtil();
		// Codes 0 and -2 get fixed messages, code 2 takes its message from errordisc, and other
		// codes such as 5 keep just the code.
		assertEquals("bind ok", json.GetBindResult("{\"code\":\"0\"}").getErrordisc());
		DkBase wrongOtp = json.GetBindResult("{\"code\":\"2\",\"errordisc\":\"wrong otp\"}");
		assertEquals("2", wrongOtp.getErrorcode());
		assertEquals("wrong otp", wrongOtp.getErrordisc());
		assertEquals("code is -2", json.GetBindResult("{\"code\":\"-2\"}").getErrordisc());
		assertEquals("5", json.GetBindResult("{\"code\":\"5\"}").getErrorcode());
		// An empty answer yields an object with no error code rather than an exception.
		assertEquals(null, json.GetBindResult("").getErrorcode());
	}

	@Test
	public void localVersionComesFromRawVersion() {
		// UpdateVersionUtil reads raw/version, so the expected values are that file's contents.
		Key_Version local = new UpdateVersionUtil(host()).getLocalVersion();
		assertEquals("1.2.0", local.getVersion());
		assertEquals(120, local.getVer_num());
		assertEquals("1", local.getChange_log());
		assertEquals("release", local.getMark());
	}

	@Test
	public void calculatePrintsThePatternOfItsInput() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Calculate.main writes to System.out, so output is captured here and the stream is
		// restored in finally even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			Calculate.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The whole output must be exactly these six digits, with no trailing newline.
		assertEquals("640137", printed.toString());
		// all nine cells; and a path that ends at 1 once none of its neighbours (0, 2, 3, 4, 5) is free
		assertArrayEquals(new int[] { 0, 1, 2, 4, 3, 6, 7, 5, 8 }, new Calculate().getNums("000000000"));
		// The input need not be nine characters long: seven characters still yield a path, here
		// one that stops at six cells.
		assertArrayEquals(new int[] { 0, 3, 4, 2, 5, 1 }, new Calculate().getNums("0332200"));
	}
}
