/*
 * Splash activity that either routes a normal launch to the login screen or jumps straight to the
 * tab screen using cached data. On a normal launch it whitens the window and adds a home-screen
 * shortcut once. It then posts a Runnable that runs this activity's run() after 1000 ms, which
 * opens LoginActivity and finishes the splash. With the showCacheData extra, or on a new intent,
 * it opens WBlogTabActivity at once and finishes itself on the following onResume. destroy cancels
 * the pending delayed launch.
 */
package cn.privadex.weibo;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.Window;

import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.base.ScreenManager;
import cn.privadex.weibo.ui.LoginActivity;
import cn.privadex.weibo.ui.WBlogTabActivity;
import cn.privadex.weibo.util.Utils;

import com.mobclick.android.MobclickAgent;

public class WbtoMicroBlogActivity extends BaseActivity implements Runnable {
	private static final String	TAG						= "WbtoMicroBlogActivity";
	private static final String	ACTION_INSTALL_SHORTCUT	= "com.android.launcher.action.INSTALL_SHORTCUT";
	/**
	 * Sent as false so the launcher is asked not to add a second identical shortcut.
	 */
	static final String			EXTRA_SHORTCUT_DUPLICATE	= "duplicate";
	private boolean showCacheData=false;
	private Handler handler;
	private Thread thread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.splash);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears every notification this app has posted.
		notificationManager.cancelAll();
		boolean showCacheExtra=getIntent().getBooleanExtra("showCacheData", false);
		if (showCacheExtra) {
			Log.e(TAG, "showCacheData=true");
			showCacheData = true;
			((WbtoApplication) getApplication()).setShowCacheData(true);
			Intent intent = new Intent(WbtoMicroBlogActivity.this,WBlogTabActivity.class);
			// Pushed only when absent, so the screen stack never holds this activity twice.
			if (!ScreenManager.getScreenManager().hasActivity(this)) {
				Log.e(TAG, "hasActivity=false");
				ScreenManager.getScreenManager().pushActivity(this);
			}
			startActivity(intent);
		} else {
			Window main = getWindow();
			View mainView = main.peekDecorView();
			// setContentView above has already created the decor view, so peekDecorView returns it
			// here.
			mainView.setBackgroundColor(Color.WHITE);
			addShortcut();
			handler = new Handler();
			thread = new Thread(this);
			// The Thread is never started; it only wraps this activity as a Runnable, so run()
			// executes on the main thread after the delay.
			handler.postDelayed(thread, 1000);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e(TAG, "onNewIntent");
		// Any later intent to an existing instance goes to the tab screen, and the flag makes
		// onResume close the splash.
		showCacheData = true;
		Intent intentb = new Intent(this, WBlogTabActivity.class);
		startActivity(intentb);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
		// Once the tab screen has been opened, coming back here closes the splash instead of
		// showing it.
		if (showCacheData) {
			finish();
		}
	}

	// 添加桌面快捷方式
	private void addShortcut() {
		// The stored flag makes the shortcut broadcast happen only once across launches.
		if (Utils.getSortCutFlag(this)== false) {
			Intent addShortcutIntent = new Intent(ACTION_INSTALL_SHORTCUT);
			Parcelable icon = Intent.ShortcutIconResource.fromContext(
			        WbtoMicroBlogActivity.this, R.drawable.icon);
			addShortcutIntent.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
			Intent myIntent = new Intent(WbtoMicroBlogActivity.this,
			        WbtoMicroBlogActivity.class);
			addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			// Tapping the shortcut launches this splash activity.
			addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
			sendBroadcast(addShortcutIntent);
			Utils.setSortCutFlag(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Portrait and landscape each get their own splash layout; other orientations keep the
		// current one.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			setContentView(R.layout.splash);
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setContentView(R.layout.splash_land);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void run() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), LoginActivity.class);
		// Tells LoginActivity this start is not a logout.
		intent.putExtra("logout", false);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void destroy() {
		// Left within the second: the login screen is not opened after all.
		if (handler != null) {
			// Removing the same Runnable object that was posted cancels the delayed run() if it
			// has not fired yet.
			handler.removeCallbacks(thread);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
