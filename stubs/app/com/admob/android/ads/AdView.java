/*
 * Stand-in for the AdMob SDK's ad banner (com.admob.android.ads.AdView), an outside SDK that no
 * package registry serves. It is a blank view: it loads no ads and so never calls its listener.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
	}
}
