/*
 * Binds WbtoAccount entries to rows showing the user name in black and a title image whose
 * drawable level is the account's wid; the platform name is filled in but its view is hidden. Each
 * filled row goes to the superclass getView, whose result is returned.
 */
package cn.privadex.weibo.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.util.Utils;

import java.util.List;

/**
 * 通用 列表选项Adapter
 */

public class WbUserAdapter extends CornerListAdapter{

	private LayoutInflater inflater;
	private List<WbtoAccount> list;

	public WbUserAdapter(Context context, List<WbtoAccount> list) {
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

		// Recycled rows are refilled in full below, so nothing from a previous account stays
		// visible.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wbuseritem, null);
		}
		
		TextView tvWb = (TextView)convertView.findViewById(R.id.wb_name);
		WbtoAccount item = list.get(position);
		tvWb.setText(Utils.getWbName(item.wid));
		tvWb.setVisibility(View.GONE);
		TextView tv = (TextView)convertView.findViewById(R.id.username);
		tv.setText(item.username);
		tv.setTextColor(Color.BLACK);
		ImageView iv = (ImageView)convertView.findViewById(R.id.title_image);
		iv.getDrawable().setLevel(item.wid);
		
		return super.getView(position, convertView, parent);
	}
}
