/*
 * A list header row with a text view and a progress bar that reflect an integer state.
 * onFinishInflate looks up the two children and sets READY. setState redraws only when the state
 * actually changes, and only READY and LOADING alter what is shown.
 */
package cn.privadex.weibo.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.privadex.weibo.R;

public class HeadListItem extends LinearLayout {

	private TextView textView;
	private ProgressBar progressBar;

	public static final int READY = 0;
	public static final int LOADING = 1;
	public static final int NO_MORE = 2;
	public static final int NO_MORE_FANS = 3;
	public static final int NO_MORE_IDOS = 4;

	/**
	 * -1 matches no state constant, so the READY call in onFinishInflate always goes through the
	 * switch.
	 */
	private int state = -1;

	public HeadListItem(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public int getState() {
		return state;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		textView = (TextView) findViewById(R.id.head_text_view);
		progressBar = (ProgressBar) findViewById(R.id.head_progress_bar);
		setState(READY);
	}

	/**
	 * Must run after onFinishInflate, because the two child views are null until then. NO_MORE,
	 * NO_MORE_FANS, NO_MORE_IDOS and unknown codes are stored but reach the default branch, so the
	 * earlier text and bar stay as they were.
	 */
	public void setState(int state) {
		if (this.state != state) {
			this.state = state;
			switch (this.state) {
			case READY:
				progressBar.setVisibility(View.GONE);
				textView.setText(R.string.head_refresh);
				break;
			case LOADING:
				progressBar.setVisibility(View.VISIBLE);
				textView.setText(R.string.head_loading);
				break;
			default:
				break;
			}
		}
	}

}
