/*
 * Walks the app's screens by following intents: each loop opens the class named in the current
 * intent, prints its view tree, then takes the next intent from either the tab host's current tab
 * or the activity the screen starts. The loop returns on the OTP screen or on the first shown
 * dialog. The local server must be running before the first screen opens, since screens contact
 * it, and it is stopped in finally.
 */
package com.aliyun.fengyunling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aliyun.fengyunling.activity.IndexActivity;
import com.aliyun.fengyunling.activity.OtpActivity;
import com.aliyun.fengyunling.activity.TabHostActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import otpserver.OtpServer;

/**
 * The start command, mvn -B test -Dtest=Start: starts the server replacement and launches IndexActivity
 * under Robolectric, doing only the host's part (it follows the activities the app starts and the current
 * tab's intent, and runs the main looper), and prints what each screen shows down to the OTP screen.
 * Not one of the tests: its name keeps it out of the default test run.
 */
public class Start extends AppTest {

	/**
	 * Depth-first over the view tree, so text appears in layout order; buttons and edit fields are
	 * TextViews and print too.
	 */
	private static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/**
	 * The latest dialog may already be dismissed; counting only a showing one keeps a closed
	 * dialog from ending the walk.
	 */
	private static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void launch() throws Exception {
		OtpServer server = new OtpServer().start();
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class);
			while (true) {
				// The intent must name an explicit component, or getComponent() is null;
				// asSubclass throws if the class is not an Activity.
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity screen = open(cls, intent);
				if (screen instanceof OtpActivity) {
					Thread.sleep(1100); // the screen's worker counts the seconds left
					// Runs the UI updates the worker posted during the sleep, so the printed
					// screen shows the countdown.
					shadowOf(Looper.getMainLooper()).idle();
				}
				System.out.println("== " + cls.getSimpleName());
				print(screen.getWindow().getDecorView());
				if (screen instanceof OtpActivity) {
					return;
				}
				if (screen instanceof TabHostActivity) {
					// The tab host shows its screens as tabs instead of starting them, so the next
					// screen comes from the current tab's intent.
					intent = ScreensTest.currentTab(TabHostActivity.mTabHost);
					continue;
				}
				// Peek leaves the started intent queued, so the later getNextStartedActivity still
				// returns it.
				await(() -> shadowOf(screen).peekNextStartedActivity() != null || shownDialog() != null);
				if (shownDialog() != null) {
					System.out.println("== dialog");
					print(shownDialog().getWindow().getDecorView());
					return;
				}
				// Consumes the queued intent, so the next screen's check starts from an empty
				// queue.
				intent = shadowOf(screen).getNextStartedActivity();
			}
		} finally {
			server.stop();
		}
	}
}
