package cn.privadex.weibo.service;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privadex.weibo.R;

/**
 * Holds the views of a home list item.
 */
public class HomeViewCache {
	/**
	 * Holds view lookups for one home list item so findViewById runs once per row view.
	 */
	public ImageView headView;
	public TextView nameText;
	public TextView countTv;
    /**
     * Instantiates a new view cache.
     *
     * @param baseView the base view
     */
    public HomeViewCache(View baseView) {
    	headView = (ImageView) baseView.findViewById(R.id.HeadImage);
    	nameText = (TextView) baseView.findViewById(R.id.Id); 
    	countTv = (TextView) baseView.findViewById(R.id.count);
    	
    }
    
    public ImageView getHeandView(){
    	return headView;
    }
    
}
