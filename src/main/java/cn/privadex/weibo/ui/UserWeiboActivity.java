/*
 * Shows four switchable lists in one ListView: the user's own statuses, mentions, comments and
 * direct messages. Each list has its own lazily created adapter and page counter, and the field
 * type picks which one is shown and loaded. refreshList swaps in the adapter for the current type
 * and only fetches through refreshUserWeibo and getAdapterData when that adapter is empty; a tap
 * on the last row builds a next-page task through createTask. Every async result comes back
 * through call, which routes it by task id and uses ext1 to choose the adapter, so a late result
 * fills its own list even after the user has switched away. A broadcast receiver registered in
 * onCreate can switch or redraw the list, and destroy unregisters it.
 */
package cn.privadex.weibo.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.cache.ImageCache;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.component.PaginationListItem;
import cn.privadex.weibo.component.PullDownView;
import cn.privadex.weibo.entity.WbtoDirectMessage;
import cn.privadex.weibo.entity.WbtoStatus;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.ListAsyncTask;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.adapter.ListItem;
import cn.privadex.weibo.ui.adapter.WbtoListAdapter;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import bravelio.util.WeiboCanstants;

/**
 * 看我的微博
 */
public class UserWeiboActivity extends BaseActivity implements ICallBack,PullDownView.UpdateHandle{
	protected MicroBlogHeader header = null;
	private ListView listView;
	private WbtoListAdapter meAdapter = null;
	private WbtoListAdapter atAdapter = null;
	private WbtoListAdapter comAdapter = null;
	private WbtoListAdapter msgAdapter = null;
	private String[] comOper;
	private DataReceiver dataReceiver;
	/**
	 * Always this activity; refreshList reaches the header through it.
	 */
	private UserWeiboActivity myWeibo = this;
	// 1: my statuses, 2: mentions, 3: comments, 4: direct messages
	private int type = 2;
	/**
	 * One counter per list type, starting at 1; addPage moves it forward after a first-page
	 * request and after each next-page result for that type.
	 */
	private int mePage = 1, atPage = 1, comPage = 1, msgPage = 1;
	private FrameLayout layout;
	/**
	 * Set in onCreate, where its showUserWeibo value, when nonzero, overrides the default list
	 * (mentions); onResume reads it again.
	 */
	private WBlogTabActivity tab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_page);
		setRootActivity();
		setShowMenu(true);
		tab = WBlogTabActivity.getTab();
		if (tab.showUserWeibo != 0) {
			type = tab.showUserWeibo;
		}
		comOper = getResources().getStringArray(R.array.comment_oper);
		// Only the mentions adapter is built eagerly; getListAdapter creates the other three the
		// first time their type is asked for.
		atAdapter = new WbtoListAdapter(this);
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(listItemOnClick);
		listView.setAdapter(atAdapter);
		header = (MicroBlogHeader) findViewById(R.id.header);
		header.setRightButtonOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				sendMblog(0,"","");
			}
		});
		initHeaderPart();
		initRightBut();

		// Receives mode switches and "show this list" notices; the matching unregister call is in
		// destroy.
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wbto.switchmode");
		filter.addAction("com.wbto.user_weibo.send.notice");
		registerReceiver(dataReceiver, filter);
		
		// A pull-down gesture calls onUpdate, which reloads the newest entries of the current
		// list.
		downView=(PullDownView)findViewById(R.id.refreshView);
    	downView.setUpdateHandle(this);
		// First load: the chosen adapter is empty, so this always reaches a network fetch.
		refreshList();
	}
   
	@Override
	protected void onResume() {
		// Returning to this screen applies a list the tab requests other than the one shown.
		if (tab.showUserWeibo != 0 && tab.showUserWeibo != type) {
			type = tab.showUserWeibo;
			refreshList();
		}
		closeMod();
		super.onResume();

	}

	/**
	 * Moves the header's right button 5 px in from the edge and makes it open
	 * PrivateMsgUserActivity.
	 */
	private void initRightBut() {

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) header.getRightButton()
				.getLayoutParams();
		params.setMargins(0, 0, 5, 0);
		header.getRightButton().setLayoutParams(params);
		header.setRightButtonImageBackgroundResource(R.drawable.letter_selector);
		header.setRightButtonOnClickListener(rightButOnClickListener);

	}

	private View.OnClickListener rightButOnClickListener = new View.OnClickListener() {

		public void onClick(View arg0) {
			Intent intent = new Intent(UserWeiboActivity.this,
					PrivateMsgUserActivity.class);
			startActivity(intent);

		}
	};

	/**
	 * Requests the newest entries of the current list. When the adapter holds more than one row,
	 * it asks only for items newer than row 0: sinceId (cursorId for wb_163, otherwise getId), row
	 * 0's createAt and pageflag 2, except for direct messages, which get createAt 0 and pageflag
	 * 0. Otherwise it asks for a page number with createAt 0 and pageflag 0. In converge mode the
	 * counter is reset first. Example: atPage 1 sends page=1 and leaves atPage at 2.
	 */
	private void getAdapterData(int taskid) {
		getListAdapter(type).update(PaginationListItem.LOADING);
		HashMap<String, String> param = new HashMap<String, String>();
		Task task = new Task(taskid, param);
		WbtoListAdapter adapter = getListAdapter(type);

		if (adapter.getCount() > 1) {
			 if(4 != type){
				 if(WeiboCanstants.wb_163 == StaticInfo.wb){
					 param.put("sinceId", ((ListItem) getListAdapter(type).getItem(0)).cursorId());					
				 }else{
					 param.put("sinceId", ((ListItem) getListAdapter(type).getItem(0)).getId());					 	
				 }			
			 }else{
				 param.put("createAt", "0");
				 param.put("pageflag", "0");
			 }		
			if(4 != type){
				param.put("createAt", ((ListItem) getListAdapter(type).getItem(0)).creatAt());
				param.put("pageflag", "2");
			}
		}else{
			param.put("createAt", "0");
			param.put("pageflag", "0");
			if(Utils.isConverge()){
				initPage(type);
			}
			param.put("page", ""+getPage());
			addPage(type);
		}
		param.put("type", String.valueOf(type));
		param.put("userid", StaticInfo.wbid);
		new BaseAsyncTask(this).execute(task);
	}
	
	/**
	 * Switching to a list that already has rows only redraws it; only an empty list triggers a
	 * fetch, so tabs are not refetched on every switch.
	 */
	private void refreshList(){
		closeDownView();
		myWeibo.header.updateTitleButtonStatus(type);
		listView.setAdapter(getListAdapter(type));
		if (getListAdapter(type).getCount() > 0) {
			getListAdapter(type).notifyDataSetChanged();
		} else {
			refreshUserWeibo();
		}
	}

	/**
	 * Maps the list type to its first-load task id; any type outside 1 to 4 only sets the footer
	 * to LOADING and sends nothing.
	 */
	private void refreshUserWeibo() {
		getListAdapter(type).update(PaginationListItem.LOADING);
		switch (type) {
		case 1:
			getAdapterData(Task.TASK_GET_USER_WEIBO);
			break;
		case 2:
			getAdapterData(Task.TASK_GET_ATME_WEIBO);
			break;
		case 3:
			getAdapterData(Task.TASK_GET_COMMENT_WEIBO);
			break;
		case 4:
			getAdapterData(Task.TASK_GET_DIALOGS);
			break;

		default:
			break;
		}
	}

	private void initHeaderPart() {
		header.setHeaderType(4);
		header.setTitleButtonOnClickListener(meButOnClick, atButOnClick,
				comButOnClick, msgButOnClick);
		header.updateTitleButtonStatus(type);
	}

	/**
	 * Returns the adapter for list type 1 to 4, creating it on first use (direct messages use the
	 * two-argument constructor with false); any other value returns null.
	 */
	private WbtoListAdapter getListAdapter(int gType) {
		WbtoListAdapter adapter = null;
		switch (gType) {
		case 1:
			if (meAdapter == null)
				meAdapter = new WbtoListAdapter(this);
			adapter = meAdapter;
			break;
		case 2:
			if (atAdapter == null)
				atAdapter = new WbtoListAdapter(this);
			adapter = atAdapter;
			break;
		case 3:
			if (comAdapter == null)
				comAdapter = new WbtoListAdapter(this);
			adapter = comAdapter;
			break;
		case 4:
			if (msgAdapter == null)
				msgAdapter = new WbtoListAdapter(this, false);
			adapter = msgAdapter;
			break;
		}
		return adapter;
	}

	private View.OnClickListener meButOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			type = 1;
			refreshList();
		}
	};
	private View.OnClickListener atButOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			type = 2;
			refreshList();
		}
	};
	private View.OnClickListener comButOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			type = 3;
			refreshList();
		}
	};
	private View.OnClickListener msgButOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			type = 4;
			refreshList();
		}
	};
	/**
	 * For types 1 to 3, a tap on the last row is a "load more" request. Other taps open item
	 * actions: a menu for comments, the detail view for statuses, and the operations dialog for
	 * direct messages, including a tap on their last row.
	 */
	private AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (type != 4
					&& position == getListAdapter(type).getCount() - 1) {
				// With a single row there is no entry to page from, so nothing is sent; the
				// getListAdapter call here only returns the adapter.
				if (getListAdapter(type).getCount() == 1) {
					getListAdapter(type);
				}else {
					getListAdapter(type).update(PaginationListItem.LOADING);
					HashMap<String, String> param = new HashMap<String, String>();
					// The row before the last is the anchor for paging: with 21 rows, row 19's
					// data, createAt and offset shape the next-page request.
					WbtoStatus tmpData = (WbtoStatus) ((ListItem) getListAdapter(type).getItem(getListAdapter(type)
							.getCount() - 2)).getItemData();
					addMaxId(tmpData,param,page);
					param.put("createAt", ((ListItem) getListAdapter(type).getItem(getListAdapter(type)
									.getCount() - 2)).creatAt());
					param.put("page", "" + getPage());
					param.put("cursor", tmpData.offset);
					Task task = createTask(param);
					// createTask yields null only for an unknown type, and then no request is
					// made.
					if (task != null) {
						param.put("type", String.valueOf(type));
						param.put("userid", StaticInfo.wbid);
						new ListAsyncTask(UserWeiboActivity.this).execute(task);
					}
				}

			} else {
				if (type != 4) {
					if (type == 3) {
						// Copied into finals so the dialog's click handler can use them after this
						// method returns.
						final int pos = position;
					    final WbtoStatus status =(WbtoStatus)getListAdapter(type).resultList.get(position).getItemData();
						new AlertDialog.Builder(UserWeiboActivity.this)
								.setTitle(R.string.pic_choose).setItems(
										comOper,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichPlace) {
												// Choice 0 replies, 1 opens the detail, and any
												// other choice closes the menu.
												if (0 == whichPlace) {
													// QQ replies address the author's id and target the
													// comment's own id; Sohu replies use the author's
													// name and the reposted status id.
													if (StaticInfo.isQQ) {
														sendMblog(
																2,
																"",
																"回复@"
																		+status.user.id
																		+ ":",
																status.id);
													} else {
														if (WeiboCanstants.sohu == StaticInfo.wb) {
															sendMblog(
																	2,
																	"",
																	"回复@"
																			+ status.user.name
																			+ ":",
																	status.restatus.id);
														} else {
															String mblogStr = "weibo://privadex.cn/send?msgType=5&content=";
															mblogStr = mblogStr
																	+ "&wid="
																	+ status.restatus.id
																	+ "&cid="
																	+ status.id;
															Intent intent = new Intent(
																	Intent.ACTION_VIEW,Uri.parse(mblogStr));
															startActivity(intent);
														}
													}
												} else if (1 == whichPlace) {
													showWbDetail(pos);
												} else {
													dialog.dismiss();
												}
											}
										}).show();
					} else {
						showWbDetail(position);
					}
				} else {
					showDirectMsgOper(position);
				}
			}
		}
	};

	/**
	 * Offers actions on one direct message. The other party is the recipient when the sender is
	 * the current user (StaticInfo.wbid), otherwise the sender. Choices 0 to 2 send a message,
	 * show the profile or open the conversation; choice 3 deletes the conversation.
	 */
	private void showDirectMsgOper(final int position) {
		new AlertDialog.Builder(UserWeiboActivity.this)
				.setTitle(R.string.str_wb_oper)
				.setItems(getResources().getStringArray(R.array.dialog_oper),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichPlace) {
								// Looked up when a choice is made, so position must still index
								// the same row in the direct-message adapter.
								final WbtoDirectMessage msg = ((WbtoDirectMessage) getListAdapter(type).resultList.get(position).getItemData());
								if (0 == whichPlace) {
									changeMod(msg.aid);
									String name = null;									
									if(msg.sender.id.equals(StaticInfo.wbid)){
										name = msg.recipient.screenName;
									}else{
										name = msg.sender.screenName;
									}	
									sendMblog(3, name, "",msg.sender.id.equals(StaticInfo.wbid)?msg.recipient.id: msg.sender.id);
								} else if (1 == whichPlace) {
									changeMod(msg.aid);
									if(msg.sender.id.equals(StaticInfo.wbid)){
										showUserInfo(msg.recipient.id);
									}else{
										showUserInfo(msg.sender.id);
									}									
								} else if (2 == whichPlace) {
									changeMod(msg.aid);
									Intent intent = new Intent(UserWeiboActivity.this, DialogListActivity.class);
									intent.putExtra("user",msg.sender.id.equals(StaticInfo.wbid)?msg.recipient:msg.sender);									
									startActivity(intent);
								} else if (3 == whichPlace) {
									HashMap<String, String> param = new HashMap<String, String>();
									param.put("user_id",
											""
													+ (msg.sender.id.equals(StaticInfo.wbid) ? msg.recipient.id
															: msg.sender.id));
									// The row index travels with the request so that call can
									// remove that row on success.
									param.put("postion", "" + position);
									if(Utils.isConverge()){
										param.put("aid", msg.aid);
									}
									Task task = new Task(Task.TASK_DESTROY_DIALOG, param);
									new BaseAsyncTask(UserWeiboActivity.this).execute(task);
								}
							}
						}).show();
	}

	/**
	 * Passes the tapped status to WblogDetailActivity under the key "WBTO_STATUS".
	 */
	private void showWbDetail(int position) {
		WbtoStatus status = (WbtoStatus) getListAdapter(type).resultList.get(position).getItemData();
		changeMod(status.aid);
		Intent intent = new Intent(this, WblogDetailActivity.class);
		intent.putExtra("WBTO_STATUS", status);
		startActivity(intent);
	}

	/**
	 * Maps the current type to its next-page task id; other values give null.
	 */
	private Task createTask(HashMap<String, String> param) {
		Task task = null;
		switch (type) {
		case 1:
			task = new Task(Task.TASK_GET_USER_WEIBO_MORE, param);
			break;
		case 2:
			task = new Task(Task.TASK_GET_ATME_WEIBO_MORE, param);
			break;
		case 3:
			task = new Task(Task.TASK_GET_COMMENT_WEIBO_MORE, param);
			break;
		case 4:
			task = new Task(Task.TASK_GET_DIALOGS_MORE, param);
			break;
		}
		return task;
	}

	/**
	 * Returns 0 for any type outside 1 to 4.
	 */
	private int getPage() {
		int page = 0;
		switch (type) {
		case 1:
			page = mePage;
			break;
		case 2:
			page = atPage;
			break;
		case 3:
			page = comPage;
			break;
		case 4:
			page = msgPage;
			break;
		}
		return page;
	}

	private void addPage(int gType) {

		switch (gType) {
		case 1:
			mePage++;
			break;
		case 2:
			atPage++;
			break;
		case 3:
			comPage++;
			break;
		case 4:
			msgPage++;
			break;
		}
	}

	private void initPage(int gType) {
		switch (gType) {
		case 1:
			mePage = 1;
			break;
		case 2:
			atPage = 1;
			break;
		case 3:
			comPage = 1;
			break;
		case 4:
			msgPage = 1;
			break;
		}
	}
	/**
	 * A mode switch invalidates the three status lists so their rows are rebuilt; the
	 * direct-message list is left as is. A send notice switches to the list type named in the
	 * NotificationType extra and shows it.
	 */
	class DataReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.wbto.switchmode".equals(action)) {
				if (type == 1 || type == 2 || type == 3) {
					getListAdapter(type).notifyDataSetInvalidated();
				}
			} else if ("com.wbto.user_weibo.send.notice".equals(action)) {
				type = intent.getExtras().getInt("NotificationType");
				refreshList();
			}
		}

	}

	@Override
	public void call(Result result) {
		if ((result.taskid == Task.TASK_GET_USER_WEIBO_MORE || result.taskid == Task.TASK_GET_COMMENT_WEIBO_MORE || result.taskid == Task.TASK_GET_DIALOGS_MORE || result.taskid == Task.TASK_GET_ATME_WEIBO_MORE)
				&& !checkResult(result)) {
			// A failed next page carries no list type (ext1), so the shown list's footer is freed.
			getListAdapter(type).update(PaginationListItem.READY);
		} else if (result.taskid == Task.TASK_GET_USER_WEIBO_MORE
				|| result.taskid == Task.TASK_GET_COMMENT_WEIBO_MORE
				|| result.taskid == Task.TASK_GET_DIALOGS_MORE
				|| result.taskid == Task.TASK_GET_ATME_WEIBO_MORE) {
			// next page loaded
			int gType = Integer.valueOf(result.getExt1());
			ArrayList<ListItem> list = null;
			if( gType == 4)
				list = Utils.json2WbtoDialogsList(result.getObject());
			else if( gType == 3)
				list = Utils.json2ItemList(result.getObject(),false);
			else
				list = Utils.json2ItemList(result.getObject(),false);
			
			getListAdapter(gType).addList(list);
			// An empty page marks the list as fully loaded; otherwise the footer becomes tappable
			// again.
			if (list.size() == 0) {
				getListAdapter(gType).update(PaginationListItem.NO_MORE);
			} else {
				getListAdapter(gType).update(PaginationListItem.READY);
			}

			// Only the visible list needs a redraw; hidden adapters pick up their rows when
			// refreshList sets them again.
			if (gType == type) {
				getListAdapter(gType).notifyDataSetChanged();
			}
			addPage(gType);
		} else if (result.taskid == Task.TASK_GET_USER_WEIBO
				|| result.taskid == Task.TASK_GET_COMMENT_WEIBO
				|| result.taskid == Task.TASK_GET_DIALOGS
				|| result.taskid == Task.TASK_GET_ATME_WEIBO) {
			// newest entries loaded
			header.hideProgress();
			// Nothing is added for a failed result, but the pull-down view is still closed below.
			if (checkResult(result)) {
				int gType = Integer.valueOf(result.getExt1());
				boolean isFistLoad = false;
				// An adapter that was empty before this result counts as a first load.
				if (getListAdapter(gType).resultList.size() == 0)
					isFistLoad = true;
				// Status lists put the new entries on top of the existing ones, and converge mode
				// clears them first; direct messages are always replaced in full.
				if (gType != 4) {
					if(Utils.isConverge()){
						getListAdapter(gType).removeAll();
					}
					if(gType == 3){
						getListAdapter(gType).addTopElemnt(Utils.json2ItemList(result.getObject(),false));
					}else{
						getListAdapter(gType).addTopElemnt(Utils.json2ItemList(result.getObject(),false));
					}
					
				} else {
					getListAdapter(gType).removeAll();
					getListAdapter(gType).addTopElemnt(Utils.json2WbtoDialogsList(result.getObject()));
				}
				getListAdapter(gType).update(PaginationListItem.READY);
				if (gType == type) {
					getListAdapter(gType).notifyDataSetChanged();
				}				
					// Only a refresh of a list that already had entries, outside converge mode,
					// reports the new top id to the tab and updates its views.
					if (!isFistLoad && !Utils.isConverge()) {
						tab.setMaxid(((ListItem) getListAdapter(gType).getItem(0)).getId());
						tab.updateView(2, View.GONE, null);
						tab.updateRefrshFlag(gType);
					}				
			}
			closeDownView();
		}else if(result.getTaskid() == Task.TASK_DESTROY_DIALOG){
			// direct message deleted
			if(checkResult(result)){
				// ext1 holds the index of the deleted row.
				getListAdapter(4).removeItem(Integer.parseInt(result.getExt1()));
				getListAdapter(4).notifyDataSetChanged();	
				tab.updateView(2, View.GONE, null);
				tab.updateRefrshFlag(type);
			}				
		}else if(result.getTaskid() == Task.TASK_GET_USER_IMAGE_ICON){
			// avatar image loaded
			if(checkResult(result)){			
				// Caches the avatar under ext1 and sets it on the list view tagged with that key;
				// if that row is no longer on screen, findViewWithTag finds nothing and only the
				// cache is filled.
				if((Bitmap)result.getObject()!=null){
					ImageCache.getInstance(this).put(result.getExt1(), (Bitmap)result.getObject());
					ImageView headView = (ImageView) listView.findViewWithTag(result.getExt1());
					if(headView!=null)
						headView.setImageBitmap((Bitmap)result.getObject());
				}					
			}		
		}
	}
	
	@Override
	public void destroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(dataReceiver);
	}

	@Override
	public void onUpdate(){		
		// Pull-down callback: loads entries newer than the top row, or the first page when the
		// list is empty.
		refreshUserWeibo();
	}
}
