/*
 * Reports whether the device has a connected network, and names the current connection for
 * user-facing text through APN.getApnType.
 */
package cn.privadex.weibo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
	public static boolean checkNet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// No active network and an active network that is not yet connected both count as offline.
		return activeNetInfo != null && activeNetInfo.isConnected();
	}

	/**
	 * The current connection for the feedback text, e.g. "网络WIFI".
	 */
	public static String getCurNet(Context context) {
		return "网络" + APN.getApnType(context).getType();
	}
}
