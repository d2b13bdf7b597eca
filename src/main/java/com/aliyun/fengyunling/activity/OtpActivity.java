/*
 * Shows the current one-time code, a countdown of the seconds left in its 30-second window, and a
 * clock shifted by a stored server offset. onCreate and onResume load bid, session key and the two
 * offsets from storage into static fields. They also reseed count as (now in seconds + offset) mod
 * 30. A worker thread adds 1 to count each second and posts a tick to progressHandle. When count
 * reaches 30 the worker resets it and asks textHandle to regenerate the code and the clock.
 * onDestroy stops the loop through the volatile running flag and an interrupt.
 */
package com.aliyun.fengyunling.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.aliyun.fengyunling.EumnContent;
import com.aliyun.fengyunling.R;
import com.aliyun.fengyunling.action.InitAction;
import com.aliyun.fengyunling.action.impl.AdaptInitActionImpl;
import com.aliyun.fengyunling.service.DKeyService;
import com.aliyun.fengyunling.util.ExitApp;
import com.aliyun.fengyunling.util.SuperDKeyUtils;
import com.aliyun.fengyunling.util.timeUtil;

import java.util.Calendar;

/**
 * 显示动态口令的主界面
 * 
 */
public class OtpActivity extends BaseActivity {

	private InitAction initAction;

	private Button bindBtn;
	private Button settingsBtn;
	private TextView textTime;
	private TextView textTime2;
	/**
	 * Seconds left, 30 - count; for example count 25 gives 5, shown as " 05 ".
	 */
	private int overTime = 0;
	/**
	 * Message codes that textHandle checks: showInt regenerates the code, timeUpdate refreshes the
	 * clock.
	 */
	private static int showInt = 1;
	private static int timeUpdate = 2;
	private TextView otpText;
	private Thread otpThread;
	/**
	 * Seconds elapsed in the current 30-second window. It is set on the main thread in onCreate
	 * and onResume, and this screen's worker thread increments and resets it, each under the
	 * screen's lock.
	 */
	private int count = 0;
	/**
	 * Volatile, so the worker sees the false set on the main thread.
	 */
	private volatile boolean running = true;
	private String otpnum = "";
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	private Calendar calendar;
	/**
	 * Static, so these values are shared by all instances; onCreate and getData overwrite them.
	 */
	private static String bid = "";
	private static long timeDiff;
	private static long timeDiff_aliyun;
	private static String sessionKey = "";

	public OtpActivity() {
		setInitAction(new AdaptInitActionImpl());
	}

	private void setInitAction(InitAction initAction) {
		this.initAction = initAction;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置无标题的全屏
		setFullscreen();
		// 给当前的View指定一个布局文件
		setContentView(R.layout.otp);
		// 找到界面中的控件
		textTime = (TextView) findViewById(R.id.otp_text_time);
		otpText = (TextView) findViewById(R.id.otp_text);
		textTime2 = (TextView) findViewById(R.id.otp_text_time2);
		settingsBtn = (Button) findViewById(R.id.otp_wudian);
		bindBtn = (Button) findViewById(R.id.otp_volume);
		bid = SuperDKeyUtils.getValue(this, EumnContent.KEY_BID.getValue());
		sessionKey = SuperDKeyUtils.getValue(this,
				EumnContent.KEY_SSNKEY.getValue());
		timeDiff = Long.parseLong(SuperDKeyUtils.getValue(this,
				EumnContent.KEY_DIF_TIME_TMK_SYS.getValue()));
		timeDiff_aliyun = Long.parseLong(SuperDKeyUtils.getValue(this,
				EumnContent.KEY_DIF_TIME_SVR_SYS.getValue()));

		// Aligns the countdown with the offset clock: seconds 1000 plus offset 5 give 1005, and
		// 1005 % 30 = 15, so the countdown starts at 15.
		count = (int) (System.currentTimeMillis() / 1000 + (int) Long
				.parseLong(SuperDKeyUtils.getValue(this,
						EumnContent.KEY_DIF_TIME_TMK_SYS.getValue())));
		count %= 30;

		Log.d("OtpActivity", "onCreate count is" + count);
		// The Runnable's handlers were created during construction on the main thread, so the
		// messages they receive from this worker update views on the main thread.
		otpThread = new Thread(myThread);
		otpThread.start();
		otpnum = DKeyService.getOtp(this, bid, sessionKey, timeDiff);
		otpText.setText(otpnum);

		bindBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the static tab host to tab 1; the settings button below picks tab 2.
				TabHostActivity.mTabHost.setCurrentTab(1);
			}
		});
		settingsBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TabHostActivity.mTabHost.setCurrentTab(2);
			}
		});
	}

	/**
	 * Returns milliseconds from whole seconds: 1000.7 s with offset -3 gives 997, that is 997000
	 * ms, and the sub-second part is dropped.
	 */
	private long getSecond() {
		long nowTime = System.currentTimeMillis() / 1000;
		long time = nowTime + timeDiff_aliyun;
		return time * 1000;
	}

	private Runnable myThread = new Runnable() {
		Handler progressHandle = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					// 剩余多少时间
					overTime = 30 - count;
					if (overTime < 10) {
						textTime.setText(" 0" + overTime + " ");
					} else {
						textTime.setText(" " + overTime + " ");
					}
				}
			};
		};

		Handler textHandle = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == showInt) {
					otpnum = DKeyService.getOtp(OtpActivity.this, bid,
							sessionKey, timeDiff);
					otpText.setText(otpnum);
				} else if (msg.what == timeUpdate) {
					calendar = Calendar.getInstance();
					calendar.setTimeInMillis(getSecond());
					mYear = calendar.get(Calendar.YEAR);
					mMonth = calendar.get(Calendar.MONTH);
					mDay = calendar.get(Calendar.DAY_OF_MONTH);
					mHour = calendar.get(Calendar.HOUR_OF_DAY);
					mMinute = calendar.get(Calendar.MINUTE);

					String timeStr = timeUtil.showTime(mYear, mMonth, mDay,
							mHour, mMinute);
					textTime2.setText("风云令时间：" + timeStr);
				}
			};
		};

		public void run() {

			while (running) {
				// At 29 the tick raises count to 30 and shows " 00 ". The next pass resets it to 0
				// without sleeping and requests a new code, and the pass after that shows " 29 ".
				if (count < 30 && running) {
					try {
						synchronized (OtpActivity.this) {
							count++;
						}
						progressHandle.sendEmptyMessage(0);
						Thread.sleep(1000);
					} catch (Throwable t) {

					}
					continue;
				}
				// 每30秒刷新一次口令和时间
				synchronized (OtpActivity.this) {
					// Checks again under the lock, because onResume may have reseeded count since
					// the unlocked test above.
					if (count >= 30) {
						count = 0;
					}
				}
				textHandle.sendEmptyMessage(showInt);
				textHandle.sendEmptyMessage(timeUpdate);
			}
		}
	};

	private void getData() {
		bid = SuperDKeyUtils.getValue(this, EumnContent.KEY_BID.getValue());
		sessionKey = SuperDKeyUtils.getValue(this,
				EumnContent.KEY_SSNKEY.getValue());
		timeDiff = Long.parseLong(SuperDKeyUtils.getValue(this,
				EumnContent.KEY_DIF_TIME_TMK_SYS.getValue()));
		timeDiff_aliyun = Long.parseLong(SuperDKeyUtils.getValue(this,
				EumnContent.KEY_DIF_TIME_SVR_SYS.getValue()));
	}

	@Override
	protected void onResume() {

		// Reloads stored values first, so the code and clock below use current data.
		getData();
		// Held because the worker thread changes count under the same lock.
		synchronized (this) {
			count = (int) (System.currentTimeMillis() / 1000 + (int) Long
					.parseLong(SuperDKeyUtils.getValue(this,
							EumnContent.KEY_DIF_TIME_TMK_SYS.getValue())));
			count %= 30;
		}
		Log.e("otp主界面", "onResume count is" + count);

		otpnum = DKeyService.getOtp(this, bid, sessionKey, timeDiff);
		otpText.setText(otpnum);

		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getSecond());
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);

		String timeStr = timeUtil.showTime(mYear, mMonth, mDay, mHour, mMinute);
		textTime2.setText("风云令时间：" + timeStr);

		super.onResume();
	}

	/** Ends the worker loop when the screen goes away. */
	@Override
	protected void onDestroy() {
		// Clears the flag before the interrupt, so that when the interrupt wakes the sleeping
		// worker the loop sees false and exits.
		running = false;
		otpThread.interrupt();
		super.onDestroy();
	}

	/**
	 * Puts a newline after each ';'-separated part: "a;b" becomes "a\nb\n". split drops trailing
	 * empty parts, and if any exception is thrown the input is returned unchanged.
	 */
	private String addEnter(String mark) {
		String addEnStr = "";
		try {
			String[] data = mark.split(";");
			for (int i = 0; i < data.length; i++) {
				addEnStr += data[i];
				addEnStr += "\n";
			}
			return addEnStr;
		} catch (Exception e) {
			return mark;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/**
		 * 判断是否按返回键，弹出退出对话框并退出
		 */
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consumes the back key and hands exit handling to ExitApp.
			ExitApp.exitUtil(OtpActivity.this, this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setFullscreen() {
		// Has to precede setContentView in onCreate, as the window feature cannot be requested
		// after content exists.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

	}

}
