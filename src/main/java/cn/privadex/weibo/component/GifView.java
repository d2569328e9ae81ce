package cn.privadex.weibo.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays an animated GIF, centred, looping; the platform's Movie decodes it.
 */
public class GifView extends View {

	/**
	 * COVER: show the first frame while the rest is decoding.
	 */
	public enum GifImageType {
		COVER
	}

	private Movie movie;
	private long movieStart;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie draws only on a software canvas.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Movie decodes the whole image before it is shown, so every type plays alike.
	 */
	public void setGifImageType(GifImageType type) {
	}

	public void setGifImage(InputStream is) {
		movie = Movie.decodeStream(is);
		movieStart = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (movieStart == 0) {
			movieStart = now;
		}
		int duration = movie.duration();
		movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
		movie.draw(canvas, (getWidth() - movie.width()) / 2, (getHeight() - movie.height()) / 2);
		if (duration > 0) {
			invalidate();
		}
	}
}
