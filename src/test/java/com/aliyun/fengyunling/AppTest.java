/*
 * Base for the Robolectric tests. It opens activities through full lifecycle setup and remembers
 * them, and it stores a token through the same insert path the app's init uses. It computes
 * expected codes from the stored values and drives the main looper while polling for results that
 * the app's background threads post. After each test, every code screen it opened has its worker
 * flag cleared so no thread outlives the test.
 */
package com.aliyun.fengyunling;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.aliyun.fengyunling.action.impl.AdaptInitActionImpl;
import com.aliyun.fengyunling.activity.OtpActivity;
import com.aliyun.fengyunling.service.DKeyService;
import com.aliyun.fengyunling.util.SuperDKeyUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps: open screens as the host would, store a token as init does, wait for the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * The sixteen-digit serial that every storeToken call stores; screen tests expect it shown as
	 * four groups of four.
	 */
	static final String SN = "1234567890123456";
	/**
	 * Every activity started through open, kept so stopOtpWorkers can reach them after the test.
	 */
	private final List<Activity> screens = new ArrayList<>();

	/** The tests don't destroy the screens they open, so the OTP screens' workers are stopped here. */
	@After
	public void stopOtpWorkers() throws Exception {
		for (Activity screen : screens) {
			if (screen instanceof OtpActivity) {
				set(screen, "running", false);
			}
		}
	}

	/**
	 * getDeclaredField finds only fields declared on the object's own class, not inherited ones,
	 * and throws NoSuchFieldException for any other name.
	 */
	static void set(Object screen, String field, Object value) throws Exception {
		Field f = screen.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(screen, value);
	}

	<T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() runs create, start, resume and visible, so the screen is live and its workers
		// are started when this returns.
		T screen = Robolectric.buildActivity(cls, intent).setup().get();
		screens.add(screen);
		return screen;
	}

	<T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	static Activity host() {
		// Created but never set up, so it serves only as a Context; no lifecycle callbacks run.
		return Robolectric.buildActivity(Activity.class).get();
	}

	/** A token whose clock runs diff seconds ahead of the device's, stored as init stores it. */
	static void storeToken(String bid, String key, long diff) {
		// Token and server times are both now + diff and both stored offsets equal diff, so
		// code(diff) matches what the app will show.
		long now = System.currentTimeMillis() / 1000;
		DkBase token = new DkBase();
		token.setBid(bid);
		token.setSession_key(key);
		token.setSerial_id(SN);
		token.setServer_time(now + diff);
		token.setTmkey(now + diff);
		token.setDiff_time_tmk_sys(diff);
		token.setDiff_time_svr_sys(diff);
		token.setOtp("123456");
		token.setDb_version("1.2.0");
		// The test fails here if insert_all reports failure, rather than at some later read.
		assertTrue(new AdaptInitActionImpl().insert_all(host(), token));
	}

	static String stored(EumnContent key) {
		return SuperDKeyUtils.getValue(RuntimeEnvironment.getApplication(), key.getValue());
	}

	/** The stored token's code at device time + diff. */
	static String code(long diff) {
		// Reads the stored bid and session key, so it agrees with the app only after a token has
		// been stored.
		return DKeyService.getOtp(RuntimeEnvironment.getApplication(), stored(EumnContent.KEY_BID),
				stored(EumnContent.KEY_SSNKEY), diff);
	}

	/** Runs the main looper until the condition holds, as the app's threads post to it. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// A 20-second limit; fail throws an AssertionError, so the loop never runs past it.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs everything posted so far, letting work handed over by background threads
			// reach the views before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// The 50 ms pause gives background threads time to post before the next idle.
			Thread.sleep(50);
		}
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Idling after the click runs any posted follow-up before the test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of an AlertDialog; the dialog hands the click on through the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Title or message of the app's latest one-button dialog (r_okdialogview), "" when none shows. */
	static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns "" instead of throwing when there is no dialog, it has closed, or it lacks that
		// view, so await can poll it safely.
		if (dialog == null || !dialog.isShowing() || dialog.findViewById(id) == null) {
			return "";
		}
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
