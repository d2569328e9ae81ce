/*
 * On each received broadcast, logs whether the context's current configuration is portrait or
 * landscape; any other orientation logs nothing, and the intent itself is never read.
 */
package cn.privadex.weibo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

public class ConfigChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.e("WBTO", "receiver 1");
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.e("WBTO", "receiver 2");
		}
	}
}
