/*
 * Robolectric tests for the people screens: the my-info tab (tab 2), profiles, fan and follow
 * lists, and the explore tab (tab 3) with status and user search. U registers a user and reads its
 * account ids; the tests seed follows and statuses through that client, log in, drive the views,
 * and check both the screens and the server's friend list. The static helpers wrap view lookups,
 * waits through AppTestSupport.await, and opening the screen an activity started last through
 * follow.
 */
package cn.privadex.weibo;

import static cn.privadex.weibo.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import bravelio.Weibo;
import cn.privadex.weibo.entity.WbtoUser;
import cn.privadex.weibo.ui.*;
import cn.privadex.weibo.ui.adapter.CornerItem;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
	/** A stand-in user with one account on platform 1 or 19, seeded through the client. */
	static final class U {
		/**
		 * aid is the account argument of every client call; id is the platform user id other users
		 * target through user_id.
		 */
		final String aid, id;
		final Weibo wb;

		U(String name, int pid) throws Exception {
			register(name, "pw", pid);
			wb = new Weibo(name, "pw");
			// the stand-in lists its platforms as 1, 5, 8, 19
			JSONObject acc = wb.verifyCredentials().getJSONArray("paths").getJSONObject(pid == 1 ? 0 : 3)
					.getJSONArray("accounts").getJSONObject(0);
			aid = acc.getString("id");
			id = acc.getString("user_id");
		}

		/**
		 * Returns this so a follow can be chained onto construction.
		 */
		U follow(U other) throws Exception {
			wb.createFriendShips(aid, new JSONObject().put("user_id", other.id).toString());
			return this;
		}

		/**
		 * The friend list as JSON text; tests check a screen name with contains, a substring
		 * match.
		 */
		String friends() throws Exception {
			return wb.getFriends(aid, "{}", "").toString();
		}
	}

	/** Opens what {@code from} started last, resolving a weibo:// address as the system would. */
	static Activity open(Activity from) {
		return follow(from);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window, not only the content view.
	 */
	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static boolean shows(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static ListView rows(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** The list, once it holds rows besides its footer. */
	static ListView list(Activity a) {
		ListView lv = rows(a, R.id.list);
		// More than one row, because the footer counts as a row even before any data arrives.
		assertTrue(await(() -> lv.getAdapter().getCount() > 1));
		return lv;
	}

	static void tap(ListView lv, int row) {
		lv.performItemClick(null, row, row);
	}

	static String name(ListView lv, int row) {
		// Assumes the row is a WbtoUser; the footer row would fail the cast.
		return ((WbtoUser) lv.getAdapter().getItem(row)).screenName;
	}

	static String topics(ListView lv) {
		String all = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			all += " " + ((CornerItem) lv.getAdapter().getItem(i)).topic;
		return all.trim();
	}

	/** The footer's text and a user row's follow button, as the list draws them. */
	static String footer(ListView lv) {
		// Builds the last row's view afresh with no recycled view, so it reflects the adapter's
		// data without a layout pass.
		return text(lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv), R.id.pagination_text_view);
	}

	static Button followButton(ListView lv, int row) {
		return (Button) lv.getAdapter().getView(row, null, lv).findViewById(R.id.ivAttendBtn);
	}

	static boolean awaitButton(ListView lv, int row, String label) {
		return await(() -> label.equals(followButton(lv, row).getText().toString()));
	}

	/** Taps the footer with the stand-in out of reach: the failure is told and the footer can be tapped again. */
	static void failedPage(ListView lv) throws Exception {
		offline(true);
		// The last row is the footer; with the network restored afterwards, the caller can tap it
		// again.
		tap(lv, lv.getAdapter().getCount() - 1);
		assertTrue(await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取数据失败")));
		offline(false);
	}

	static boolean awaitText(Activity a, int id, String value) {
		return await(() -> value.equals(text(a, id)));
	}

	/** Explore tab: types the query, picks statuses or users, searches and opens the result screen. */
	static Activity search(WBlogTabActivity tabs, String q, boolean users) {
		tabs.getTabHost().setCurrentTab(3);
		Activity explore = currentTab(tabs);
		// The radio button is chosen before typing, and open returns the screen the search button
		// started.
		explore.findViewById(users ? R.id.rbSearchUser : R.id.rbSearchWeibo).performClick();
		((TextView) explore.findViewById(R.id.AutoCompleteTextView01)).setText(q);
		explore.findViewById(R.id.btSearch).performClick();
		return open(explore);
	}

	static Activity myInfo(WBlogTabActivity tabs, String name) {
		tabs.getTabHost().setCurrentTab(2);
		Activity info = currentTab(tabs);
		// The tab loads the account asynchronously, so the name is awaited before use.
		assertTrue(awaitText(info, R.id.user_screen_name, name));
		return info;
	}

	static Activity profile(Activity from, String name) {
		Activity p = open(from);
		assertTrue(awaitText(p, R.id.user_screen_name, name));
		return p;
	}

	@Test
	public void myInfoTabShowsTheAccountAndOpensItsLists() throws Exception {
		U me = new U("pinfo1", 1);
		new U("pinfo2", 1).follow(me);
		me.follow(new U("pinfo3", 1));
		WBlogTabActivity tabs = login("pinfo1", "pw");
		me.wb.updateStatus("first", me.aid);
		Activity info = myInfo(tabs, "pinfo1");
		ListView rows = rows(info, R.id.user_list);
		// The follow count is matched with \d rather than a fixed number; the other three counts
		// are exact.
		assertTrue(topics(rows), topics(rows).matches("微博（1） 收藏（0） 粉丝（1） 关注（\\d）"));
		assertEquals(1, ((ImageView) info.findViewById(R.id.gender)).getDrawable().getLevel());
		assertTrue(await(() -> ((ImageView) info.findViewById(R.id.HeadImage)).getDrawable() instanceof BitmapDrawable));
		Class<?>[] screens = { WblogListActivity.class, FavListActivity.class, UserListActivity.class };
		for (int i = 0; i < 3; i++) {
			tap(rows, i);
			// Rows 0 to 2 open the status, favourites and fan screens, in that order.
			assertEquals(screens[i], open(info).getClass());
		}
		tap(rows, 3);
		Activity follows = open(info);
		assertEquals("pinfo1的关注", text(follows, R.id.title));
		ListView lv = list(follows);
		// The two follow rows may come in either order, so the row holding pinfo3 is looked up.
		int row = "pinfo3".equals(name(lv, 0)) ? 0 : 1;
		assertEquals("pinfo3", name(lv, row));
		followButton(lv, row).performClick();
		// Tapping the button of a followed user unfollows: the label changes and the server no
		// longer lists pinfo3.
		assertTrue(awaitButton(lv, row, "加关注"));
		assertFalse(me.friends().contains("pinfo3"));
	}

	@Test
	public void profileFollowsAndUnfollowsAndOpensTheComposer() throws Exception {
		U me = new U("pprof1", 1), fan = new U("pprof2", 1).follow(me);
		Activity info = myInfo(login("pprof1", "pw"), "pprof1");
		tap(rows(info, R.id.user_list), 2);
		Activity fans = open(info);
		tap(list(fans), 0);
		Activity p = profile(fans, "pprof2");
		// Another user's profile has three topic rows, not the four of one's own.
		assertEquals("微博（0） 粉丝（0） 关注（1）", topics(rows(p, R.id.user_list)));
		assertEquals("加关注", text(p, R.id.attention));
		p.findViewById(R.id.attention).performClick();
		assertTrue(awaitText(p, R.id.attention, "取消关注"));
		// The private-message button shows after following.
		assertTrue(shows(p, R.id.private_msg));
		assertTrue(me.friends().contains("pprof2"));
		p.findViewById(R.id.attention).performClick();
		assertTrue(awaitText(p, R.id.attention, "加关注"));
		assertFalse(me.friends().contains("pprof2"));
		p.findViewById(R.id.athim).performClick();
		assertEquals("@pprof2", text(open(p), R.id.et_content).trim());
		p.findViewById(R.id.private_msg).performClick();
		Uri compose = open(p).getIntent().getData();
		// The private-message composer opens as type 3 with the fan's platform user id as wid.
		assertEquals("3 " + fan.id, compose.getQueryParameter("msgType") + " " + compose.getQueryParameter("wid"));
		tap(rows(p, R.id.user_list), 1);
		assertEquals("pprof2的粉丝", text(open(p), R.id.title));
	}

	@Test
	public void fansListPagesToTheEndRefreshesAndFollowsBack() throws Exception {
		U me = new U("pfans", 19);
		for (int i = 0; i < 21; i++)
			new U("pfans" + i, 19).follow(me);
		Activity info = myInfo(login("pfans", "pw"), "pfans");
		tap(rows(info, R.id.user_list), 2);
		UserListActivity fans = (UserListActivity) open(info);
		ListView lv = list(fans);
		assertEquals(21, lv.getAdapter().getCount());
		failedPage(lv);
		tap(lv, 20);
		assertTrue(await(() -> lv.getAdapter().getCount() == 22));
		// The second page appends the one remaining fan, pfans0, the first to follow, and the
		// footer then shows its end text.
		assertEquals("pfans0", name(lv, 20));
		assertEquals("没有更多粉丝了", footer(lv));
		fans.onUpdate();
		// Refreshing goes back to the first page only, 21 rows again.
		assertTrue(await(() -> lv.getAdapter().getCount() == 21));
		followButton(lv, 0).performClick();
		// Row 0 is pfans20, the last to follow; following back changes its label and adds it to
		// me's friends.
		assertTrue(awaitButton(lv, 0, "取消关注"));
		assertTrue(me.friends().contains("pfans20"));
		tap(lv, 1);
		profile(fans, "pfans19");
	}

	@Test
	public void exploreTabListsThePublicTimelineAndSearches() throws Exception {
		new U("pexp1", 1);
		U other = new U("pexp2", 1);
		other.wb.updateStatus("pexp public words", other.aid);
		WBlogTabActivity tabs = login("pexp1", "pw");
		tabs.getTabHost().setCurrentTab(3);
		Activity explore = currentTab(tabs);
		tap(list(explore), 0);
		assertEquals("pexp public words", text(open(explore), R.id.tv_main));
		explore.findViewById(R.id.btSearch).performClick();
		// Searching with an empty query shows a toast and opens nothing.
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		Activity statuses = search(tabs, "pexp public", false);
		assertTrue(statuses instanceof SearchResultActivtiy && "pexp public".equals(text(statuses, R.id.title)));
		assertEquals(SearchUserActivity.class, search(tabs, "pexp", true).getClass());
	}

	@Test
	public void searchedStatusesPageToTheEndAndOpen() throws Exception {
		new U("pss1", 19);
		U other = new U("pss2", 19);
		for (int i = 0; i < 21; i++)
			other.wb.updateStatus("pssword " + i, other.aid);
		Activity found = search(login("pss1", "pw"), "pssword", false);
		ListView lv = list(found);
		assertEquals(21, lv.getAdapter().getCount());
		tap(lv, 20);
		// Tapping the footer at row 20 loads the one remaining status; row 20 then holds the
		// oldest, "pssword 0".
		assertTrue(await(() -> lv.getAdapter().getCount() == 22));
		assertEquals("没有更多了", footer(lv));
		tap(lv, 20);
		assertEquals("pssword 0", text(open(found), R.id.tv_main));
	}

	@Test
	public void searchedUsersFollowAndOpenTheirProfiles() throws Exception {
		U me = new U("psu1", 1);
		new U("psu2", 1);
		Activity found = search(login("psu1", "pw"), "psu", true);
		ListView lv = list(found);
		assertEquals("psu2", name(lv, 0));
		failedPage(lv);
		tap(lv, lv.getAdapter().getCount() - 1);
		// After a failed page the footer can still be tapped, and it then shows the end text the
		// fan list uses.
		assertTrue(await(() -> "没有更多粉丝了".equals(footer(lv))));
		followButton(lv, 0).performClick();
		assertTrue(awaitButton(lv, 0, "取消关注"));
		assertTrue(me.friends().contains("psu2"));
		tap(lv, 0);
		profile(found, "psu2");
	}

	@Test
	public void oneWayFollowHidesPrivateMessageAndOwnProfileHasNoFollowBar() throws Exception {
		new U("pone1", 1);
		new U("pone2", 1);
		Activity found = search(login("pone1", "pw"), "pone", true);
		ListView lv = list(found);
		tap(lv, 0);
		Activity p = profile(found, "pone2");
		// Before pone1 follows pone2 the private-message button is shown; after the follow it is
		// hidden.
		assertTrue(shows(p, R.id.private_msg));
		p.findViewById(R.id.attention).performClick();
		assertTrue(awaitText(p, R.id.attention, "取消关注"));
		assertFalse(shows(p, R.id.private_msg));
		tap(lv, 1);
		Activity own = profile(found, "pone1");
		// The user's own profile hides the follow and message bar, and its topic rows read as
		// asserted.
		assertFalse(shows(own, R.id.rl_oper_but));
		assertEquals("微博（0） 收藏（0） 粉丝（0） 关注（2）", topics(rows(own, R.id.user_list)));
	}

	@Test
	public void aggregateAccountShowsItsPlaceholderAndFollowsThroughTheUsersAccount() throws Exception {
		U me = new U("pagg1", 1);
		new U("pagg2", 1);
		WBlogTabActivity tabs = login("pagg1", "pw");
		Activity home = currentTab(tabs);
		home.findViewById(R.id.title).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Row 0 of the account popup is chosen; it starts a screen that starts a new tab screen,
		// hence the two follows.
		tap((ListView) popup.findViewById(R.id.lvUserGroup), 0);
		tabs = (WBlogTabActivity) follow(follow(home));
		Activity info = myInfo(tabs, "pagg1");
		assertEquals("聚合用户", text(info, R.id.description));
		tap(rows(info, R.id.user_list), 2);
		// The fans row refuses in this mode and only shows a toast.
		assertEquals("聚合模式下不支持此操作", ShadowToast.getTextOfLatestToast());
		Activity found = search(tabs, "pagg2", true);
		tap(list(found), 0);
		Activity p = profile(found, "pagg2");
		p.findViewById(R.id.attention).performClick();
		assertTrue(awaitText(p, R.id.attention, "取消关注"));
		// A follow made from a profile is stored under me's platform-1 account.
		assertTrue(me.friends().contains("pagg2"));
	}
}
