/*
 * Lists accounts for a settings screen: each row shows the platform image and name, user id, user
 * name, an on/off image and text chosen by ison, and a radio button marking the account whose id
 * matches SetingVO.defaulAccount. The adapter owns its list, which starts empty and is filled by
 * addListItem; getList returns that same list, so callers can change it directly. None of the list
 * methods notify observers, so the view catches up only after notifyDataSetChanged.
 */
package cn.privadex.weibo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.entity.SetingVO;
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class WblogAccountAdapter extends BaseAdapter {

	private List<WbtoAccount> accountList;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Only defaulAccount is read from it, compared with each account's id as text.
	 */
	private SetingVO setVO;
    private boolean isEdit;

	/**
	 * @param context
	 *            上下文
	 * @param vo
	 *            设置信息
	 * @param isEdit
	 *            是否编辑模式
	 */
	public WblogAccountAdapter(Context context, SetingVO vo,boolean isEdit) {
		this.context = context;
		setVO = vo;
		accountList = new ArrayList<WbtoAccount>();
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.isEdit = isEdit;
	}
	
	public List<WbtoAccount> getList() {
		return accountList;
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
	 * The int argument removes by index, not by object.
	 */
	public void removeItem(int position) {
		accountList.remove(position);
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
		AccountItemViewHolder item;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.wblogaccountitem, null);
			item = new AccountItemViewHolder(view);
			view.setTag(item);
		} else {
			item = (AccountItemViewHolder) view.getTag();
		}
		WbtoAccount accountVO = (WbtoAccount) getItem(position);
		fillView(accountVO, item);

		return view;
	}
	
	/**
	 * 构造Item为其对应的内容元素
	 * 
	 * @param account
	 *            数据项
	 * @param item
	 *            视图项
	 */
	private void fillView(WbtoAccount account, AccountItemViewHolder item) {
		item.wbtype.getDrawable().setLevel(account.wid);
		item.wbname.setText(Utils.getWbName(account.wid));
		item.txId.setText(String.valueOf(account.userId));
		item.txName.setText(account.username);
		// Level 12 when ison is true, 11 otherwise; the same flag picks the ison_1 or ison_0 text
		// below.
		if (account.ison) {
			item.chImage.getDrawable().setLevel(12);
		}
		else {
			item.chImage.getDrawable().setLevel(11);
		}
		// wbname was just reset from getWbName, so the default-account suffix never stacks on a
		// recycled row; an account with id 4 matches a defaulAccount of "4".
		if (setVO.defaulAccount.equals(("" + account.id))) {
			item.defaulAccount.setChecked(true);
			item.wbname.setText(item.wbname.getText()+context.getString(R.string.str_default_account));
		}
		else {
			item.defaulAccount.setChecked(false);
		}
		if (account.ison) {
			item.chText.setText(R.string.ison_1);
		}
		else {
			item.chText.setText(R.string.ison_0);
		}
	}
	
	public void removeAll() {
		// Empties the list from the front, keeping the same list object for anyone holding it
		// through getList.
		while(accountList.size()>0){
			accountList.remove(0);
		}
	}
	
	public void addListItem(List<WbtoAccount> list){
		accountList.addAll(list);
	}

	/**
	 * @function:ViewHolder,
	 */
	class AccountItemViewHolder {
		public ImageView wbtype;
		public TextView wbname;
		public ImageView chImage;
		public ImageView ivOper;
		public LinearLayout llOper;
		public TextView txId;
		public TextView txName;
		public TextView chText;
		public RadioButton defaulAccount;

		public AccountItemViewHolder(View view) {
			wbtype = (ImageView) view.findViewById(R.id.wbtype);
			wbname = (TextView) view.findViewById(R.id.wbname);
			chImage = (ImageView) view.findViewById(R.id.chImage);
			ivOper = (ImageView)view.findViewById(R.id.ivOper);
			llOper = (LinearLayout)view.findViewById(R.id.llOper);
			txId = (TextView) view.findViewById(R.id.txId);
			txName = (TextView) view.findViewById(R.id.txName);
			chText = (TextView) view.findViewById(R.id.chText);
			defaulAccount = (RadioButton) view.findViewById(R.id.defaulAccount);
			
		}
	}
}
