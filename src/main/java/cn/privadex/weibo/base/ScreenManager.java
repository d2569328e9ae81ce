package cn.privadex.weibo.base;

import android.app.Activity;

import java.util.Stack;

/**
 * The app's own stack of open screens, for closing one, going back to one and exiting.
 */
public class ScreenManager {
	private static ScreenManager instance;
	private Stack<Activity> activityStack = new Stack<Activity>();

	public static ScreenManager getScreenManager() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activityStack.push(activity);
	}

	/**
	 * Finishes the activity even when it was never pushed.
	 */
	public void popActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
			activityStack.remove(activity);
		}
	}

	public boolean hasActivity(Activity activity) {
		return activityStack.contains(activity);
	}

	/**
	 * Finishes screens from the top down until one of class cls is on top; with null, all of them.
	 */
	public void popAllActivityExceptOne(Class<?> cls) {
		while (!activityStack.empty() && !activityStack.peek().getClass().equals(cls)) {
			popActivity(activityStack.peek());
		}
	}
}
