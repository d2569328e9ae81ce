/*
 * Works as a pass-through launcher: onCreate registers the instance with ScreenManager and starts
 * WBlogTabActivity, and onResume finishes it, so it never stays on screen. A new intent delivered
 * to a live instance starts WBlogTabActivity again in the same way.
 */
package cn.privadex.weibo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import cn.privadex.weibo.base.ScreenManager;

public class ScreenActivity extends Activity {

	private static final String TAG = ScreenActivity.class.getName();
	private boolean noticeFlag=false;
	private boolean flag =false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("TAG", "onCreate");
		Intent launchIntent = this.getIntent();
		noticeFlag= launchIntent.getBooleanExtra("noticeFlag", false); 
		// Registration happens before the tab activity starts, so ScreenManager already holds this
		// instance when the next screen opens.
		ScreenManager.getScreenManager().pushActivity(ScreenActivity.this);
		

		Intent intent = new Intent(ScreenActivity.this, WBlogTabActivity.class);
         startActivity(intent);

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("WBTO", "onNewIntent");
		flag = true; 
		Intent i = new Intent(ScreenActivity.this, WBlogTabActivity.class);
		startActivity(i);
	}

	protected void onResume() {
		super.onResume();
		// Calling finish here closes the activity the first time it becomes visible, after
		// onCreate or onNewIntent has already started WBlogTabActivity.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// result code 15900 asks the whole app to exit
		if (resultCode == 15900) {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	public void onConfigurationChanged(Configuration newConfig) {
	    if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT)
	    	Log.e("WBTO", "ScreenActivity orientation=1");
	    else if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
	    	Log.e("WBTO", "ScreenActivity orientation=2");
		}
	    super.onConfigurationChanged(newConfig);
	}
}
