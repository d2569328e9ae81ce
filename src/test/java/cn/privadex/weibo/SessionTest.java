/*
 * Covers the session screens against the test API server: the registration form's checks and the
 * server's refusal, login success and failure, what login stores in the "wbto" preferences,
 * AdapterCache and StaticInfo, the follow and remember boxes, auto-login at the next start, logout
 * and exit. Tests start the app through AppTestSupport and click views by id. toastAfter resets
 * the toast shadow before clicking so only that click's toast counts. logIn waits with
 * peekNextStartedActivity so the started activity stays queued for AppTestSupport.follow. Static
 * state such as StaticInfo and the application's setVO is read and set directly.
 */
package cn.privadex.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import bravelio.Weibo;
import cn.privadex.weibo.cache.AdapterCache;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.entity.WbtoPath;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.ui.LoginActivity;
import cn.privadex.weibo.ui.RegisterAcitvity;
import cn.privadex.weibo.ui.WBlogTabActivity;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("wbto", Context.MODE_PRIVATE);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String toastAfter(Activity screen, int button) {
		ShadowToast.reset();
		screen.findViewById(button).performClick();
		// The wait's result is ignored; on timeout null is returned and the caller's assertEquals
		// fails.
		AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void logIn(LoginActivity login, String user, String pw) {
		type(login, R.id.txt_name, user);
		type(login, R.id.txt_pwd, pw);
		login.findViewById(R.id.btn_logins).performClick();
		// peek leaves the intent queued, so follow can still take it.
		assertTrue(AppTestSupport.await(() -> shadowOf(login).peekNextStartedActivity() != null));
	}

	private static boolean followsOfficial(String user, String pw) throws Exception {
		// Depends on StaticInfo.cur_aid from the latest login and on a plain substring search of
		// the friends list's JSON text.
		return new Weibo(user, pw).getFriends(StaticInfo.cur_aid, "{}", "").toString().contains("官方微博");
	}

	/**
	 * Set by registerScreen so the registration test can go back to the same login screen.
	 */
	private LoginActivity login;

	private RegisterAcitvity registerScreen() throws Exception {
		login = AppTestSupport.startApp();
		login.findViewById(R.id.btn_register).performClick();
		return (RegisterAcitvity) AppTestSupport.follow(login);
	}

	private static void fill(RegisterAcitvity form, String name, String pw, String pw2, String email) {
		type(form, R.id.wbto_account, name);
		type(form, R.id.wbto_password, pw);
		type(form, R.id.wbto_password2, pw2);
		type(form, R.id.wbto_email, email);
	}

	private static String refused(RegisterAcitvity form, String name, String pw, String pw2, String email) {
		fill(form, name, pw, pw2, email);
		return toastAfter(form, R.id.but_commit);
	}

	@Test
	public void registerMakesAnAccountThatLogsInToTheTabScreenWithoutABoundAccount() throws Exception {
		RegisterAcitvity form = registerScreen();
		fill(form, "sess1", "pw1", "pw1", "sess1@mail.example");
		form.findViewById(R.id.but_commit).performClick();
		// A successful registration finishes the form.
		assertTrue(AppTestSupport.await(form::isFinishing));
		AppTestSupport.setTop(LoginActivity.class);
		// Marked top and resumed, the login screen fills in the name just registered.
		login.onResume();
		assertEquals("sess1", ((TextView) login.findViewById(R.id.txt_name)).getText().toString());
		logIn(login, "sess1", "pw1");
		// Login passes through one more activity before the tab screen, hence two follows.
		assertTrue(AppTestSupport.follow(AppTestSupport.follow(login)) instanceof WBlogTabActivity);
		// With no bound account, cur_aid is empty and so is the cached account list.
		assertEquals("", StaticInfo.cur_aid);
		assertTrue(((List<?>) AdapterCache.getInstance().get("ADAPTER_CACHE_ACCOUNTS")).isEmpty());
		// the home tab's load meets no bound account: the task's message reaches the screen
		assertTrue(AppTestSupport.await(() -> "请先绑定用户  操作：更多-->帐号管理-->添加".equals(ShadowToast.getTextOfLatestToast())));
		// so does the Explore tab's, which the app sends no further
		ShadowToast.reset();
		WBlogTabActivity.getTab().getTabHost().setCurrentTab(3);
		assertTrue(AppTestSupport.await(() -> "请先绑定用户  操作：更多-->帐号管理-->添加".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void registerFormChecksEachFieldAndTheServerRefusesATakenName() throws Exception {
		RegisterAcitvity form = registerScreen();
		// Each case breaks one field, in the order the form checks them; the last passes the local
		// checks and is refused by the server.
		assertEquals("请输入用户名", refused(form, "", "a", "a", "a@b.cn"));
		assertEquals("请输入密码", refused(form, "sess2", "", "a", "a@b.cn"));
		assertEquals("请再次输入密码", refused(form, "sess2", "a", "", "a@b.cn"));
		assertEquals("请输入邮箱", refused(form, "sess2", "a", "a", ""));
		assertEquals("两次输入的密码不一致", refused(form, "sess2", "a", "b", "a@b.cn"));
		assertEquals("邮箱格式不正确", refused(form, "sess2", "a", "a", "a.b.cn"));
		AppTestSupport.register("sess2", "a");
		assertEquals("该用户名已被注册", refused(form, "sess2", "a", "a", "a@b.cn"));
		assertFalse(form.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStaysOnTheLoginScreen() throws Exception {
		AppTestSupport.register("sess3", "right", 1);
		LoginActivity login = AppTestSupport.startApp();
		type(login, R.id.txt_name, "sess3");
		type(login, R.id.txt_pwd, "wrong");
		assertEquals("用户名或密码错误", toastAfter(login, R.id.btn_logins));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		// A failed login does not store the name.
		assertFalse("sess3".equals(prefs().getString("username", "")));
	}

	@Test
	public void logInRemembersTheUserAndLoadsPathsAndAccountsAndAUserWithNoneAfterKeepsNothingOfThem() throws Exception {
		AppTestSupport.register("sess4", "pw4", 1, 8);
		new Weibo("sess4", "pw4").updateStatus("甲的微博", "0");
		Activity first = AppTestSupport.currentTab(AppTestSupport.login("sess4", "pw4"));
		assertEquals("sess4", prefs().getString("username", ""));
		// The password is stored Base64-encoded.
		assertEquals("pw4", new String(android.util.Base64.decode(prefs().getString("password", ""), 0)));
		List<WbtoPath> paths = (List<WbtoPath>) AdapterCache.getInstance().get("ADAPTER_CACHE_PATHS");
		List<WbtoAccount> accounts = (List<WbtoAccount>) AdapterCache.getInstance().get("ADAPTER_CACHE_ACCOUNTS");
		// Login caches 5 paths and both accounts and makes the first account current.
		assertEquals(5, paths.size());
		assertEquals(2, accounts.size());
		assertEquals("" + accounts.get(0).id, StaticInfo.cur_aid);
		assertEquals(1, StaticInfo.wb);
		WbtoApplication app = (WbtoApplication) RuntimeEnvironment.getApplication();
		// homePath is written in the background, hence the wait.
		assertTrue(AppTestSupport.await(() -> new File(app.homePath).length() > 0));
		first.onOptionsItemSelected(new RoboMenuItem(R.id.loginout));
		LoginActivity login = (LoginActivity) AppTestSupport.follow(first);
		AppTestSupport.register("sess4b", "pw4");
		ShadowToast.reset();
		logIn(login, "sess4b", "pw4");
		Activity home = AppTestSupport.currentTab((WBlogTabActivity) AppTestSupport.follow(AppTestSupport.follow(login)));
		// The second user has no account, so the bind message shows, and neither the header title
		// nor the list keeps anything of sess4.
		assertTrue(AppTestSupport.await(() -> "请先绑定用户  操作：更多-->帐号管理-->添加".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("", ((MicroBlogHeader) home.findViewById(R.id.header)).getTitleText().getText().toString());
		assertEquals(0, TabsTest.texts(home).size());
	}

	@Test
	public void logInOpensTheChosenDefaultAccountOrTheConvergedOne() throws Exception {
		AppTestSupport.register("sess5", "pw5", 1, 8);
		WbtoApplication app = (WbtoApplication) RuntimeEnvironment.getApplication();
		try {
			// A default of "0" makes cur_aid "0"; an account's id makes that account current.
			app.setVO.defaulAccount = "0";
			AppTestSupport.login("sess5", "pw5");
			assertEquals("0", StaticInfo.cur_aid);
			List<WbtoAccount> accounts = (List<WbtoAccount>) AdapterCache.getInstance().get("ADAPTER_CACHE_ACCOUNTS");
			app.setVO.defaulAccount = "" + accounts.get(1).id;
			AppTestSupport.login("sess5", "pw5");
			assertEquals("" + accounts.get(1).id, StaticInfo.cur_aid);
			assertTrue(StaticInfo.isQQ);
		} finally {
			// setVO lives on the application; the empty default is restored even when an assert
			// fails.
			app.setVO.defaulAccount = "";
		}
	}

	@Test
	public void theFollowBoxDecidesWhetherLogInFollowsTheOfficialAccount() throws Exception {
		AppTestSupport.register("sess6", "pw6", 1);
		LoginActivity login = AppTestSupport.startApp();
		// One click unticks the box; the next start shows it ticked again.
		login.findViewById(R.id.cb_follow).performClick();
		logIn(login, "sess6", "pw6");
		assertFalse(followsOfficial("sess6", "pw6"));
		assertFalse(prefs().contains("Login_sess6"));
		LoginActivity next = AppTestSupport.startApp();
		assertTrue(((CheckBox) next.findViewById(R.id.cb_follow)).isChecked());
		// The next start logs in by itself with the remembered credentials, and with the box
		// ticked it follows and stores the Login_ flag.
		assertTrue(AppTestSupport.await(() -> shadowOf(next).peekNextStartedActivity() != null));
		assertTrue(followsOfficial("sess6", "pw6"));
		assertTrue(prefs().getBoolean("Login_sess6", false));
	}

	@Test
	public void rememberedCredentialsLogInAgainAtTheNextStart() throws Exception {
		AppTestSupport.register("sess7", "pw7", 1);
		AppTestSupport.login("sess7", "pw7");
		// Cleared so the next start must take the credentials from preferences.
		StaticInfo.username = null;
		StaticInfo.password = null;
		LoginActivity login = AppTestSupport.startApp();
		assertEquals("pw7", ((TextView) login.findViewById(R.id.txt_pwd)).getText().toString());
		assertTrue(AppTestSupport.await(() -> shadowOf(login).peekNextStartedActivity() != null));
		assertEquals("sess7", StaticInfo.username);
		assertTrue(AppTestSupport.follow(login) instanceof WbtoMicroBlogActivity);
	}

	@Test
	public void logInWithRememberUntickedKeepsNoPassword() throws Exception {
		AppTestSupport.register("sess10", "pw10", 1);
		LoginActivity login = AppTestSupport.startApp();
		// Unticks the remember box: the name is still stored and the password is stored empty.
		login.findViewById(R.id.cb_remenber).performClick();
		logIn(login, "sess10", "pw10");
		assertEquals("sess10", prefs().getString("username", ""));
		assertEquals("", prefs().getString("password", ""));
	}

	@Test
	public void logOutReturnsToTheLoginScreenWithoutLoggingIn() throws Exception {
		AppTestSupport.register("sess8", "pw8", 1);
		WBlogTabActivity tabs = AppTestSupport.login("sess8", "pw8");
		Activity home = AppTestSupport.currentTab(tabs);
		home.onOptionsItemSelected(new RoboMenuItem(R.id.loginout));
		assertTrue(tabs.isFinishing());
		LoginActivity login = (LoginActivity) AppTestSupport.follow(home);
		// Runs pending main-thread work so the login screen has filled in its fields.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("sess8", ((TextView) login.findViewById(R.id.txt_name)).getText().toString());
		assertEquals("", ((TextView) login.findViewById(R.id.txt_pwd)).getText().toString());
		// After logout nothing logs in by itself.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void exitClosesEveryScreen() throws Exception {
		AppTestSupport.register("sess9", "pw9", 1);
		WBlogTabActivity tabs = AppTestSupport.login("sess9", "pw9");
		Activity home = AppTestSupport.currentTab(tabs);
		home.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		// Exit finishes the tabs and starts no other screen.
		assertTrue(tabs.isFinishing());
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
