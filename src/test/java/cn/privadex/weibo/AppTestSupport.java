package cn.privadex.weibo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import bravelio.Weibo;
import cn.privadex.weibo.base.ScreenManager;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.ui.LoginActivity;
import cn.privadex.weibo.ui.WBlogTabActivity;

import stubs.server.ApiStandIn;

/** What the host gives the app in the tests and the start: the API stand-in, the running task, time for the AsyncTasks. */
public final class AppTestSupport {
	private static ApiStandIn server;

	private AppTestSupport() {
	}

	/** Starts the API stand-in once and points the client's base URL (the wbto.api setting) at it. */
	public static ApiStandIn server() throws IOException {
		if (server == null) {
			server = ApiStandIn.start();
		}
		// Set on every call, so a test that left the client on the down/ path reaches the server
		// again at its next register or start.
		System.setProperty("wbto.api", server.baseUrl());
		return server;
	}

	/** Takes the stand-in off the client's reach (every call then fails as with no network), or brings it back. */
	public static void offline(boolean off) throws IOException {
		System.setProperty("wbto.api", server().baseUrl() + (off ? "down/" : ""));
	}

	/** Creates, starts and resumes the activity the intent names, as the top of the running task. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// Set before the activity is made, so getRunningTasks already names it while it is
		// created.
		setTop(type);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Launches the activity that {@code from} started last, a weibo:// address routed by the manifest, as the system would. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			// An intent started through the application context is recorded there, not on the
			// activity.
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		// An implicit intent gets the class the manifest resolves it to; with no match
		// resolveActivity gives null and this throws.
		if (next.getComponent() == null) {
			ResolveInfo app = from.getPackageManager().resolveActivity(next, 0);
			next.setClassName(app.activityInfo.packageName, app.activityInfo.name);
		}
		return launch(activityClass(next), next);
	}

	static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The app's start: the launcher activity, its splash run to the login screen. */
	public static LoginActivity startApp() throws IOException {
		server();
		// Drops intents an earlier test left, so follow finds only this start's.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		ScreenManager.getScreenManager().popAllActivityExceptOne(null);
		// Clears the log-in an earlier test left in StaticInfo.
		StaticInfo.username = null;
		StaticInfo.password = null;
		StaticInfo.cur_aid = "";
		StaticInfo.wb = 0;
		StaticInfo.wbid = "";
		Activity splash = launch(WbtoMicroBlogActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// Two seconds of looper time lets the splash run on to the login screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return (LoginActivity) follow(splash);
	}

	/** A new wbto user on the stand-in, registered through the client, with one account bound on each given platform. */
	public static void register(String username, String password, int... pids) throws Exception {
		server();
		// Registered with no one logged in; every bound account reuses the wbto username and
		// password.
		new Weibo(null, null).register(username, password, username + "@mail.example", "1");
		for (int pid : pids) {
			new Weibo(username, password).addAccount(String.valueOf(pid), username, password, "1");
		}
	}

	/** The user's latest account on the platform, as the stand-in lists it. */
	public static JSONObject account(String username, String password, int pid) throws Exception {
		JSONArray paths = new Weibo(username, password).getPath().getJSONArray("paths");
		for (int i = 0; i < paths.length(); i++) {
			JSONArray accounts = paths.getJSONObject(i).getJSONArray("accounts");
			if (paths.getJSONObject(i).getInt("id") == pid && accounts.length() > 0) {
				// The last of the platform's accounts; null when the user has none there.
				return accounts.getJSONObject(accounts.length() - 1);
			}
		}
		return null;
	}

	/** Starts the app and logs in on its login screen; answers the tab screen it opens. */
	public static WBlogTabActivity login(String username, String password) throws IOException {
		LoginActivity login = startApp();
		((EditText) login.findViewById(R.id.txt_name)).setText(username);
		((EditText) login.findViewById(R.id.txt_pwd)).setText(password);
		login.findViewById(R.id.btn_logins).performClick();
		// A log-in that opens nothing within 10 s fails here, not at a later cast.
		if (!await(() -> shadowOf(login).peekNextStartedActivity() != null)) {
			throw new AssertionError("login opened nothing");
		}
		Activity next = follow(login);
		// A screen between log-in and the tabs is followed once more.
		return (WBlogTabActivity) (next instanceof WBlogTabActivity ? next : follow(next));
	}

	/** The activity of the tab shown now. */
	public static Activity currentTab(WBlogTabActivity tabs) {
		return ((LaunchingTabHost) Shadow.extract(tabs.getTabHost())).getCurrentActivity();
	}

	/** Answers ActivityManager.getRunningTasks with the given activity on top. */
	public static void setTop(Class<? extends Activity> type) {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, type);
		// Replaces the whole task list with this one task.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Runs the main looper, with the AsyncTasks on their own threads, until the condition holds (10 s at most). */
	public static boolean await(BooleanSupplier condition) {
		// Clock time, since the AsyncTasks run on real threads; idling each turn lets their
		// results post.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Gives false on timeout, so the caller's assert reports it.
		return false;
	}
}
