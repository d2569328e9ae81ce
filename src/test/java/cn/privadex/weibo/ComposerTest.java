/*
 * Exercises the status composer, BlogInputActivity, as the app's own screens open it. It covers
 * new and scheduled statuses, pictures from the camera or gallery, comments, reposts, replies and
 * private messages, inserted topics, faces, friends and places, and the checks that refuse bad
 * input. Each test logs in a new user bound on the given platforms and reaches the composer from
 * the home button, a status's detail screen or the messages tab. It then reads what the server
 * stored through the Weibo client. DeviceMedia answers as the media store, so the camera and
 * gallery screens have a file address and a picture row. Screens the composer opens, such as the
 * photo viewer or the @ list, finish on their own; back() passes their result to the composer.
 */
package cn.privadex.weibo;

import static cn.privadex.weibo.AppTestSupport.await;
import static cn.privadex.weibo.AppTestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bravelio.Weibo;
import bravelio.http.ImageItem;
import cn.privadex.weibo.entity.WbtoStatus;
import cn.privadex.weibo.service.ListAsyncTask;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.BlogInputActivity;
import cn.privadex.weibo.ui.HomeActivity;
import cn.privadex.weibo.ui.WBlogPhotoViewActivity;
import cn.privadex.weibo.ui.WBlogTabActivity;
import cn.privadex.weibo.ui.WblogDetailActivity;

/** The composer as the app opens it, against the API stand-in; after log-in the first bound account is current. */
@RunWith(RobolectricTestRunner.class)
public class ComposerTest {
	/** The device's media store as the camera screen uses it: a scanned file's address, an added picture. */
	public static class DeviceMedia extends ContentProvider {
		/** The gallery's picture, when the media store answers for it. */
		static File picked;

		/**
		 * Whatever method is asked, the answer carries path as a file: Uri under EXTRA_STREAM.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return b;
		}

		public Uri insert(Uri uri, ContentValues v) {
			// Every insert gets row 1 of the given table. deviceMedia registers an output stream
			// for exactly that images row, so a picture written there goes somewhere.
			return ContentUris.withAppendedId(uri, 1);
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// With no picked file the gallery Uri resolves to nothing. Otherwise the single row's
			// id 7 matches the content Uri that photo() hands back, and its DATA column gives the
			// file's path.
			if (picked == null)
				return null;
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_display_name", MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { 7, picked.getName(), picked.getPath() });
			return c;
		}

		public String getType(Uri u) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private static HomeActivity home(String user, int... pids) throws Exception {
		// Both steps go through the real client and login screen, so the first bound account
		// becomes current.
		AppTestSupport.register(user, "pw", pids);
		return (HomeActivity) AppTestSupport.currentTab(AppTestSupport.login(user, "pw"));
	}

	private static BlogInputActivity write(HomeActivity home) {
		// The home tab's left button opens the composer.
		home.findViewById(R.id.btn_left).performClick();
		return open(home);
	}

	/** Launches what the screen started, routed by the manifest. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Activity from) {
		return (T) AppTestSupport.follow(from);
	}

	/** The status seeded after log-in, from the home tab pulled down. */
	private static WblogDetailActivity detail(String user, Callable<?> seed, int... pids) throws Exception {
		HomeActivity home = home(user, pids);
		// The seed runs after log-in, so it can use the current account in StaticInfo.cur_aid.
		seed.call();
		// Refreshes the home list so that the seeded status is loaded.
		home.onUpdate();
		return open(pick(home, 0));
	}

	private static Activity pick(Activity screen, int row) {
		ListView list = screen.findViewById(R.id.list);
		assertTrue(await(() -> list.getCount() > 1));
		// A real row view is passed so the click handler sees the row's contents.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return screen;
	}

	private static TextView view(Activity a, int id) {
		return a.findViewById(id);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling lets the click's dialogs and posted work settle before the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void send(BlogInputActivity c, String text) {
		// append keeps any text already in the box, such as a repost's quote or inserted tokens.
		view(c, R.id.et_content).append(text);
		c.findViewById(R.id.btnSend).performClick();
		// The composer finishes only after the send succeeds, so waiting on isFinishing also waits
		// for the network call.
		assertTrue(await(c::isFinishing));
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
	}

	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JSONArray posts(String user) throws Exception {
		// The user's own timeline, newest first: index 0 is the latest post.
		return ((JSONObject) new Weibo(user, "pw").getUserTimeline("0", "{}", "")).getJSONArray("data");
	}

	private static JSONObject post(String user, int i) throws Exception {
		return posts(user).getJSONObject(i);
	}

	private static String comment(String user, int i) throws Exception {
		// Reads the comments of the user's i-th post and returns the text of the first one in the
		// list.
		Object all = new Weibo(user, "pw").getStatuComments("0", "{\"id\":\"" + post(user, i).getString("id") + "\"}");
		return ((JSONObject) all).getJSONArray("data").getJSONObject(0).getString("text");
	}

	private static ListView selector(BlogInputActivity c) {
		c.findViewById(R.id.btnPlatForm).performClick();
		ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lvAccountList);
		// The popup's rows are filled in the background, so the test waits for them before
		// clicking a checkbox.
		assertTrue(await(() -> list.getChildCount() > 0));
		return list;
	}

	/** The picture button, the chooser's item (-1: a picture is attached) and the camera's or gallery's JPEG (none at width 0). */
	private static Activity photo(BlogInputActivity c, int item, int w, int h) throws Exception {
		c.findViewById(R.id.btnCamera).performClick();
		if (item >= 0)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Activity p = open(c);
		if (item >= 0) {
			Intent asked = shadowOf(p).getNextStartedActivity();
			Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The camera writes to the file the viewer named in EXTRA_OUTPUT. A gallery pick is a
			// file in the viewer's cache folder.
			File f = item == 0 ? new File(out.getPath()) : new File(p.getCacheDir(), "g.jpg");
			if (w > 0)
				ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
			// When DeviceMedia.picked is set, the gallery answers with the media store's row 7, so
			// the viewer has to resolve the picture through DeviceMedia.query.
			Uri picked = DeviceMedia.picked == null ? Uri.fromFile(f) : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7);
			// A camera result carries no data, because the picture is already at EXTRA_OUTPUT; a
			// gallery result carries the picked Uri.
			shadowOf(p).receiveResult(asked, Activity.RESULT_OK, item == 0 ? null : new Intent().setData(picked));
			shadowOf(Looper.getMainLooper()).idle();
		}
		return p;
	}

	private static void deviceMedia() {
		// Installs DeviceMedia under the media store's authority, so any ContentResolver call for
		// that authority reaches it.
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), new ByteArrayOutputStream());
	}

	/** The photo or @ screen's answer to the composer. */
	private static void back(BlogInputActivity c, Activity p) {
		// The photo or @ screen must already have finished itself; only its result is then
		// delivered.
		assertTrue(p.isFinishing());
		shadowOf(c).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	@Test
	public void newStatusGoesToTheTickedAccountsOrWithNoneTickedToAll() throws Exception {
		HomeActivity home = home("cmp1", 1, 5);
		BlogInputActivity c = write(home);
		view(c, R.id.et_content).setText("你好 world");
		// Ticks row 1's checkbox, the platform-1 account, so only that account gets the status.
		selector(c).getChildAt(1).findViewById(R.id.cb_sel).performClick();
		send(c, "");
		assertEquals(1, posts("cmp1").length());
		assertEquals("你好 world", post("cmp1", 0).getString("text"));
		// The single post went to platform 1 only.
		assertEquals(1, post("cmp1", 0).getInt("pid"));
		c = write(home);
		((View) selector(c).getParent()).findViewById(R.id.btn_cancelAll).performClick();
		send(c, "全部");
		// 3 posts: the first to platform 1, plus one on each of platforms 1 and 5.
		assertEquals(3, posts("cmp1").length());
	}

	@Test
	public void scheduledStatusWaitsForItsTime() throws Exception {
		BlogInputActivity c = write(home("cmp2", 1));
		click(c, R.id.btnClock);
		click(c, R.id.but_date);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2099, 0, 2);
		ok();
		click(c, R.id.but_time);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 5);
		ok();
		// The time shows the minute in two digits and the hour without padding.
		assertEquals("2099-1-2 9:05", view(c, R.id.but_date).getText() + " " + view(c, R.id.but_time).getText());
		click(c, R.id.butComfir);
		send(c, "定时");
		// The post is scheduled far ahead, so nothing has been posted yet.
		assertEquals(0, posts("cmp2").length());
	}

	@Test
	public void photoTakenRotatedPreviewedDeletedThenPickedAndSent() throws Exception {
		deviceMedia();
		BlogInputActivity c = write(home("cmp3", 1));
		Activity p = photo(c, 0, 40, 20);
		// Rotating the 40×20 shot a quarter turn swaps its sides, so the thumbnail is 40 high.
		click(p, R.id.rotate_left);
		click(p, R.id.btnRight);
		back(c, p);
		ImageView thumbnail = c.findViewById(R.id.sendPic);
		assertEquals(40, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight());
		// Item -1: with a picture attached, the button opens the viewer straight away, with no
		// chooser.
		p = photo(c, -1, 0, 0);
		click(p, R.id.btnDel);
		ok();
		back(c, p);
		// Deleting the attached picture leaves the thumbnail with no bitmap.
		assertNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
		p = photo(c, 1, 30, 10);
		click(p, R.id.btnRight);
		back(c, p);
		send(c, "照片");
		byte[] sent = new Weibo("cmp3", "pw").getImage(post("cmp3", 0).getString("original_pic"));
		// An unrotated 30-pixel-wide gallery picture is sent at its own width.
		assertEquals(30, ImageIO.read(new ByteArrayInputStream(sent)).getWidth());
	}

	@Test
	public void noShotLeavesNothingToRotateAndAShotSurvivesTheViewerMadeAgain() throws Exception {
		deviceMedia();
		// a device decodes no picture from the empty file that the camera got
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		BlogInputActivity c = write(home("cmp12", 1));
		// The camera returns but nothing is written at width 0; rotating and confirming such an
		// empty shot must not fail.
		Activity p = photo(c, 0, 0, 0);
		click(p, R.id.rotate_left);
		click(p, R.id.btnRight);
		back(c, p);
		c.findViewById(R.id.btnCamera).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Built through a controller so the same viewer can be recreated below.
		ActivityController<WBlogPhotoViewActivity> viewer = Robolectric.buildActivity(WBlogPhotoViewActivity.class, shadowOf(c).getNextStartedActivity()).setup();
		// The file address the viewer passed to the camera it started.
		Uri out = shadowOf(viewer.get()).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		// the camera is open when the viewer is made again (the screen turned, or its process ended)
		p = viewer.recreate().get();
		// The recreated viewer does not start the camera again.
		assertNull(shadowOf(p).getNextStartedActivity());
		// The camera's answer arrives at the new viewer instance, which has to know the file
		// address from before.
		shadowOf(p).callOnActivityResult(WBlogPhotoViewActivity.CAMERA, Activity.RESULT_OK, null);
		click(p, R.id.btnRight);
		back(c, p);
		// The 40×20 shot was not rotated, so the thumbnail is 20 high.
		assertEquals(20, ((BitmapDrawable) ((ImageView) c.findViewById(R.id.sendPic)).getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void commentWithARepostAndCommentPostedAsAStatus() throws Exception {
		WblogDetailActivity d = detail("cmp4", () -> new Weibo("cmp4", "pw").updateStatus("原文", "0"), 1);
		click(d, R.id.tvComment);
		BlogInputActivity c = open(d);
		// Ticks the option that also reposts the status along with the comment.
		click(c, R.id.ll_operation_thesame);
		send(c, "说得好");
		// The comment is on post 1, the original, because post 0 is the newer repost.
		assertEquals("说得好", comment("cmp4", 1));
		assertEquals("原文", post("cmp4", 0).getJSONObject("retweeted_status").getString("text"));
	}

	@Test
	public void repostOnThePlatformPostedElsewhereAndRepostAsAStatusWithThePicture() throws Exception {
		ImageItem pic = new ImageItem("a.jpg", new byte[] { 1 });
		String a = new String(new char[200]).replace('\0', 'a');
		// The upload's text is passed percent-encoded, and the assertions expect it back as 图
		// followed by 100 letters.
		WblogDetailActivity d = detail("cmp5", () -> new Weibo("cmp5", "pw").upload("%E5%9B%BE" + a.substring(100), pic, null, StaticInfo.cur_aid, 0, 0, 0), 1, 5);
		click(d, R.id.tvForward);
		BlogInputActivity c = open(d);
		// Ticks row 1's account so the repost is also posted on that other platform as a status.
		selector(c).getChildAt(1).findViewById(R.id.cb_sel).performClick();
		// a holds 200 letters. The status keeps 168 of them after 转: "@cmp5:" weighs 3, 图 1, the
		// 100 quoted letters 50, "//" 1, 转 1 and the 168 letters 84, which makes 140 in all.
		send(c, "转" + a);
		// cut at 140 in weight, a Latin letter weighing half a Chinese one
		assertEquals("@cmp5:图" + a.substring(100) + "//转" + a.substring(32), post("cmp5", 0).getString("text"));
		// Post 1 is the repost on the status's own platform, with the picture's status as its
		// retweeted original.
		assertEquals("图" + a.substring(100), post("cmp5", 1).getJSONObject("retweeted_status").getString("text"));
	}

	@Test
	public void commentAndRepostPostedAsStatusesOnAPlatformWithoutThem() throws Exception {
		ImageItem pic = new ImageItem("a.jpg", new byte[] { 1 });
		// Platform 3 is one where comments and reposts are sent as statuses.
		WblogDetailActivity d = detail("cmp11", () -> new Weibo("cmp11", "pw").upload("%E5%9B%BE", pic, null, StaticInfo.cur_aid, 0, 0, 0), 3);
		WbtoStatus s = (WbtoStatus) d.getIntent().getSerializableExtra("WBTO_STATUS");
		click(d, R.id.tvComment);
		send(open(d), "好");
		click(d, R.id.tvForward);
		send(open(d), "转");
		// The repost posted as a status carries the original's picture.
		assertEquals(s.originalPic, post("cmp11", 0).getString("original_pic"));
		HomeActivity home = (HomeActivity) AppTestSupport.currentTab(WBlogTabActivity.getTab());
		home.onUpdate();
		// Newest first: the repost, then the comment, each as a status quoting @cmp11, then the
		// original.
		assertTrue(await(() -> TabsTest.texts(home).equals(Arrays.asList("@cmp11  转", "@cmp11  好", "图"))));
	}

	@Test
	public void replyToAComment() throws Exception {
		WblogDetailActivity d = detail("cmp6", () -> new Weibo("cmp6", "pw").updateStatus("原文", "0"), 1);
		// Seeds one comment on the post, for the reply to answer.
		new Weibo("cmp6", "pw").commentWeibo("0", "{\"id\":\"" + post("cmp6", 0).getString("id") + "\",\"content\":\"一楼\"}");
		click(d, R.id.tweet_comment);
		Activity list = pick(open(d), 0);
		// Item 0 of the comment's dialog opens a reply to it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		BlogInputActivity c = open(list);
		send(c, "二楼");
		// The reply is now the first comment listed for the post.
		assertEquals("二楼", comment("cmp6", 0));
	}

	@Test
	public void privateMessageToAFollowerPickedOrNamed() throws Exception {
		AppTestSupport.register("cmp7b", "pw", 1);
		home("cmp7", 1);
		// cmp7b follows cmp7, so cmp7b appears among cmp7's followers to pick.
		new Weibo("cmp7b", "pw").createFriendShips("0", "{\"user_id\":\"cmp7\"}");
		WBlogTabActivity.getTab().getTabHost().setCurrentTab(1);
		Activity messages = AppTestSupport.currentTab(WBlogTabActivity.getTab());
		// The loop runs twice: type 3 picks the follower from the list, and type 9 types the name.
		for (int type = 3; type <= 9; type += 6) {
			click(messages, R.id.btn_right);
			Activity users = follow(messages);
			if (type == 3) {
				pick(users, 0);
			} else {
				view(users, R.id.name_input).setText("cmp7b");
				click(users, R.id.btn_comfir);
			}
			BlogInputActivity c = open(users);
			assertEquals("发私信：cmp7b", view(c, R.id.txtTitle).getText().toString());
			send(c, "私信" + type);
		}
		JSONArray got = (JSONArray) new Weibo("cmp7b", "pw").getDirectMessages("0", "{}");
		assertEquals("私信9", got.getJSONObject(0).getString("text"));
		// Messages come newest first, so the second one sent is listed first.
		assertEquals("私信3", got.getJSONObject(1).getString("text"));
	}

	@Test
	public void topicFaceChosenFriendAndPlaceAreInserted() throws Exception {
		AppTestSupport.register("cmp8b", "pw", 1);
		AppTestSupport.register("cmp8", "pw", 1);
		new Weibo("cmp8", "pw").createFriendShips("0", "{\"user_id\":\"cmp8b\"}");
		BlogInputActivity c = write(home("cmp8"));
		click(c, R.id.btnTopic);
		EditText in = c.findViewById(R.id.et_content);
		// The topic button inserts a selected placeholder between # signs, and typing over the
		// selection replaces only the placeholder.
		in.getText().replace(in.getSelectionStart(), in.getSelectionEnd(), "周末");
		in.setSelection(in.length());
		click(c, R.id.btnFace);
		AdapterView<?> faces = c.findViewById(R.id.gidView);
		assertTrue(await(() -> faces.getCount() > 0));
		// Face 0 is inserted as the bracketed name that the final text shows.
		faces.performItemClick(null, 0, 0);
		click(c, R.id.btnAt);
		Activity at = follow(c);
		// The @ list shows its three rows before filtering.
		assertTrue(await(() -> ((ListView) at.findViewById(R.id.list)).getCount() == 3));
		ListView friends = at.findViewById(R.id.list);
		view(at, R.id.name_input).setText("cmp");
		shadowOf(Looper.getMainLooper()).idle();
		// The verified official account's row, bound again to the friend, who is not verified.
		assertEquals(View.GONE, friends.getChildAt(0).findViewById(R.id.Verityicon).getVisibility());
		view(at, R.id.name_input).setText("8b");
		// Filtering by 8b leaves 2 rows; row 0 is picked and confirmed.
		assertEquals(2, friends.getCount());
		click(pick(at, 0), R.id.btn_comfir);
		back(c, at);
		click(c, R.id.btnLocation);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		// The simulated fix reaches the app through the location listener, and the place is
		// appended with six decimals.
		shadowOf(c.getSystemService(LocationManager.class)).simulateLocation(fix);
		assertTrue(await(() -> in.getText().toString().endsWith(",116.400000")));
		send(c, "");
		// The tokens appear in the order they were inserted, each at the cursor, which is kept at
		// the end of the text.
		assertEquals("#周末#[微笑]@cmp8b 我在这里:\n http://maps.google.com/maps?q=39.900000,116.400000", post("cmp8", 0).getString("text"));
	}

	@Test
	public void anEmptyOrTooLongATextAndABadDateOrTimeAreRefused() throws Exception {
		BlogInputActivity c = write(home("cmp9", 1));
		c.findViewById(R.id.btnSend).performClick();
		assertTrue(await(() -> "内容不能为空".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(c.isFinishing());
		view(c, R.id.et_content).setText(new String(new char[150]).replace('\0', '字'));
		// 150 Chinese characters against a limit of 140 leave -10.
		assertEquals("-10", view(c, R.id.txtRemainCount).getText().toString());
		Dialog before = ShadowDialog.getLatestDialog();
		click(c, R.id.btnSend);
		assertFalse(c.isFinishing());
		// An over-long text opens no dialog and does not send.
		assertSame(before, ShadowDialog.getLatestDialog());
		click(c, R.id.btnClock);
		view(c, R.id.but_date).setText("明天");
		view(c, R.id.but_time).setText("晚上");
		click(c, R.id.butComfir);
		// Each field is checked on its own, so both toasts are shown.
		assertTrue(ShadowToast.showedToast("日期格式不正确"));
		assertTrue(ShadowToast.showedToast("时间格式不正确"));
	}

	@Test
	public void pastedTextOverTwiceTheLimitLeavesTheRestAndATopicOrGivenTextPutInSelectsItsOwn() throws Exception {
		BlogInputActivity c = write(home("cmp12", 1));
		EditText in = c.findViewById(R.id.et_content);
		in.setText("开头 #旧# 结尾");
		in.getText().insert(2, new String(new char[300]).replace('\0', '字'));
		// The 300-character paste is refused as a whole, and the text stays as it was.
		assertEquals("开头 #旧# 结尾", in.getText().toString());
		// 133 is 140 less 7: five Chinese characters weigh 1 each, and the two spaces and two #
		// signs weigh half each.
		assertEquals("133", view(c, R.id.txtRemainCount).getText().toString());
		click(c, R.id.btnTopic);
		// The topic button selects its placeholder, even though the text already has a topic.
		assertEquals("请插入话题名称", in.getText().subSequence(in.getSelectionStart(), in.getSelectionEnd()).toString());
		Intent given = new Intent(Intent.ACTION_VIEW, Uri.parse("weibo://app.example/send?msgType=10")).putExtra("content", "分享");
		// Text given by the intent is placed with the cursor after it: 分享 is 2 characters long.
		assertEquals(2, ((EditText) AppTestSupport.launch(BlogInputActivity.class, given).findViewById(R.id.et_content)).getSelectionStart());
	}

	@Test
	public void faceListThatFailedToLoadLoadsAtTheNextTap() throws Exception {
		BlogInputActivity c = write(home("cmp13", 1));
		String api = System.getProperty("wbto.api");
		// Points the client at an address that fails, so the face list cannot load.
		System.setProperty("wbto.api", api + "down/");
		try {
			click(c, R.id.btnFace);
			assertTrue(await(() -> c.getString(R.string.str_no_image).equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			// Restores the address even if the assertion fails, so later tests still reach the
			// server.
			System.setProperty("wbto.api", api);
		}
		click(c, R.id.btnFace);
		AdapterView<?> faces = c.findViewById(R.id.gidView);
		// The failed load is not kept, so the next tap loads the faces.
		assertTrue(await(() -> faces.getCount() > 0));
	}

	@Test
	public void placeAskedWithNoFixFails() throws Exception {
		BlogInputActivity c = write(home("cmp14", 1));
		// Runs task 40 directly with no parameters and no location fix simulated, and waits up to
		// 40 seconds for its result.
		Result r = new ListAsyncTask(c).execute(new Task(40, new HashMap<String, String>())).get(40, TimeUnit.SECONDS);
		// The result is the error answer that starts with retcode 999.
		assertTrue(String.valueOf(r.getObject()).startsWith("{'retcode':999"));
	}

	@Test
	public void largePicturePickedFromTheMediaStoreIsSentAtHalfSize() throws Exception {
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		BlogInputActivity c = write(home("cmp15", 1));
		// With picked set, the gallery Uri points at DeviceMedia's row, and the viewer finds this
		// file through it.
		DeviceMedia.picked = new File(c.getCacheDir(), "g.jpg");
		try {
			Activity p = photo(c, 1, 2400, 2000);
			click(p, R.id.btnRight);
			back(c, p);
		} finally {
			// Cleared in finally so that in later tests DeviceMedia.query returns null again.
			DeviceMedia.picked = null;
		}
		send(c, "大图");
		byte[] sent = new Weibo("cmp15", "pw").getImage(post("cmp15", 0).getString("original_pic"));
		// The 2400-pixel-wide picture is sent at half its width, 1200 pixels.
		assertEquals(1200, ImageIO.read(new ByteArrayInputStream(sent)).getWidth());
	}

	@Test
	public void composerClosesWhenNoAccountIsBound() throws Exception {
		BlogInputActivity c = write(home("cmp10"));
		// With no account bound, the composer closes at once and shows a toast saying so.
		assertTrue(c.isFinishing());
		assertEquals("是否已添加微博帐号？已添加请重新登录,未添加请先添加微博帐号", ShadowToast.getTextOfLatestToast());
	}
}
