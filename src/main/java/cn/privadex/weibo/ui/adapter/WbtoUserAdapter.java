/*
 * Lists WbtoAccount entries as rows that show the username and a platform icon picked by drawable
 * level from the account's wid. The platform name is set but kept hidden. The list passed in is
 * used directly, so removeAll empties the caller's list too.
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
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.util.Utils;

import java.util.List;

public class WbtoUserAdapter extends BaseAdapter {

	private List<WbtoAccount> userList;
	private LayoutInflater inflater; 

	public WbtoUserAdapter(Context context,List<WbtoAccount> list){
		this.userList = list;
		inflater = LayoutInflater.from(context);
	}
	public int getCount() {
		return userList.size();
	}

	public Object getItem(int position) {
		return userList.get(position);
	}

	public long getItemId(int position) {
		// The position serves as the row id, so ids follow list order.
		return position;
	}
	
	public void removeAll(){
		// The list is emptied by repeatedly removing its head.
		while(userList.size()>0){
			userList.remove(0);
		}
	}
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {
	        view = inflater.inflate(R.layout.wbuseritem, null);
	    } 
		TextView name = (TextView) view.findViewById(R.id.wb_name);
		WbtoAccount account = userList.get(position);
	    name.setText(Utils.getWbName(account.wid));
	    // The platform name is filled in and then hidden, so only the username and the icon are
	    // visible.
	    name.setVisibility(View.GONE);
	    TextView username = (TextView) view.findViewById(R.id.username);
	    username.setText(account.username);
	    ImageView image = (ImageView) view.findViewById(R.id.title_image);
	    // wid is used as the drawable level, which selects the platform icon shown.
	    image.getDrawable().setLevel(account.wid);
		return view;
	}
}
