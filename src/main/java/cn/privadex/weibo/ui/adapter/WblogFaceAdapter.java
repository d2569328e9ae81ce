/*
 * Backs a grid of emoticons: each cell shows a face image from the entry's drawable resource id
 * with its file name as caption, and getImageName returns that file name for a chosen position.
 * Cells are inflated once and reused through an ItemViewHolder stored as the view tag.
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
import cn.privadex.weibo.entity.WbtoFace;

import java.util.ArrayList;

public class WblogFaceAdapter extends BaseAdapter {

	private float scaleWidth = 1;
	private float scaleHeight = 1;
	private ArrayList<WbtoFace> resultList;
	private LayoutInflater inflater;

	/**
	 * @param context
	 *            上下文
	 * @param list
	 *            显示的表情列表
	 */
	public WblogFaceAdapter(Context context,ArrayList<WbtoFace> list) {
		// The list is held as given, so changes to it appear at the next redraw after a notify.
		resultList = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public Object getItem(int position) {
		return resultList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getImageName( int position) {
		// Same lookup as getItem but returns only the name; a position out of range throws
		// IndexOutOfBoundsException.
		return resultList.get(position).fileName;
	}
	
	/**
	 * @param position
	 *            Item位置
	 * @param convertView
	 *            重用视图
	 * @param parent
	 *            父视图
	 * @return 构造的Item视图
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		ItemViewHolder holder;
		if (view == null) {
			view = 	inflater.inflate(R.layout.gird_view_item, null);
			holder = new ItemViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ItemViewHolder) view.getTag();
		}
		WbtoFace wbtoFace =  resultList.get(position);
		
		// RId is a resource id and is applied as the background, not the image source.
		holder.faceImage.setBackgroundResource(wbtoFace.RId);
		holder.faceName.setText(wbtoFace.fileName);
		
		return view;
	}

	/**
	 * @function:ViewHolder,
	 */
	class ItemViewHolder {
		private ImageView faceImage;
		private TextView faceName;
		private TextView faceId;

		public ItemViewHolder(View view) {
			faceImage = (ImageView) view.findViewById(R.id.face_item);
			faceId = (TextView) view.findViewById(R.id.face_id);
			faceName = (TextView) view.findViewById(R.id.face_name);
		}
	}
}
