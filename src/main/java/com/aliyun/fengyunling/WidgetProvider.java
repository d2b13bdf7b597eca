package com.aliyun.fengyunling;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.aliyun.fengyunling.generator.CodeGenerator;

public class WidgetProvider
  extends AppWidgetProvider
{
  /**
   * Kept static because the widget framework may create a new provider object for each broadcast;
   * only static fields carry the toggle state from one click to the next.
   */
  private static int updateState = 0;
  Context context;
  private static final CodeGenerator generator =new CodeGenerator();
  static boolean generating = true;
  int counter = 0;
  private Thread worker;
  

  @Override
  public void onDeleted(Context context, int[] appWidgetIds)
  {
    System.out.println("onDeleted");
    super.onDeleted(context, appWidgetIds);
  }
  
  @Override
  public void onDisabled(Context context)
  {
    System.out.println("onDisabled");
    super.onDisabled(context);
  }
  
  @Override
  public void onEnabled(Context context)
  {
    System.out.println("onEnabled");
    super.onEnabled(context);
  }

 @Override
public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    this.context = context;
	    if ("com.parmirs.UPDATE_APP_WIDGET".equals(action)) 
	    {
	    		  // Any exception while starting or stopping shows the initialization toast, and
	    		  // the toggle state may be left half-changed.
	    		  try {
	    			  // First click starts generation, the next one stops it
	    			  if(updateState==0){
	    				  updateState = 1;
	    				  generating = true;
	    				  PasswordTask task = new PasswordTask(this);
	    				  worker = new Thread(task);
	    				  worker.start();
	    			  }else{
	    				  generating = false;
							RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.widget_layout);
							views.setTextViewText(R.id.widget_tishi, "点击生成动态密码");
							views.setTextViewText(R.id.widget_dcode, "");
							AppWidgetManager.getInstance(this.context).updateAppWidget(
									new ComponentName(this.context, WidgetProvider.class), clickable(this.context, views));
	    				  updateState = 0;
	    			  }

	    		} catch (Exception e) {
	    			  Toast.makeText(this.context, "你的淘宝手机电子锁还没有初始化！", Toast.LENGTH_LONG).show();
	    		}
	    }
	    else if ("com.parmirs.OPEN_APP".equals(action)) {
	    			  generating = false;
	    			      RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.widget_layout);
	    				  views.setTextViewText(R.id.widget_tishi, "点击生成动态密码");
	    				  views.setTextViewText(R.id.widget_dcode, "");
	    				  // Unlike the stop branch, this also resets the progress bar to 0 of 60.
	    				  views.setProgressBar(R.id.widget_probar, 60, 0, false);
			              AppWidgetManager.getInstance(this.context).updateAppWidget(new ComponentName(this.context, WidgetProvider.class), clickable(this.context, views));
			              updateState = 0;
	    }

	    // Lets the base class dispatch the standard widget broadcasts to onUpdate, onDeleted and
	    // the other callbacks.
	    super.onReceive(context, intent);
	  }
  
  
     @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	 
        //设置显示内容，点击内容也可以更新
        RemoteViews views = clickable(context, new RemoteViews(context.getPackageName(), R.layout.widget_layout));
        //执行刷新
        appWidgetManager.updateAppWidget(appWidgetIds, views);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
 	}
 
 
  /**
   * Sets the widget's taps. A full update replaces the widget's views, so onUpdate and every later
   * update set them. The intent carries only an action, so it reaches this provider only through a
   * receiver registered for that action. Request code 0 and flags 0 mean every update gets the same
   * PendingIntent.
   */
  static RemoteViews clickable(Context context, RemoteViews views)
  {
    PendingIntent tap = PendingIntent.getBroadcast(context, 0, new Intent("com.parmirs.UPDATE_APP_WIDGET"), 0);
    views.setOnClickPendingIntent(R.id.widget_dcode, tap);
    views.setOnClickPendingIntent(R.id.widget_tishi, tap);
    return views;
  }

  /**
   * Started by a tap: while generating, writes the current code and the time left in its window
   * into the widget twice a second. The constructor generates once, so that a tap with no token
   * stored fails in onReceive.
   */
  static class PasswordTask implements Runnable
  {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    PasswordTask(WidgetProvider provider)
    {
      context = provider.context.getApplicationContext();
      generator.generate(context);
    }

    public void run()
    {
      while (generating) {
        final String code = generator.generate(context);
        final int progress = generator.progress();
        // applied on the main thread, where a second tap clears generating
        handler.post(new Runnable() {
          public void run() {
            if (generating) {
              RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
              views.setTextViewText(R.id.widget_tishi, "点击停止生成");
              views.setTextViewText(R.id.widget_dcode, code);
              views.setProgressBar(R.id.widget_probar, 60, progress, false);
              AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, WidgetProvider.class), clickable(context, views));
            }
          }
        });
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }
}
