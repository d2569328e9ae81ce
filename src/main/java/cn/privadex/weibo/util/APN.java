/*
 * Classifies the current connection as WIFI, NET or WAP from the active network's type name,
 * attaching the system default proxy when a mobile link has one. A second helper scans every
 * network for a connected Wi-Fi link. Results are APNType objects built from the string constants
 * below.
 */
package cn.privadex.weibo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

public class APN {
	/**
	 * 获取APN类型
	 * @param context
	 * @return
	 */
	public static APNType getApnType(Context context) {
		// Starts as NUKONW, so a missing service, no active network, another type name or any
		// exception all return that value.
		APNType apnType = new APNType(NUKONW);
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connectivityManager == null) {
				return apnType;
			}
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetInfo == null) {
				return apnType;
			}
			String netType = activeNetInfo.getTypeName();
			if (netType.equalsIgnoreCase("WIFI")) {
				apnType = new APNType(WIFI);
			} else if (netType.equalsIgnoreCase("MOBILE")) {
				apnType = new APNType(NET);
				// A mobile link becomes WAP only when a non-empty default proxy host exists; the
				// host, port and wap flag are then copied onto the result.
				String proxyHost = Proxy.getDefaultHost();
				if (proxyHost != null && !proxyHost.equals("")) {
					apnType = new APNType(WAP);
					apnType.setProxy(proxyHost);
					apnType.setPort(Proxy.getDefaultPort());
					apnType.setWap(true);
				}
			}
		} catch (Exception e) {
			Log.e("getCurrentUsedAPNType", e.toString());
		}
		return apnType;
	}

	/**
	 * 是否已连接WiFi
	 * 
	 * @param inContext
	 * @return
	 */
	public static boolean isWiFiActive(Context inContext) {
		Context context = inContext.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Unlike getApnType, this match is case-sensitive and also requires the
					// network to be connected.
					if (info[i].getTypeName().equals("WIFI")
							&& info[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 未知的APN类型
	 */
	public final static String NUKONW = "NUKONW";

	/**
	 * 是Wifi接入
	 */
	public final static String WIFI = "WIFI";

	/**
	 * 是非wap的接入方式
	 */
	public final static String NET = "NET";

	/**
	 * wap接入方式
	 */
	public final static String WAP = "WAP";
}
