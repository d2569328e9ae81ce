/*
 * Drives the account screens and the More tab end to end in Robolectric, against the API server
 * that AppTestSupport.server() starts once and shares across every test. Because that server keeps
 * its state between tests, each test registers its own username, such as acc1 or acc2. It logs in
 * through the real login screen, then clicks list rows, dialog items and buttons. Every click that
 * starts a screen is passed to follow, which launches the screen that was started. Results are
 * checked on screen and also on the server through the Weibo client. Some tests remove
 * AdapterCache entries so that a reopened screen has to load its list from the server again.
 */
package cn.privadex.weibo;

import static cn.privadex.weibo.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.*;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.*;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import bravelio.Weibo;
import cn.privadex.weibo.cache.*;
import cn.privadex.weibo.component.*;
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.entity.WbtoPath;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.ui.*;
import cn.privadex.weibo.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	@Test
	public void defaultAccountIsUsedAtTheNextLogIn() throws Exception {
		// Binds acc1 on platforms 1 and 5, so the account list has three rows: the user's own row
		// and one row for each bound account.
		register("acc1", "pw", 1, 5);
		// Entry 1 of the More tab's list opens the account manager.
		Activity accounts = open(more(login("acc1", "pw")), 1);
		// rows() builds this string: " acc1" for the user row, whose wid is 0 so no suffix is
		// added, then " acc1@1" and " acc1@5" for the two bound accounts.
		assertEquals(" acc1 acc1@1 acc1@5", rows(accounts));
		// Row 2 is the platform-5 account. Item 0 of its dialog is the choice that the next
		// assertion shows as making it the default.
		choose(accounts, 2, 0);
		assertTrue(rowText(accounts, 2, R.id.wbname).endsWith("（默认）"));
		// Logging in again must make the default account current, not the first bound one.
		login("acc1", "pw");
		assertEquals(account("acc1", "pw", 5).getString("id"), StaticInfo.cur_aid);
	}

	@Test
	public void deletedAccountLeavesTheListAndTheReloadedPaths() throws Exception {
		register("acc2", "pw", 1, 5);
		Activity home = currentTab(login("acc2", "pw"));
		// Opens the same account screen through the options menu instead of the More tab.
		Activity accounts = menu(home, R.id.account_manager);
		// Item 1 of row 2's dialog deletes the platform-5 account.
		choose(accounts, 2, 1);
		assertTrue(toast("删除成功"));
		assertEquals(" acc2 acc2@1", rows(accounts));
		// Without this removal, the reopened screen could show the cached list instead of the
		// paths reloaded from the server.
		AdapterCache.getInstance().remove("ADAPTER_CACHE_ACCOUNTS");
		Activity reloaded = menu(home, R.id.account_manager);
		// The reload runs in the background, so the test waits for the rows instead of reading
		// them at once.
		assertTrue(await(() -> " acc2 acc2@1".equals(rows(reloaded))));
	}

	@Test
	public void syncOffIsKeptAfterARestartAndHidesTheAccountFromTheComposer() throws Exception {
		register("acc3", "pw", 1, 5);
		MoreActivity more = more(login("acc3", "pw"));
		Activity accounts = open(more, 1);
		// Item 2 of row 2's dialog turns sync off for the platform-5 account.
		choose(accounts, 2, 2);
		assertTrue(toast("取消同步成功"));
		assertEquals("同步：关", rowText(accounts, 2, R.id.chText));
		// The server records the change as well: the account's ison field is now 0.
		assertEquals(0, account("acc3", "pw", 5).getInt("ison"));
		// Opens the composer from the feedback entry; its platform button shows a popup listing
		// the accounts you can post to.
		feedback(more).findViewById(R.id.btnPlatForm).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListAdapter selector = ((ListView) popup.findViewById(R.id.lvAccountList)).getAdapter();
		// Only the platform-1 account is left, because the account with sync off is not offered.
		assertEquals(1, selector.getCount());
		assertEquals(1, ((WbtoAccount) selector.getItem(0)).wid);

		// Clearing the cache and running the application's onCreate again acts like a restart, so
		// the later check reads the setting from storage, not from memory.
		AdapterCache.getInstance().remove("ADAPTER_CACHE_ACCOUNTS");
		RuntimeEnvironment.getApplication().onCreate();
		// showCacheData sends the splash screen straight on to the tab screen without the login
		// screen, which follow then launches.
		Activity splash = launch(WbtoMicroBlogActivity.class, new Intent().putExtra("showCacheData", true));
		assertEquals("同步：关", rowText(open(more((WBlogTabActivity) follow(splash)), 1), 2, R.id.chText));
	}

	@Test
	public void passwordPlatformBindsAndAFailureShowsItsMessage() throws Exception {
		// acc5 is bound on platform 1 under the username acc5 itself, so binding that same name
		// again has to be refused.
		register("acc5", "pw", 1);
		// Spinner position 0 is the platform that the later account(..., 1) lookup checks.
		Activity add = addScreen(open(more(login("acc5", "pw")), 1), 0);
		((EditText) add.findViewById(R.id.et_username)).setText("acc5");
		((EditText) add.findViewById(R.id.et_password)).setText("secret");
		add.findViewById(R.id.btnAuthorize).performClick();
		// The duplicate is refused with a toast and the add screen stays open.
		assertTrue(toast("该帐号已绑定"));
		((EditText) add.findViewById(R.id.et_username)).setText("acc5b");
		add.findViewById(R.id.btnAuthorize).performClick();
		// A new name binds, and the add screen closes itself.
		assertTrue(await(() -> add.isFinishing()));
		// account() returns the latest account on platform 1, which is now the one just bound.
		assertEquals("acc5b", account("acc5", "pw", 1).getString("username"));
	}

	@Test
	public void oauthPlatformBindsThroughItsPageAndReloadsThePaths() throws Exception {
		// No platform is bound, so after binding the list should hold just the user row and the
		// new account.
		register("acc6", "pw");
		Activity accounts = open(more(login("acc6", "pw")), 1);
		Activity add = addScreen(accounts, 2);
		add.findViewById(R.id.btnAuthorize).performClick();
		// The intent is kept so the OAuth screen's result can be delivered back to the add screen
		// later, as the system would.
		Intent started = shadowOf(add).peekNextStartedActivity();
		Activity oauth = follow(add);
		WebView wv = (WebView) oauth.findViewById(R.id.wv);
		// Robolectric's WebView only records the URL it is told to load, so the test waits for
		// that URL and fetches the page itself.
		assertTrue(await(() -> shadowOf(wv).getLastLoadedUrl() != null));
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(wv).getLastLoadedUrl()).openConnection();
		// The redirect target is read from the Location header rather than followed, so it can be
		// handed to the page's WebViewClient.
		page.setInstanceFollowRedirects(false);
		// Passing the redirect target to shouldOverrideUrlLoading acts as if the page had
		// navigated there, which lets the OAuth screen finish the binding.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, page.getHeaderField("Location"));
		assertTrue(await(() -> oauth.isFinishing()));
		// Delivers the OAuth screen's result code to the add screen, which then finishes.
		shadowOf(add).receiveResult(started, shadowOf(oauth).getResultCode(), null);
		assertTrue(add.isFinishing());
		// Resuming the account screen makes it reload, and the row for platform 8 appears. That is
		// the platform at spinner position 2 in this setup.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(accounts);
		assertEquals(" acc6 acc6@8", rows(accounts));
	}

	@Test
	public void addScreenWithoutPlatformsTakesNoTapAndTheOldOneOpensABrowserWithoutTheStockOne() throws Exception {
		register("acc7", "pw", 1);
		Activity accounts = open(more(login("acc7", "pw")), 1);
		// Keeps one path with oauth "1" from the cached list before the cache is removed, so the
		// older add screen can still be given a platform below.
		WbtoPath oauth = ((java.util.List<WbtoPath>) AdapterCache.getInstance().get("ADAPTER_CACHE_PATHS")).stream().filter(p -> "1".equals(p.oauth)).findFirst().get();
		// Removing the paths cache leaves the add screen with no platforms at all.
		AdapterCache.getInstance().remove("ADAPTER_CACHE_PATHS");
		((MicroBlogHeader) accounts.findViewById(R.id.header)).getRightButton().performClick();
		Activity add = follow(accounts);
		assertTrue(toast("是否已添加微博帐号？已添加请重新登录,未添加请先添加微博帐号"));
		add.findViewById(R.id.btnAuthorize).performClick();
		// With no platform to bind, the authorize button starts nothing.
		assertNull(shadowOf(add).getNextStartedActivity());

		// no screen opens AddAccountActivity: it is started as the manifest allows, on a device with another browser
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		// The intent filter accepts VIEW intents with http data, so this browser can answer the
		// page that the older screen opens.
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(add.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(add.getPackageManager()).addIntentFilterForActivity(browser, web);
		// With activity checking on, starting an intent that no registered activity resolves
		// fails. The test therefore also proves that the registered browser answers the intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity old = launch(AddAccountActivity.class, new Intent().putExtra("path", oauth));
		old.findViewById(R.id.butcommit).performClick();
		// The opened address carries the path's id as its pid parameter, followed by a u
		// parameter.
		assertTrue(shadowOf(old).getNextStartedActivity().getDataString().contains("&pid=" + oauth.id + "&u="));
	}

	@Test
	public void settingsTakeEffectWhereTheyAreRead() throws Exception {
		register("set1", "pw", 1);
		register("set1b", "pw", 1);
		// ImageCache keeps a static instance. Clearing it makes the next use build a new one for
		// this test's storage folder.
		Field cache = ImageCache.class.getDeclaredField("instance");
		cache.setAccessible(true);
		cache.set(null, null); // a new process: its folder is this test's
		WBlogTabActivity tabs = login("set1", "pw");
		// set1 posts through the client, so the home list has a status whose row can be measured
		// later.
		post("set1", "字体测试", 0);
		HomeActivity home = (HomeActivity) currentTab(tabs);
		home.onUpdate();
		ListView list = (ListView) home.findViewById(R.id.list);
		// More than one row must be present before a row view is built.
		assertTrue(await(() -> list.getCount() > 1));
		// The folder where the home list's pictures are cached; the clearing steps below watch it.
		File images = new File(Utils.getDir(tabs) + "/WBTO/imagecache");
		SettingActivity settings = (SettingActivity) open(more(tabs), 0);
		((ListPreference) settings.findPreference("wordsize")).setValue("20");
		((ListPreference) settings.findPreference("sleeptime")).setValue("60000");
		((CheckBoxPreference) settings.findPreference("notice")).setChecked(false);
		// The refresh interval takes effect at once in StaticInfo, with no restart.
		assertEquals(60000L, StaticInfo.sleepTime);
		// A row is built fresh from the adapter, so it shows the new word size even though the
		// list has not been laid out again.
		TextView content = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.Content);
		assertEquals(20f, content.getTextSize(), 0.01);
		// The cache must hold files first; otherwise the clearing check below would pass with
		// nothing to clear.
		assertTrue(await(() -> images.list().length > 0));
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("cache"));
		assertTrue(await(() -> images.list().length == 0));
		// a clearing cancelled, the next one clears all and closes its dialog
		new File(images, "a.jpg").createNewFile();
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("cache"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The cancelled clearing must leave a.jpg in place until the next clearing removes it.
		shadowOf(Looper.getMainLooper()).idle();
		new File(images, "b.jpg").createNewFile();
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("cache"));
		AlertDialog clearing = ShadowAlertDialog.getLatestAlertDialog();
		// Both a.jpg and b.jpg must be gone, and the progress dialog must have closed by itself.
		assertTrue(await(() -> images.list().length == 0 && !clearing.isShowing()));

		// set1b mentions set1. The 30 seconds let the work queued on the main looper run, which
		// raises the message tab's count.
		post("set1b", "@set1 你好", 30);
		View tab = shadowOf(((ShadowTabHost) Shadow.extract(tabs.getTabHost())).getSpecByTag("message")).getIndicatorAsView();
		assertTrue(await(() -> "1".equals(text(tab, R.id.tv_count))));
		// With notices off, the count changes but no notice broadcast is sent.
		assertFalse(noticeSent());
		((CheckBoxPreference) settings.findPreference("notice")).setChecked(true);
		post("set1b", "@set1 再见", 60);
		// After notices are turned back on, the next mention sends the broadcast.
		assertTrue(await(() -> noticeSent()));
		tick(settings, "noticeContent", 1);
		tick(settings, "noticeType", 0);
		// The notice dialogs act both on the application's setVO and on the shared preferences
		// file named wbto.
		assertFalse(((WbtoApplication) settings.getApplication()).setVO.notice_atme);
		assertTrue(settings.getSharedPreferences("wbto", 0).getBoolean("notice_music", false));
	}

	@Test
	public void moreTabEntriesOpenTheirScreens() throws Exception {
		register("more1", "pw", 1);
		WBlogTabActivity tabs = login("more1", "pw");
		MoreActivity more = more(tabs);
		// Entry 2 opens the read-mode screen.
		assertTrue(open(more, 2) instanceof ReadModeActivity);
		// Entry 3's composer is filled in advance with the app version.
		assertTrue(((MicroBlogInputEditText) feedback(more).findViewById(R.id.wblogEditText)).getText().contains("版本1.0"));
		assertEquals("关于", text(open(more, 6).getWindow().getDecorView(), R.id.title));
		// Entry 4 logs out: the screen it starts carries logout=true and the tab screen closes.
		assertTrue(open(more, 4).getIntent().getBooleanExtra("logout", false));
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void versionCheckOffersAnUpdateOnlyForAnotherVersion() throws Exception {
		register("ver1", "pw", 1);
		MoreActivity more = more(login("ver1", "pw"));
		ListView entries = (ListView) more.findViewById(R.id.user_list);
		// Entry 5 checks the version on the server. When the server's version matches the app's
		// own (1.0 here), only a toast is shown.
		entries.performItemClick(null, 5, 5);
		assertTrue(toast("已是最新版本"));
		server().version = "1.1";
		entries.performItemClick(null, 5, 5);
		boolean offered = await(() -> shadowOf(more).peekNextStartedActivity() != null);
		// Sets the shared server's version back to 1.0 before asserting, so a failure here cannot
		// leave later tests offered an update.
		server().version = "1.0";
		assertTrue(offered);
		Activity update = follow(more);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The update screen's dialog names the new version at the start of its text.
		assertTrue(text(shadowOf(dialog).getView(), R.id.tv_update).startsWith("发现新版本1.1"));
		synchronized (server()) { // the stand-in answers one request at a time: the package waits
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(update.isFinishing());
		}
		// Once the lock is released, the package download completes and the update screen starts
		// the installer.
		assertTrue(await(() -> shadowOf(update).peekNextStartedActivity() != null));
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The package is saved under WBTO/download and is not empty.
		assertTrue(apk.getParent().endsWith("/WBTO/download") && apk.length() > 0);
	}

	private static boolean toast(String text) {
		// Polls because a toast may come from a background task's result.
		return await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void post(String user, String text, int seconds) throws Exception {
		// Posts as the user's platform-1 account. The main looper's clock is then advanced by the
		// given seconds so that delayed work queued on it can run.
		new Weibo(user, "pw").updateStatus(text, account(user, "pw", 1).getString("id"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static boolean noticeSent() {
		// Looks through every broadcast the application has sent so far, so one notice sent at any
		// point counts.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "com.wbto.send.notice".equals(i.getAction()));
	}

	/** Clicks an entry and an item of its dialog, laid out so that its ticks show. */
	private static void tick(SettingActivity settings, String key, int item) {
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(key));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static Activity menu(Activity screen, int item) {
		// Simulates choosing the menu item, then launches the screen it started.
		screen.onOptionsItemSelected(new RoboMenuItem(item));
		return follow(screen);
	}

	private static MoreActivity more(WBlogTabActivity tabs) {
		// Tab index 4 is the More tab.
		tabs.getTabHost().setCurrentTab(4);
		return (MoreActivity) currentTab(tabs);
	}

	private static Activity open(Activity list, int index) {
		((ListView) list.findViewById(R.id.user_list)).performItemClick(null, index, index);
		return follow(list);
	}

	/** The composer, as the manifest routes the feedback entry's weibo:// address. */
	private static Activity feedback(MoreActivity more) {
		((ListView) more.findViewById(R.id.user_list)).performItemClick(null, 3, 3);
		return launch(BlogInputActivity.class, shadowOf(more).getNextStartedActivity());
	}

	private static Activity addScreen(Activity accounts, int platform) {
		((MicroBlogHeader) accounts.findViewById(R.id.header)).getRightButton().performClick();
		Activity add = follow(accounts);
		((Spinner) add.findViewById(R.id.weibo_selector)).setSelection(platform);
		// Idling lets the spinner's selection reach its listener before the caller fills in the
		// form.
		shadowOf(Looper.getMainLooper()).idle();
		return add;
	}

	private static void choose(Activity accounts, int row, int item) {
		((ListView) accounts.findViewById(R.id.list)).performItemClick(null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static String rowText(Activity accounts, int row, int id) {
		ListView lv = (ListView) accounts.findViewById(R.id.list);
		// Builds a fresh row view from the adapter instead of reading the ListView's children,
		// which are not laid out in the test.
		return text(lv.getAdapter().getView(row, null, lv), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String rows(Activity accounts) {
		ListView lv = (ListView) accounts.findViewById(R.id.list);
		String r = "";
		for (int i = 0; i < lv.getCount(); i++) {
			WbtoAccount a = (WbtoAccount) lv.getItemAtPosition(i);
			// For example, a user row with wid 0 adds " acc1", and the platform-5 account adds "
			// acc1@5".
			r += " " + a.username + (a.wid == 0 ? "" : "@" + a.wid);
		}
		return r;
	}
}
