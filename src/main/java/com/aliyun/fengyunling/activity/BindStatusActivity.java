/*
 * Fetches entries for the stored serial and lists them, each row showing the two slash-separated
 * parts of one JSON string. onCreate reads the stored values through SuperDKeyUtils. getData then
 * derives an OTP, shows a progress dialog, schedules a one-shot timeout and starts a worker that
 * calls UserInfoUtil. It spins until the worker, the timer or the no-network branch sets
 * has_checked. Each outcome also reaches myHandler as a message, and the handler dismisses the
 * dialog, cancels the timer and may show an OK dialog. The flags and fetched values are static, so
 * they are shared across instances of this activity.
 */
package com.aliyun.fengyunling.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.aliyun.fengyunling.EumnContent;
import com.aliyun.fengyunling.R;
import com.aliyun.fengyunling.service.DKeyService;
import com.aliyun.fengyunling.util.CheckNet;
import com.aliyun.fengyunling.util.SuperDKeyUtils;
import com.aliyun.fengyunling.util.UserInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class BindStatusActivity extends ListActivity{
	private static long timeDiff;
	private  static String sn;
	private  static String bid = "";
	private  static String sessionKey = "";
	private  static String otp;
	private static JSONArray userinfo = null;
	private static String buzname = null;
	private static String username = null;
	/**
	 * Tells the worker to discard its result; the timer and every handler case set it, and getData
	 * clears it.
	 */
	private static volatile boolean STOP_THREAD = false;
	private static volatile boolean check_time_out = false;
	/**
	 * Ends the wait loop in getData; every path must set it, or onCreate never returns.
	 */
	private static volatile boolean has_checked = false;
	private Dialog lDialog;
	private Timer mTimer;
	private List<Map<String, Object>> list = null;
	private Map<String, Object> map = null;
	public ProgressDialog update_progress = null;
	/**
	 * Delay in milliseconds before the timer fires, so when the worker is slow the wait in getData
	 * lasts about five seconds at most.
	 */
	private int TIME_OUT = 5000;
    private static final int MSG_NO_NETWORK = 256;
    private static final int MSG_TIME_OUT = 257;
    private static final int MSG_CHECK_OK = 258;  
    private static final int MSG_NO_USER = 259;  
    private static final int MSG_OTP_FAIL = 260;  
	
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setFullscreen();
    	setContentView(R.layout.bindstatus);
		Button backBtn = (Button) findViewById(R.id.about_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
        sn = SuperDKeyUtils.getValue(BindStatusActivity.this, EumnContent.KEY_SN.getValue());
        bid = SuperDKeyUtils.getValue(BindStatusActivity.this, EumnContent.KEY_BID.getValue());
        sessionKey = SuperDKeyUtils.getValue(BindStatusActivity.this, EumnContent.KEY_SSNKEY.getValue());
	    // Long.parseLong throws NumberFormatException when the stored value is null or not a
	    // number, which ends onCreate before the list is built.
	    timeDiff = Long.parseLong(SuperDKeyUtils.getValue(BindStatusActivity.this, EumnContent.KEY_DIF_TIME_TMK_SYS.getValue()));

        // getData returns only after the fetch ends or times out, so the adapter gets the finished
        // list.
        SimpleAdapter adapter = new SimpleAdapter(this,getData(),R.layout.bindstatus_list,
        new String[] {"title","info","img"}, new int[] {R.id.title,R.id.info,R.id.img}
        );
        setListAdapter(adapter);
    }
    
	/**
	 * Bound to the main thread, so posted messages are handled only after onCreate and its wait
	 * loop have returned.
	 */
	Handler myHandler = new Handler() {  
	    @Override 
	    public void handleMessage(Message msg){   
	    	Log.e("查看账户","msg is" + msg.what );
	    	// Every case dismisses update_progress, cancels mTimer and sets STOP_THREAD; the
	    	// timeout, OTP-failure and default cases also set check_time_out.
	    	switch (msg.what) {
	    		case MSG_NO_NETWORK:
	    			update_progress.dismiss();
    			    showDialog("网络已关闭", "网络连接失败，请确认网络打开！检查更新需要保持网络畅通，谢谢！");
    			    mTimer.cancel();
    				STOP_THREAD = true;   
                    break;
	    		case MSG_TIME_OUT:
	    	    	update_progress.dismiss();
	    	    	showDialog("网络问题", "您的网速太慢，请稍后重试");
					mTimer.cancel();
					STOP_THREAD = true;
					check_time_out = true;
                    break;
	    		case MSG_CHECK_OK:
	    	    	update_progress.dismiss();  
	    			mTimer.cancel();
					STOP_THREAD = true;
                    break;
	    		case MSG_NO_USER:
	    	    	update_progress.dismiss();  
	    			showDialog("查看结果", "  您未绑定任何账号    ");
					mTimer.cancel();
					STOP_THREAD = true;
                    break;
	    		case MSG_OTP_FAIL:
	    	    	update_progress.dismiss();  
	    			showDialog("查看结果", " 查看失败，请稍后重试");
					mTimer.cancel();
					STOP_THREAD = true;
					check_time_out = true;
                    break;
                default:
	    	    	update_progress.dismiss();  
	    			showDialog("查看结果", " 查看失败，请稍后重试");
					mTimer.cancel();
					STOP_THREAD = true;
					check_time_out = true;
	    	}
            super.handleMessage(msg);    
	    } 
    }; 
  
	private void initProgressDialog() {
		update_progress = new ProgressDialog(BindStatusActivity.this);
		update_progress.setMessage("正在获取账号信息，请稍等...");
		update_progress.show();
		Log.e("查看账户","正在获取账号信息");
	}
    /**
     * Blocks the calling thread until has_checked is set; the list stays empty on the no-network,
     * empty-array and null-result paths.
     */
    private List<Map<String, Object>> getData(){           
        list = new ArrayList<Map<String, Object>>();     
        otp = DKeyService.getOtp(this, BindStatusActivity.bid, BindStatusActivity.sessionKey, BindStatusActivity.timeDiff);
        // Both statics are reset here because they may still hold values from an earlier visit to
        // this screen.
        has_checked = false;
        STOP_THREAD = false;
        Boolean hasNet = CheckNet.hasInternet(BindStatusActivity.this);
        // Created before the timer or the worker can post a message, since every handler case
        // dismisses this dialog.
        initProgressDialog();
        
        

		// Fires once after TIME_OUT ms unless the handler cancels it. If it fires first,
		// STOP_THREAD makes the worker keep an empty list, and has_checked ends the wait below.
		mTimer = new Timer();
    	mTimer.schedule(new TimerTask() {
    		public void run() {
    			check_time_out = true;
    			STOP_THREAD = true;
    			has_checked = true;
    			Message message = new Message();      
                message.what = MSG_TIME_OUT;
                myHandler.sendMessage(message); 
                Log.e("查看账户","查看账户超时" + "+TIME_OUT" + TIME_OUT);
        }}, TIME_OUT);
        
        if (hasNet){
			try {
    		       new Thread (){    			  
    			    	public void run(){
    			    		// An exception from the request is turned into a null result, which is
    			    		// reported as MSG_OTP_FAIL below.
    			    		try {
    			    			userinfo = UserInfoUtil.getUserInfoUtil(BindStatusActivity.this,BindStatusActivity.sn,BindStatusActivity.otp);
    			    		} catch (Exception e){
    			    			userinfo = null;
    			    		}
    			    		Log.e("绑定状态","userinfo is" + String.valueOf(userinfo) + "stop_thread is " + STOP_THREAD );
			    			// A reply arriving after the timer fired is dropped: list is replaced
			    			// by an empty one and no message is sent, since MSG_TIME_OUT is
			    			// already queued.
			    			if (STOP_THREAD){
			    				Log.e("查看账户","超时返回");
			    				list = new ArrayList<Map<String, Object>>();   
			    				has_checked = true;
			    			} else if (userinfo != null){
		
    			    			if(userinfo.length() != 0){
    			    				if (!STOP_THREAD){
    			    					for (int i=0;i<userinfo.length();i++){
    			    						String tmp = null;
    			    						try {
    			    							tmp = userinfo.getString(i);
    			    						} catch (JSONException e) {
    			    							e.printStackTrace();
    			    						}
    			    						Log.e("绑定状态","tmp is"+tmp );
    			    						// Splits on every slash: "shop/alice" gives data[0]
    			    						// "shop" as the title and data[1] "alice" as the info.
    			    						String[] data = tmp.split("/");
    			    						buzname = data[0];
    			    						username = data[1];
    			    						Log.e("绑定状态","buzname is"+ buzname + "username is " + username );

    			    						// A new map is needed for each entry because list
    			    						// keeps references to the maps.
    			    						map = new HashMap<String, Object>();    
    			    					    map.put("title", buzname);     
    			    					    map.put("info", username);     
    			    					    map.put("img", R.drawable.about72);  
    			    					    list.add(map);     
     							        }
     						    	    // has_checked is set only after all rows are added, so
     						    	    // getData returns the complete list.
     						    	    Message message = new Message();      
     						            message.what = MSG_CHECK_OK;
     						            myHandler.sendMessage(message); 
     					    		    has_checked = true;
     					    		    Log.e("查看账户","获取到数据" + "STOP_THREAD is" + STOP_THREAD + "list is " + list.toString() + "has_checked" + has_checked);
     						        return;
     						    } else {
 	 			    				Log.e("查看账户","超时返回");
 	 			    				list = new ArrayList<Map<String, Object>>();    
 	 			    				has_checked = true;
     						    }
     					    } else {
     					    	// An empty array is reported as MSG_NO_USER unless the timer has
     					    	// already fired.
     					    	has_checked = true;
     					    	if(STOP_THREAD){
     					    		list = new ArrayList<Map<String, Object>>();   
     					    	} else {
	     					    	Message message = new Message();      
	     					        message.what = MSG_NO_USER;
	     					        myHandler.sendMessage(message); 
     					    	}
     					    		
     					    }
     				    } else {    
     				    	// A null result is reported as MSG_OTP_FAIL unless the timer has
     				    	// already fired.
     				    	has_checked = true;
     	    	    		if(STOP_THREAD){
     	    	    			list = new ArrayList<Map<String, Object>>();   
     	    	    		} else {
     					       Message message = new Message();      
					           message.what = MSG_OTP_FAIL;
					           myHandler.sendMessage(message); 
     	    	    		}	    	    		
    			        }  
    			    } 
    		    }.start();
		    } catch (Exception e){
		    	e.printStackTrace();
		    }
		} else {
			// Releases the wait at once; the timer keeps running until the handler processes
			// MSG_NO_NETWORK and cancels it.
			has_checked = true;
     	    Message message = new Message();      
	        message.what = MSG_NO_NETWORK;
	        myHandler.sendMessage(message); 
		}      
	    // Spins until has_checked is set. Every worker branch, the no-network branch and the timer
	    // set it.
	    while (!has_checked){
  		   Log.e("查看账户","while has_checked "+ has_checked);
  	    } 
		Log.e("查看账户","STOP_THREAD is" + STOP_THREAD + "list is " + list.toString() + "has_checked is " + has_checked);
		
					
        return list;  
    }
	/**
	 * Builds a new title-less dialog on each call; its OK button only dismisses it.
	 */
	private void showDialog(String title, String message){
		lDialog = new Dialog(this, android.R.style.Theme_Dialog);
		
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okdialogview);
		
		((TextView)lDialog.findViewById(R.id.OK_dialog_title)).setText(title);
		((TextView)lDialog.findViewById(R.id.OK_dialog_message)).setText(message);
		((Button)lDialog.findViewById(R.id.ok_dialog_btn)).setText("确定");
		((Button)lDialog.findViewById(R.id.ok_dialog_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lDialog.dismiss();
			}			
		});		
		lDialog.show();
	}
	
    /**
     * Hides only the title bar, and must run before setContentView, as onCreate does.
     */
    public void setFullscreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    } 
}
