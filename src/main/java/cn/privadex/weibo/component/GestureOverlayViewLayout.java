/*
 * Extends the platform gesture overlay view with its three standard constructors. It adds one
 * method that puts a touch listener on the overlay view itself.
 */
package cn.privadex.weibo.component;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.util.AttributeSet;
import android.view.View;

public class GestureOverlayViewLayout extends GestureOverlayView {

	public GestureOverlayViewLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public GestureOverlayViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GestureOverlayViewLayout(Context context) {
		super(context);
	}

	public void setViewTouchListener(View.OnTouchListener l) {
		this.setOnTouchListener(l);
	}

}
