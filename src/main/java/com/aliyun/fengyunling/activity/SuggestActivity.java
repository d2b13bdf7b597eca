/*
 * Collects a feedback text of up to 200 characters, with an optional phone and email, and posts it
 * with a one-time password and the stored serial number to a feedback endpoint on a background
 * thread. A submit click shows a progress dialog and arms a five-second Timer, then either rejects
 * the input or starts a worker thread. The timer and the worker both report to myHandler, which
 * shows the result on the main thread. The shared flag check_time_out keeps the worker silent once
 * the timer has fired, and the handler clears its queue so each submission shows one result.
 */
package com.aliyun.fengyunling.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.aliyun.fengyunling.EumnContent;
import com.aliyun.fengyunling.R;
import com.aliyun.fengyunling.service.DKeyService;
import com.aliyun.fengyunling.util.CheckNet;
import com.aliyun.fengyunling.util.HttpDownloader;
import com.aliyun.fengyunling.util.ServiceRSA;
import com.aliyun.fengyunling.util.SuperDKeyUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestActivity extends Activity {
	private Button backBtn;
	private Button sumitbtn;
	private EditText suggestText;
	private EditText suggestPhone;
	private EditText suggestEmail;
	private TextView surplusText;
	/**
	 * Read from SuperDKeyUtils in onCreate and passed unchanged to DKeyService.getOtp on every
	 * submission.
	 */
	private static String bid = "";
	private static String sessionKey = "";
	private static long timeDiff;
	private String otp;
	private String sn;
	private String email;
	private String detail;
	private String phone;
	public ProgressDialog update_progress = null;
	private Dialog lDialog;
	private Timer mTimer;
	/**
	 * Milliseconds, so the timer fires 5000 ms after a submit click unless it is cancelled first.
	 */
	private int TIME_OUT = 5 * 1000;
	/**
	 * Volatile because the timer thread and the main thread write it while the worker thread reads
	 * it.
	 */
	private static volatile boolean check_time_out = false;
	/**
	 * The message codes are 257 for success, 256 for timeout and 258 for error.
	 */
	private final static int MSG_OK = 1 + 256;

	private final static int MSG_TIME_OUT = 256;
	private final static int MSG_ERROR = 2 + 256;

	/**
	 * Created with the no-argument constructor while the activity is built, so it runs on the main
	 * thread and may touch views and dialogs.
	 */
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.e("意见反馈", "msg is" + msg.what);
			switch (msg.what) {
			case MSG_TIME_OUT:
				update_progress.dismiss();
				check_time_out = true;
				showDialog("网络问题", "您的网速太慢，请稍后重试");
				mTimer.cancel();
				break;
			case MSG_OK:
				mTimer.cancel();
				update_progress.dismiss();
				showDialog("提交成功", "您的意见已反馈");
				// Fields are cleared only on success, so after a timeout or error the user can
				// resubmit the same text.
				suggestText.setText("");
				suggestEmail.setText("");
				suggestPhone.setText("");
				break;

			case MSG_ERROR:
				update_progress.dismiss();
				showDialog("提交失败", "  请稍后重试    ");
				mTimer.cancel();
				break;
			}
			// 每次提交只显示一个结果：已处理一个后丢弃其余的
			removeCallbacksAndMessages(null);
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullscreen();

		setContentView(R.layout.suggest);
		sumitbtn = (Button) findViewById(R.id.sumit_suggest_btn);
		backBtn = (Button) findViewById(R.id.suggest_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();

			}
		});

		suggestText = (EditText) findViewById(R.id.suggest_text);
		surplusText = (TextView) findViewById(R.id.surpluss_text);
		suggestPhone = (EditText) findViewById(R.id.suggest_phone);
		suggestEmail = (EditText) findViewById(R.id.suggest_email);

		sn = SuperDKeyUtils.getValue(this, EumnContent.KEY_SN.getValue());
		bid = SuperDKeyUtils.getValue(this, EumnContent.KEY_BID.getValue());
		sessionKey = SuperDKeyUtils.getValue(this,
				EumnContent.KEY_SSNKEY.getValue());
		// The stored time difference is kept as a string, and Long.parseLong throws if it is not a
		// valid long.
		timeDiff = Long.parseLong(SuperDKeyUtils.getValue(this,
				EumnContent.KEY_DIF_TIME_TMK_SYS.getValue()));
		suggestText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Pasting 250 characters goes to the else branch and cuts the text to its first
				// 200. That setText fires this listener again with length 200, which shows 0
				// remaining.
				if (suggestText.getText().length() <= 200)
					surplusText.setText("还可以输入"
							+ String.valueOf(200 - suggestText.getText()
									.length()) + "字");
				else {
					suggestText.setText(suggestText.getText().subSequence(0,
							200));
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});
		sumitbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Boolean hasNet = CheckNet.hasInternet(SuggestActivity.this);

				// Cancelling the previous timer keeps an earlier submission's timeout from firing
				// during this one.
				initProgressDialog();
				if (mTimer != null)
					mTimer.cancel();
				mTimer = new Timer();

				mTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						check_time_out = true;
						Message message = new Message();
						message.what = MSG_TIME_OUT;
						myHandler.sendMessage(message);
						Log.e("意见反馈", "意见反馈超时+TIME_OUT" + TIME_OUT);

					}
				}, TIME_OUT);

				// Both early exits dismiss the progress dialog and cancel the timer at once, so
				// the timeout message never appears for them.
				if (!hasNet) {
					update_progress.dismiss();
					mTimer.cancel();
					showDialog("提交失败", "您的网络已关闭，无法反馈，请开启网络后重试！");
					return;
				} else if (suggestText.getText().length() > 0) {
					// Cleared again so this submission's worker may report, even if an earlier
					// timeout set the flag.
					check_time_out = false;
					otp = DKeyService.getOtp(SuggestActivity.this, bid,
							sessionKey, timeDiff);
					email = suggestEmail.getText().toString();
					phone = suggestPhone.getText().toString();
					detail = suggestText.getText().toString();
					// An empty email or phone is sent as "0", so every key in the form always has
					// a value.
					if (email.equals(""))
						email = "0";
					if (phone.equals(""))
						phone = "0";
					Log.e("SuggestActivity反馈", "email " + email + "phone "
							+ phone + "detail " + detail);
					try {
						new Thread() {

							@Override
							public void run() {
								String response = "";
								HttpDownloader hd = new HttpDownloader();
								String urlStr = "https://otp.aliyun.com/cltsvr/feedback";
								// The text is turned into bytes with the platform default charset
								// and passed through ServiceRSA.encodeBase64 before it goes into
								// the form body.
								detail = ServiceRSA.encodeBase64(detail
										.getBytes());
								// Fields are joined with "&&" in the order sn, otp, eml, pn, dtl.
								String payloadstr = "sn=" + sn + "&&otp=" + otp
										+ "&&eml=" + email + "&&pn=" + phone
										+ "&&dtl=" + detail;
								String code = "";

								// A JSONException leaves code as "", and since that is not "0" the
								// worker reports MSG_ERROR.
								try {
									response = hd.postform(urlStr, payloadstr);
									JSONObject js = new JSONObject(response);
									code = js.getString("code");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Log.e("SuggestActivity反馈", "response from server is"
										+ code + "check_time_out is"
										+ check_time_out);

								// Once the timer has fired, the worker posts nothing, so a late
								// reply cannot override the timeout dialog.
								if (!check_time_out) {
									if (code.equals("0")) {
										Message message = new Message();
										message.what = MSG_OK;
										myHandler.sendMessage(message);
									} else {
										Message message = new Message();
										message.what = MSG_ERROR;
										myHandler.sendMessage(message);
									}
								}

							};
						}.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (suggestText.getText().length() == 0) {
					update_progress.dismiss();
					mTimer.cancel();
					showDialog("提交失败", "意见不能为空");
				}

			}
		});

	}

	@Override
	protected void onDestroy() {
		// 离开界面后不再显示结果
		if (mTimer != null)
			mTimer.cancel();
		// Setting the flag makes a still-running worker post nothing, and clearing the queue drops
		// any result already posted.
		check_time_out = true;
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * A new dialog is built on each call, and the handler dismisses whichever one update_progress
	 * holds.
	 */
	private void initProgressDialog() {
		update_progress = new ProgressDialog(this);
		update_progress.setMessage("正在提交反馈信息，请稍等...");
		update_progress.show();
		Log.e("意见反馈", "正在提交反馈信息");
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
	 * Only removes the title bar, and it must run before setContentView, as requestWindowFeature
	 * requires.
	 */
	public void setFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

}
