/*
 * Lets the user set a date and time by hand and stores it as the new server time for the token.
 * onCreate shows the current estimated server time, which is the device clock plus the stored
 * server offset. Each date or time picker callback converts the chosen moment to epoch seconds and
 * derives the token time from the stored token-to-server offset. It then saves four values through
 * InitAction.update_value, among them the token offset that TimeFixActivity reads. All times and
 * offsets are in seconds.
 */
package com.aliyun.fengyunling.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.aliyun.fengyunling.EumnContent;
import com.aliyun.fengyunling.R;
import com.aliyun.fengyunling.action.InitAction;
import com.aliyun.fengyunling.action.impl.AdaptInitActionImpl;
import com.aliyun.fengyunling.util.SuperDKeyUtils;
import com.aliyun.fengyunling.util.timeUtil;

import java.util.Calendar;

public class TimeManualFixActivity extends BaseActivity{
	
	private InitAction initAction;

	public TimeManualFixActivity() {
		setInitAction(new AdaptInitActionImpl());
	}
	
	private String bid ="";
	private String otp ="";
	private String sessionKey = "";
		
	long sys_time;
	long diff_time_svr_sys;
	long tmk_time;
	/**
	 * Token time minus device time, saved under the key that TimeFixActivity parses when building
	 * the OTP.
	 */
	long diff_time_tmk_sys;
	long input_time;
	/**
	 * Loaded once in onCreate and never recomputed, so each manual change keeps the token's offset
	 * from server time fixed.
	 */
	long diff_time_tmk_svr;
	
	TextView time_Text;
	TextView input_time_Text;
	
	private Calendar calendar;   //通过Calendar获取系统时间
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	private String timeStr= "";
	
	public void setInitAction(InitAction initAction){
		this.initAction = initAction;
	}

	//监听器
	private TimePickerDialog.OnTimeSetListener mOnTimeSetListener = 
			new TimePickerDialog.OnTimeSetListener() {	
		//call back
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			// The date fields from the last date choice are kept, so only hour and minute change
			// here.
			timeStr = timeUtil.showTime(mYear,mMonth,mDay,mHour,mMinute);
			input_time_Text.setText(timeStr);
			// Calendar.set leaves seconds and milliseconds as they were, so they carry over from
			// the time set in onCreate.
			calendar.set(mYear,mMonth,mDay,mHour,mMinute);
			// Integer division truncates to whole seconds.
			input_time = calendar.getTimeInMillis()/1000;
			sys_time = System.currentTimeMillis()/1000;
			// With input 1000, system 940 and a token-server offset of 5: server offset 60, token
			// time 1005, token-system offset 65.
			diff_time_svr_sys = input_time - sys_time;
			tmk_time = diff_time_tmk_svr + input_time;
			diff_time_tmk_sys = tmk_time - sys_time;
			// The four values are written in order, and the last write is the token offset that
			// auto calibration reads.
			initAction.update_value(TimeManualFixActivity.this, EumnContent.KEY_SERTIME.getValue(), Long.toString(input_time));
			initAction.update_value(TimeManualFixActivity.this, EumnContent.KEY_DIF_TIME_SVR_SYS.getValue(), Long.toString(diff_time_svr_sys));
			initAction.update_value(TimeManualFixActivity.this, EumnContent.KEY_TMKEY.getValue(), Long.toString(tmk_time));
			initAction.update_value(TimeManualFixActivity.this, EumnContent.KEY_DIF_TIME_TMK_SYS.getValue(), Long.toString(diff_time_tmk_sys));
		}
	};
	
	//监听器
	private DatePickerDialog.OnDateSetListener mOnDateSetListener = 
			new DatePickerDialog.OnDateSetListener() {	
		//call back
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			// Month is zero-based, as both DatePicker and Calendar use it.
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// Hour and minute keep their last values, so a date change keeps the shown time of
			// day.
			timeStr = timeUtil.showTime(mYear,mMonth,mDay,mHour,mMinute);
			input_time_Text.setText(timeStr);
			calendar.set(mYear,mMonth,mDay,mHour,mMinute);
			input_time = calendar.getTimeInMillis()/1000;
			sys_time = System.currentTimeMillis()/1000;
			diff_time_svr_sys = input_time - sys_time;
			tmk_time = diff_time_tmk_svr + input_time;
			diff_time_tmk_sys = tmk_time - sys_time;
			initAction.update_value(TimeManualFixActivity.this, EumnContent.KEY_SERTIME.getValue(), Long.toString(input_time));
			initAction.update_value(TimeManualFixActivity.this, EumnContent.KEY_DIF_TIME_SVR_SYS.getValue(), Long.toString(diff_time_svr_sys));
			initAction.update_value(TimeManualFixActivity.this, EumnContent.KEY_TMKEY.getValue(), Long.toString(tmk_time));
			initAction.update_value(TimeManualFixActivity.this, EumnContent.KEY_DIF_TIME_TMK_SYS.getValue(), Long.toString(diff_time_tmk_sys));
		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullscreen();
		setContentView(R.layout.time_manual_fix);
		Button backButton = (Button)findViewById(R.id.button_backBind);
		Button timeManualFixDateButton = (Button)findViewById(R.id.button_time_manual_date);
		Button timeManualFixTimeButton = (Button)findViewById(R.id.button_time_manual_time);
		input_time_Text = (TextView)findViewById(R.id.input_time_text);
		Log.d("TimeManualFixActivity onCreate", "进入onCreate");
		
		calendar = Calendar.getInstance();
		
		bid = SuperDKeyUtils.getValue(this, EumnContent.KEY_BID.getValue());
		sessionKey = SuperDKeyUtils.getValue(this, EumnContent.KEY_SSNKEY.getValue());
		// parseLong throws if either stored offset is missing or not numeric, so both must be
		// saved before this screen opens.
		diff_time_svr_sys = Long.parseLong(SuperDKeyUtils.getValue(this, EumnContent.KEY_DIF_TIME_SVR_SYS.getValue()));
		diff_time_tmk_svr = Long.parseLong(SuperDKeyUtils.getValue(this, EumnContent.KEY_DIF_TIME_TMK_SVR.getValue()));
		Log.d("TimeManualFix", "onCreate diff_time is" + diff_time_svr_sys);
		// Estimated server time in seconds: the device clock plus the stored server offset.
		input_time = diff_time_svr_sys + System.currentTimeMillis()/1000;
		// Converted back to milliseconds so the picker fields start at the estimated server time.
		calendar.setTimeInMillis(input_time * 1000);
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		timeStr = timeUtil.showTime(mYear,mMonth,mDay,mHour,mMinute);
		input_time_Text.setText(timeStr);
		
		//返回
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		//日期设置按钮
		timeManualFixDateButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens preset to the current fields; the result arrives in mOnDateSetListener.
				new DatePickerDialog(TimeManualFixActivity.this,mOnDateSetListener,mYear,mMonth,mDay).show();
			}
			
		});
		//时间设置按钮
		timeManualFixTimeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The final true selects 24-hour mode, which matches the hourOfDay value stored in
				// mHour.
				new TimePickerDialog(TimeManualFixActivity.this,mOnTimeSetListener,mHour, mMinute,true).show();
			}
			
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 
	      
	    // Back finishes the screen at once and returns false; other keys go to the default
	    // handling.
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
