/*
 * Drives the reading screens against the test API server: a status's detail, its comments, one
 * user's statuses, favourites, and the picture and GIF viewers. Each test registers a user and
 * logs in, then seeds statuses, comments or favourites through the bravelio Weibo client. It
 * reaches a screen by refreshing Home or picking a row of the Me tab. The helpers chain this path:
 * login seeds after logging in, home refreshes and waits for rows, open clicks a row and follows
 * the started activity, and until turns each wait into an assertion. The hold and letGo pair parks
 * AsyncTasks in the shared held list to stage slow loads.
 */
package cn.privadex.weibo;

import static cn.privadex.weibo.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import bravelio.Weibo;
import bravelio.http.ImageItem;
import cn.privadex.weibo.component.MapView;
import cn.privadex.weibo.component.PullDownView.UpdateHandle;
import cn.privadex.weibo.entity.WbtoStatus;
import cn.privadex.weibo.ui.*;
import cn.privadex.weibo.ui.adapter.ListItem;

/** Reading: a status's detail, its comments, one user's statuses, favourites, the picture and GIF viewers. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	/**
	 * With invalid image data disallowed, Robolectric's BitmapFactory returns null for bytes it
	 * cannot decode instead of a made-up bitmap, so a view gets a picture only when real image
	 * bytes arrived.
	 */
	@Before
	public void likeADevice() {
		// a device decodes no picture from a missing file
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	static Weibo api(String user) {
		// Every account here is registered with password "pw", so a client can act as any test
		// user by name alone.
		return new Weibo(user, "pw");
	}

	static String aid(String user) throws Exception {
		// Takes the user's account for pid 1 and returns its id, used as the aid argument of the
		// client calls.
		return account(user, "pw", 1).getString("id");
	}

	static JSONArray statuses(String user) throws Exception {
		// Reads the data array of the user's timeline with an empty JSON query; id() and the tests
		// take element 0 as the newest status.
		return ((JSONObject) api(user).getUserTimeline(aid(user), "{}", null)).getJSONArray("data");
	}

	static String post(String user, String text, byte[] pic) throws Exception {
		// Without a picture the status goes through updateStatus; with one, upload gets the
		// URL-encoded text and the bytes as part "pic". Then the newest timeline entry's id is
		// returned, which is the new status as long as nothing posts in between.
		if (pic == null)
			api(user).updateStatus(text, aid(user));
		else
			api(user).upload(URLEncoder.encode(text, "UTF-8"), new ImageItem("pic", pic), null, aid(user), 0, 0, 0);
		return id(user);
	}

	static String id(String user) throws Exception {
		return statuses(user).getJSONObject(0).getString("id");
	}

	static String about(String id, String content) throws Exception {
		// org.json's put with a null value removes the key, so about(id, null) yields only the id,
		// the form createFavorite and destroyWeibo get here.
		return new JSONObject().put("id", id).put("content", content).toString();
	}

	static byte[] img(String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A black 40x20 RGB image in "png" or "gif"; the viewer test checks these 40x20 dimensions
		// after decoding.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	/** Registers a Sina user and logs in (Home still empty), then seeds the stand-in through the client. */
	static WBlogTabActivity login(String user, Callable<?> seed) throws Exception {
		register(user, "pw", 1);
		WBlogTabActivity tabs = AppTestSupport.login(user, "pw");
		// Because seeding follows the login, the seeded data shows only after an explicit refresh,
		// which home() performs.
		seed.call();
		return tabs;
	}

	static ListView home(WBlogTabActivity tabs) {
		return list(refresh(currentTab(tabs)));
	}

	static Activity detail(String user, byte[] pic) throws Exception {
		return open(home(login(user, () -> post(user, "s", pic))), 0);
	}

	/** 0 my statuses, 1 my favourites */
	static Activity mine(WBlogTabActivity tabs, int row) {
		// Tab 2 is the MyInfo screen (see TabsTest); its user_list row 0 or 1 opens the statuses
		// or the favourites list.
		tabs.getTabHost().setCurrentTab(2);
		Activity me = currentTab(tabs);
		ListView rows = me.findViewById(R.id.user_list);
		// performItemClick returns true only once an item click listener handled the click, so the
		// click is retried until the list is wired up.
		until(() -> rows.performItemClick(null, row, 0));
		return go(me);
	}

	static Activity refresh(Activity a) {
		((UpdateHandle) a).onUpdate();
		return a;
	}

	static ListView list(Activity a) {
		ListView l = a.findViewById(R.id.list);
		// Waits for more than one entry, so a list expected to settle at a single entry would time
		// out here.
		until(() -> l.getCount() > 1);
		return l;
	}

	static int favourites(String user) throws Exception {
		return ((JSONObject) api(user).getFavorites(aid(user), "{}", null)).getJSONArray("data").length();
	}

	static String row(ListView l, int i) {
		return ((WbtoStatus) ((ListItem) l.getItemAtPosition(i)).getItemData()).text;
	}

	static Activity open(ListView l, int i) {
		l.performItemClick(null, i, 0);
		return go((Activity) l.getContext());
	}

	/** What the activity started last, resolved through the manifest as the system does. */
	static Intent next(Activity from) {
		// getNextStartedActivity consumes the intent, so a second call sees the next one or null.
		Intent next = shadowOf(from).getNextStartedActivity();
		ResolveInfo app = from.getPackageManager().resolveActivity(next, 0);
		// An implicit intent gets the manifest's matching activity written in as its component, so
		// getComponent() works; an intent nothing resolves comes back unchanged.
		return app == null ? next : next.setClassName(app.activityInfo.packageName, app.activityInfo.name);
	}

	static Activity go(Activity from) {
		return follow(from);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	static void showPic(Activity d, int id) {
		ImageView pic = d.findViewById(id);
		until(() -> pic.getDrawable() != null);
		pic.performClick();
	}

	static void until(java.util.function.BooleanSupplier condition) {
		// A timeout in await fails the test here.
		assertTrue(await(condition));
	}

	static void more(Activity d, int item) {
		// For one's own status the items are 0 SMS, 1 copy, 2 delete, as the delete test uses
		// them.
		tap(d, R.id.tvMore);
		choose(item);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void detailShowsAuthorLinkedTextOriginalTimeAndPicture() throws Exception {
		// Reposts a status that has a PNG and adds a mention, a topic and a URL, so the detail
		// shows the repost's own text and also the original with its picture.
		Activity d = open(home(login("rd1", () -> api("rd1").repostWeibo(aid("rd1"),
				about(post("rd1", "orig", img("png")), "see @rd1 #t# http://x.example/a")))), 0);
		assertEquals("rd1", text(d, R.id.tv_nick));
		assertEquals("@rd1:orig", text(d, R.id.tv_sub));
		assertTrue(text(d, R.id.tv_sub_timeline).endsWith("来自官方微博"));
		TextView main = d.findViewById(R.id.tv_main);
		// The spans are taken in text order: links[0] is the mention, which opens the user screen,
		// and links[2] is the URL.
		URLSpan[] links = ((Spanned) main.getText()).getSpans(0, main.length(), URLSpan.class);
		links[0].onClick(main);
		assertEquals(UserInfoActivity.class.getName(), next(d).getComponent().getClassName());
		assertEquals("http://x.example/a", links[2].getURL());
		showPic(d, R.id.iv_sub_img);
		assertTrue(follow(d) instanceof WblogImageViewActivity);
	}

	@Test
	public void detailButtonsOpenComposerAndCommentsAndReload() throws Exception {
		Activity d = detail("rd2", null);
		tap(d, R.id.tvForward);
		assertTrue(go(d) instanceof BlogInputActivity);
		tap(d, R.id.tvComment);
		// The comment button starts a composer whose data carries msgType=2; it is checked, not
		// followed.
		assertTrue(next(d).getDataString().contains("msgType=2"));
		api("rd2").commentWeibo(aid("rd2"), about(id("rd2"), "c"));
		tap(d, R.id.tvReload);
		// After the reload the comment count label ends with 1, from the comment added through the
		// client.
		until(() -> text(d, R.id.tweet_comment).endsWith("1"));
		tap(d, R.id.tweet_comment);
		assertTrue(go(d) instanceof CommentAcitvity);
	}

	@Test
	public void moreSendsCopiesAndDeletesOwnStatusFromOpenListsNotAnothers() throws Exception {
		// rd3 follows rd3b, rd3b posts first and rd3 last, so Home has "mine" at row 0 and "other"
		// at row 1.
		WBlogTabActivity tabs = login("rd3", () -> {
			register("rd3b", "pw", 1);
			api("rd3").createFriendShips(aid("rd3"), new JSONObject().put("user_id", "rd3b").toString());
			post("rd3b", "other", null);
			return post("rd3", "mine", null);
		});
		// Both lists are loaded before the delete, so the test sees the deletion reach lists
		// already open.
		ListView home = home(tabs), mine = list(mine(tabs, 0));
		tap(open(home, 1), R.id.tvMore);
		// Another user's status offers two choices, fewer than the three on one's own.
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		Activity d = open(mine, 0);
		more(d, 0);
		assertEquals("@rd3:mine", next(d).getStringExtra("sms_body"));
		more(d, 1);
		assertEquals("@rd3:mine", ((ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		more(d, 2);
		until(d::isFinishing);
		assertEquals("删除成功", toast());
		// Home drops the deleted row so "other" moves up, the statuses list empties, and the
		// server holds nothing.
		assertEquals("other", row(home, 0));
		assertEquals(0, mine.getCount());
		assertEquals(0, statuses("rd3").length());
	}

	@Test
	public void commentsRefreshPageAndOfferReplyAndCommenter() throws Exception {
		Activity d = detail("rd4", null);
		String id = id("rd4");
		for (int i = 0; i < 21; i++)
			api("rd4").commentWeibo(aid("rd4"), about(id, "c" + i));
		tap(d, R.id.tweet_comment);
		Activity c = go(d);
		ListView l = c.findViewById(R.id.list);
		// The first load shows 20 comments, c20 down to c1, plus one more entry at position 20,
		// which makes 21.
		until(() -> l.getCount() == 21 && row(l, 0).equals("c20"));
		offline(true);
		refresh(c);
		// String.valueOf keeps a missing toast from throwing while the offline refresh fails.
		until(() -> String.valueOf(toast()).startsWith("获取数据失败"));
		offline(false);
		// Clicking the entry at position 20 fetches the next page, so c0 lands at 20 and the count
		// reaches 22.
		l.performItemClick(null, 20, 0);
		until(() -> l.getCount() == 22 && row(l, 20).equals("c0"));
		api("rd4").commentWeibo(aid("rd4"), about(id, "new"));
		refresh(c);
		until(() -> row(l, 0).equals("new"));
		l.performItemClick(null, 0, 0);
		choose(0);
		// Choice 0 starts a reply whose data carries msgType 5, the status id and a comment id;
		// choice 1 opens the commenter.
		assertTrue(next(c).getDataString().contains("msgType=5&content=&wid=" + id + "&cid="));
		l.performItemClick(null, 0, 0);
		choose(1);
		assertEquals(UserInfoActivity.class.getName(), next(c).getComponent().getClassName());
	}

	@Test
	public void userStatusesRefreshPageAndOpen() throws Exception {
		WBlogTabActivity tabs = login("rd5", () -> {
			for (int i = 0; i < 22; i++)
				post("rd5", "s" + i, null);
			return null;
		});
		Activity a = mine(tabs, 0);
		ListView l = list(a);
		// The first page holds s21 down to s2 plus an entry at 20. Clicking that entry loads s1
		// and s0, so s0 sits at 21 and the count is 23.
		l.performItemClick(null, 20, 0);
		until(() -> l.getCount() == 23 && row(l, 21).equals("s0"));
		post("rd5", "new", null);
		refresh(a);
		until(() -> row(l, 0).equals("new"));
		assertEquals("new", text(open(l, 0), R.id.tv_main));
	}

	@Test
	public void favouritesRefreshPageIgnoreBusyFooterAndOpen() throws Exception {
		WBlogTabActivity tabs = login("rd6", () -> {
			for (int i = 0; i < 23; i++)
				api("rd6").createFavorite(about(post("rd6", "f" + i, null), null), aid("rd6"));
			return null;
		});
		Activity a = mine(tabs, 1);
		ListView l = list(a);
		l.performItemClick(null, 20, 0);
		// The second click lands while the first page load is running and must add nothing: 23
		// rows plus one entry give exactly 24.
		l.performItemClick(null, 20, 0);
		until(() -> l.getCount() == 24 && row(l, 22).equals("f0"));
		api("rd6").createFavorite(about(post("rd6", "new", null), null), aid("rd6"));
		refresh(a);
		until(() -> row(l, 0).equals("new"));
		Activity d = open(l, 0);
		// This is the label favouriteToggles... reaches after favouriting, so the row opened a
		// favourited status.
		assertEquals("取消收藏", text(d, R.id.tvFav));
	}

	static String shown(Activity viewer) throws Exception {
		// Reads MapView's private bitmap by reflection from iv_view's first child and reports it
		// as "WxH", or "" when none is set.
		Field f = MapView.class.getDeclaredField("bitmap");
		f.setAccessible(true);
		Bitmap b = (Bitmap) f.get(((ViewGroup) viewer.findViewById(R.id.iv_view)).getChildAt(0));
		return b == null ? "" : b.getWidth() + "x" + b.getHeight();
	}

	/**
	 * This list is shared by the whole class; letGo empties it so that a held task never runs
	 * twice.
	 */
	static final List<Runnable> held = new ArrayList<>();

	/** Holds the AsyncTasks started from now on, as a slow network would, until let go. */
	static void hold() {
		// From here on AsyncTask runnables go into the list instead of running.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	static void letGo() {
		// The default executor is restored before the release, so tasks started afterwards run at
		// once.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		held.clear();
	}

	static File saved() {
		// listFiles order is unspecified, so the GIF test deletes the first save before making
		// another; a missing folder makes listFiles return null.
		return new File(Environment.getExternalStorageDirectory(), "WBTO/images").listFiles()[0];
	}

	@Test
	public void pictureViewerLoadsZoomsRotatesAndSaves() throws Exception {
		Activity d = detail("rd7", img("png"));
		showPic(d, R.id.iv_main_img);
		hold();
		// The viewer starts with its load held, so the zoom taps below act on a viewer that has no
		// picture yet.
		Activity v = follow(d);
		// before the picture has come
		tap(v, R.id.zoomIn);
		tap(v, R.id.zoomOut);
		letGo();
		until(() -> ((ViewGroup) v.findViewById(R.id.iv_view)).getChildCount() > 0);
		assertEquals("40x20", shown(v));
		tap(v, R.id.zoomIn);
		// One zoom step scales 40x20 by 1.25 to 50x25.
		assertEquals("50x25", shown(v));
		tap(v, R.id.rotate_left);
		// Rotating left reports 20x40, the original size turned rather than the zoomed 25x50.
		assertEquals("20x40", shown(v));
		// the media store a device has
		ByteArrayOutputStream media = new ByteArrayOutputStream();
		// Robolectric's content resolver writes an insert only through a registered stream; this
		// is the URI the first inserted image gets.
		shadowOf(v.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), media);
		tap(v, R.id.btnRight);
		assertEquals("图片已保存", toast());
		assertTrue(saved().length() > 0 && media.size() > 0);
	}

	@Test
	public void gifViewerTakesFileOrDownloadAndSaves() throws Exception {
		byte[] gif = img("gif");
		Activity d = detail("rd8", gif);
		showPic(d, R.id.iv_main_img);
		Activity g = follow(d);
		tap(g, R.id.btnRight);
		assertEquals("图片已保存", toast());
		// The first viewer saves at once, and the file matches the uploaded GIF byte for byte.
		assertArrayEquals(gif, Files.readAllBytes(saved().toPath()));
		saved().delete();
		hold();
		// Same intent with an empty gifPath, launched while tasks are held, so the viewer's
		// download has not run when the save is tapped.
		Activity g2 = launch(WblogGifImageActivity.class, new Intent(g.getIntent()).putExtra("gifPath", ""));
		tap(g2, R.id.btnRight);
		assertEquals("图片保存失败", toast());
		letGo();
		// The dialog closing marks the end of the released download.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		tap(g2, R.id.btnRight);
		assertArrayEquals(gif, Files.readAllBytes(saved().toPath()));
	}

	@Test
	public void favouriteTogglesAndFailureShowsServersMessage() throws Exception {
		Activity d = detail("rd9", null);
		String id = id("rd9");
		tap(d, R.id.tvFav);
		until(() -> "取消收藏".equals(text(d, R.id.tvFav)));
		assertEquals("收藏成功", toast());
		assertEquals(1, favourites("rd9"));
		tap(d, R.id.tvFav);
		until(() -> "收藏".equals(text(d, R.id.tvFav)));
		assertEquals(0, favourites("rd9"));
		// After the status is deleted on the server, the reload fails and shows the server's
		// message as the toast.
		api("rd9").destroyWeibo(aid("rd9"), about(id, null));
		tap(d, R.id.tvReload);
		until(() -> "该微博不存在或已被删除".equals(toast()));
	}
}
