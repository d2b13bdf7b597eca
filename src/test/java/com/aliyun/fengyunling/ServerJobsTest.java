/*
 * Runs the app's network jobs end to end against a local OtpServer: first-start init, update
 * checks and apk downloads, binding by scan and by link, the bound-account list, automatic
 * calibration, feedback and the repeated sync test. One server is shared by the class, and each
 * test starts with the shipped version and no answer delay. Some tests stop or slow the server to
 * reach failure, timeout and left-screen paths. Background answers reach the views only when the
 * main looper is idled, so most checks poll with await.
 */
package com.aliyun.fengyunling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.aliyun.fengyunling.action.impl.AdaptInitActionImpl;
import com.aliyun.fengyunling.activity.BindStatusActivity;
import com.aliyun.fengyunling.activity.BindTypeActivity;
import com.aliyun.fengyunling.activity.IndexActivity;
import com.aliyun.fengyunling.activity.LockManagerActivity;
import com.aliyun.fengyunling.activity.NetBindActivity;
import com.aliyun.fengyunling.activity.OtpActivity;
import com.aliyun.fengyunling.activity.SuggestActivity;
import com.aliyun.fengyunling.activity.TabHostActivity;
import com.aliyun.fengyunling.activity.TestOtpActivity;
import com.aliyun.fengyunling.activity.TimeFixActivity;
import com.aliyun.fengyunling.util.BindUtil;
import com.aliyun.fengyunling.util.InitClientUtil;

import java.io.File;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import otpserver.OtpServer;

/** The jobs that talk to the server, against the replacement in stubs/. */
public class ServerJobsTest extends AppTest {
	private static OtpServer server;
	/**
	 * The version offered when the server started, restored before every test because some tests
	 * raise it.
	 */
	private static String shippedVersion;

	/**
	 * Started in the first test, once Robolectric has installed its TLS provider, which client and server then share.
	 * Its http side is moved off port 80, so the jobs pass only over https.
	 */
	@Before
	public void serverOffersTheShippedVersion() throws Exception {
		if (server == null) {
			System.setProperty("otp.http.port", "0");
			server = new OtpServer().start();
			shippedVersion = server.version;
		}
		// Reset every time so a version or delay set by one test does not carry into the next.
		server.version = shippedVersion;
		server.delay = 0;
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	private static long logs(String tag) {
		// Counts log lines written under a tag; used to see whether further sync rounds ran.
		return ShadowLog.getLogsForTag(tag).size();
	}

	private static void initToken() {
		// Runs the real client init against the server; the test fails at once if init reports
		// failure.
		assertTrue(new InitClientUtil().init_Client(host(), "dk", "android", "15"));
	}

	private static long storedDiff() {
		return Long.parseLong(stored(EumnContent.KEY_DIF_TIME_TMK_SYS));
	}

	private static Intent nextStarted(Activity screen) throws InterruptedException {
		// Starts happen from background paths, so the looper runs until one is recorded, and
		// getNextStartedActivity then consumes it.
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void firstStartInitsWithTheServerStoresTheTokenAndOpensTheTabs() throws Exception {
		Intent next = nextStarted(open(IndexActivity.class));
		assertEquals(TabHostActivity.class.getName(), next.getComponent().getClassName());
		// The server's record for the stored serial must hold the same session key and bid that
		// the app stored.
		OtpServer.Token token = server.tokens.get(stored(EumnContent.KEY_SN));
		assertEquals(token.sessionKey, stored(EumnContent.KEY_SSNKEY));
		assertEquals(token.bid, stored(EumnContent.KEY_BID));
		// With no clock shift, the token-system offset after init is zero within a second.
		assertEquals(0, storedDiff(), 1);
		// No log line may contain the session key or the serial.
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			assertFalse(log.msg, log.msg.contains(token.sessionKey) || log.msg.contains(token.sn));
		}
	}

	@Test
	public void slowVersionCheckGoesOnToInitOnceOffTheMainThread() throws Exception {
		// A 3-second answer delay makes the version check slow.
		server.delay = 3000;
		int tokens = server.tokens.size();
		IndexActivity index = open(IndexActivity.class);
		long end = System.currentTimeMillis() + 15000; // the main looper is not run meanwhile
		// Polls storage rather than the UI until init has replaced the "0" serial, showing that
		// init ran while the main looper stood still.
		while (stored(EumnContent.KEY_SN).equals("0") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(TabHostActivity.class.getName(), nextStarted(index).getComponent().getClassName());
		Thread.sleep(1500); // the version answer comes in meanwhile
		// Idling lets the late version answer's follow-up run; it must neither start a second init
		// nor open another screen.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one new token on the server means init ran once.
		assertEquals(tokens + 1, server.tokens.size());
		assertEquals(null, shadowOf(index).getNextStartedActivity());
	}

	@Test
	public void failedUpdateDownloadsCloseTheProgressAndSaySo() throws Exception {
		server.version = "1.3.0";
		// Mounted external storage lets the downloads start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LockManagerActivity manager = open(LockManagerActivity.class);
		click(manager, R.id.update_btn);
		// The settings check ends when its progress closes, leaving its offer as the latest alert.
		await(() -> !manager.update_progress.isShowing());
		AlertDialog managerOffer = ShadowAlertDialog.getLatestAlertDialog();
		IndexActivity index = open(IndexActivity.class);
		// The start screen's own offer is recognised as a different latest alert.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != managerOffer);
		AlertDialog indexOffer = ShadowAlertDialog.getLatestAlertDialog();
		// Stopping the server now makes both downloads fail after their offers are accepted.
		stopServer();

		click(managerOffer, DialogInterface.BUTTON_POSITIVE);
		await(() -> dialogText(R.id.OK_dialog_title).equals("更新失败"));
		// A failed download must close the progress bar as well as show the failed title.
		assertFalse(manager.pBar.isShowing());
		click(indexOffer, DialogInterface.BUTTON_POSITIVE);
		await(() -> !index.pBar.isShowing());
		assertEquals("更新失败", dialogText(R.id.OK_dialog_title));
	}

	@Test
	public void firstStartWithoutNetworkShowsInitFailed() throws Exception {
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, hasInternet is false, so init fails before any request is made.
		shadowOf(net).setActiveNetworkInfo(null);
		open(IndexActivity.class);
		await(() -> dialogText(R.id.OK_dialog_title).equals("初始化失败"));
		assertTrue(dialogText(R.id.OK_dialog_message).contains("网络已关闭"));
	}

	@Test
	public void newerServerVersionIsOfferedAndItsApkDownloadedAndInstalled() throws Exception {
		server.version = "1.3.0";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IndexActivity index = open(IndexActivity.class);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The offer's title embeds the server's version.
		assertEquals("发现新版本v1.3.0，请更新版本！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent install = nextStarted(index);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data names the downloaded file under external storage, and its
		// length must equal target/resources.ap_.
		File apk = new File(Environment.getExternalStorageDirectory(), install.getData().getLastPathSegment());
		assertEquals(new File("target/resources.ap_").length(), apk.length());
	}

	/** Hands the bind screen a scanned text, as the scanner would, and returns the dialog's message. */
	private static String scan(BindTypeActivity bind, String text) throws InterruptedException {
		// The bind button starts a scanner activity, whose result is delivered back carrying the
		// text under SCAN_RESULT.
		click(bind, R.id.button_netBind);
		Intent scanner = shadowOf(bind).getNextStartedActivity();
		shadowOf(bind).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		// The bind screen's progress closes once the server has answered.
		await(() -> !bind.progress.isShowing());
		return dialogText(R.id.OK_dialog_message).trim();
	}

	@Test
	public void qrBindBindsOnceAndRejectsOtherTexts() throws Exception {
		initToken();
		BindTypeActivity bind = open(BindTypeActivity.class);
		assertEquals("绑定成功", scan(bind, "/pstsvr/binddone?tk=shop.alice"));
		// Scanning the same ticket again is refused as already bound.
		assertEquals("您已经绑定，请解绑后重新绑定", scan(bind, "/pstsvr/binddone?tk=shop.alice"));
		// A text of another form is rejected without reaching the server's bindings.
		assertEquals("二维码无效，请扫描指定二维码", scan(bind, "http://shop.example/bind?tk=shop.alice"));
		// The server holds exactly one binding, with the ticket split at its dot into shop and
		// alice.
		assertEquals("[shop/alice]", server.tokens.get(stored(EumnContent.KEY_SN)).bound.toString());
	}

	@Test
	public void netBindWithTheStoredSessionKeyBinds() {
		initToken();
		// The link arrives in the session_key extra and binding completes during setup, so the
		// result shows by the time open returns.
		open(NetBindActivity.class, new Intent(RuntimeEnvironment.getApplication(), NetBindActivity.class)
				.putExtra("session_key", "/pstsvr/binddone?tk=shop.bob"));
		assertEquals("绑定成功", dialogText(R.id.OK_dialog_title));
		assertEquals("[shop/bob]", server.tokens.get(stored(EumnContent.KEY_SN)).bound.toString());
	}

	@Test
	public void boundAccountsListsTheBindsOrSaysThereAreNone() throws Exception {
		initToken();
		open(BindStatusActivity.class);
		// A newly initialised token has no bindings, so the list screen says so.
		await(() -> dialogText(R.id.OK_dialog_message).contains("您未绑定任何账号"));

		server.delay = 12000; // longer than the lookup's own read timeout
		long start = System.currentTimeMillis();
		open(BindStatusActivity.class);
		assertTrue(System.currentTimeMillis() - start < 8000); // the screen's 5 s limit
		// Once the screen's limit passes it reports a network problem instead of a list.
		await(() -> dialogText(R.id.OK_dialog_title).equals("网络问题"));
		server.delay = 0;

		String sn = stored(EumnContent.KEY_SN);
		for (String ticket : new String[] { "shop.carol", "bank.dave" }) {
			// Binds made directly through BindUtil with the current code from the stored offset; 0
			// means the bind succeeded.
			assertEquals(0, new BindUtil().bindUtil(host(), "/pstsvr/binddone?tk=" + ticket, sn, code(storedDiff())));
		}
		ListAdapter rows = open(BindStatusActivity.class).getListAdapter();
		// Rows appear in bind order, each ticket split at its dot into title and info.
		assertEquals(2, rows.getCount());
		assertEquals("shop", ((Map<?, ?>) rows.getItem(0)).get("title"));
		assertEquals("carol", ((Map<?, ?>) rows.getItem(0)).get("info"));
		assertEquals("bank", ((Map<?, ?>) rows.getItem(1)).get("title"));
		assertEquals("dave", ((Map<?, ?>) rows.getItem(1)).get("info"));
	}

	@Test
	public void settingsUpdateCheckOffersANewerVersionOrSaysNoneIsNeeded() throws Exception {
		LockManagerActivity manager = open(LockManagerActivity.class);
		click(manager, R.id.update_btn);
		// The shipped version equals the local one, so no upgrade is offered.
		await(() -> !manager.update_progress.isShowing());
		assertEquals("无需升级", dialogText(R.id.OK_dialog_title));

		server.version = "2.0.0";
		click(manager, R.id.update_btn);
		await(() -> !manager.update_progress.isShowing());
		// A higher server version brings the same offer that the start screen shows.
		assertEquals("发现新版本v2.0.0，请更新版本！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void autoCalibrationRecalibratesAShiftedClockFromTheServer() throws Exception {
		initToken();
		// Adding 3600 seconds puts the token clock an hour away from the server's.
		new AdaptInitActionImpl().update_value(host(), EumnContent.KEY_DIF_TIME_TMK_SYS.getValue(),
				Long.toString(storedDiff() + 3600));
		click(open(TimeFixActivity.class), R.id.button_auto_time);
		await(() -> "自动校准成功".equals(ShadowToast.getTextOfLatestToast()));
		long diff = storedDiff();
		// Auto calibration brings the offset back to zero within a second, and a newly opened code
		// screen uses it.
		assertEquals(0, diff, 1);
		assertEquals(code(diff), text(open(OtpActivity.class), R.id.otp_text));
	}

	@Test
	public void autoCalibrationStopsItsSyncRoundsAtTheTimeout() throws Exception {
		initToken();
		// a token clock an hour off the server's: each sync answers code 2 again
		AdaptInitActionImpl store = new AdaptInitActionImpl();
		store.update_value(host(), EumnContent.KEY_DIF_TIME_TMK_SVR.getValue(), "3600");
		store.update_value(host(), EumnContent.KEY_DIF_TIME_TMK_SYS.getValue(), Long.toString(storedDiff() + 3600));
		// With 1.5 s per answer and a 2 s limit, the limit passes while the second round is still
		// waiting.
		server.delay = 1500;
		TimeFixActivity fix = open(TimeFixActivity.class);
		set(fix, "TIME_OUT", 2000);
		click(fix, R.id.button_auto_time);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// When the limit passes, the progress closes and a toast shows.
		assertFalse(fix.progress.isShowing());
		// The sync log count is taken here; three more seconds of idling must add none, so no
		// round keeps running past the limit.
		long syncs = logs("sync");
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(syncs, logs("sync"));
	}

	@Test
	public void feedbackIsSentEncodedOrRefusedWhenEmpty() throws Exception {
		initToken();
		SuggestActivity suggest = open(SuggestActivity.class);
		click(suggest, R.id.sumit_suggest_btn);
		// Empty text is refused on the device and nothing is sent.
		assertEquals("意见不能为空", dialogText(R.id.OK_dialog_message));

		((EditText) suggest.findViewById(R.id.suggest_text)).setText("时间不准 & 口令失败");
		click(suggest, R.id.sumit_suggest_btn);
		await(() -> dialogText(R.id.OK_dialog_title).equals("提交成功"));
		// The text arrives intact, with its spaces, ampersand and Chinese characters, so it must
		// be encoded for the form.
		assertEquals("[时间不准 & 口令失败]", server.feedback.toString());

		// a second tap, and a screen left before the answer, show no late result
		set(suggest, "TIME_OUT", 3000);
		server.delay = 500; // the first answer is still on its way at the second tap
		((EditText) suggest.findViewById(R.id.suggest_text)).setText("再次提交");
		click(suggest, R.id.sumit_suggest_btn);
		// Two quick taps: the test then waits for a success, and the check below requires that no
		// network-problem dialog appears.
		click(suggest, R.id.sumit_suggest_btn);
		await(() -> dialogText(R.id.OK_dialog_title).equals("提交成功"));
		// A second screen built directly sends its text and is destroyed before the delayed answer
		// comes back.
		ActivityController<SuggestActivity> left = Robolectric.buildActivity(SuggestActivity.class).setup();
		set(left.get(), "TIME_OUT", 3000);
		((EditText) left.get().findViewById(R.id.suggest_text)).setText("离开");
		click(left.get(), R.id.sumit_suggest_btn);
		left.pause().stop().destroy();
		// Waiting past the 3 s limit gives any late answer or timeout time to post before the
		// check.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		// No dialog may show a network-problem title, and none may belong to the destroyed screen.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			View title = shown.findViewById(R.id.OK_dialog_title);
			assertFalse(title instanceof TextView && ((TextView) title).getText().toString().equals("网络问题"));
			// the first screen's second answer may still come in; the left screen shows none
			assertFalse(title != null && ((ContextWrapper) shown.getContext()).getBaseContext() == left.get());
		}
	}

	@Test
	public void otpSyncTestRunsOneSyncPerIntervalAndShowsTheSuccessRate() throws Exception {
		initToken();
		TestOtpActivity test = open(TestOtpActivity.class);
		((EditText) test.findViewById(R.id.test_interval)).setText("1");
		((EditText) test.findViewById(R.id.test_time)).setText("2");
		// Interval 1 and count 2 mean two sync rounds one second apart, then the result dialog.
		click(test, R.id.start_test);
		await(() -> dialogText(R.id.OK_dialog_title).equals("测试结果"));
		// Every round was verified by the server, so the rate is 100.0%.
		assertEquals("otp校验成功率 100.0%", dialogText(R.id.OK_dialog_message));
		assertTrue(text(test, R.id.test_total_times).endsWith("总共测试次数2"));
		assertFalse(test.progress.isShowing());

		click(test, R.id.start_test); // a second test runs again
		// The total accumulates across runs on the same screen: 2 + 2 = 4.
		await(() -> text(test, R.id.test_total_times).endsWith("总共测试次数4"));
		await(() -> !test.progress.isShowing());
		assertEquals("otp校验成功率 100.0%", dialogText(R.id.OK_dialog_message));

		TestOtpActivity left = open(TestOtpActivity.class); // left while its test runs
		((EditText) left.findViewById(R.id.test_interval)).setText("1");
		((EditText) left.findViewById(R.id.test_time)).setText("5");
		click(left, R.id.start_test);
		// Leaving through the back button while rounds remain must keep that screen from showing a
		// result.
		click(left, R.id.suggest_back_btn);
		// 1.5 s covers more than one interval, so a test still running would have posted by now.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", dialogText(R.id.OK_dialog_title));
	}
}
