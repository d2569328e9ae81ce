package cn.privadex.weibo.ui;

import android.os.Bundle;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;

/**
 * Only shows the feedback layout; it has no behaviour of its own.
 */
public class FeeBackActivity extends BaseActivity {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feeback);
	}
}
