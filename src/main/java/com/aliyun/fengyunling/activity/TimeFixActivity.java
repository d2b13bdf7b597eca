/*
 * Runs automatic time calibration for the one-time-password token and links to the manual
 * calibration screen. Pressing auto-calibrate shows a progress dialog, starts a 10-second timeout
 * timer and, when a network is present, starts a worker thread. The worker builds an OTP from
 * stored values and passes it to SyncUtil.syncUtil, which returns a result code. The code goes
 * into the field num, and the worker posts to showHandler, which maps it to a toast on the UI
 * thread. The timer, the worker and the handler coordinate through num, mTimer and the shared
 * STOP_THREAD flag.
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
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.fengyunling.EumnContent;
import com.aliyun.fengyunling.R;
import com.aliyun.fengyunling.action.InitAction;
import com.aliyun.fengyunling.action.impl.AdaptInitActionImpl;
import com.aliyun.fengyunling.service.DKeyService;
import com.aliyun.fengyunling.util.CheckNet;
import com.aliyun.fengyunling.util.SuperDKeyUtils;
import com.aliyun.fengyunling.util.SyncUtil;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class TimeFixActivity extends BaseActivity {
	
	private InitAction initAction;
	private String bid ="";
	private String otp ="";
	private String sn ="";
	private String sessionKey = "";
	private Dialog lDialog;
	ProgressDialog m_pDialog;
	/**
	 * Stored offset that is passed to DKeyService.getOtp; it is reloaded before each OTP is built,
	 * so a value saved by the manual screen is picked up.
	 */
	private long timeDiff;
	/**
	 * Its syncUtil result codes are read by showHandler: 0 success, 2 retry, -1, -2 and any other
	 * value failure.
	 */
	private SyncUtil msyncUtil = new SyncUtil();

	public TimeFixActivity() {
		setInitAction(new AdaptInitActionImpl());
	}
	private void setInitAction(InitAction initAction){
		this.initAction = initAction;
	}
	
	private Thread CommunicateThread; // 通讯Thread
	Calendar calendar;
	
	private Timer mTimer;
	private int mCount = 0; // 计时器  
    private int num = 0;
    /**
     * Timeout in milliseconds for a whole auto-calibration attempt, including all retry rounds.
     */
    private int TIME_OUT = 10*1000;
    /**
     * Static and volatile because it is written on the UI thread and read by the worker thread,
     * and it is shared by every instance of this screen. True means a result has already been
     * shown or the timeout has fired, so a late worker result must not be posted.
     */
    private static volatile boolean STOP_THREAD = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullscreen();
		setContentView(R.layout.time_fix);
		Button backButton = (Button)findViewById(R.id.button_backBind);
		Button timeAutoFixButton = (Button)findViewById(R.id.button_auto_time);
		Button timeManualFixButton = (Button)findViewById(R.id.button_manual_time);
		bid = SuperDKeyUtils.getValue(this, EumnContent.KEY_BID.getValue());
		sessionKey = SuperDKeyUtils.getValue(this, EumnContent.KEY_SSNKEY.getValue());
		// Long.parseLong throws NumberFormatException if the stored offset is not a decimal long,
		// so this screen needs that value saved beforehand.
		timeDiff = Long.parseLong(SuperDKeyUtils.getValue(this, EumnContent.KEY_DIF_TIME_TMK_SYS.getValue()));
		Log.d("TimeFixActivity onCreate", "进入onCreate");
		
		//返回
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		timeAutoFixButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The network check is done before the timer is scheduled, but the timer is still
				// created when there is no network and is cancelled in the else branch.
				Boolean hasNet = CheckNet.hasInternet(TimeFixActivity.this);
				initProgressDialog();
				// Timeout guard: after TIME_OUT (10 s) it sets STOP_THREAD, forces num to -3 and
				// posts to the handler, which shows the slow-network message. Every handled outcome
				// cancels it, and a new press cancels the previous one.
				if (mTimer != null)
					mTimer.cancel();
				mTimer = new Timer();  
                mTimer.schedule(new TimerTask(){  
  
                    @Override  
                    public void run() {  
                    	STOP_THREAD = true;
                    	TimeFixActivity.this.num = -3;
        			 	showHandler.sendEmptyMessage(0);
                    }  
                     
                }, TIME_OUT);
				if(hasNet){
					// Cleared before each new attempt, so a timeout or result from an earlier
					// press does not suppress this one.
					STOP_THREAD = false;
					CommunicateThread = new Thread(){
						@Override
						public void run(){
							// The worker re-reads bid, session key and offset rather than relying
							// on the values read in onCreate.
							bid = SuperDKeyUtils.getValue(TimeFixActivity.this, EumnContent.KEY_BID.getValue());
							sessionKey = SuperDKeyUtils.getValue(TimeFixActivity.this, EumnContent.KEY_SSNKEY.getValue());
							timeDiff = Long.parseLong(SuperDKeyUtils.getValue(TimeFixActivity.this, EumnContent.KEY_DIF_TIME_TMK_SYS.getValue()));
							otp = DKeyService.getOtp(TimeFixActivity.this,bid,sessionKey,timeDiff);
							sn = SuperDKeyUtils.getValue(TimeFixActivity.this, EumnContent.KEY_SN.getValue());
							
							// The sync call blocks this worker thread, and its code is left in num
							// for showHandler to read.
							num = msyncUtil.syncUtil(TimeFixActivity.this,sn,otp);
							Log.e("自动校准","num is" + num);
							//实现超时退出
							if(STOP_THREAD){  
								Log.e("自动校准","停止CommunicateThread");
							}else{
								showHandler.sendEmptyMessage(0);
							}
							
						}
					};
					CommunicateThread.start();
				}else{
					// No worker is started here, so the dialog and timer are cleared at once and a
					// notice is shown instead.
					progress.dismiss();
					mTimer.cancel();
					showDialog("网络关闭","您的网络已经关闭，无法自动校准，请开启网络后重试。");
				}
				
			}
		});
		timeManualFixButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.d("TimeFixActivity","manual fix time");
				Intent intent = new Intent();
				intent.setClass(TimeFixActivity.this, TimeManualFixActivity.class );
				startActivity(intent);
			}
			
		});
	}
	public ProgressDialog progress = null;

	/**
	 * Creates a fresh dialog on each press and stores it in progress, which every outcome in
	 * showHandler dismisses.
	 */
	private void initProgressDialog() {
		progress = new ProgressDialog(this);
		progress.setMessage("正在进行时间校准，请稍等...");
		progress.show();
	}
	/**
	 * Built when the activity is constructed, so it is bound to the main looper and handleMessage
	 * runs on the UI thread; the message content is ignored and only num is read.
	 */
	Handler showHandler = new Handler() {
		public void handleMessage(Message message) {
			Log.e("自动校准","num is" + num);
			// Result 2 starts another sync round with a fresh OTP built from the re-read time
			// offset, then posts back here. This repeats until a different code comes back or the
			// timer sets STOP_THREAD, so the 10 s limit covers all rounds.
			if(num == 2 && !STOP_THREAD){
				try {
					new Thread(){
			    		@Override
			    		public void run(){
			    			timeDiff = Long.parseLong(SuperDKeyUtils.getValue(TimeFixActivity.this, EumnContent.KEY_DIF_TIME_TMK_SYS.getValue()));
							otp = DKeyService.getOtp(TimeFixActivity.this,bid,sessionKey,timeDiff);
							num = msyncUtil.syncUtil(TimeFixActivity.this,sn,otp);
							if(!STOP_THREAD)
								showHandler.sendEmptyMessage(0);
			    		}
			    	}.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				if(num == 0) {	
					// State logging only; this reads CommunicateThread, which is set only when a
					// network was present.
					Log.e("自动校准","线程状态" + CommunicateThread.getState().toString());
					progress.dismiss();
					Toast.makeText(TimeFixActivity.this, "自动校准成功", Toast.LENGTH_SHORT).show();
					mTimer.cancel();
					// Setting the flag here stops any retry round still running from posting
					// again.
					STOP_THREAD = true;
					
				}else if(num == -1){
					Log.e("自动校准","线程状态" + CommunicateThread.getState().toString());
					progress.dismiss();
					Toast.makeText(TimeFixActivity.this, "自动校准失败，请稍后重试！", Toast.LENGTH_SHORT).show();
					mTimer.cancel();
					STOP_THREAD = true;
					}else if(num == -2){
						Log.e("自动校准","线程状态" + CommunicateThread.getState().toString());
						progress.dismiss();
						Toast.makeText(TimeFixActivity.this, "自动校准失败，请稍后重试！", Toast.LENGTH_SHORT).show();
						mTimer.cancel();
						STOP_THREAD = true;
					}else if(num == -3){
						Log.e("自动校准","线程状态" + CommunicateThread.getState().toString());
						progress.dismiss();
						Toast.makeText(TimeFixActivity.this, "您的网速太慢，自动校准失败，请稍后重试", Toast.LENGTH_SHORT).show();
						mTimer.cancel();
						STOP_THREAD = true;
					}else{
					Log.e("自动校准","线程状态" + CommunicateThread.getState().toString());
					progress.dismiss();
					Toast.makeText(TimeFixActivity.this, "自动校准失败，请稍后重试！", Toast.LENGTH_SHORT).show();
					mTimer.cancel();
					STOP_THREAD = true;
				}
			}

			
			super.handleMessage(message);
	    }
	};
	
	/**
	 * Builds a new untitled dialog each call; its single button only dismisses it.
	 */
	private void showDialog(String title, String text) {
		lDialog = new Dialog(this,android.R.style.Theme_Dialog);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okdialogview);
		
		((TextView)lDialog.findViewById(R.id.OK_dialog_title)).setText(title);
		((TextView)lDialog.findViewById(R.id.OK_dialog_message)).setText(text);
		((Button)lDialog.findViewById(R.id.ok_dialog_btn)).setText("确定");
		((Button)lDialog.findViewById(R.id.ok_dialog_btn)).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				lDialog.dismiss();
			}
		});
		lDialog.show();
	}
	/**
	 * Busy-waits by counting a local copy down to zero, so the cost grows with count and the
	 * thread is held the whole time.
	 */
	public void delay(int count) {
        int num = count;
        while (num != 0)
        {
            num--;
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 
	      
	    // Back closes the screen and reports the key as not handled; all other keys go to the
	    // default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	        
	        	finish();
	    
	        return false;
	    
	    }
	    return super.onKeyDown(keyCode, event);
	  
	}
	public void setFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
	}
}
