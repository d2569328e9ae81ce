/*
 * Exercises the tab screen against the test API server: the five tab labels and screens, badges
 * and notifications from the background poll, Home's refresh, reload and paging, account
 * switching, read mode, notice settings and the ongoing notice. Statuses are posted straight
 * through the Weibo client with the account of a given pid. Screens are checked through texts,
 * which reads the WbtoStatus rows of a list. Waits use the local until, which moves the clock and
 * drains the main looper, and pollOnce moves the main looper by StaticInfo.sleepTime to fire one
 * poll. Notifications are looked up by id through the NotificationManager shadow.
 */
package cn.privadex.weibo;

import static cn.privadex.weibo.AppTestSupport.currentTab;
import static cn.privadex.weibo.AppTestSupport.follow;
import static cn.privadex.weibo.AppTestSupport.login;
import static cn.privadex.weibo.AppTestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import bravelio.Weibo;
import cn.privadex.weibo.base.UserInfo;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.entity.WbtoStatus;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.ui.HomeActivity;
import cn.privadex.weibo.ui.ReadModeActivity;
import cn.privadex.weibo.ui.UserWeiboActivity;
import cn.privadex.weibo.ui.WBlogTabActivity;
import cn.privadex.weibo.ui.WblogDetailActivity;
import cn.privadex.weibo.ui.adapter.ListItem;
import cn.privadex.weibo.util.BufferUtil;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	private static String aid(String user, int pid) throws Exception {
		return AppTestSupport.account(user, "pw", pid).getString("id");
	}

	/** The first follows the second, on Sina. */
	private static void pair(String me, String other) throws Exception {
		register(me, "pw", 1);
		register(other, "pw", 1);
		// Every user here has password "pw".
		new Weibo(me, "pw").createFriendShips(aid(me, 1), new JSONObject().put("user_id", other).toString());
	}

	private static void post(String user, int pid, String text) throws Exception {
		new Weibo(user, "pw").updateStatus(text, aid(user, pid));
	}

	/** The statuses the list shows, top first. */
	static List<String> texts(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		List<String> r = new ArrayList<String>();
		// Entries whose item is not a ListItem are skipped, so the result counts only statuses.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof ListItem)
				r.add(((WbtoStatus) ((ListItem) list.getAdapter().getItem(i)).getItemData()).text);
		return r;
	}

	private static HomeActivity home(WBlogTabActivity tabs, String top) throws InterruptedException {
		HomeActivity home = (HomeActivity) currentTab(tabs);
		// Waits until the top row is the given text, so the awaited load has arrived.
		until(() -> texts(home).size() > 0 && texts(home).get(0).equals(top));
		return home;
	}

	/** As AppTestSupport.await, with the clock running for the pull-down header's Scroller. */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs up to 1000 rounds. Each round moves the clock 10 ms, runs at most 50 queued
		// main-looper tasks, checks the condition, and sleeps 10 ms of real time so background
		// threads progress. That gives about 10 s of clock before timing out.
		for (int i = 0; i < 1000; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			for (int n = 0; n < 50 && !main.isIdle(); n++)
				main.runOneTask();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	private static void pollOnce() {
		// Moving the main looper by one poll interval lets the periodic poll run once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StaticInfo.sleepTime));
	}

	/** The label (tv) or badge (tv_count) of a tab's indicator. */
	private static TextView tab(WBlogTabActivity tabs, int tab, int id) {
		// Index to tag: 0 home, 1 message, 2 info, 3 explore, 4 more.
		String tag = "home message info explore more".split(" ")[tab];
		// The ShadowTabHost finds the spec by tag; its indicator view holds both the label and the
		// badge.
		return (TextView) shadowOf(((ShadowTabHost) Shadow.extract(tabs.getTabHost())).getSpecByTag(tag)).getIndicatorAsView().findViewById(id);
	}

	private static MicroBlogHeader header(Activity screen) {
		return (MicroBlogHeader) screen.findViewById(R.id.header);
	}

	@Test
	public void fiveTabsWithBadgesFromAPollAndNoticesThatOpenTheirLists() throws Exception {
		pair("tab1a", "tab1b");
		post("tab1b", 1, "old");
		WBlogTabActivity tabs = login("tab1a", "pw");
		HomeActivity home = home(tabs, "old");
		String[] screens = { "Home", "UserWeibo", "MyInfo", "Search", "More" };
		// Goes from tab 4 down to 0. Label i is the two characters from 2i, so for i = 2 these are
		// characters 4 and 5. Tab 1 is not switched to here.
		for (int i = 4; i >= 0; i--) {
			assertEquals("首页消息资料广场更多".substring(2 * i, 2 * i + 2), tab(tabs, i, R.id.tv).getText().toString());
			if (i != 1) {
				tabs.getTabHost().setCurrentTab(i);
				assertEquals(screens[i] + "Activity", currentTab(tabs).getClass().getSimpleName());
			}
		}
		post("tab1b", 1, "new");
		post("tab1b", 1, "@tab1a hi");
		pollOnce();
		until(() -> notice(102) != null);
		// Home's badge counts both new statuses of the followed user; the mention also shows the
		// message badge.
		assertEquals("2", tab(tabs, 0, R.id.tv_count).getText().toString());
		assertEquals(View.VISIBLE, tab(tabs, 1, R.id.tv_count).getVisibility());
		assertEquals("您有1条新的@提到我的微博消息...", notice(102).tickerText.toString());
		// Sending the mention notice opens the message tab, which lists only the mention.
		notice(102).contentIntent.send();
		until(() -> currentTab(tabs) instanceof UserWeiboActivity);
		Activity messages = currentTab(tabs);
		// The loading dialog closing makes the list final.
		until(() -> texts(messages).size() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("@tab1a hi"), texts(messages));
		// Both notices were posted at the same frozen instant, so 102's PendingIntent (request code = that
		// time, FLAG_CANCEL_CURRENT) cancelled 101's: deliver what 101's tap sends.
		tabs.sendBroadcast(shadowOf(notice(101).contentIntent).getSavedIntent());
		// 101's intent brings Home back with all three statuses and hides its badge.
		until(() -> currentTab(tabs) == home && texts(home).size() == 3);
		assertEquals(View.GONE, tab(tabs, 0, R.id.tv_count).getVisibility());
	}

	@Test
	public void homeTimelineRefreshesPagesAndOpensRowsAndComposer() throws Exception {
		pair("home2a", "home2b");
		for (int i = 1; i <= 22; i++)
			post("home2b", 1, "s" + i);
		WBlogTabActivity tabs = login("home2a", "pw");
		HomeActivity home = home(tabs, "s22");
		post("home2b", 1, "pulled");
		// onUpdate is the pull-down path; the right header button reloads.
		home.onUpdate();
		until(() -> texts(home).get(0).equals("pulled"));
		post("home2b", 1, "reloaded");
		header(home).getRightButton().performClick();
		until(() -> texts(home).get(0).equals("reloaded"));
		// 24 statuses exist but 22 rows show, which leaves two for paging.
		assertEquals(22, texts(home).size());
		ListView list = (ListView) home.findViewById(R.id.list);
		AppTestSupport.offline(true);
		home.onUpdate();
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取数据失败"));
		// Reset so the footer click's failure is seen as a new toast.
		ShadowToast.reset();
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取数据失败"));
		AppTestSupport.offline(false);
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		// Back online, clicking the last entry fetches the rest, for all 24.
		until(() -> texts(home).size() == 24);
		list.performItemClick(null, 0, 0);
		assertEquals(WblogDetailActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		header(home).getLeftButton().performClick();
		// The left header button starts the composer with msgType=0.
		assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("weibo://app.example/send?msgType=0&"));
	}

	@Test
	public void switchAccountsByMenuAndPopupAndTheAggregateMerges() throws Exception {
		register("sw3", "pw", 1, 5);
		post("sw3", 1, "on sina");
		post("sw3", 5, "on 163");
		WBlogTabActivity tabs = login("sw3", "pw");
		HomeActivity home = home(tabs, "on sina");
		shadowOf(home).clickMenuItem(R.id.switchuser);
		Activity users = follow(home);
		((ListView) users.findViewById(R.id.user_list)).performItemClick(null, 2, 2);
		HomeActivity on163 = home((WBlogTabActivity) follow(follow(users)), "on 163");
		assertEquals(Arrays.asList("on 163"), texts(on163));
		WbtoApplication app = (WbtoApplication) RuntimeEnvironment.getApplication();
		// The chosen account is persisted to userInfoPath.
		assertEquals(aid("sw3", 5), ((UserInfo) BufferUtil.read(app.userInfoPath)).cur_aid);
		header(on163).getTitleText().performClick();
		ListView accounts = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lvUserGroup);
		// Row 0 of the title popup gives the merged list, newest first.
		accounts.performItemClick(null, 0, 0);
		HomeActivity all = home((WBlogTabActivity) follow(follow(on163)), "on 163");
		assertEquals(Arrays.asList("on 163", "on sina"), texts(all));
	}

	@Test
	public void readModeRedrawsTheOpenListsTextOnly() throws Exception {
		register("read4", "pw", 1);
		post("read4", 1, "mine");
		WBlogTabActivity tabs = login("read4", "pw");
		ListView list = (ListView) home(tabs, "mine").findViewById(R.id.list);
		// A one-element array lets the anonymous observer set the flag.
		boolean[] redrawn = { false };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onInvalidated() {
				redrawn[0] = true;
			}
		});
		Activity modes = AppTestSupport.launch(ReadModeActivity.class, readMode(tabs));
		((ListView) modes.findViewById(R.id.user_list)).performItemClick(null, 2, 2);
		// Row 2 of the mode list stores 3 under "readmode".
		assertEquals(3, modes.getSharedPreferences("wbto", 0).getInt("readmode", 0));
		until(() -> redrawn[0]);
		// Home's open adapter is invalidated and redraws its rows without the head image.
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.HeadImage).getVisibility());
		header(modes).getRightButton().performClick();
		assertTrue(modes.isFinishing());
		until(() -> currentTab(tabs) instanceof HomeActivity);
	}

	@Test
	public void noticesFollowTheSettingsAndComeWhenACountRises() throws Exception {
		pair("set9a", "set9b");
		((WbtoApplication) RuntimeEnvironment.getApplication()).setVO.notice_atme = false;
		WBlogTabActivity tabs = login("set9a", "pw");
		post("set9b", 1, "@set9a one");
		pollOnce();
		until(() -> notice(101) != null);
		assertNull(notice(102));
		((NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		new Weibo("set9b", "pw").privateMsgWeibo(aid("set9b", 1), new JSONObject().put("user_id", "set9a").put("content", "psst").toString());
		pollOnce();
		until(() -> notice(104) != null);
		assertNull(notice(101));
		// With needNotice off, the badge still counts the new status but no notice is posted.
		StaticInfo.needNotice = false;
		post("set9b", 1, "two");
		pollOnce();
		until(() -> "2".equals(tab(tabs, 0, R.id.tv_count).getText().toString()));
		assertNull(notice(101));
	}

	@Test
	public void theOngoingNoticeReopensTheCachedHomeListAndIsCleared() throws Exception {
		pair("run7a", "run7b");
		post("run7b", 1, "kept");
		WBlogTabActivity tabs = login("run7a", "pw");
		HomeActivity home = home(tabs, "kept");
		// Waits until the home list has been cached to homePath.
		until(() -> new File(((WbtoApplication) home.getApplication()).homePath).length() > 0);
		// After the unfollow, "kept" can stay in the list through the cached home file; "fresh" is
		// run7a's own new status.
		new Weibo("run7a", "pw").destroyFriendShips(aid("run7a", 1), new JSONObject().put("user_id", "run7b").toString());
		post("run7a", 1, "fresh");
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.id = 99; // another app's task is in front when the screen stops
		// The ActivityManager shadow reports only the other task, so a stopping screen finds the
		// app in the background.
		shadowOf((ActivityManager) tabs.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(other));
		// A ReadModeActivity stopped in that state posts the ongoing notice under id app_name.
		Robolectric.buildActivity(ReadModeActivity.class, readMode(tabs)).setup().pause().stop();
		Notification running = notice(R.string.app_name);
		assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The notice's intent relaunches the splash, which clears the notice.
		Activity splash = AppTestSupport.launch(WbtoMicroBlogActivity.class, shadowOf(running.contentIntent).getSavedIntent());
		assertNull(notice(R.string.app_name));
		HomeActivity again = home((WBlogTabActivity) follow(splash), "fresh");
		assertEquals(Arrays.asList("fresh", "kept"), texts(again));
	}

	/** What the More tab's read-mode row starts. */
	private static Intent readMode(WBlogTabActivity tabs) {
		// Tab 4 is More; its row 2 starts read mode, and getNextStartedActivity hands over that
		// intent.
		tabs.getTabHost().setCurrentTab(4);
		Activity more = currentTab(tabs);
		((ListView) more.findViewById(R.id.user_list)).performItemClick(null, 2, 2);
		return shadowOf(more).getNextStartedActivity();
	}

	private static Notification notice(int id) {
		// null when no notification with that id is posted.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}
}
