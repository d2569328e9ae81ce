/*
 * Shows a list of accounts, each row with a platform image and name, local id, user id, user name
 * and a checkbox, and keeps a list of checked account id strings in step with the checkboxes. The
 * id list given to the constructor is held by reference and changed in place, so the caller and
 * getSelectAid see every toggle. A checkbox click packs its new state and the id into a JSONObject
 * and passes it straight to the handler, which adds or removes the id.
 */
package cn.privadex.weibo.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectAccountAdapter extends BaseAdapter{
	private ArrayList<WbtoAccount> accountList;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Ids are kept as text built with "" + account.id, so id 7 matches the entry "7".
	 */
	private ArrayList<String> selectAidAry;
	private Handler handler;

	public SelectAccountAdapter(Context context,  ArrayList<String> selAidAry , ArrayList<WbtoAccount> list) {
		this.context = context;
		selectAidAry = selAidAry;
		accountList = list;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// 根据勾选状态增删选中的账号id
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A null obj is ignored; a JSONException from a missing key is printed and the
				// selection stays as it was.
				if (msg.obj != null) {
					JSONObject obj = (JSONObject) msg.obj ;
					try {
						if (obj.getBoolean("isCheck")) {
							addAid(obj.getString("aid"));
						}
						else {
							removeAid(obj.getString("aid"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
			
		};
	}
	
	public ArrayList<String> getSelectAid() {
		return selectAidAry;
	}
	@Override
	public int getCount() {
		return accountList.size();
	}
	@Override
	public Object getItem(int position) {
		return accountList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * @param position Item位置
	 * @param convertView 重用视图
	 * @param parent 父视图
	 * @return 构造的Item视图
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		SelectAccountItemViewHolder item;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.select_account_item, null);
			item= new SelectAccountItemViewHolder(view);
			view.setTag(item);
		} else {
			item = (SelectAccountItemViewHolder) view.getTag();
		}
		WbtoAccount accountVO = (WbtoAccount) getItem(position);
		fillView(accountVO, item);

		return view;
	}
	
	/**
	 * 构造Item为其对应的内容元素
	 * @param account
	 *            数据项
	 * @param item
	 *            视图项
	 */
	private void fillView(final WbtoAccount account,
			SelectAccountItemViewHolder item) {
		item.wbtype.getDrawable().setLevel(account.wid);
		item.wbname.setText(Utils.getWbName(account.wid));
		item.accountId.setText( ""+ account.id);
		item.txId.setText(String.valueOf(account.userId));
		item.txName.setText(account.username);
		// Both branches set the state because a recycled row would otherwise keep the previous
		// account's check.
		if (selectAidAry.contains(("" + account.id))) {
			item.cbSel.setChecked(true);
		}
		else {
			item.cbSel.setChecked(false);
		}
		// The listener is replaced on every bind so the captured account is always the one the row
		// now shows.
		item.cbSel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						JSONObject obj = new JSONObject();
						try {
							// findViewById on the clicked checkbox returns the checkbox itself,
							// since its own id is cb_sel; isChecked already holds the toggled
							// state.
							obj.put("isCheck", ((CheckBox)v.findViewById(R.id.cb_sel)).isChecked());
							obj.put("aid", ""+ account.id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Message msg = Message.obtain();
						msg.obj = obj;
						// handleMessage is called directly rather than sent, so the id list
						// changes before onClick returns.
						handler.handleMessage(msg);
					}
				});
	}
	
	public void setSelectAid(ArrayList<String> aidAry) {
		selectAidAry = aidAry;
	}
	
	/**
	 * Removing first keeps each id at most once and moves a re-added id to the end, e.g. ["3","5"]
	 * with "3" becomes ["5","3"].
	 */
	public void addAid(String aid) {
		selectAidAry.remove(aid);
		selectAidAry.add(aid);
	}
	
	public void removeAid(String aid) {
		selectAidAry.remove(aid);
	}
	
	/**
	 * @function:ViewHolder,
	 */
	class SelectAccountItemViewHolder {
		public ImageView wbtype;
		public TextView wbname;
		public TextView accountId;
		public TextView txId;
		public TextView txName;
		public CheckBox cbSel;

		public SelectAccountItemViewHolder(View view) {
			wbtype = (ImageView) view.findViewById(R.id.wbtype);
			wbname = (TextView) view.findViewById(R.id.wbname);
			accountId= (TextView) view.findViewById(R.id.accountId);
			txId = (TextView) view.findViewById(R.id.txId);
			txName = (TextView) view.findViewById(R.id.txName);
			cbSel = (CheckBox)view.findViewById(R.id.cb_sel);
			
		}
	}
}
