package cn.privadex.weibo.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.WbtoApplication;
import cn.privadex.weibo.base.ScreenManager;
import cn.privadex.weibo.entity.NotificationVO;
import cn.privadex.weibo.entity.SetingVO;
import cn.privadex.weibo.entity.WbtoUnRead;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.ListAsyncTask;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 主界面：首页、消息、我的资料、广场、更多五个标签；定时查询未读数，更新角标并发送通知广播
 */
public class WBlogTabActivity extends TabActivity implements ICallBack {
	private static WBlogTabActivity tab;
	// the list UserWeiboActivity opens: 1 mine, 2 @me, 3 comments, 4 private messages; 0 its default
	public int showUserWeibo = 0;
	private TabHost tabHost;
	// unread badges, index = tab number - 1
	private TextView[] counts = new TextView[5];
	// last polled counts: a kind is notified only when its count rises above this; updateRefrshFlag
	// zeroes a kind once its list has been read. Zero before the first poll, so that HomeActivity
	// refreshes by since_id rather than reloading a page on top of its list.
	private WbtoUnRead unRead = new WbtoUnRead(new JSONObject());
	private String maxid = "";
	private NotifyReceiver notifyReceiver;
	private TabReceiver tabReceiver;
	private Handler handler = new Handler();

	public static WBlogTabActivity getTab() {
		return tab;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The tab contents call getTab() while addTab starts them.
		tab = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wblogtab);
		ScreenManager.getScreenManager().pushActivity(this);
		tabHost = getTabHost();
		addTab(0, "home", R.layout.tab_timeline_indicator, R.string.tab_home, HomeActivity.class);
		addTab(1, "message", R.layout.tab_message_indicator, R.string.tab_message, UserWeiboActivity.class);
		addTab(2, "info", R.layout.tab_myinfo_indicator, R.string.tab_info, MyInfoActivity.class);
		addTab(3, "explore", R.layout.tab_search_indicator, R.string.tab_explore, SearchActivity.class);
		addTab(4, "more", R.layout.tab_set_indicator, R.string.tab_more, MoreActivity.class);

		notifyReceiver = new NotifyReceiver(((WbtoApplication) getApplication()).setVO);
		registerReceiver(notifyReceiver, new IntentFilter("com.wbto.send.notice"));
		tabReceiver = new TabReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wbto.tohome");
		filter.addAction("com.wbto.tab.send.notice");
		registerReceiver(tabReceiver, filter);
		handler.postDelayed(poll, StaticInfo.sleepTime);
	}

	// The badge is kept before addTab, which may start the tab's screen.
	private void addTab(int i, String tag, int indicator, int label, Class<?> cls) {
		View view = LayoutInflater.from(this).inflate(indicator, null);
		((TextView) view.findViewById(R.id.tv)).setText(label);
		counts[i] = (TextView) view.findViewById(R.id.tv_count);
		counts[i].setVisibility(View.GONE);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(view).setContent(new Intent(this, cls)));
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(poll);
		unregisterReceiver(notifyReceiver);
		unregisterReceiver(tabReceiver);
		super.onDestroy();
	}

	private Runnable poll = new Runnable() {
		public void run() {
			if (!"".equals(StaticInfo.cur_aid)) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("since_id", maxid);
				map.put("with_new_status", "1");
				new ListAsyncTask(WBlogTabActivity.this).execute(new Task(Task.TASK_HAS_NEW_WEIBO, map));
			}
			handler.postDelayed(this, StaticInfo.sleepTime);
		}
	};

	public WbtoUnRead getWbtoUnRead() {
		return unRead;
	}

	public void setMaxid(String maxid) {
		this.maxid = maxid;
	}

	public void updateView(int tabNo, int visibility, String count) {
		counts[tabNo - 1].setVisibility(visibility);
		if (count != null) {
			counts[tabNo - 1].setText(count);
		}
	}

	public void updateRefrshFlag(int type) {
		switch (type) {
		case 1:
			unRead.setNew_status(0);
			break;
		case 2:
			unRead.setMentions(0);
			break;
		case 3:
			unRead.setComments(0);
			break;
		case 4:
			unRead.setDm(0);
			break;
		}
	}

	// type as NotifyReceiver numbers it: 1 new statuses, 2 @me, 3 comments, 4 private messages
	private int count(WbtoUnRead read, int type) {
		switch (type) {
		case 1:
			return read.getNew_status();
		case 2:
			return read.getMentions();
		case 3:
			return read.getComments();
		default:
			return read.getDm();
		}
	}

	public void call(Result result) {
		// An error (no account, network) comes back as a String.
		if (result.getTaskid() != Task.TASK_HAS_NEW_WEIBO || !(result.getObject() instanceof JSONObject)) {
			return;
		}
		WbtoUnRead old = unRead;
		unRead = new WbtoUnRead((JSONObject) result.getObject());
		int msgs = unRead.getMentions() + unRead.getComments() + unRead.getDm();
		updateView(1, unRead.getNew_status() > 0 ? View.VISIBLE : View.GONE, String.valueOf(unRead.getNew_status()));
		updateView(2, msgs > 0 ? View.VISIBLE : View.GONE, String.valueOf(msgs));
		if (!StaticInfo.needNotice) {
			return;
		}
		SetingVO setVO = ((WbtoApplication) getApplication()).setVO;
		boolean[] on = { false, setVO.notice_newblog, setVO.notice_atme, setVO.notice_coment, setVO.notice_privatemsg };
		String[] kinds = getResources().getStringArray(R.array.notice_content);
		for (int type = 1; type <= 4; type++) {
			int num = count(unRead, type);
			if (on[type] && num > count(old, type)) {
				NotificationVO vo = new NotificationVO();
				vo.setNotificationType(type);
				vo.setWbNums(String.valueOf(num));
				vo.setTitle(getString(R.string.app_name));
				vo.setContent(kinds[type - 1] + " (" + num + ")");
				vo.setWbid(StaticInfo.wbid);
				Intent intent = new Intent("com.wbto.send.notice");
				intent.putExtra("notice", vo);
				sendBroadcast(intent);
			}
		}
	}

	class TabReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.wbto.tohome".equals(intent.getAction())) {
				tabHost.setCurrentTab(0);
				return;
			}
			// A tapped notification: close the screens above the tabs and bring the tabs to the front.
			int type = intent.getExtras().getInt("NotificationType");
			ScreenManager.getScreenManager().popAllActivityExceptOne(WBlogTabActivity.class);
			startActivity(new Intent(WBlogTabActivity.this, WBlogTabActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			if (type == 1) {
				tabHost.setCurrentTab(0);
				sendBroadcast(new Intent("com.wbto.home.send.notice"));
			} else if (tabHost.getCurrentTab() == 1) {
				Intent notice = new Intent("com.wbto.user_weibo.send.notice");
				notice.putExtra("NotificationType", type);
				sendBroadcast(notice);
			} else {
				// Read by UserWeiboActivity's onCreate/onResume during the switch; cleared after, so
				// later resumes keep the list the user picked.
				showUserWeibo = type;
				tabHost.setCurrentTab(1);
				showUserWeibo = 0;
			}
		}
	}
}
