package cn.privadex.weibo.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Shows a bitmap at its own size on a screen of the given size: centred on an axis where it is
 * smaller than the screen, and panned by scrolling where it is larger.
 */
public class MapView extends View {
	private Bitmap bitmap;
	private int displayWidth, displayHeight;
	private float left, top;

	public MapView(Context context, Bitmap bitmap, int displayWidth, int displayHeight) {
		super(context);
		initView(bitmap, displayWidth, displayHeight);
	}

	public void initView(Bitmap bitmap, int displayWidth, int displayHeight) {
		this.bitmap = bitmap;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		if (bitmap != null) {
			left = (displayWidth - bitmap.getWidth()) / 2f;
			top = (displayHeight - bitmap.getHeight()) / 2f;
		}
		invalidate();
	}

	/**
	 * Takes the distances of a scroll gesture; the picture follows the finger and stops at its
	 * edges.
	 */
	public void handleScroll(float distanceX, float distanceY) {
		if (bitmap == null) {
			return;
		}
		if (bitmap.getWidth() > displayWidth) {
			left = Math.max(displayWidth - bitmap.getWidth(), Math.min(0, left - distanceX));
		}
		if (bitmap.getHeight() > displayHeight) {
			top = Math.max(displayHeight - bitmap.getHeight(), Math.min(0, top - distanceY));
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, left, top, null);
		}
	}
}
