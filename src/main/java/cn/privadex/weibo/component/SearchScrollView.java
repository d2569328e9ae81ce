/*
 * A LinearLayout that, from either constructor, inflates the search_header layout into itself as
 * its children and adds no behavior beyond holding that layout.
 */
package cn.privadex.weibo.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cn.privadex.weibo.R;

public class SearchScrollView extends LinearLayout {
	private static final String TAG = "WBlogExploreHeaderView";

	private Context mContext;

	public SearchScrollView(Context context) {
		super(context);
		mContext = context;
		initUI();
	}

	public SearchScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initUI();
	}

	private void initUI() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true places the inflated views directly under this layout.
		inflater.inflate(R.layout.search_header, this, true);

	}
}
