package cn.privadex.weibo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiStandIn;

/** What the host gives the app in the tests and the start: the API stand-in, the running task, time for the AsyncTasks. */
public final class AppTestSupport {
	private static ApiStandIn server;

	private AppTestSupport() {
	}

	/** Starts the API stand-in once and points the client's base URL (the wbto.api setting) at it. */
	public static ApiStandIn server() throws java.io.IOException {
		if (server == null) {
			server = ApiStandIn.start();
			System.setProperty("wbto.api", server.baseUrl());
		}
		return server;
	}

	/** Creates, starts and resumes the activity the intent names, as the top of the running task. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		setTop(type);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Launches the activity that {@code from} started last, as the system would. */
	public static Activity follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return launch(type, next);
	}

	/** Answers ActivityManager.getRunningTasks with the given activity on top. */
	public static void setTop(Class<? extends Activity> type) {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, type);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Runs the main looper, with the AsyncTasks on their own threads, until the condition holds (10 s at most). */
	public static boolean await(BooleanSupplier condition) {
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
		return false;
	}
}
