/*
 * Feeds a paging list of users: one row per user plus a single footer, a PaginationListItem
 * inflated once in the constructor. User rows show nickname, an optional user name, a verified
 * mark, a head image from ImageCache or an ImageLoadTask, and, when showBut is set, a follow
 * button whose click queues a TASK_ATTENTION Task on a ListAsyncTask. The footer's state lives in
 * paginationItemState; update stores a new state and invalidates the list so getView reapplies it.
 * updateAttentionBut flips one user's following flag and redraws.
 */
package cn.privadex.weibo.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.cache.ImageCache;
import cn.privadex.weibo.component.PaginationListItem;
import cn.privadex.weibo.entity.WbtoUser;
import cn.privadex.weibo.service.ImageLoadTask;
import cn.privadex.weibo.service.ListAsyncTask;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用户列表Adapter
 */
public class UserListAdapter extends BaseAdapter {
	protected Context mContext;

	protected List<WbtoUser> mInfoList;

	protected LayoutInflater mInflater;

	private PaginationListItem pageItem;

	/**
	 * Starts as READY, changes only through update, and is pushed into pageItem each time the
	 * footer is drawn.
	 */
	private int paginationItemState;

	private Drawable headDrawable;

	public UserListAdapter(Context context) {
		headDrawable=context.getResources().getDrawable(R.drawable.portrait);
		mContext = context;
		mInfoList = new ArrayList<WbtoUser>();
		paginationItemState = PaginationListItem.READY;
		mInflater = LayoutInflater.from(context);
		pageItem = (PaginationListItem) mInflater.inflate(
				R.layout.pagination_list_item, null);
	}

	public void addWbtoStaus(WbtoUser status) {
		mInfoList.add(status);
	}

	public void addWbtoUserList(ArrayList<WbtoUser> ul) {
		mInfoList.addAll(ul);
	}

	/**
	 * 顶部刷新刷新时增加新的微薄
	 */
	public void addTopList(ArrayList<WbtoUser> allTopList) {
		// Puts the batch ahead of existing users in its own order, e.g. [a,b] plus [x,y] gives
		// [x,y,a,b].
		mInfoList.addAll(0, allTopList);

	}

	/**
	 * @function: 刷新
	 */
	public void clearList() {
		mInfoList.clear();
	}

	@Override
	public int getCount() {
		// nagination item
		return mInfoList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The last position is the footer: with 3 users getCount is 4, position 3 returns pageItem
		// and positions 0 to 2 return users.
		return (position == getCount() - 1) ? pageItem : mInfoList
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Separate view types stop the footer view from coming back as convertView for a user row;
		// getViewTypeCount must stay 2 to match.
		return position == getCount() - 1 ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The footer is handled first, so the cast to WbtoUser below only ever sees user
		// positions.
		if (getItemViewType(position) == 1) {
			pageItem.setState(paginationItemState);
			return pageItem;
		}
		WbtoUser wbTou;
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.wblogidollistitem, null);
			
			holder = new ViewHolder();
			holder.txNick = (TextView) convertView.findViewById(R.id.txNick);
			holder.txName = (TextView) convertView.findViewById(R.id.txName);
			holder.ivHead = (ImageView) convertView.findViewById(R.id.ivHead);
			holder.ivVerity=(ImageView) convertView
					.findViewById(R.id.Verityicon);
			holder.butAttention=(Button)convertView.findViewById(R.id.ivAttendBtn);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		wbTou = (WbtoUser) getItem(position);
		if (StaticInfo.isQQ) {
			holder.txName.setText(wbTou.id);
		} else {
			holder.txName.setVisibility(View.GONE);
		}
		if(wbTou.verified){
			holder.ivVerity.setVisibility(View.VISIBLE);
		} else {
			holder.ivVerity.setVisibility(View.GONE);
		}
		holder.txNick.setText(wbTou.screenName);
		// The placeholder goes in before the cache lookup so a recycled row never shows the
		// previous user's head while the new one loads.
		holder.ivHead.setImageDrawable(headDrawable);
		Bitmap bm = ImageCache.getInstance(mContext).get(wbTou.profileImageUrl);
		if (bm == null) {
			holder.headTask = new ImageLoadTask(holder.ivHead,
					wbTou.profileImageUrl);
			holder.headTask.execute();
		} else {
			holder.ivHead.setImageBitmap(bm);
		}
		
		if(wbTou.showBut){
			if(wbTou.following){
				holder.butAttention.setBackgroundResource(R.drawable.attend_do);
				holder.butAttention.setText(R.string.str_concern_text);
			}else {
				holder.butAttention.setBackgroundResource(R.drawable.attend_cancel);
				holder.butAttention.setText(R.string.str_cannel_concern);
			}
			  // Captures id, following state, position as text and aid at bind time; position
			  // equals the index into mInfoList because the footer is last.
			  View.OnClickListener listener=new attentionButOnClickListener(wbTou.id, wbTou.following,position+"",wbTou.aid);
			  holder.butAttention.setOnClickListener(listener);
			  holder.butAttention.setVisibility(View.VISIBLE);
		}else {
			holder.butAttention.setVisibility(View.GONE);
		}
			return convertView;
	}
	
	/**
	 * Removing and re-adding the same object at index keeps the order, so the net effect is a
	 * toggled following flag that notifyDataSetChanged then redraws.
	 */
	public void updateAttentionBut(int index){
		WbtoUser user=mInfoList.get(index);
		mInfoList.remove(index);
		user.following=!user.following;
		mInfoList.add(index, user);
		notifyDataSetChanged();
	}

	class ViewHolder implements HolderInterface {
		TextView txNick;// 昵称
		TextView txName;// 用户名
		ImageView ivHead;// 头像
		ImageView ivVerity;//核实图标
		Button butAttention;//关注按钮

		ImageLoadTask headTask;

		/**
		 * Cancels any head image load still running for this holder and drops the reference.
		 */
		public void recycle() {
			if (headTask != null)
				headTask.cancel(true);
			headTask = null;
		}
	}

	class attentionButOnClickListener implements View.OnClickListener{

		String userid;
		boolean atflag;
		String index;
		String aid;
		
		public attentionButOnClickListener(String userid,boolean atflag,String index,String aid) {
			this.userid=userid;
			this.atflag=atflag;
			this.index=index;
			this.aid = aid;
		}
		@Override
		public void onClick(View v) {
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("userid", userid);
			map.put("atflag", atflag+"");
			map.put("index", index);
			// aid is added only when Utils.isConverge() returns true.
			if(Utils.isConverge()){
				map.put("aid", aid);
			}
			Task t=new Task(Task.TASK_ATTENTION,map);
			new ListAsyncTask(mContext).execute(t);
			
		}
		
	}
	
	public int getState() {
		return this.paginationItemState;
	}

	public void update(int newState) {
		this.paginationItemState = newState;
		// Force the ListView/Adapter to update even if list items have not been
		// added or removed
		notifyDataSetInvalidated();
	}
}
