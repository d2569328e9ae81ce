/*
 * Shows the three reading modes as a list and lets the user pick one. The current mode is stored
 * 1-based under "readmode" in the "wbto" preferences and defaults to 1. The selected row gets levl
 * 12 and the others get 11. A tap saves the new mode, copies it to StaticInfo.readMode, and
 * broadcasts "com.wbto.switchmode".
 */
package cn.privadex.weibo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.component.NoScrollListView;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.ui.adapter.CornerItem;
import cn.privadex.weibo.ui.adapter.ReadModeAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReadModeActivity extends BaseActivity {
	private NoScrollListView listView;
	private ReadModeAdapter adapter;
	private int readMode;
	private SharedPreferences setting;
	private MicroBlogHeader header;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToScreenStack();
		setContentView(R.layout.wbloglist);
		setting = getSharedPreferences("wbto", Activity.MODE_PRIVATE);
		// Must be 1 to 3, because initAdapter indexes the three-item list with readMode - 1.
		readMode = setting.getInt("readmode", 1);
		// Must run before setAdapter below, which needs the adapter already built.
		this.initAdapter();
		listView = (NoScrollListView) findViewById(R.id.user_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(selMode);
		header = (MicroBlogHeader) findViewById(R.id.header);
		initBaseHeader(header, this.getString(R.string.str_readmode));
	}

	private void initAdapter() {
		List<CornerItem> list = new ArrayList<CornerItem>();
		list.add(new CornerItem(this.getString(R.string.readmode_1),
				11));
		list.add(new CornerItem(this.getString(R.string.readmode_2),
				11));
		list.add(new CornerItem(this.getString(R.string.readmode_3),
				11));
		list.get(readMode - 1).levl = 12;
		adapter = new ReadModeAdapter(this, list);
	}

	/**
	 * 发送模式变更的广播消息
	 */
	private void sendMsgToActivity() {
		Intent intent = new Intent();
		intent.setAction("com.wbto.switchmode");
		sendBroadcast(intent);
	}

	private AdapterView.OnItemClickListener selMode = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			for (int i = 0; i < adapter.getCount(); i++) {
				CornerItem item = (CornerItem) adapter.getItem(i);
				if (i == position) {
					item.levl = 12;
					SharedPreferences.Editor editor = setting.edit();
					// Rows are 0-based and modes 1-based, so tapping the second row stores 2. The
					// save and broadcast also happen when the tapped row was already selected.
					editor.putInt("readmode", i + 1);
					editor.commit();
					StaticInfo.readMode = i + 1;
					sendMsgToActivity();
				} else {
					item.levl = 11;
				}
			}
			// Redraws the list so the levl changes show.
			adapter.notifyDataSetChanged();
		}

	};
}
