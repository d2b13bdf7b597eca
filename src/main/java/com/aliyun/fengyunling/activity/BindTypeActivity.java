/*
 * Shows the bound serial number and a one-time password that refreshes on a 30-second cycle, and
 * runs the binding step from a scanned QR code. A background Runnable advances the static count
 * once per second and posts to textHandle, which recomputes the password with DKeyService on the
 * UI thread. Pressing the network button starts a scanner activity. Its result reaches
 * onActivityResult, which starts a worker thread and a timeout timer that both write the shared
 * result field. showHandler turns result into a dialog, cancels the timer and sets STOP_THREAD so
 * a late worker does not post again.
 */
package com.aliyun.fengyunling.activity;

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
import com.aliyun.fengyunling.service.DKeyService;
import com.aliyun.fengyunling.util.BindUtil;
import com.aliyun.fengyunling.util.CheckNet;
import com.aliyun.fengyunling.util.HttpDownloader;
import com.aliyun.fengyunling.util.ServiceRSA;
import com.aliyun.fengyunling.util.SuperDKeyUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BindTypeActivity extends BaseActivity {
	private Timer mTimer;
	private long timeDiff;
	/**
	 * Timeout in milliseconds after which the timer forces result 4.
	 */
	private int TIME_OUT = 10000;
	private Dialog lDialog;
	private String otpnum = "";
	private String serialId = "";
	private String bid = "";
	private String sn = "";
	private String sessionKey = "";
	/**
	 * Written by the communication thread, the timeout timer and the offline branch, then read by
	 * showHandler to choose the message shown.
	 */
	private int result = -1;
	public ProgressDialog progress = null;
	private String tk = "";
	private TextView test_successTextView;
	private TextView serialID;
	private TextView otpNum;
	private Thread CommunicateThread;
	private BindUtil mbindUtil = new BindUtil();
	 int test_total_times = 0;
	 int test_success_times = 0;
	 double success_percent = 0;
	 int test_result = -1;
		private Thread BindTypeThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullscreen();
		setContentView(R.layout.init_binding_type);
		// 绑定扫描二维码入口
		Button netButton = (Button) this.findViewById(R.id.button_netBind);
		Button backButton = (Button) this.findViewById(R.id.button_backBind);
		test_successTextView = (TextView) this.findViewById(R.id.test_success_times); 
		serialID = (TextView) this.findViewById(R.id.serialID);
		otpNum = (TextView) this.findViewById(R.id.otpNum);
		// 得到当前绑定信息如序列号、bid、sessionKey等
		serialId = SuperDKeyUtils.getValue(this, EumnContent.KEY_SN.getValue());
		bid = SuperDKeyUtils.getValue(this, EumnContent.KEY_BID.getValue());
		sessionKey = SuperDKeyUtils.getValue(this,
				EumnContent.KEY_SSNKEY.getValue());
		// 得到动态口令显示
		timeDiff = Long.parseLong(SuperDKeyUtils
				.getValue(this, EumnContent.KEY_DIF_TIME_TMK_SYS.getValue()));
		otpnum = DKeyService
				.getOtp(this, bid, sessionKey, timeDiff);
		success_percent = 0.0;
		serialID.setText(processStr(serialId));
		otpNum.setText(otpnum);
		
		// 按当前时间计算30秒周期内的位置，并启动线程定时刷新动态口令
		count =(int)(System.currentTimeMillis()/1000 + (int)Long.parseLong(SuperDKeyUtils.getValue(this, EumnContent.KEY_DIF_TIME_TMK_SYS.getValue())));
		count = count % 30;
		Log.e("绑定界面BindTypeActivity", "onCreate count is" + count);
		BindTypeThread = new Thread(myThread);
		BindTypeThread.start();
        
		// 扫描二维码绑定
		netButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 判断手机是否处于联网状态
			
				Boolean hasNet = CheckNet.hasInternet(BindTypeActivity.this);
				if (hasNet) {  //网络畅通
					Intent intent = new Intent(
							"com.aliyun.fengyunling.client.android.SCAN");
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					startActivityForResult(intent, 0);
				} else {
					showDialog("网络关闭","您的网络已经关闭，无法绑定，请开启网络后重试。");
				}
			}
		});

		// 跳转到首页
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TabHostActivity.mTabHost.setCurrentTab(0);
			}
		});

	}

	/**
	 * Formats a serial as dash-separated groups of four. A 16-character input fills the
	 * 19-character buffer exactly: a dash follows positions 3, 7 and 11 but not 15, giving
	 * XXXX-XXXX-XXXX-XXXX.
	 */
	public String processStr(String sn) {
		char[] tmp = sn.toCharArray();
		Log.e("序列号","原始tmp"+new String(tmp));
		char[] SN = new char[19];
		Log.e("序列号","原始SN"+new String(SN));
		for (int i = 0, j = 0; i < sn.length(); i++, j++) {
			// Writing the dash also advances j, so later characters land one slot further right
			// for each dash already written.
			if (((i + 1) % 4 == 0) && (i != 15)) {
				SN[j] = tmp[i];
				j++;
				SN[j] = '-';
			} else
				SN[j] = tmp[i];
		}
		Log.e("序列号","处理后SN"+new String(SN));
		return new String(SN);
	}
	
	/**
	 * Posts a form with the serial, the given password and fixed contact fields, with the detail
	 * Base64-encoded. It returns 0 only when the response's code is "0".
	 */
	public int test(String otp) {
		HttpDownloader hd = new HttpDownloader();
		String urlStr = "https://otp.service.example/cltsvr/feedback";
		String email="abc@mail.example";
		String phone="123";
		String detail="test";
		detail = ServiceRSA.encodeBase64(detail.getBytes());		
		String payloadstr ="sn="+serialId+"&&otp="+otp+"&&eml="+email+"&&pn="+phone+"&&dtl="+detail;		
		String code="";
		try {
			code = hd.postform(urlStr, payloadstr);
			// If the response is not JSON, code keeps the raw response text, which then only
			// matches when it is exactly "0".
			code = new JSONObject(code).getString("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return (code.equals("0"))?0:-1;
	}

	/**
	 * Request code 0 is the scan started by the network button. On success the bind data is
	 * reloaded, because the stored values may have changed since onCreate.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				initProgressDialog();
				sn = SuperDKeyUtils.getValue(this,EumnContent.KEY_SN.getValue());
				bid = SuperDKeyUtils.getValue(this,EumnContent.KEY_BID.getValue());
				sessionKey = SuperDKeyUtils.getValue(this,EumnContent.KEY_SSNKEY.getValue());
				timeDiff = Long.parseLong(SuperDKeyUtils.getValue(this,
								EumnContent.KEY_DIF_TIME_TMK_SYS.getValue()));
				otpnum = DKeyService.getOtp(
						this, bid, sessionKey, timeDiff);
				// 初始化计时器进行超时处理
				mTimer = new Timer();
				// Fires once after TIME_OUT. If no earlier message has reached showHandler, the
				// timer is still active and this reports a timeout.
				mTimer.schedule(new TimerTask() { 
					@Override
					public void run() { 
						result=4;
						showHandler.sendEmptyMessage(0);
					}
				}, TIME_OUT);
				tk = data.getStringExtra("SCAN_RESULT"); // 解析网址
				Log.e("二维码绑定", "已获取扫描结果tk");
				// 启动通信线程与服务器交互，结果交由handler进行界面显示
				STOP_THREAD = false;
				// 判断手机是否处于联网状态
				Boolean hasNet = CheckNet.hasInternet(BindTypeActivity.this);
				if (hasNet) {
					// 处于联网状态,直接开启新的线程进行与服务器交互
					CommunicateThread = new Thread() {
						public void run() {
							// 服务器返回result码，客户端通过result码后续处理，并显示错误界面
							if(tk.startsWith("/pstsvr/binddone?tk=")){
							result = mbindUtil
									.bindUtil(BindTypeActivity.this, tk,
											sn, otpnum);
							// Skips posting when showHandler has already run, for example after a
							// timeout, so the user does not get a second dialog.
							if(!STOP_THREAD)
								showHandler.sendEmptyMessage(0);
							}
							else
							{
								result = 3;
								showHandler.sendEmptyMessage(0);
							}
						}
					};
					CommunicateThread.start();
				} else {
					// 处于非联网状态下
					result = -4;
					showHandler.sendEmptyMessage(0);
				}
			} else if (resultCode == RESULT_CANCELED) {
				showDialog(R.string.result_failed, "无法扫描此二维码");

			}

		}
	}

	// 初始化sn,bid,sessionKey,timeDiff
	private void getData() {
		serialId = SuperDKeyUtils.getValue(this, EumnContent.KEY_SN.getValue());
		bid = SuperDKeyUtils.getValue(this, EumnContent.KEY_BID.getValue());
		sessionKey = SuperDKeyUtils.getValue(this,
				EumnContent.KEY_SSNKEY.getValue());
		timeDiff = Long.parseLong(SuperDKeyUtils
				.getValue(this, EumnContent.KEY_DIF_TIME_TMK_SYS.getValue()));
	}

	protected void onResume() {
		if (!running)
			running = true;
		getData();
		//重新启动倒计时
		count =(int)(System.currentTimeMillis()/1000 + (int)Long.parseLong(SuperDKeyUtils.getValue(this, EumnContent.KEY_DIF_TIME_TMK_SYS.getValue())));
		count = count % 30;
		otpnum = DKeyService.getOtp(this, bid, sessionKey, timeDiff);
		otpNum.setText(otpnum);

		Log.e("绑定界面", "onResume running is"+running +"count is " +count);
		super.onResume();

	}

	// 界面销毁时停止刷新线程
	protected void onDestroy() {
		// Clearing running and interrupting the sleep end the refresh loop, so the thread stops
		// with the activity.
		running = false;
		BindTypeThread.interrupt();
		super.onDestroy();
	}

	// 按下返回键的处理，返回到初始界面
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back switches to the first tab and consumes the key instead of finishing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			TabHostActivity.mTabHost.setCurrentTab(0);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void initProgressDialog() {
		progress = new ProgressDialog(this);
		progress.setMessage("正在进行绑定，请稍等...");
		progress.show();
	}

	public void setFullscreen() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	// 根据返回结果自建Dialog显示信息
	private void showDialog(int title, String message) {
		lDialog = new Dialog(BindTypeActivity.this, android.R.style.Theme_Dialog);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okdialogview);
		((TextView) lDialog.findViewById(R.id.OK_dialog_title)).setText(title);
		((TextView) lDialog.findViewById(R.id.OK_dialog_message))
				.setText(message);
		((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setText("确定");
		((Button) lDialog.findViewById(R.id.ok_dialog_btn))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						lDialog.dismiss();
					}
				});
		lDialog.show();
	}

	private void showDialog(String title, String message) {
		lDialog = new Dialog(BindTypeActivity.this, android.R.style.Theme_Dialog);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okdialogview);
		((TextView) lDialog.findViewById(R.id.OK_dialog_title)).setText(title);
		((TextView) lDialog.findViewById(R.id.OK_dialog_message))
				.setText(message);
		((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setText("确定");
		((Button) lDialog.findViewById(R.id.ok_dialog_btn))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						lDialog.dismiss();
					}
				});
		lDialog.show();
	}

	/**
	 * Created on the main thread, so its messages run there and can touch views. Result codes: 0
	 * success, 2 wrong password, -2 expired QR page, 5 already bound, 1 server error, -1 bad
	 * parameters, 3 wrong QR code, -3 client error, 4 timeout, -4 offline.
	 */
	Handler showHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (result == 0) {
				progress.dismiss();
				showDialog(R.string.result_bind, "       绑定成功          ");
			} else if (result == 2) {
				progress.dismiss();
				showDialog(R.string.result_bind, "动态密码验证错误，请同步后重新绑定");
			} else if (result == -2) {
				progress.dismiss();
				showDialog(R.string.result_bind, "您的二维码界面已失效，请重新刷新后绑定");
			} else if (result == 5) {
				progress.dismiss();
				showDialog(R.string.result_bind, "您已经绑定，请解绑后重新绑定");
			} else if (result == 1) {
				progress.dismiss();
				showDialog(R.string.result_bind, "服务器端程序有问题,请重新初始化后再绑定");
				Log.e("二维码扫描绑定", "result is 1,服务端程序有问题");
			} else if (result == -1) {
				progress.dismiss();
				showDialog(R.string.result_bind, "绑定参数无效，请重新初始化后再绑定");
				Log.e("二维码扫描绑定", "result is -1,绑定参数无效，请重新初始化后再绑定");
			} else if (result == 3) {
				progress.dismiss();
				showDialog(R.string.result_bind, "二维码无效，请扫描指定二维码");
			} else if (result == -3) {
				progress.dismiss();
				showDialog(R.string.result_bind, "客户端绑定异常");
			} else if (result == 4) {
				Log.e("二维码扫描绑定", "result is " + result + ",绑定超时，网络或服务器问题，请稍后再试");
				//通信线程此时尚未结束
				if(CommunicateThread.getState() != Thread.State.TERMINATED)
					{
					progress.dismiss();
					showDialog(R.string.result_bind, "绑定超时，网络或服务器问题，请稍后再试");
					}
				
			} else if (result == -4) {
				progress.dismiss();
				showDialog(R.string.result_bind, "您的网络已关闭，请打开网络后重试");
			} else {
				// 二维码绑定未成功
				// 进度显示界面取消
				if (progress != null) {
					progress.dismiss();
					showDialog(R.string.result_bind, "绑定失败，请稍后再试");
				}

			}
			// Cancelling the timer here means any outcome, including the timeout itself, stops a
			// later timeout message.
			mTimer.cancel();
			STOP_THREAD = true;
			super.handleMessage(msg);
		}
	};
	/**
	 * Static, so the count is shared by every instance of this activity and survives recreation.
	 * onCreate and onResume overwrite it.
	 */
	static private int count = 0;
	private volatile boolean running = true;
	private static volatile boolean STOP_THREAD = false;

	// 每秒计数一次，满30秒时通知刷新动态口令
	private Runnable myThread = new Runnable() {
		
		public void run() {
			while(running) {	
				// Each pass sleeps one second. When count reaches 30, it resets and asks
				// textHandle for a new password.
				if (count < 30&&running) {
					try {
						count++;
						Thread.sleep(1000);
					} catch (Throwable t) {

					}
				} else {
					count = 0;
					textHandle.sendMessage(textHandle.obtainMessage());
				}
			}


		}
};
	
	/**
	 * Uses the bid, sessionKey and timeDiff last loaded by onCreate or onResume.
	 */
	Handler textHandle = new Handler() {
		public void handleMessage(Message msg) {
			otpnum = DKeyService.getOtp(
					BindTypeActivity.this, bid, sessionKey,timeDiff);
			otpNum.setText(otpnum);
		}
	};

}
