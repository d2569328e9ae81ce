/*
 * Robolectric tests for the messages tab (tab 1 of the logged-in tab screen) and the screens it
 * opens: the mentions, own-status, comment and conversation lists, the conversation view and the
 * recipient chooser. Each test registers its own users, seeds posts, comments and private messages
 * through the Weibo client, logs in, and then drives views by clicks and dialog picks. Lists load
 * asynchronously, so every content check polls through AppTestSupport.await before asserting.
 * Screens a view opens are checked through the intent the activity started last.
 */
package cn.privadex.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.ClipboardManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import bravelio.Weibo;
import cn.privadex.weibo.entity.WbtoDirectMessage;
import cn.privadex.weibo.entity.WbtoStatus;
import cn.privadex.weibo.entity.WbtoUser;
import cn.privadex.weibo.ui.UserWeiboActivity;
import cn.privadex.weibo.ui.WBlogTabActivity;
import cn.privadex.weibo.ui.WblogDetailActivity;
import cn.privadex.weibo.ui.adapter.ListItem;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Composer address prefix; tests append the msgType number and the rest of the query they
	 * expect.
	 */
	private static final String SEND = "weibo://app.example/send?msgType=";

	@Test
	public void messagesTabShowsTheFourListsRefreshesAndPagesOn() throws Exception {
		// Each array is {account id, platform user id}: index 0 is passed as the client's account
		// argument, index 1 as the user_id of a recipient or followee.
		String[] a = user("msgA1"), b = user("msgB1");
		WBlogTabActivity tabs = AppTestSupport.login("msgA1", "pw");
		// 22 own statuses need two pages: the first shows 20 rows (asserted below) plus a footer
		// at position 20.
		for (int i = 1; i <= 22; i++)
			new Weibo("msgA1", "pw").updateStatus("mine " + i, a[0]);
		// Id of the first status in A's timeline; B's comment is posted on it, and the reply
		// address must carry it as wid.
		String newest = newest("msgA1", a);
		Weibo wb = new Weibo("msgB1", "pw");
		wb.updateStatus("@msgA1 look", b[0]);
		wb.commentWeibo(b[0], new JSONObject().put("id", newest).put("content", "nice").toString());
		message("msgB1", b, a, "hi A");

		UserWeiboActivity tab = messagesTab(tabs);
		ListView list = (ListView) tab.findViewById(R.id.list);
		// The tab opens on the mentions list, so B's mention appears without any title click.
		assertTrue(AppTestSupport.await(() -> texts(list).contains("@msgA1 look")));
		wb.updateStatus("@msgA1 again", b[0]);
		// onUpdate reloads the current list; the newer mention must come first.
		tab.onUpdate();
		assertShows(list, "@msgA1 again", "@msgA1 look");

		tab.findViewById(R.id.titleme).performClick();
		assertTrue(AppTestSupport.await(() -> texts(list).size() == 20));
		assertEquals("mine 22", texts(list).get(0));
		AppTestSupport.offline(true);
		// Position 20 is the footer after the 20 loaded statuses; offline, its tap fails with a
		// toast and leaves the list at 20.
		list.performItemClick(null, 20, 20);
		assertTrue(AppTestSupport.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取数据失败")));
		AppTestSupport.offline(false);
		list.performItemClick(null, 20, 20);
		// Retrying the footer appends the last two statuses, so the oldest, "mine 1", lands at
		// index 21.
		assertTrue(AppTestSupport.await(() -> texts(list).size() == 22));
		assertEquals("mine 1", texts(list).get(21));

		tab.findViewById(R.id.titlecomment).performClick();
		assertShows(list, "nice");
		list.performItemClick(null, 0, 0);
		// Choice 0 of a comment's dialog opens the reply composer with empty content, the
		// commented status as wid and the comment as cid.
		pick(0);
		String cid = ((WbtoStatus) ((ListItem) list.getAdapter().getItem(0)).getItemData()).id;
		assertEquals("weibo://privadex.cn/send?msgType=5&content=&wid=" + newest + "&cid=" + cid, sent(tab));
		list.performItemClick(null, 0, 0);
		// Choice 1 opens the status detail screen, which receives the comment itself as the
		// WBTO_STATUS extra.
		pick(1);
		Intent detail = shadowOf(tab).getNextStartedActivity();
		assertEquals(WblogDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("nice", ((WbtoStatus) detail.getSerializableExtra("WBTO_STATUS")).text);

		tab.findViewById(R.id.titlemessage).performClick();
		assertShows(list, "hi A");
	}

	@Test
	public void aNoticeTypeChoosesTheListTheMessagesTabShows() throws Exception {
		String[] a = user("msgA2"), b = user("msgB2");
		WBlogTabActivity tabs = AppTestSupport.login("msgA2", "pw");
		Weibo wb = new Weibo("msgB2", "pw");
		new Weibo("msgA2", "pw").updateStatus("mine", a[0]);
		String mine = newest("msgA2", a);
		wb.commentWeibo(b[0], new JSONObject().put("id", mine).put("content", "a comment").toString());
		message("msgB2", b, a, "a message");

		// NotificationType 3 selects the comments list and 4 the conversations list.
		tabs.sendBroadcast(new Intent("com.wbto.tab.send.notice").putExtra("NotificationType", 3));
		// Runs the broadcast's receiver so the tab switch and list choice happen before the list
		// is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) AppTestSupport.currentTab(tabs).findViewById(R.id.list);
		assertShows(list, "a comment");
		// Leaves the messages tab first; the type-4 notice must bring the host back to tab 1,
		// checked below.
		tabs.getTabHost().setCurrentTab(0);
		tabs.sendBroadcast(new Intent("com.wbto.tab.send.notice").putExtra("NotificationType", 4));
		// The same ListView is still valid because the tab host resumes the tab's existing
		// activity rather than building a new one.
		assertShows(list, "a message");
		assertEquals(1, tabs.getTabHost().getCurrentTab());
		tabs.sendBroadcast(new Intent("com.wbto.tab.send.notice").putExtra("NotificationType", 3));
		assertShows(list, "a comment");
	}

	@Test
	public void deletingADialogRemovesItsRowAndTheConversation() throws Exception {
		String[] a = user("msgA3"), b = user("msgB3");
		message("msgB3", b, a, "to delete");
		UserWeiboActivity tab = messagesTab(AppTestSupport.login("msgA3", "pw"));
		ListView list = (ListView) tab.findViewById(R.id.list);
		tab.findViewById(R.id.titlemessage).performClick();
		assertShows(list, "to delete");
		list.performItemClick(null, 0, 0);
		// Choice 3 on a conversation row deletes it; the list empties, and the server checks below
		// show the deletion is on A's side only.
		pick(3);
		assertShows(list);
		assertEquals(0, ((JSONObject) new Weibo("msgA3", "pw").getDialogs(a[0], "{}", "")).getJSONArray("data").length());
		assertEquals(1, ((JSONObject) new Weibo("msgB3", "pw").getDialogs(b[0], "{}", "")).getJSONArray("data").length());
	}

	@Test
	public void aConversationReadsSendsRepliesCopiesAndDeletes() throws Exception {
		String[] a = user("msgA4"), b = user("msgB4");
		message("msgB4", b, a, "hi A");
		UserWeiboActivity tab = messagesTab(AppTestSupport.login("msgA4", "pw"));
		ListView dialogs = (ListView) tab.findViewById(R.id.list);
		tab.findViewById(R.id.titlemessage).performClick();
		assertTrue(AppTestSupport.await(() -> texts(dialogs).size() == 1));
		dialogs.performItemClick(null, 0, 0);
		// Choice 2 on a conversation row opens the conversation screen, read through the activity
		// the tab started last.
		pick(2);
		Activity talk = AppTestSupport.follow(tab);
		ListView list = (ListView) talk.findViewById(R.id.list);
		assertShows(list, "hi A");

		EditText input = (EditText) talk.findViewById(R.id.input_msg);
		input.setText("hi B");
		talk.findViewById(R.id.btnSend).performClick();
		// A sent message goes on top, the input is cleared, and B's own view of the conversation
		// lists it first.
		assertShows(list, "hi B", "hi A");
		assertEquals("", input.getText().toString());
		assertEquals("hi B", new Weibo("msgB4", "pw").getDialogsDetail(b[0], new JSONObject().put("user_id", a[1]).toString()).getJSONObject(0).getString("text"));

		talk.findViewById(R.id.header).findViewById(R.id.btn_right).performClick();
		// The header's right button opens a private-message composer (type 3) addressed to B by
		// platform user id.
		assertEquals(SEND + "3&name=msgB4&wid=" + b[1] + "&content=&user_id=", sent(talk));
		list.performItemClick(null, 1, 1);
		// Row 1 is "hi A"; choice 2 copies its text to the clipboard and shows a toast.
		pick(2);
		assertEquals("hi A", ((ClipboardManager) talk.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 0, 0);
		// Row 0 is "hi B"; choice 1 deletes it, leaving one message both on screen and on the
		// server.
		pick(1);
		assertShows(list, "hi A");
		assertEquals(1, new Weibo("msgA4", "pw").getDialogsDetail(a[0], new JSONObject().put("user_id", b[1]).toString()).length());
	}

	@Test
	public void choosingARecipientOpensTheComposerOnAPrivateMessage() throws Exception {
		String[] a = user("msgA5"), b = user("msgB5"), c = user("msgC5");
		// B and C follow A; the chooser lists them with C first and filters by the typed text.
		new Weibo("msgB5", "pw").createFriendShips(b[0], new JSONObject().put("user_id", a[1]).toString());
		new Weibo("msgC5", "pw").createFriendShips(c[0], new JSONObject().put("user_id", a[1]).toString());
		UserWeiboActivity tab = messagesTab(AppTestSupport.login("msgA5", "pw"));
		tab.findViewById(R.id.titlemessage).performClick();
		Activity choose = chooser(tab);
		ListView list = (ListView) choose.findViewById(R.id.list);
		assertShows(list, "msgC5", "msgB5");
		((EditText) choose.findViewById(R.id.name_input)).setText("B5");
		assertShows(list, "msgB5");
		list.performItemClick(null, 0, 0);
		// Tapping a listed user composes type 3 to that user's platform id and finishes the
		// chooser.
		assertEquals(SEND + "3&name=msgB5&wid=" + b[1] + "&content=&user_id=", sent(choose));
		assertTrue(choose.isFinishing());

		choose = chooser(tab);
		choose.findViewById(R.id.btn_comfir).performClick();
		// Confirming with an empty name only shows a toast and opens nothing.
		assertEquals("请选择或输入联系人昵称", ShadowToast.getTextOfLatestToast());
		((EditText) choose.findViewById(R.id.name_input)).setText("someone");
		choose.findViewById(R.id.btn_comfir).performClick();
		// A typed name not in the list composes type 9 and puts the name itself in wid.
		assertEquals(SEND + "9&name=someone&wid=someone&content=&user_id=", sent(choose));
		assertTrue(choose.isFinishing());
	}

	private static Activity chooser(UserWeiboActivity tab) {
		// In the conversations list the header's right button opens the recipient chooser, so
		// callers click titlemessage first.
		tab.findViewById(R.id.header).findViewById(R.id.btn_right).performClick();
		return AppTestSupport.follow(tab);
	}

	private static UserWeiboActivity messagesTab(WBlogTabActivity tabs) {
		// Tab 1 holds the messages screen; the cast fails if another screen sits there.
		tabs.getTabHost().setCurrentTab(1);
		return (UserWeiboActivity) AppTestSupport.currentTab(tabs);
	}

	/** Registers the user with one Sina account; answers its aid and platform user id. */
	private static String[] user(String name) throws Exception {
		AppTestSupport.register(name, "pw", 1);
		JSONObject acc = AppTestSupport.account(name, "pw", 1);
		return new String[] { acc.getString("id"), acc.getString("user_id") };
	}

	private static String newest(String name, String[] acc) throws Exception {
		// Id of the first entry in the "data" array of the user's timeline.
		return ((JSONObject) new Weibo(name, "pw").getUserTimeline(acc[0], "{}", "")).getJSONArray("data").getJSONObject(0).getString("id");
	}

	private static void message(String from, String[] acc, String[] to, String text) throws Exception {
		// Sends from the sender's account (acc[0]) to the recipient's platform user id (to[1]).
		new Weibo(from, "pw").privateMsgWeibo(acc[0], new JSONObject().put("user_id", to[1]).put("content", text).toString());
	}

	/** The address of the screen the activity opened last. */
	private static String sent(Activity from) {
		// getNextStartedActivity takes the intent out of the shadow's queue, so each call answers
		// the next one not yet read.
		return shadowOf(from).getNextStartedActivity().getDataString();
	}

	/** Chooses the item of the dialog shown last. */
	private static void pick(int which) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	private static void assertShows(ListView list, String... rows) {
		// The wait's result is ignored so that, on timeout, the assertEquals below fails with both
		// lists in its message; no rows means an empty list is expected.
		AppTestSupport.await(() -> texts(list).equals(List.of(rows)));
		assertEquals(List.of(rows), texts(list));
	}

	/** The text (a user's name) of each row the list shows, its footer left out. */
	private static List<String> texts(ListView list) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			// Rows wrapped in ListItem are unwrapped; rows of any other type, such as the footer,
			// add nothing.
			row = row instanceof ListItem ? ((ListItem) row).getItemData() : row;
			if (row instanceof WbtoStatus)
				r.add(((WbtoStatus) row).text);
			else if (row instanceof WbtoDirectMessage)
				r.add(((WbtoDirectMessage) row).text);
			else if (row instanceof WbtoUser)
				r.add(((WbtoUser) row).screenName);
		}
		return r;
	}
}
