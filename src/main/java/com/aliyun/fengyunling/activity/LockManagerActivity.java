/*
 * Serves as a settings tab whose buttons open other screens, show the stored serial number, and
 * check for and install an update. The update check shows a waiting dialog, arms a Timer for the
 * time-out and starts a worker thread that fetches the local and remote versions. Whichever of
 * these posts to myHandler first decides the outcome on the UI thread. Downloading runs on its own
 * thread, reports byte counts through updateHandler, then posts down() to close the bar and launch
 * the installer. The static volatile flags, the version fields and pBar are shared between these
 * threads.
 */
package com.aliyun.fengyunling.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import com.aliyun.fengyunling.Key_Version;
import com.aliyun.fengyunling.R;
import com.aliyun.fengyunling.util.CheckNet;
import com.aliyun.fengyunling.util.ProgressDialogKM;
import com.aliyun.fengyunling.util.SuperDKeyUtils;
import com.aliyun.fengyunling.util.UpdateVersionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LockManagerActivity extends BaseActivity {
	private Button login_log, time_btn,updata_btn,suggest_btn;
	private final LockManagerActivity self = this;
	private Button about_btn;
	private Button back_btn;
	private Button helpBtn;
	private Button bind_status_btn;
	private UpdateVersionUtil upUtil = null;
	private Key_Version localVersion = null;
	private Key_Version remoteVersion = null;

	private Dialog lDialog; // 提示框Dialog
	public ProgressDialogKM pBar;
	public ProgressDialog update_progress=null;
	private Thread UpdateThread;//更新版本线程
	/**
	 * Set only by the timer task, so myHandler can tell a time-out message from a worker result;
	 * reset to false before each new check. Being static, it is shared by every instance of this
	 * screen.
	 */
	private static volatile boolean update_time_out=false;//超时标识
	/**
	 * Set by myHandler once it has handled a message, so a worker that finishes after a time-out
	 * does not post a second one.
	 */
	private static volatile boolean STOP_THREAD=false;
	private Timer mTimer;//检查更新的超时标识
	private Handler handler = new Handler();
	/**
	 * Time-out in milliseconds passed to Timer.schedule, so the check is given 50 seconds.
	 */
	private int TIME_OUT=50000;
	/**
	 * Runs on the UI thread and picks one outcome per message, in this order: time-out, no remote
	 * version, newer remote version number, otherwise already current.
	 */
	Handler myHandler=new Handler(){

		public void handleMessage(Message msg){
			try{
				if(update_time_out){					
					Log.e("检查更新","更新线程状态"+UpdateThread.getState().toString());
					update_progress.dismiss();
					showDialog("网络问题","您的网速太慢，请稍后重试");
				}else if(remoteVersion==null){
					update_progress.dismiss();
					showDialog("网络错误","网络连接失败，服务器链接超时！如果你已打开网络链接，可能是服务器正在维护！");
				}else if(localVersion.getVer_num() < remoteVersion.getVer_num()){
					String cont= addEnter(remoteVersion.getInfo());
					update_progress.dismiss();
					Dialog dialog = new AlertDialog.Builder(LockManagerActivity.this)
					.setTitle("发现新版本v" + remoteVersion.getVersion() + "，请更新版本！")
					.setMessage(cont)
					.setPositiveButton("下载", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							String state = Environment.getExternalStorageState();
							// The APK is written to external storage, so the download starts only
							// when that storage is mounted.
							if(state.equals(Environment.MEDIA_MOUNTED))
							{
								pBar = new ProgressDialogKM(LockManagerActivity.this);
								pBar.setTitle("正在下载");
								pBar.setMessage("请稍候...");
								pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								downFile(remoteVersion.getDownload_url());
								
							}else{
								showDialog("更新失败","程序检测不到你的SD卡，请安装SD卡后再试！");
							}
						}
					})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
								}
							}).create();
					dialog.setOwnerActivity(LockManagerActivity.this);
					dialog.show();
				}else{
					update_progress.dismiss();
					showDialog("无需升级", "您好，您的风云令版本号为" + localVersion.getVersion() + "是最新版 不需要升级！");	
				}
				// Cancelling the timer stops a pending time-out message, and STOP_THREAD tells a
				// still-running worker not to post, so only one outcome is shown per check.
				mTimer.cancel();//完成则取消定时器
				STOP_THREAD=true;
			}catch(Exception e){
				update_progress.dismiss();
				showDialog("网络错误","网络连接失败，服务器链接超时！如果你已打开网络链接，可能是服务器正在维护！");	
			}
			super.handleMessage(msg);
		}
	};

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setFullscreen();
		setContentView(R.layout.lock_manager);
		login_log = (Button) findViewById(R.id.login_log);
		time_btn = (Button) findViewById(R.id.time_btn);
		updata_btn = (Button) findViewById(R.id.update_btn);
		suggest_btn = (Button) findViewById(R.id.suggest_btn);
		about_btn = (Button) findViewById(R.id.about_btn);
		back_btn = (Button) findViewById(R.id.button_backBind);
		helpBtn = (Button) findViewById(R.id.help_info_btn);
		bind_status_btn = (Button) findViewById(R.id.bind_status_btn);

		Log.e("设置界面", "LocaManager onCreate");
		back_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TabHostActivity.mTabHost.setCurrentTab(0);
			}
		});
		
		helpBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent helpIntent = new Intent();
				helpIntent.setClass(LockManagerActivity.this, HelpInfos.class);
				startActivity(helpIntent);
			}
		});
		time_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent timeIntent = new Intent();
				timeIntent.setClass(LockManagerActivity.this,
						TimeFixActivity.class);
				startActivity(timeIntent);
			}
		});

		login_log.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String sn = SuperDKeyUtils.getValue(LockManagerActivity.this,
						EumnContent.KEY_SN.getValue());
				// Copies the serial into a 19-char buffer, putting '-' after every fourth
				// character except the last. For 16 characters, i=3 writes tmp[3] at SN[3] and '-'
				// at SN[4], and the loop's j++ then moves on to SN[5]. i=15 is excluded so there
				// is no trailing dash, giving 16 + 3 = 19 characters: ABCDEFGHIJKLMNOP becomes
				// ABCD-EFGH-IJKL-MNOP.
				char[] tmp = sn.toCharArray();
				Log.e("序列号","原始tmp"+new String(tmp));
				char[] SN = new char[19];
				Log.e("序列号","原始SN"+new String(SN));
				int j=0;
				// 每4位后插入'-'，最后一组除外
				for (int i = 0; i < sn.length(); j++,i++) {
					if ((i + 1) % 4 == 0 && i!=15) {
						SN[j] = tmp[i];
						j++;
						SN[j] = '-';
					} else {
						SN[j] = tmp[i];
					}
				}
				Log.e("序列号","处理后SN"+new String(SN));
				showDialog("查看序列号", "您的风云令序列号为：" +"\n"+"\n"+ new String(SN));
			}
		});


		updata_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The waiting dialog and the time-out timer are started before the network result
				// is used, so the offline branch below must dismiss and cancel them itself.
				Boolean hasNet = CheckNet.hasInternet(LockManagerActivity.this);
				initProgressDialog();//设置并显示等待对话框
				mTimer=new Timer();
				TimerTask update_task=new TimerTask(){
					public void run(){
						update_time_out=true;
						myHandler.sendEmptyMessage(0);
						Log.e("检查更新","检查更新超时+TIME_OUT"+TIME_OUT);
					}
				};
				mTimer.schedule(update_task,TIME_OUT);//用于检查更新超时的任务
					
				if (hasNet) {// 如果返回值为true
					// Both flags are reset before the worker starts, so the previous check's
					// time-out or completion does not affect this one.
					STOP_THREAD=false;
					update_time_out=false;
					Log.e("检查更新","before new updateThread STOP_THREAD is "+STOP_THREAD);
					//自定义线程检查更新
					UpdateThread=new Thread(){
						public void run(){     
							upUtil = new UpdateVersionUtil(LockManagerActivity.this);// 生成升级工具对象
							localVersion = upUtil.getLocalVersion();// 获取本地风云令版本信息
							remoteVersion = upUtil.getKey_Version();// 获取网络端版本信息
							// The two fetch calls may block for a while; if myHandler has already
							// handled a time-out meanwhile, this result is dropped.
							if(STOP_THREAD){//超时后不运行
								Log.e("检查更新","超时后停止thread");
							}else{								
								myHandler.sendEmptyMessage(0);
							}
						}
				 };

				 UpdateThread.start();
					
				} else {
					update_progress.dismiss();
					mTimer.cancel();//因为网络关闭了，所以取消定时器
					showDialog("网络已关闭", "网络连接失败，请确认网络打开！检查更新需要保持网络畅通，谢谢！");
				}
			}
		});

		
		suggest_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent suggestIntent = new Intent();
				suggestIntent.setClass(self, SuggestActivity.class);
				startActivity(suggestIntent);
			}
		});
		
		
		about_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent aboutIntent = new Intent();
				aboutIntent
						.setClass(LockManagerActivity.this, AboutActivity.class);
				startActivity(aboutIntent);
			}
		});
		
		bind_status_btn.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				
				// Bind status opens only with a connection; otherwise a dialog asks the user to
				// check the network.
				Boolean hasNet = CheckNet.hasInternet(LockManagerActivity.this);// 判断网络连接
				if (hasNet) {// 如果返回值为true
					Intent mIntent = new Intent();
					mIntent.setClass(LockManagerActivity.this, BindStatusActivity.class);
					startActivity(mIntent);
				}else{
					// 否则说明网络连接有点问题，让用户检查网络
					showDialog("网络已关闭", "网络连接失败，请确认网络打开！查看账号需要保持网络畅通，谢谢！");
				}

			
		
			}
		});

	}



	/**
	 * Kept in a field so that myHandler and the offline branch can dismiss it.
	 */
	private void initProgressDialog() {  
		update_progress = new ProgressDialog(LockManagerActivity.this);  
		update_progress.setMessage("正在获取版本信息，请稍等...");  
		update_progress.show();  
}  

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean result;
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
	            TabHostActivity.mTabHost.setCurrentTab(0);
	            result = true;
	        }
		 else {
			 result =  super.onKeyDown(keyCode, event);
		 }
		 return result;
	}


	// 下载apk,存到SD卡
	void downFile(final String url) {
		// The max is set to 1.0 before the request so the bar has a range until the real content
		// length is known.
		pBar.show();
		pBar.setDMax(1.0);
		pBar.setProgress(0);
		new Thread()
		{
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// getContentLength gives a negative value when the server sends no length;
					// progress messages are then skipped, but the file is still written.
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					pBar.setDMax(length);
					if (is != null)
					{
						File file = new File(
								Environment.getExternalStorageDirectory(),
								"fengyunling.apk");
						fileOutputStream = new FileOutputStream(file);

						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						// Copies in 1 KB chunks. count is the running byte total sent as arg1; the
						// log shows the percentage, for example 512000 of 1024000 bytes gives 50.
						while((ch = is.read(buf))!= -1)
						{
							fileOutputStream.write(buf,0,ch);
							count+= ch;
							if(length > 0)
							{
								Log.e("下载更新", "count"+count+"percent"+count * 100/ length);
								// pBar is updated through updateHandler because this loop runs off
								// the UI thread.
								Message msg=updateHandler.obtainMessage();
								msg.arg1=count;
								updateHandler.sendMessage(msg);  
							}

						}
					}
					fileOutputStream.flush();
					fileOutputStream.close();

					// The install step is posted only after the file is closed, so the installer
					// sees the complete APK.
					down();

				}
				catch (ClientProtocolException e) {
					e.printStackTrace();
					downFailed();
				}
				catch (IOException e) {
					e.printStackTrace();
					downFailed();
				}
			}
		}.start();
	}

	// 下载失败：关闭进度条并提示
	void downFailed() {
		// Posted to the UI thread because it is called from the download thread.
		handler.post(new Runnable() {
			public void run() {
				pBar.cancel();
				showDialog("更新失败", "下载失败，请稍后重试");
			}
		});
	}

	/**
	 * Created on the UI thread, so setDProgress runs there with the byte count carried in arg1.
	 */
	Handler updateHandler=new Handler(){//用于更新进度条
		public void handleMessage(Message msg) {
			pBar.setDProgress(msg.arg1);
		super.handleMessage(msg);
		}
	};
	

	// 不用sd卡下载
		void downFile_without_sd(final String url) {
			pBar.show();
			pBar.setDMax(1.0);
			pBar.setProgress(0);
			new Thread()
			{
				public void run() {
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse response;
					try {
						response = client.execute(get);
						HttpEntity entity = response.getEntity();
						long length = entity.getContentLength();
						InputStream is = entity.getContent();
						FileOutputStream fileOutputStream = null;
						pBar.setDMax(length);
						if (is != null)
						{
							String name = "fengyunling.apk";
							// Writes to the app's files directory under the same name that
							// update() uses when no external storage is mounted. The two mode
							// flags are separate bits, so adding them combines them.
							fileOutputStream = openFileOutput(name, Context.MODE_WORLD_READABLE + Context.MODE_WORLD_WRITEABLE); 

							byte[] buf = new byte[1024];
							int ch = -1;
							int count = 0;
							while((ch = is.read(buf))!= -1)
							{
								fileOutputStream.write(buf,0,ch);
								count = count + ch;
								if(length > 0)
								{
									Log.e("下载更新", "count"+count+"percent"+count * 100/ length);
									Message msg=updateHandler.obtainMessage();
									msg.arg1=count;
									updateHandler.sendMessage(msg);  
								}

							}
						}

						Log.e("Fengyunling", "update when no sdcard use data/data/../files/..");

						fileOutputStream.flush();
						fileOutputStream.close();

						down();

					}
					catch (ClientProtocolException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}




	/**
	 * Closes the bar and starts installation on the UI thread, since both touch the UI.
	 */
	void down() {
		handler.post(new Runnable() {
			public void run() {
				pBar.cancel();
				update();
			}
		});
	}



	// 安装下载后的apk
	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The storage state is read again here and picks which of the two download locations the
		// installer is pointed at.
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED))
		{
			Log.e("Fengyunling", "install when has sdcard user data/data");
			intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "fengyunling.apk")),
			"application/vnd.android.package-archive");
		}
	    else{
	    	Log.e("Fengyunling", "install when no sdcard user data/data");
	    	intent.setDataAndType(Uri.fromFile(new File("/data/data/com.aliyun.fengyunling/files/fengyunling.apk")),
			"application/vnd.android.package-archive");
	    }
		startActivity(intent);
	}

	/**
	 * Turns each ';' into a line break for the dialog text. split drops trailing empty parts, so
	 * "fix a;fix b;" becomes "fix a\nfix b\n". If splitting throws, the text is returned
	 * unchanged.
	 */
	private String addEnter(String mark){
		String addEnStr;
		try{
			String []data=mark.split(";");
			addEnStr="";
			for(int i=0;i<data.length;i++){
				addEnStr+=data[i];
				addEnStr+="\n";
			}
		}catch(Exception e){
			addEnStr=mark;
		}
		return addEnStr;
	}
	
	/**
	 * Builds an untitled dialog from the r_okdialogview layout and stores it in lDialog, the field
	 * that the OK button dismisses.
	 */
	private void showDialog(String title, String message) {
		lDialog = new Dialog(this, android.R.style.Theme_Dialog);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okdialogview);
		((TextView) lDialog.findViewById(R.id.OK_dialog_title))
				.setText(title);
		((TextView) lDialog.findViewById(R.id.OK_dialog_message))
				.setText(message);
		((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setText("确定");
		((Button) lDialog.findViewById(R.id.ok_dialog_btn))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						lDialog.dismiss();
					}
				});
		lDialog.show();
	}

	/**
	 * Only hides the title bar. onCreate calls it before setContentView because window features
	 * must be requested before content is set.
	 */
	public void setFullscreen() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
