/*
 * Drives WidgetProvider only through broadcasts, reading back the views the shadow
 * AppWidgetManager last rendered for one widget id. The manager and id fields are set at the start
 * of the test, before any send, because widget() reads them. One ordered scenario runs: open,
 * update without a token, update with a stored token to start a code, then update again to stop
 * it.
 */
package com.aliyun.fengyunling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = ProviderUpdatingAppWidgetManager.class)
public class WidgetProviderTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AppWidgetManager manager;
	private int id;

	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		// Broadcasts are delivered on the main looper, so idling runs the provider's onReceive
		// before the assertions read the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View widget() {
		return shadowOf(manager).getViewFor(id);
	}

	private String shown(int view) {
		return ((TextView) widget().findViewById(view)).getText().toString();
	}

	/** Each full update must carry the taps again: the launcher keeps only the newest views. */
	private void assertTappable() {
		assertTrue(widget().findViewById(R.id.widget_tishi).hasOnClickListeners());
		assertTrue(widget().findViewById(R.id.widget_dcode).hasOnClickListeners());
	}

	@Test
	public void tapsStartAndStopWritingTheOtpScreensCode() throws Exception {
		manager = AppWidgetManager.getInstance(app);
		// Rebuilding the views on every update means an update that leaves out a click intent
		// shows up as a view without listeners.
		shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
		id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
		send("com.parmirs.OPEN_APP");
		assertTappable();

		send("com.parmirs.UPDATE_APP_WIDGET"); // no token stored
		assertTrue(ShadowToast.getTextOfLatestToast().contains("初始化"));
		send("com.parmirs.OPEN_APP");
		assertEquals("点击生成动态密码", shown(R.id.widget_tishi));
		// Zero progress is the idle state shown when no code is being generated.
		assertEquals(0, ((ProgressBar) widget().findViewById(R.id.widget_probar)).getProgress());

		storeToken("bid-widget", "key-widget", 7);
		send("com.parmirs.UPDATE_APP_WIDGET");
		// The code is not on screen right after the broadcast, so the test waits for the field to
		// fill.
		await(() -> !shown(R.id.widget_dcode).isEmpty());
		assertEquals(code(7), shown(R.id.widget_dcode));
		assertTappable();
		ProgressBar bar = (ProgressBar) widget().findViewById(R.id.widget_probar);
		assertEquals(60, bar.getMax());
		// The bar counts half-seconds of a 30-second window shifted by the token's 7 s. For
		// example, at 1000 s: (1000 + 7) % 30 = 17, so 13 s are left, which gives 26. The
		// tolerance of 3 allows for time passing between rendering and checking.
		long halfSecondsLeft = (30 - (System.currentTimeMillis() / 1000 + 7) % 30) * 2;
		assertEquals(halfSecondsLeft, bar.getProgress(), 3);

		// A second update while generating stops generation, so the flag is cleared as soon as the
		// broadcast is handled.
		send("com.parmirs.UPDATE_APP_WIDGET");
		assertFalse(WidgetProvider.generating);
		// Waiting past a one-second tick and then idling lets the final reset reach the views
		// before they are read.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("点击生成动态密码", shown(R.id.widget_tishi));
		assertEquals("", shown(R.id.widget_dcode));
		assertTappable();
	}
}
