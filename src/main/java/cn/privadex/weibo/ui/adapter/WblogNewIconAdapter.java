/*
 * Shows each WbtoPath as a row with its name as the title and an icon picked by drawable level.
 * The level comes from the path's id. Rows reuse convertView when given, and each call sets every
 * field.
 */
package cn.privadex.weibo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.entity.WbtoPath;

import java.util.List;

public class WblogNewIconAdapter extends BaseAdapter {
	private List<WbtoPath> pathList;
	private LayoutInflater inflater;

	public WblogNewIconAdapter(Context context,List<WbtoPath> list){
		this.pathList = list;
		inflater = LayoutInflater.from(context);
	}
	public int getCount() {
		return pathList.size();
	}
	public Object getItem(int position) {
		return pathList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the row id, so ids follow list order rather than the paths
		// themselves.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {
	        view = inflater.inflate(R.layout.wbiconitem, null);
	    } 
		
		TextView title = (TextView) view.findViewById(R.id.web_title);
		WbtoPath path = pathList.get(position);
	    title.setText(path.name);
	    ImageView image = (ImageView) view.findViewById(R.id.title_image);
	    // The path id is used as the drawable level, so the icon shown depends on the layout's
	    // drawable having a state per level.
	    image.getDrawable().setLevel(path.id);
		return view;
	}


}
