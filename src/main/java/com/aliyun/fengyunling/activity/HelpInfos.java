/*
 * Lists the help question titles and opens a detail screen for the tapped one. onCreate wraps each
 * title in a map under the key help_info_title, and a SimpleAdapter binds that key to a single
 * text view per row. A tap passes the title and its index to ShowHelpInfo.
 */
package com.aliyun.fengyunling.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.aliyun.fengyunling.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 帮助信息活动类
 */
public class HelpInfos extends ListActivity {

	Button back_btn;

	// 标题数组
	String sArray[] = { "什么是阿里云手机风云令？", "如何使用风云令？", "如何解绑风云令？", "风云令收费吗？",
			"风云令与其他安全产品相比的优势是什么？", "风云令可以同时绑定多个账号吗？", "风云令初始化失败怎么办？",
			"风云令会消耗很多网络流量吗？", "如果手机丢失了怎么办？", "如果风云令上动态口令总是验证失败怎么办？",
			"如果有问题或建议要告知开发人员，我该怎么办？", "如果有人给我打电话说是客服人员，告诉我帐号出现问题，并让我告诉他动态口令怎么办？" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullscreen();
		setContentView(R.layout.helpinfos);
		back_btn = (Button) this.findViewById(R.id.about_back_btn);
		back_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 定义List，保存数据
		List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < sArray.length; i++) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("help_info_title", sArray[i]);
			aList.add(hashMap);
		}
		// 准备要映射的View资源
		int[] aResId = { R.id.help_info_title };
		// 创建一个simpleAdapter
		SimpleAdapter notesListAdapter = new SimpleAdapter(HelpInfos.this,
				aList, R.layout.helpinfo, new String[] { "help_info_title" },
				aResId);
		setListAdapter(notesListAdapter);
	}

	/**
	 * SimpleAdapter reports each row's position as its id, so id indexes sArray directly.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent();
		intent.setClass(HelpInfos.this, ShowHelpInfo.class);
		Bundle mbundle = new Bundle();
		mbundle.putString("title", sArray[(int) id]);
		// The index is sent as a string, so the receiver has to parse it back to a number.
		mbundle.putString("flag", String.valueOf((int) id));
		intent.putExtras(mbundle);
		startActivity(intent);
	}

	// 隐藏标题栏
	public void setFullscreen() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

}
