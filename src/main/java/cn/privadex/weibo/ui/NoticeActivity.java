/*
 * Closes itself as soon as it is created, showing no content.
 */
package cn.privadex.weibo.ui;

import android.app.Activity;
import android.os.Bundle;

public class NoticeActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
	}
}
