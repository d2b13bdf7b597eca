/*
 * Binds this device once and reports the outcome in a dialog. onCreate reads the session_key extra
 * and the stored bid, sn, session key and time offset, derives a one-time code with
 * DKeyService.getOtp, and calls BindUtil.bindUtil synchronously. It then posts a message to
 * showHandler, which reads the shared result field: 0 opens OtpActivity, anything else calls
 * initAction.drop_table and closes the screen. The back key is kept from the default handling.
 */
package com.aliyun.fengyunling.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
import com.aliyun.fengyunling.util.BindUtil;
import com.aliyun.fengyunling.util.SuperDKeyUtils;

/**
 * Performs the bind once in onCreate, using the session_key extra as the bind path and the stored
 * bid, session key, sn and time offset for the code, then reports the outcome in a dialog.
 */
public class NetBindActivity extends BaseActivity {
	private String Serial_ID = "";
	/**
	 * The activity itself, handed to initAction.drop_table from inside the handler, where plain
	 * "this" would be the handler.
	 */
	private Activity self = this;
	private String serial = "";
	/**
	 * Shared by every dialog builder here, and each new dialog replaces it. Click listeners read
	 * the field at click time, so they dismiss whichever dialog was assigned last.
	 */
	private Dialog lDialog;
	public ProgressDialog progress = null;
	boolean init = false;
	private InitAction initAction;

	private String bid = "";
	private String sn = "";
	private String session_key = "";
	private String otp = "";
	private BindUtil mbindUtil = new BindUtil();
	/**
	 * Return code of bindUtil, written in onCreate and read later by showHandler; 0 is the only
	 * value treated as success.
	 */
	private int result;
	/**
	 * Parsed from stored text, so a missing or non-numeric value makes Long.parseLong throw and
	 * onCreate fails before binding.
	 */
	private long timeDiff;

	public NetBindActivity() {
		// Supplies the default InitAction; only the failure path of showHandler uses it.
		setInitAction(new AdaptInitActionImpl());
	}

	public void setInitAction(InitAction initAction) {
		this.initAction = initAction;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content is set, because requestWindowFeature is refused once the
		// window has content.
		this.setFullscreen();
		// 从Intent中获取session_key
		session_key = getIntent().getExtras().getString("session_key");

		bid = SuperDKeyUtils.getValue(this, EumnContent.KEY_BID.getValue());
		sn = SuperDKeyUtils.getValue(this, EumnContent.KEY_SN.getValue());
		// Kept only so the success message can show the serial.
		serial = sn;
		timeDiff = Long.parseLong(SuperDKeyUtils.getValue(this, EumnContent.KEY_DIF_TIME_TMK_SYS.getValue()));
		
		otp = DKeyService.getOtp(this, bid, SuperDKeyUtils.getValue(this, EumnContent.KEY_SSNKEY.getValue()), timeDiff);

		// Runs on the main thread and blocks until bindUtil returns.
		result = mbindUtil.bindUtil(NetBindActivity.this, session_key, sn, otp);
		Log.d("NetBindActivity", "bindUtil result is"+result);
		
		// Queues the dialog to be built after onCreate returns, once the handler's main-thread
		// looper gets to it.
		showHandler.sendMessage(showHandler.obtainMessage());
	}

	Handler showHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (result == 0) {
				Log.d("NetBindActivity", "showHandler result is true");
				lDialog = new Dialog(NetBindActivity.this,
						android.R.style.Theme_Dialog);
				lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				lDialog.setContentView(R.layout.r_okdialogview);

				((TextView) lDialog.findViewById(R.id.OK_dialog_title))
						.setText("绑定成功");
				((TextView) lDialog.findViewById(R.id.OK_dialog_message))
						.setText("您的序列号 " + serial + " 已经绑定成功！");
				((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setText("确定");
				((Button) lDialog.findViewById(R.id.ok_dialog_btn))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(NetBindActivity.this,
										OtpActivity.class);
								startActivity(intent);
								finish();
								lDialog.dismiss();
							}
						});
				lDialog.show();
			} else {
				Log.d("NetBindActivity", "showHandler result is false");
				// Runs before the failure dialog is built, so it takes effect even if the user
				// never taps the button.
				initAction.drop_table(self);

				lDialog = new Dialog(NetBindActivity.this,
						android.R.style.Theme_Dialog);
				lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				lDialog.setContentView(R.layout.r_okdialogview);

				((TextView) lDialog.findViewById(R.id.OK_dialog_title))
						.setText("服务器链接失败");
				((TextView) lDialog.findViewById(R.id.OK_dialog_message))
						.setText("您的序列号绑定失败，可能是你的序列超过有效期或者已被用，请你重新刷新网页，获取新的序列ID，重新进行绑定！谢谢");
				((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setText("确定");
				((Button) lDialog.findViewById(R.id.ok_dialog_btn))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Unlike the success path, no new screen is opened; the user is
								// returned to whatever lies under this activity.
								lDialog.dismiss();
								finish();
							}
						});
				lDialog.show();
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * 设置无标题的全屏
	 */
	public void setFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * 初始化ProgressDialog，正在绑定
	 */
	private void initProgressDialog() {
		// Creates and shows the progress dialog right away and stores it in the public field.
		progress = new ProgressDialog(this);
		progress.setMessage("正在进行绑定，请稍等...");
		progress.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/**
		 * 判断是否按返回键，return返回，不监听此键
		 */
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning without calling super keeps the back key from reaching the activity's
			// default handling; every other key still goes to super.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the failure for a malformed QR code. Its button sends the user to BindTypeActivity to
	 * pick another way to bind, and closes this screen.
	 */
	private void showQRCodeError() {
		lDialog = new Dialog(NetBindActivity.this,
				android.R.style.Theme_Dialog);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okdialogview);

		((TextView) lDialog.findViewById(R.id.OK_dialog_title)).setText("扫描失败");
		((TextView) lDialog.findViewById(R.id.OK_dialog_message))
				.setText("你的序列号二维码格式错误，从重新申请新的二维码序列号，或者采用手动绑定！");

		((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setText("确定");

		((Button) lDialog.findViewById(R.id.ok_dialog_btn))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(NetBindActivity.this,
								BindTypeActivity.class);
						startActivity(intent);
						finish();
						lDialog.dismiss();
					}
				});
		lDialog.show();
	}

}
