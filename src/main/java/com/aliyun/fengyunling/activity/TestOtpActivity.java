/*
 * Runs a repeated OTP check: over a total time the user enters, it generates an OTP every
 * interval, checks it with SyncUtil.syncUtil, and counts the successes. The start click parses
 * both numbers, shows a progress dialog and starts a worker thread. After each check the worker
 * updates the counters and the finish status, then posts an empty message so testHandler can
 * render them on the main thread. The static running flag ends the loop, set false either by the
 * loop when the time is used up or by the back button or back key.
 */
package com.aliyun.fengyunling.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.aliyun.fengyunling.EumnContent;
import com.aliyun.fengyunling.R;
import com.aliyun.fengyunling.service.DKeyService;
import com.aliyun.fengyunling.util.CheckNet;
import com.aliyun.fengyunling.util.SuperDKeyUtils;
import com.aliyun.fengyunling.util.SyncUtil;

public class TestOtpActivity extends Activity {
	/**
	 * Static, so the back button, the back key and the worker thread all read and write the same
	 * flag.
	 */
	private static boolean running = true;
	private Button backBtn;
	private String detail;
	private String email;
	private String phone;

	private static String bid = "";
	private static String sessionKey = "";
	private static long timeDiff;
	private String otp;
	private String sn;

	private Button start_test;
	private EditText text_test_interval;
	private EditText text_test_time;
	private TextView test_successTextView;
	private TextView test_totalTextView;

	private Dialog lDialog;

	private SyncUtil msyncUtil = new SyncUtil();

	/**
	 * Written by the worker and read by testHandler. The finish field holds 0 after a successful
	 * check, -1 after a failed one and 1 when the run is over.
	 */
	int sync_result = 0;
	int test_interval = 0;
	int test_time = 0;
	int current_time = 0;
	int test_total_times = 0;
	int test_success_times = 0;
	double success_percent = 0;
	int finish = 0;

	public ProgressDialog progress = null;

	public Handler testHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			test_successTextView.setText("当前otp" + otp);
			if (finish == 0) {
				test_totalTextView.setText("此次校验成功，目前校验成功次数" + test_success_times
						+ "   总共测试次数" + test_total_times);
			} else if (finish == 1 && !isFinishing()) {
				test_totalTextView.setText("校验结束，总共校验成功次数" + test_success_times
						+ "   总共测试次数" + test_total_times);
				progress.dismiss();
				showDialog("测试结果", "otp校验成功率 " + success_percent
						+ "%");
			}

			else if (finish == -1) {
				test_totalTextView.setText("此次校验失败，目前校验成功次数" + test_success_times
						+ "   总共测试次数" + test_total_times);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullscreen();

		setContentView(R.layout.test_otp);
		start_test = (Button) findViewById(R.id.start_test);
		test_successTextView = (TextView) findViewById(R.id.test_success_times);
		test_totalTextView = (TextView) findViewById(R.id.test_total_times);
		backBtn = (Button) findViewById(R.id.suggest_back_btn);

		backBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				running = false;
				finish();

			}
		});

		running = true;
		text_test_interval = (EditText) findViewById(R.id.test_interval);
		text_test_time = (EditText) findViewById(R.id.test_time);
		current_time = 0;

		sn = SuperDKeyUtils.getValue(this, EumnContent.KEY_SN.getValue());
		bid = SuperDKeyUtils.getValue(this, EumnContent.KEY_BID.getValue());
		sessionKey = SuperDKeyUtils.getValue(this,
				EumnContent.KEY_SSNKEY.getValue());
		timeDiff = Long.parseLong(SuperDKeyUtils.getValue(this,
				EumnContent.KEY_DIF_TIME_TMK_SYS.getValue()));
		// An initial OTP is generated once so the screen shows a code before any test starts.
		otp = DKeyService.getOtp(TestOtpActivity.this, bid, sessionKey,
				timeDiff);
		test_successTextView.setText("当前otp" + otp);
		test_totalTextView.setText("校验成功次数" + test_success_times + "   总共测试次数"
				+ test_total_times);
		start_test.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Boolean hasNet = CheckNet.hasInternet(TestOtpActivity.this);

				if (!hasNet) {
					showDialog("提交失败", "您的网络已关闭，无法反馈，请开启网络后重试！");
				} else if (text_test_interval.getText().length() > 0
						&& text_test_time.getText().length() > 0) {
					// Integer.parseInt throws on text that is not an int, for example a value that
					// overflows int.
					test_interval = Integer.parseInt(text_test_interval
							.getText().toString());
					test_time = Integer.parseInt(text_test_time.getText()
							.toString());
					initProgressDialog();
					// 每次开始都是一轮新的测试
					running = true;
					current_time = 0;
					new Thread() {

						@Override
						public void run() {
							try {
								while (running) {
									// The step is added before the check: with interval 5 and time
									// 12, checks run at 5 and 10, and 15 exceeds 12, which stops
									// the loop after 2 checks.
									current_time += test_interval;
									if (current_time > test_time) {
										running = false;
										break;
									}
									otp = DKeyService.getOtp(TestOtpActivity.this, bid, sessionKey,
											timeDiff);
									sync_result = msyncUtil.syncUtil(
											TestOtpActivity.this, sn, otp);
									Log.e("test", "test_result :"
											+ sync_result);
									// A sync result of 0 counts as a success, and any other value
									// counts as a failure.
									if (sync_result == 0) {
										test_success_times++;
										finish = 0;
									} else {
										finish = -1;
									}
									test_total_times++;
									testHandler.sendEmptyMessage(0);
									// The interval is entered in seconds and converted to
									// milliseconds for sleep.
									sleep(test_interval * 1000);
								}
								// Running is false both after the time runs out and after a back
								// press, so a final message is posted either way.
								if (!running){
									finish = 1;
									// The cast makes the division floating point: 3 successes out
									// of 4 tests give 75.0.
									success_percent = (double)test_success_times/test_total_times*100;
									testHandler.sendEmptyMessage(0);
								}
								

							} catch (Exception e) {
							}
						};
					}.start();

				}

			}
		});

	}

	/**
	 * Dismissed only in testHandler's finish == 1 branch.
	 */
	private void initProgressDialog() {
		progress = new ProgressDialog(this);
		progress.setMessage("正在进行测试，请稍等...");
		progress.show();
	}

	private void showDialog(String title, String message) {
		lDialog = new Dialog(this, android.R.style.Theme_Dialog);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okdialogview);
		((TextView) lDialog.findViewById(R.id.OK_dialog_title)).setText(title);
		((TextView) lDialog.findViewById(R.id.OK_dialog_message))
				.setText(message);
		((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setText("确定");
		((Button) lDialog.findViewById(R.id.ok_dialog_btn))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						lDialog.dismiss();
					}
				});
		lDialog.show();
	}

	/**
	 * The back key stops the test loop before finishing and returns false, while other keys go to
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			running = false;
			this.finish();
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	/**
	 * Must run before setContentView, as requestWindowFeature requires.
	 */
	public void setFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

}
