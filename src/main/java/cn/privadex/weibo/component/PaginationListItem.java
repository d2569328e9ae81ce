/*
 * A footer row for paginated lists, in which an integer state sets the text and whether the
 * progress bar shows. onFinishInflate looks up the two children and sets READY.
 */
package cn.privadex.weibo.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.privadex.weibo.R;

public class PaginationListItem extends LinearLayout {

	private TextView textView;
	private ProgressBar progressBar;

	public static final int READY = 0;
	public static final int LOADING = 1;
	public static final int NO_MORE = 2;
	public static final int NO_MORE_FANS = 3;
	public static final int NO_MORE_IDOS = 4;

	/**
	 * -1 matches no state constant, so the READY call in onFinishInflate always takes effect.
	 */
	private int state = -1;

	public PaginationListItem(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public int getState() {
		return state;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		textView = (TextView) findViewById(R.id.pagination_text_view);
		progressBar = (ProgressBar) findViewById(R.id.pagination_progress_bar);
		setState(READY);
	}

	/**
	 * Setting the current state again does nothing. Each of the five constants has its own text,
	 * and only LOADING shows the progress bar. Unknown codes are stored without any change to the
	 * view.
	 */
	public void setState(int state) {
		if (this.state != state) {
			this.state = state;
			switch (this.state) {
			case READY:
				progressBar.setVisibility(View.GONE);
				textView.setText(R.string.pagination_ready);
				break;
			case LOADING:
				progressBar.setVisibility(View.VISIBLE);
				textView.setText(R.string.pagination_loading);
				break;
			case NO_MORE:
				progressBar.setVisibility(View.GONE);
				textView.setText(R.string.pagination_end);
				break;
			case NO_MORE_FANS:
				progressBar.setVisibility(View.GONE);
				textView.setText(R.string.no_more_fans);
				break;
			case NO_MORE_IDOS:
				progressBar.setVisibility(View.GONE);
				textView.setText(R.string.no_more_idos);
				break;
			}
		}
	}

}
