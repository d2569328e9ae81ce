/*
 * Binds WbtoPath entries to rows showing the entry name and a title image whose drawable level is
 * the entry id, then passes each filled row to the superclass getView and returns its result.
 */
package cn.privadex.weibo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.entity.WbtoPath;

import java.util.List;

/**
 * 通用 列表选项Adapter
 */

public class WblogIconAdapter extends CornerListAdapter{

	private LayoutInflater inflater;
	private List<WbtoPath> pathList;

	public WblogIconAdapter(Context context, List<WbtoPath> list) {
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
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// Only new rows are inflated; recycled ones are overwritten with this entry's name and
		// level below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wbiconitem, null);
		}
		
		TextView tv = (TextView)convertView.findViewById(R.id.web_title);
		WbtoPath item = pathList.get(position);
		tv.setText(item.name);
		
		ImageView iv = (ImageView)convertView.findViewById(R.id.title_image);
		iv.getDrawable().setLevel(item.id);
		
		return super.getView(position, convertView, parent);
	}
}
