/*
 * Shows the about screen: joins the screen stack, inflates the about layout and fills the shared
 * header with the about title.
 */
package cn.privadex.weibo.ui;

import android.os.Bundle;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.component.MicroBlogHeader;

public class AboutActivity extends BaseActivity{
	
	protected MicroBlogHeader header = null;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		 addToScreenStack();
	 	 setContentView(R.layout.microblog_about);
	 	
	 	 header=(MicroBlogHeader)findViewById(R.id.header);
	 	 initBaseHeader(header,getString(R.string.str_about));
	}

}
