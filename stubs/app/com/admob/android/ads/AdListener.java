/*
 * Stand-in for the AdMob SDK's ad listener (com.admob.android.ads.AdListener), an outside SDK that
 * no package registry serves; the stand-in AdView never calls it.
 */
package com.admob.android.ads;

public interface AdListener {
	void onReceiveAd(AdView adView);

	void onFailedToReceiveAd(AdView adView);

	void onReceiveRefreshedAd(AdView adView);

	void onFailedToReceiveRefreshedAd(AdView adView);
}
