/*
 * Drives the app's activities through Robolectric as a user would: tab switching, the code
 * screen's display and refresh, worker threads ending with their screens, the serial dialog, help
 * pages, the about line and manual time calibration. Where a screen reads a token, the test stores
 * one first and compares what is shown against values recomputed from storage.
 */
package com.aliyun.fengyunling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TabHost;

import com.aliyun.fengyunling.activity.AboutActivity;
import com.aliyun.fengyunling.activity.BindTypeActivity;
import com.aliyun.fengyunling.activity.HelpInfos;
import com.aliyun.fengyunling.activity.LockManagerActivity;
import com.aliyun.fengyunling.activity.OtpActivity;
import com.aliyun.fengyunling.activity.ShowHelpInfo;
import com.aliyun.fengyunling.activity.TabHostActivity;
import com.aliyun.fengyunling.activity.TimeManualFixActivity;
import com.aliyun.fengyunling.util.timeUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends AppTest {

	/** What the tab host starts for its current tab. */
	static Intent currentTab(TabHost host) {
		// Two shadow layers: the TabHost shadow gives the current TabSpec, whose own shadow
		// exposes the intent set as that tab's content.
		return shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
	}

	static String tokenTime(long diff) {
		Calendar c = Calendar.getInstance();
		// Shifts the device second by diff and converts back to milliseconds, giving whole seconds
		// in the device's time zone, as the code screen shows them.
		c.setTimeInMillis((System.currentTimeMillis() / 1000 + diff) * 1000);
		return timeUtil.showTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	@Test
	public void tabsHoldTheThreeScreensAndTheirButtonsSwitchTabs() {
		storeToken("bid-tabs", "key-tabs", 0);
		open(TabHostActivity.class);
		TabHost host = TabHostActivity.mTabHost;
		Class<?>[] screens = { OtpActivity.class, BindTypeActivity.class, LockManagerActivity.class };
		// Walking the tabs from last to first checks each one and leaves tab 0 current for the
		// clicks below.
		for (int i = 2; i >= 0; i--) {
			host.setCurrentTab(i);
			assertEquals(screens[i].getName(), currentTab(host).getComponent().getClassName());
		}
		// The tab's own intent opens the code screen, so it starts exactly as the tab host would
		// start it.
		OtpActivity otp = open(OtpActivity.class, currentTab(host));
		// Buttons on each screen change the shared static TabHost, so getCurrentTab on the host
		// sees the switch.
		click(otp, R.id.otp_volume);
		assertEquals(1, host.getCurrentTab());
		click(open(BindTypeActivity.class, currentTab(host)), R.id.button_backBind);
		assertEquals(0, host.getCurrentTab());
		click(otp, R.id.otp_wudian);
		assertEquals(2, host.getCurrentTab());
		click(open(LockManagerActivity.class, currentTab(host)), R.id.button_backBind);
		assertEquals(0, host.getCurrentTab());
	}

	@Test
	public void otpScreenShowsCodeSecondsLeftAndTokenTimeThenTheNextWindowsCode() throws Exception {
		// If device seconds mod 30 is 10, diff is 15, so token time sits at 25 mod 30, five
		// seconds before the window ends; at 28 the diff is -3 and still gives 25.
		long diff = 25 - System.currentTimeMillis() / 1000 % 30; // five seconds before a window ends
		storeToken("bid-otp", "key-otp", diff);
		// Reading the time both before and after opening lets the test pass when a minute boundary
		// is crossed while the screen starts.
		String timeBefore = tokenTime(diff);
		OtpActivity otp = open(OtpActivity.class);
		// The first six characters of the shown text are skipped, and the rest must equal one of
		// the two expected times.
		assertTrue(Arrays.asList(timeBefore, tokenTime(diff)).contains(text(otp, R.id.otp_text_time2).substring(6)));
		String first = text(otp, R.id.otp_text);
		assertEquals(code(diff), first);
		// The seconds field fills only after the screen's worker posts, so the looper is run until
		// it does.
		await(() -> !text(otp, R.id.otp_text_time).isEmpty());
		long left = 30 - (System.currentTimeMillis() / 1000 + diff) % 30;
		// Seconds left in the window: token second 25 mod 30 gives 30 - 25 = 5, and one second
		// either way is allowed.
		assertEquals(left, Integer.parseInt(text(otp, R.id.otp_text_time).trim()), 1);

		// Waits for the window to roll over, about five seconds later; the new code must then
		// match the next window's code.
		await(() -> !text(otp, R.id.otp_text).equals(first));
		assertEquals(code(diff), text(otp, R.id.otp_text));

		// Back opens the exit confirmation instead of closing the screen at once.
		otp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		click(exit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(otp.isFinishing());
	}

	@Test
	public void refreshWorkersEndWithTheirScreen() throws Exception {
		storeToken("bid-workers", "key-workers", 0);
		// Each pair is a screen class and the name of its thread field, read by reflection.
		Object[][] screens = { { OtpActivity.class, "otpThread" }, { BindTypeActivity.class, "BindTypeThread" } };
		for (Object[] each : screens) {
			Class<? extends Activity> cls = ((Class<?>) each[0]).asSubclass(Activity.class);
			// Built directly rather than through open, so stopOtpWorkers does not touch it and
			// only the lifecycle can stop the worker.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls).setup();
			Field field = cls.getDeclaredField((String) each[1]);
			field.setAccessible(true);
			Thread worker = (Thread) field.get(screen.get());
			assertTrue(worker.isAlive());
			// Destroying the screen must end its worker; join waits up to three seconds before the
			// check.
			screen.pause().stop().destroy();
			worker.join(3000);
			assertFalse(cls.getName(), worker.isAlive());
		}
	}

	@Test
	public void serialNumberDialogShowsFourGroups() {
		storeToken("bid-sn", "key-sn", 0);
		click(open(LockManagerActivity.class), R.id.login_log);
		// The sixteen-digit serial is shown after a blank line, in four dash-separated groups.
		assertTrue(dialogText(R.id.OK_dialog_message).endsWith("\n\n1234-5678-9012-3456"));
	}

	@Test
	public void helpListsTwelveTitlesAndARowOpensItsPage() {
		HelpInfos help = open(HelpInfos.class);
		ListView list = help.getListView();
		assertEquals(12, list.getAdapter().getCount());
		// Clicking row 9 must start the page activity, and that recorded intent is then opened to
		// inspect the page.
		shadowOf(list).performItemClick(9);
		ShowHelpInfo page = open(ShowHelpInfo.class, shadowOf(help).getNextStartedActivity());
		// The page's title must equal the title entry of the clicked row.
		assertEquals(((Map<?, ?>) list.getAdapter().getItem(9)).get("help_info_title"), text(page, R.id.helpInfo_title));
		assertTrue(text(page, R.id.info_content).contains("【时间校准】"));
	}

	@Test
	public void aboutShowsTheVersionLineOfRawVersion() {
		// The ending joins version, change log and mark as read from raw/version: 1.2.0, 1 and
		// release.
		assertTrue(text(open(AboutActivity.class), R.id.about_version).endsWith("1.2.0.1(release)"));
	}

	@Test
	public void manualCalibrationRewritesTheTimeValuesAndShiftsTheCode() {
		storeToken("bid-time", "key-time", 0);
		TimeManualFixActivity fix = open(TimeManualFixActivity.class);
		Calendar chosen = Calendar.getInstance();
		// Thirty hours ahead always crosses into another day, so both the date picker and the time
		// picker have to take effect.
		chosen.add(Calendar.HOUR_OF_DAY, 30);
		click(fix, R.id.button_time_manual_date);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
		// Each picker's OK click is followed by an idle so the screen's listener runs before the
		// next step.
		click(date, DialogInterface.BUTTON_POSITIVE);
		click(fix, R.id.button_time_manual_time);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE));
		click(time, DialogInterface.BUTTON_POSITIVE);

		long now = System.currentTimeMillis() / 1000;
		// The pickers set only minute precision, so the stored server time may land anywhere
		// within the chosen minute.
		long serverTime = Long.parseLong(stored(EumnContent.KEY_SERTIME));
		// Floors the chosen moment to its minute, in seconds: 90,000 ms gives 90,000 / 60,000 = 1,
		// times 60 = 60 s.
		long minute = chosen.getTimeInMillis() / 60000 * 60;
		assertTrue(serverTime >= minute && serverTime < minute + 60);
		assertEquals(serverTime - now, Long.parseLong(stored(EumnContent.KEY_DIF_TIME_SVR_SYS)), 1);
		// Manual calibration sets token time equal to the chosen server time.
		assertEquals(serverTime, Long.parseLong(stored(EumnContent.KEY_TMKEY)));
		long diff = Long.parseLong(stored(EumnContent.KEY_DIF_TIME_TMK_SYS));
		assertEquals(serverTime - now, diff, 1);
		// A newly opened code screen must use the rewritten offset.
		assertEquals(code(diff), text(open(OtpActivity.class), R.id.otp_text));
	}
}
