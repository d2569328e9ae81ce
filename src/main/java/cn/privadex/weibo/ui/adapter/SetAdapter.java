/*
 * Binds CornerItem entries to rows showing the topic text and a title image, with the go arrow
 * hidden on every row, and hands each filled row to the superclass getView, whose result is
 * returned.
 */
package cn.privadex.weibo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privadex.weibo.R;

import java.util.List;

/**
 * 通用 列表选项Adapter
 */

public class SetAdapter extends CornerListAdapter{

	private LayoutInflater inflater;
	private List<CornerItem> list;

	public SetAdapter(Context context, List<CornerItem> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Only new rows are inflated; a recycled row keeps its old content until every field below
		// is reset.
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.webviewitem, null);
		}
		
		TextView tv = (TextView)convertView.findViewById(R.id.web_title);
		CornerItem item = list.get(position);
		tv.setText(item.topic);
		// Level 0 hides the title image; any other level shows it at that level.
		if (item.levl == 0) {
			ImageView iv = (ImageView)convertView.findViewById(R.id.title_image);
			iv.setVisibility(View.GONE);
			iv.getDrawable().setLevel(item.levl);
		} else {
			ImageView iv = (ImageView)convertView.findViewById(R.id.title_image);
			iv.setVisibility(View.VISIBLE);
			iv.getDrawable().setLevel(item.levl);
		}
		ImageView go = (ImageView)convertView.findViewById(R.id.go);
		// Hidden for every item, since nothing in the item decides it.
		go.setVisibility(View.GONE);
		
		return super.getView(position, convertView, parent);
	}
}
