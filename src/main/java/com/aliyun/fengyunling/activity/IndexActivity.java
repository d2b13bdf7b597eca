/*
 * Runs the startup screen, which offers an app update when the server has a newer version and
 * registers the client before opening the main tabbed screen. onCreate starts a background thread
 * that deletes any old downloaded package and arms a timer. If the device is online, it waits up
 * to TIME_OUT milliseconds for a second thread to fetch the server's version record; a newer
 * version posts SHOWUPDATE, and every other outcome calls initToken. initToken runs off the UI
 * thread and reports each result as a message to myHandler, which switches screens or shows
 * dialogs on the UI thread. Accepting an update downloads the package on another thread, reporting
 * progress through updateHandler and finishing through posts to handler.
 */
package com.aliyun.fengyunling.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.aliyun.fengyunling.EumnContent;
import com.aliyun.fengyunling.Key_Version;
import com.aliyun.fengyunling.R;
import com.aliyun.fengyunling.util.CheckNet;
import com.aliyun.fengyunling.util.DBUtils;
import com.aliyun.fengyunling.util.InitClientUtil;
import com.aliyun.fengyunling.util.ProgressDialogKM;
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

public class IndexActivity extends BaseActivity
{
	/**
	 * Created only when the user accepts the download; updateHandler, down and downFailed all use
	 * it, so they depend on downFile having run first.
	 */
	public ProgressDialogKM pBar = null;
	private SQLiteDatabase database;
	/**
	 * Shared by every one-button dialog. Each new dialog overwrites it, so a click listener
	 * dismisses whichever dialog was assigned last.
	 */
	public Dialog lDialog;
	/**
	 * Built on the UI thread during construction, so runnables posted to it from the download
	 * thread run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Message codes that myHandler's switch dispatches on; only their being distinct matters.
	 */
	protected static final int SHOWUPDATE = 0x101;
	protected static final int INITOK = 0x102;
	protected static final int INITERROR = 0x103;
	protected static final int NO_NETWROK = 0x104;
	protected static final int INIT_NO_NETWROK = 0x105;
	/*从服务器获取版本号超时*/
	protected static final int INIT_TIME_OUT = 0x106;
	/*判断通信线程是否已经结束，true结束*/
    private static volatile boolean STOP_THREAD = false;
    /**
     * upUtil, localVersion and remoteVersion are written by onCreate's worker threads. checked is
     * set by the download button and read in onResume. TIME_OUT of 2000 ms bounds both the timer
     * and the join, giving each two seconds.
     */
    private UpdateVersionUtil upUtil = null;
    /*本地版本信息*/
    private Key_Version localVersion = null;
    /*服务器版本信息*/
    private Key_Version remoteVersion = null;
    /*用于初始化通信的工具类*/
    private InitClientUtil initClientUtil = new InitClientUtil();
    /*判断软件是否更新*/
    private boolean checked = false;
    /*通信线程*/
    private Thread CommunicateThread;
    /*设定获取服务器版本号超时时间为TIME_OUT/1000/秒钟*/
    private int TIME_OUT =2000;
    /*定时器*/
    private Timer mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	/*初始化，判断版本*/
	{
		super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can only be requested before
        // content is added.
        setFullscreen();
		setContentView(R.layout.index);
		Log.e("初始化","onCreate before Thread run");
		// All network and database work runs here so the UI thread stays free; results reach the
		// screen only through myHandler.
		new Thread()
		{
			public void run()
			{
				try
				{
                    /*移除老的apk文件*/
                    scanOldFile();
                    /*判断网络是否开启*/
                    Boolean hasNet = CheckNet.hasInternet(IndexActivity.this);
                    /*实例化更新工具类*/
                    upUtil = new UpdateVersionUtil(IndexActivity.this);
                    /*获取本地版本号*/
                    localVersion = upUtil.getLocalVersion();
                    /*实例化定时器*/
                    mTimer = new Timer();
                    /*设定刻定*/
                    mTimer.schedule(new TimerTask() {
                        /*定时器要完成的任务*/
                        public void run() {
                            // Runs once, on the Timer's own thread, TIME_OUT ms after scheduling.
                            // It only fires if myHandler has not already cancelled the timer by
                            // handling an earlier message.
                            Log.e("初始化","版本检测超时");
                            STOP_THREAD = true;
                            /*超时发消息给主UI*/
                            Message message = new Message();
                            message.what = INIT_TIME_OUT;
                            myHandler.sendMessage(message);
                        }
                    },TIME_OUT);

                    // Without a network the version check is skipped; initToken checks
                    // connectivity again and reports it.
                    if (hasNet)
					{
                        STOP_THREAD = false;
                        /*表示没达到超时时间*/
                        CommunicateThread = new Thread()
                        {
                            /*通信线程*/
                            @Override
                            public void run()
                            {
                                try
                                {
                                    /*与服务器通信，获取服务器版本信息*/
                                    remoteVersion = upUtil.getKey_Version();
                                }
                                catch (Exception ce){}
                            }
                        };
                        // join(TIME_OUT) waits at most that long. For example, if the fetch takes
                        // 3000 ms, join returns after 2000 ms with the thread still alive.
                        CommunicateThread.start();//开启线程
                        /*在TIME_OUT内等待服务器版本，超时则不再等待，直接初始化*/
                        CommunicateThread.join(TIME_OUT);
                        // A live thread means the wait timed out, so initialization proceeds and
                        // any late remoteVersion is ignored.
                        if (CommunicateThread.isAlive())
                        {
                            initToken();
                            return;
                        }
                        /*如果通信结果返回码为0*/
                        if (remoteVersion.getCode().equals("0"))
                        {
                            // Reached only when the server code is "0". For example, local ver_num
                            // 5 and remote 6 offers the update, while equal numbers or a lower
                            // remote number go straight to initialization.
                            if (remoteVersion.getVersion() != null && localVersion.getVer_num() < remoteVersion.getVer_num())
                            {
                                // The dialog is built on the UI thread, so the update is requested
                                // by message rather than called here.
                                myHandler.sendEmptyMessage(SHOWUPDATE);
                            } else
                            {
                                initToken();
                            }
                        } else
                        {
                            initToken();
                        }
                    } else
                    {
                        initToken();
                    }

				} catch (Exception e)
				{
					// Any exception in the checks, including an interrupted join, falls back to
					// initialization.
					initToken();
				}
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("初始化","onResume");
		// checked is set when the download starts. When the user returns to this screen
		// afterwards, for example from the installer opened by update, the activity closes instead
		// of reappearing.
		if(checked) {
			Log.e("初始化","onResume checked is true");
			finish();
		}
	}

	/**
	 * Created on the UI thread, so byte counts sent from the download thread move pBar there; arg1
	 * holds the total downloaded so far.
	 */
	Handler updateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			pBar.setDProgress(msg.arg1);
			super.handleMessage(msg);
		}
	};

	private void showUpdateDialog()
	{
		// Splits the server's ';'-separated notes into one line per item.
		String addStr = addEnter(remoteVersion.getInfo());

		Dialog dialog = new AlertDialog.Builder(IndexActivity.this)
				.setTitle("发现新版本v" + remoteVersion.getVersion() + "，请更新版本！").setMessage(addStr)
				.setPositiveButton("下载", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The package is written to the root of external storage, so the download
						// only proceeds when that storage is mounted.
						String sdStatus = Environment.getExternalStorageState();
						// 检测sd是否可用
						if (sdStatus.equals(android.os.Environment.MEDIA_MOUNTED))
						{
							// 进度条对话框
							pBar = new ProgressDialogKM(IndexActivity.this);
							pBar.setTitle("正在下载");
							pBar.setMessage("请稍候...");
							pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							// Set before the download begins so onResume finishes this activity on
							// return.
							checked = true;
							downFile(remoteVersion.getDownload_url());
						} else
						{
							lDialog = new Dialog(IndexActivity.this,android.R.style.Theme_Dialog);
							lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							lDialog.setContentView(R.layout.r_okdialogview);
							((TextView) lDialog.findViewById(R.id.OK_dialog_title)).setText("更新失败");
							((TextView) lDialog.findViewById(R.id.OK_dialog_message)).setText("程序检测不到你的SD卡，请安装SD卡后再试！");
							((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setText("确定");
							((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Without storage the update cannot go ahead, so OK leaves the
									// application.
									exitApplication();
									lDialog.dismiss();
								}
							});
							lDialog.show();
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Declining the update continues with registration instead of the
						// download.
						initToken();
					}
				}).create();
		dialog.show();
		Log.e("初始化更新","after dialog.show");
	}
    /*显示对话框*/
	private void showDialog(String title,String message)
	{
		// A generic one-button dialog used by downFailed. Unlike the initialization-failure
		// dialogs, its OK only dismisses and leaves the app running.
		lDialog = new Dialog(IndexActivity.this,android.R.style.Theme_Dialog);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okdialogview);
		((TextView) lDialog.findViewById(R.id.OK_dialog_title)).setText(title);
		((TextView) lDialog.findViewById(R.id.OK_dialog_message)).setText(message);
		((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setText("确定");
		((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lDialog.dismiss();
			}
		});
		lDialog.show();
	}
	/*UI线程用来接收处理的对象*/
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread and is the single place where background outcomes become
			// screen changes.
			Intent myIntent = new Intent();
			switch (msg.what) {
				/*版本更新*/
				case SHOWUPDATE:
					showUpdateDialog();
					break;
				case INITOK:
					// CLEAR_TOP together with finish means Back from the tabbed screen does not
					// return here.
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					myIntent.setClass(IndexActivity.this, TabHostActivity.class);
					startActivity(myIntent);
					finish();
					break;
				case INITERROR:
					lDialog = new Dialog(IndexActivity.this,android.R.style.Theme_Dialog);
					lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					lDialog.setContentView(R.layout.r_okdialogview);
					((TextView) lDialog.findViewById(R.id.OK_dialog_title)).setText("初始化失败");
					((TextView) lDialog.findViewById(R.id.OK_dialog_message)).setText("请稍后重试或重新安装软件");
					((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setText("确定");
					((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Initialization failures leave the application once OK is pressed.
							exitApplication();
							lDialog.dismiss();
						}
					});
					lDialog.show();
					break;
				case INIT_NO_NETWROK:
					lDialog = new Dialog(IndexActivity.this,android.R.style.Theme_Dialog);
					lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					lDialog.setContentView(R.layout.r_okdialogview);
					((TextView) lDialog.findViewById(R.id.OK_dialog_title)).setText("初始化失败");
					((TextView) lDialog.findViewById(R.id.OK_dialog_message)).setText("您的网络已关闭，无法初始化，请开启网络后重试");
					((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setText("确定");
					((Button) lDialog.findViewById(R.id.ok_dialog_btn)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							exitApplication();
							lDialog.dismiss();
						}
					});
					lDialog.show();
					break;
				case INIT_TIME_OUT:
					/*超时后的初始化由后台线程在等待结束时进行，不在UI线程重复*/
					Log.e("初始化","版本检测超时");
					break;
			}
            // Runs after every message. If SHOWUPDATE arrives at 800 ms, for example, cancelling
            // discards the 2000 ms task so no timeout message follows.
            mTimer.cancel();
            /*把 STOP_THREAD 置为TRUE*/
            STOP_THREAD =true;
			super.handleMessage(msg);
		}
	};

	/**
	 * The existence of the key table marks an earlier successful registration. If it exists,
	 * INITOK is sent without contacting the server.
	 */
	void initToken() {
		Intent myIntent = new Intent();
		try {
			// Creates the database file on first run; the finally block closes it on every path.
			database = this.openOrCreateDatabase(
					EumnContent.DATABASE_NAME.getValue(), MODE_PRIVATE, null);
			if (!DBUtils.tableExist(database, EumnContent.KEY_TABLE_NAME.getValue())) {
				/*判断客户端网络是否开启*/
				Boolean hasNet = CheckNet.hasInternet(this);
				if (hasNet) {
					String osversion = android.os.Build.VERSION.RELEASE;//android手机系统版本
					String ostype = "android";
					TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
					// The device ID, "android" and the OS release string identify this client to
					// init_Client.
					String imei = tm.getDeviceId();
					Log.d("IndexActivity","imei is"+imei);

					// Up to three attempts. If two fail and the third succeeds, the counter goes
					// 3→2→1, INITOK is posted and the loop breaks. If all three fail, the counter
					// reaches 0, the next pass skips the call, posts INITERROR and breaks.
					int try_time_number = 3;// 初始化联系服务器的次数
					while (true) {
						if (try_time_number != 0) {
							/*返回初始化结果，成功为TRUE，失败为FALSE*/
							boolean initResult = initClientUtil.init_Client(this, imei, ostype, osversion);
							Log.d("IndexActivity","initResult is "+initResult);
							if (initResult == false) {
								try_time_number--;
								continue;
							} else {
								/*设置main得消息类型为INITOK*/
								Message message = new Message();
								message.what = INITOK;
								myHandler.sendMessage(message);
							}
						}
						// Reached after a success with the counter above zero, where nothing is
						// sent, or after every attempt is used up.
						if (try_time_number == 0) {
							Message message = new Message();
							message.what = INITERROR;
							myHandler.sendMessage(message);
						}
						break;
					}
				} else {
					/*如果网络没开启*/
					Message message = new Message();
					message.what = INIT_NO_NETWROK;
					myHandler.sendMessage(message);
				}

			} else {
				Log.d("IndexActivity", "initToken already init,table exist");
				Message message = new Message();
				message.what = INITOK;
				myHandler.sendMessage(message);
			}
		} catch (Exception e) {
		/*初始化失败*/
			Message message = new Message();
			// Any exception here, including one from opening the database, is reported with the
			// no-network dialog.
			message.what = INIT_NO_NETWROK;
			myHandler.sendMessage(message);

		} finally {
			try {
				if (database != null) {
					database.close();
				}
			} catch (Exception e) {
				Log.e("IndexActivity", "Close database Error", e);
			}
		}
	}

	void exitApplication()
	{
		int sdkVersion = android.os.Build.VERSION.SDK_INT;

		// On API 8 and later it shows the home screen and ends the process; older releases use
		// restartPackage on this package instead.
		if (sdkVersion >= Build.VERSION_CODES.FROYO)
		{
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			System.exit(0);
		} else if (sdkVersion < Build.VERSION_CODES.FROYO)
		{
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(getPackageName());
		}
	}

	/*下载新版本apk文件*/
	void downFile(final String url)
	{
		// Progress starts at 0 of 1 until the real content length is known.
		pBar.show();
		pBar.setDProgress(0);
		pBar.setDMax(1);
		new Thread()
		{
			public void run()
			{
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try
				{
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// HttpEntity reports a negative length when the size is unknown; progress
					// messages are then skipped.
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					pBar.setDMax(length);
					Log.e("filelength", "length" + length + "inputStream" + is.available());
					// The same fixed path that scanOldFile deletes and update hands to the
					// installer.
					File file = new File(Environment.getExternalStorageDirectory(), "fengyunling.apk");
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					byte[] b = new byte[1024];
					int numRead;
					int downloaded = 0;
					// read may return fewer bytes than the buffer, so numRead is used. For
					// example, a 2500-byte body read in 1024-byte chunks reports 1024, 2048, then
					// 2500.
					while ((numRead = is.read(b)) != -1)
					{
						fileOutputStream.write(b, 0, numRead);
						downloaded += numRead;

						if (length > 0)
						{
							Message msg = updateHandler.obtainMessage();
							msg.arg1 = downloaded;
							updateHandler.sendMessage(msg);
						}
					}
					fileOutputStream.flush();
					fileOutputStream.close();
					// Runs on the download thread; down moves the follow-up onto the UI thread.
					down();
				} catch (ClientProtocolException e)
				{
					e.printStackTrace();
					downFailed();
				} catch (IOException e)
				{
					e.printStackTrace();
					downFailed();
				}
			}
		}.start();
	}

	/*下载失败：关闭进度条并提示*/
	void downFailed()
	{
		// Called from the download thread, so dialog work is posted to the UI-thread handler.
		handler.post(new Runnable()
		{
			public void run()
			{
				pBar.cancel();
				showDialog("更新失败", "下载失败，请稍后重试");
			}
		});
	}

	void down()
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				// The progress dialog closes before the installer is launched.
				pBar.cancel();
				update();
			}
		});
	}

	void update()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type makes the system installer open the downloaded file.
		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "fengyunling.apk")), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	void scanOldFile()
	{
		// Called first in onCreate's thread, so each run starts without a package left by an
		// earlier download.
		File file = new File(Environment.getExternalStorageDirectory(), "fengyunling.apk");
		if (file.exists())
		{
			file.delete();
		}
	}

	private String addEnter(String mark)
	{
		String addStr = "";
		String[] strArray = null;
		try
		{
			// For example, "fix A;fix B" becomes "fix A\nfix B\n"; trailing empty parts are
			// dropped by split. A null mark throws inside the try and is returned unchanged.
			strArray = mark.split(";");
			for (int i = 0; i < strArray.length; i++)
			{
				addStr = addStr + strArray[i];
				addStr = addStr + "\n";
			}
			return addStr;
		} catch (Exception e)
		{
		}
		return mark;
	}
	public void setFullscreen() {
		// Works only when called before setContentView, as onCreate does.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
