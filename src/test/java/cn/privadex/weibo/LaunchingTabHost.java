package cn.privadex.weibo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The host's part of a tab screen. Robolectric's TabHost records the tabs but starts none of their
 * activities; this one starts a tab's activity the first time it is shown and pauses and resumes them
 * as the tabs change, as the platform's LocalActivityManager does. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class LaunchingTabHost extends ShadowTabHost {
	/**
	 * One controller per tab index, built the first time the tab is shown and then kept, so going
	 * back to a tab resumes the same activity instead of creating another.
	 */
	private final Map<Integer, ActivityController<? extends Activity>> started = new HashMap<>();
	private int tabs;
	/**
	 * -1 until a tab has been shown, so the first switch pauses nothing.
	 */
	private int shown = -1;

	@Override
	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		tabs++;
		if (tabs == 1) {
			// The platform starts the first tab's activity inside addTab, and nothing else runs on the main
			// thread until the tab screen's onCreate returns: first thing after it here.
			new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> setCurrentTab(0));
		}
	}

	@Override
	@Implementation
	protected void setCurrentTab(int index) {
		// Choosing the tab already shown changes nothing, and an index past the tabs added so far
		// is ignored.
		if (index == shown || index >= tabs) {
			return;
		}
		if (shown >= 0) {
			started.get(shown).pause();
		}
		shown = index;
		super.setCurrentTab(index);
		ActivityController<? extends Activity> controller = started.get(index);
		if (controller == null) {
			// Read after super.setCurrentTab, so the spec is the newly shown tab's.
			Intent intent = shadowOf(getCurrentTabSpec()).getContentAsIntent();
			controller = Robolectric.buildActivity(AppTestSupport.activityClass(intent), intent);
			started.put(index, controller);
			controller.setup();
		} else {
			controller.resume();
		}
	}

	/** The activity of the tab shown now. */
	public Activity getCurrentActivity() {
		// Needs a tab shown first; while shown is -1 there is no controller.
		return started.get(shown).get();
	}
}
