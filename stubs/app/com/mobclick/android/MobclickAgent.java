/*
 * Stand-in for the UMeng analytics agent (com.mobclick.android.MobclickAgent), an outside SDK that
 * no package registry serves. It records and sends nothing.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
