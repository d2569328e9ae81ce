/*
 * Shows the home timeline as a paginated list with pull-down refresh, a header with post, reload
 * and account-switch controls, and an ad view. Every load is a Task run by ListAsyncTask, and the
 * result comes back to call(), which dispatches on the task id. A refresh result is put at the top
 * of the list, and the whole list is then written to the disk cache at application.homePath, which
 * onCreate reads back when showCacheData is set. A "more" result is appended at the end. The
 * shared page counter goes up after the first load and after each appended page, and converge mode
 * resets it to 1. A broadcast receiver is registered in onCreate and unregistered in destroy.
 */
package cn.privadex.weibo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.privadex.weibo.R;
import cn.privadex.weibo.WbtoApplication;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.cache.AdapterCache;
import cn.privadex.weibo.cache.ImageCache;
import cn.privadex.weibo.component.HeadListItem;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.component.PaginationListItem;
import cn.privadex.weibo.component.PullDownView;
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.entity.WbtoPath;
import cn.privadex.weibo.entity.WbtoStatus;
import cn.privadex.weibo.entity.WbtoUnRead;
import cn.privadex.weibo.service.CacheTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.ListAsyncTask;
import cn.privadex.weibo.service.ObjCacheAsyncTask;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.adapter.ListItem;
import cn.privadex.weibo.ui.adapter.WbtoListAdapter;
import cn.privadex.weibo.ui.adapter.WbtoUserAdapter;
import cn.privadex.weibo.ui.listener.WbtoStatusRecyclerListener;
import cn.privadex.weibo.util.BufferUtil;
import cn.privadex.weibo.util.Utils;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 首页动态列表
 */
public class HomeActivity extends BaseActivity implements ICallBack, PullDownView.UpdateHandle {
	private final static String TAG = "HomeActivity";
	protected MicroBlogHeader header = null;
	private HomeActivity home;
	/**
	 * Tab host that supplies the unread counts used to choose the fetch type, and that receives
	 * the newest id and the refresh flag after each refresh.
	 */
	private WBlogTabActivity tab;
	private ListView listView;
	private WbtoListAdapter adapter;
	private WbtoApplication application;
	private AdView adView;
	private WbtoStatusRecyclerListener recyclerListener;
	private DataReceiver dataReceiver;
	private HeadListItem listHead;
	private LinearLayout adLayout;
	private PopupWindow popup;
	private View weiboUserLayout;
	private ListView userListView;
	/**
	 * displayWidth is the screen width in pixels, read in onCreate; tmpWidth is the x offset that
	 * centres the account popup under the header, computed once when the popup is first built.
	 */
	private int displayWidth, tmpWidth;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRootActivity();
		this.application = (WbtoApplication) this.getApplication();
		setContentView(R.layout.home_list_page);
		this.setShowMenu(true);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.displayWidth = dm.widthPixels;
		this.adapter = new WbtoListAdapter(this);
		this.setProgressBarVisibility(true);
		this.home = this;
		this.header = (MicroBlogHeader) this.findViewById(R.id.header);
		this.initHeaderPart();
		this.initListFooter();
		this.listView = (ListView) findViewById(R.id.list);
		this.listHead = (HeadListItem) ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.head_list_item, null);
		this.listView.setOnItemClickListener(this.listItemOnClick);
		this.listView.setAdapter(this.adapter);
		this.recyclerListener = new WbtoStatusRecyclerListener();
		this.listView.setRecyclerListener(this.recyclerListener);
		this.tab = WBlogTabActivity.getTab();
		// The cached list is shown before the network request, so getListAdapter can use the
		// cached item 0 to fetch only newer statuses.
		if (this.application.showCacheData)
			this.getCacheData();
		this.getListAdapter();
		// Moves page past the page just requested, so the first "load more" tap asks for the next
		// one.
		page++;
		this.initAdView();
		this.dataReceiver = new DataReceiver();
		// Three actions: switchmode redraws every row, delweibo removes one status by its "wbid"
		// extra, and home.send.notice scrolls to the top and reloads.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wbto.switchmode");
		filter.addAction("com.wbto.delweibo");
		filter.addAction("com.wbto.home.send.notice");

		this.registerReceiver(this.dataReceiver, filter);
		this.downView = (PullDownView) this.findViewById(R.id.refreshView);
		this.downView.setUpdateHandle(this);
	}

	/**
	 * 
	 * 简要描述：获取缓存数据
	 * 
	 */
	private void getCacheData() {
		try {
			// Reads back the list that call() writes through ObjCacheAsyncTask; if the read or the
			// cast throws, the adapter keeps its current list.
			ArrayList<ListItem> list = (ArrayList<ListItem>) BufferUtil.read(this.application.homePath);
			this.adapter.resultList = list;
			this.adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void destroy() {
		// Pairs with the registerReceiver call in onCreate.
		this.unregisterReceiver(this.dataReceiver);
	}

	/**
	 * 
	 * 简要描述：初始化广告插件
	 * 
	 */
	private void initAdView() {
		this.adLayout = (LinearLayout) this.findViewById(R.id.ll_admob);
		this.adView = (AdView) this.findViewById(R.id.ad);
		this.adView.setAdListener(new WbtoAdListenrt());
	}

	/**
	 * 
	 * 简要描述：获取数据
	 * 
	 * 详细描述：去更新的微博
	 * 
	 */
	private void getListAdapter() {
		// Picks between an incremental fetch and a full page fetch, puts the footer in LOADING,
		// and leaves the result to call().
		HashMap<String, String> map = new HashMap<String, String>();
		if (Utils.isConverge()) {
			page = 1;
		}
		this.header.showProgress();
		WbtoUnRead unRead = this.tab.getWbtoUnRead();
		// Incremental fetch only when the unread count is known and at most 20, the list is not
		// empty and converge mode is off. For example, 5 new statuses over 30 shown rows fetch
		// only statuses newer than item 0 with pageflag 2. With 25 new statuses, an empty list or
		// converge mode on, the page is fetched with createAt 0 and pageflag 0.
		if (unRead != null && unRead.getNew_status() <= 20 && adapter.getCount() >= 1 && !Utils.isConverge()) {
			WbtoStatus tmpData = (WbtoStatus) ((ListItem) this.adapter.getItem(0)).getItemData();
			addSinceId(tmpData, map);
			map.put("createAt", String.valueOf(tmpData.creat_at));
			map.put("pageflag", "2");
		} else {
			map.put("createAt", "0");
			map.put("pageflag", "0");
			map.put("page", "" + page);
		}

		Task task = new Task(Task.TASK_GET_USER_HOMETIMEINLINE, map);
		new ListAsyncTask(this).execute(task);
		// While the footer is LOADING, listItemOnClick starts no "more" request, so the two kinds
		// of load don't overlap.
		this.adapter.update(PaginationListItem.LOADING);
	}

	/**
	 * 
	 * 简要描述：创建头
	 * 
	 * 详细描述：微博图标，微博发布，刷新
	 * 
	 */
	private void initHeaderPart() {
		this.header.setTitleText(StaticInfo.wbname);
		this.header.setHeaderType(5);
		this.header.setWbicon(StaticInfo.wb);
		this.header.setWeiboIconOnClickListener(titleOnClickListener);
		this.header.setLeftButtonImageBackgroundResource(R.drawable.title_edit_selector);
		this.header.setRightButtonImageBackgroundResource(R.drawable.title_reload);
		this.header.setLeftButtonOnClickListener(leftButOnclick);
		this.header.setRightButtonOnClickListener(rightButOnClick);
	}

	/**
	 * 刷新列表
	 */
	private View.OnClickListener rightButOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			// Same steps as the home.send.notice broadcast: jump to the top, update the pull-down
			// view, then reload.
			listView.setSelection(0);
			downView.update();
			getListAdapter();
		}
	};
	/**
	 * 跳出发微博对话框
	 */
	private View.OnClickListener leftButOnclick = new View.OnClickListener() {

		public void onClick(View v) {
			HomeActivity.this.sendMblog(0, "", "");
		}
	};

	/**
	 * 
	 * 简要描述：list单击监听 跳到微薄详情
	 * 
	 * 详细描述：点击最后一项时加载下一页
	 * 
	 */
	private AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The last row is the pagination footer, and taps on it load only in READY state. For
			// example, with 20 statuses and the footer (21 rows), tapping position 20 loads the
			// page after the status at position 19.
			if (position == HomeActivity.this.adapter.getCount() - 1 && HomeActivity.this.adapter.getState() == PaginationListItem.READY) {
				adapter.update(PaginationListItem.LOADING);
				HashMap<String, String> param = new HashMap<String, String>();
				WbtoStatus tmpData;
				tmpData = (WbtoStatus) ((ListItem) HomeActivity.this.adapter.getItem(HomeActivity.this.adapter.getCount() - 2)).getItemData();
				// The request is anchored on the oldest status shown: its ids via addMaxId, its
				// creation time and the current page; converge mode also sends that status's
				// offset as the cursor.
				addMaxId(tmpData, param, page);
				param.put("createAt", String.valueOf(tmpData.creat_at));
				param.put("page", String.valueOf(page));
				if (Utils.isConverge()) {
					param.put("cursor", tmpData.offset);
				}
				Task task = new Task(Task.TASK_GET_USER_HOMETIMEINLINE_MORE, param);
				new ListAsyncTask(HomeActivity.this).execute(task);
			} else {
				// Rows above the footer open the detail screen; a tap on the footer while it is
				// LOADING does nothing.
				if (position < HomeActivity.this.adapter.getCount() - 1) {
					WbtoStatus status = (WbtoStatus) ((ListItem) HomeActivity.this.adapter.getItem(position)).getItemData();
					// changeMod is paired with the closeMod call in onResume when the user comes
					// back.
					HomeActivity.this.changeMod(status.aid);
					Intent intent = new Intent(HomeActivity.this, WblogDetailActivity.class);
					intent.putExtra("WBTO_STATUS", status);
					HomeActivity.this.startActivity(intent);
				}
			}
		}

	};

	/**
	 * 显示微博用户选择框
	 */
	private View.OnClickListener titleOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			showPopWindow();
		}
	};

	/**
	 * 绑定数据
	 */
	public void call(Result result) {
		if (result.getTaskid() == Task.TASK_GET_USER_HOMETIMEINLINE) {
			this.header.hideProgress();
			if (checkResult(result)) {
				if (Utils.isConverge()) {
					// In converge mode the fetched page replaces the list instead of being put
					// above it.
					adapter.resultList.clear();
				}
				ArrayList<ListItem> elements = Utils.json2ItemList(result.getObject(), false);
				this.adapter.addTopElemnt(elements);
				if (elements.size() > 0) {
					// A copy of the list is handed to the background write, so later changes to
					// the adapter don't alter what is saved.
					new ObjCacheAsyncTask().execute(new CacheTask(this.application.homePath, new ArrayList<ListItem>(this.adapter.resultList)));
					WbtoStatus tmpData = (WbtoStatus) ((ListItem) this.adapter.getItem(0)).getItemData();
					// The top status becomes the tab's max id; then tab item 1 is hidden and its
					// refresh flag updated.
					this.tab.setMaxid(tmpData.id);
					this.tab.updateView(1, View.GONE, null);
					this.tab.updateRefrshFlag(1);
					this.adapter.notifyDataSetChanged();
				} else {
					this.adapter.notifyDataSetChanged();
					this.toast(R.string.str_toast_info);
				}
			}
			// Set on success and failure alike, so the footer never stays in LOADING after a
			// refresh.
			adapter.update(PaginationListItem.READY);
			this.closeDownView();
		} else if (result.getTaskid() == Task.TASK_GET_USER_IMAGE_ICON) {
			if (checkResult(result)) {
				if (result.getObject() != null) {
					// The bitmap is cached under its key (ext1) and put into the row tagged with
					// that key; findViewWithTag gives null when that row is no longer in the list.
					ImageCache.getInstance(this).put(result.getExt1(), (Bitmap) result.getObject());
					ImageView headView = (ImageView) listView.findViewWithTag(result.getExt1());
					if (headView != null)
						headView.setImageBitmap((Bitmap) result.getObject());
				}
			}
		} else if (result.getTaskid() == Task.TASK_GET_USER_HOMETIMEINLINE_MORE && !checkResult(result)) {
			// A failed "more" load leaves page as it was, so the next tap on the footer asks for
			// the same page again.
			adapter.update(PaginationListItem.READY);
		} else if (result.getTaskid() == Task.TASK_GET_USER_HOMETIMEINLINE_MORE) {
			ArrayList<ListItem> list = Utils.json2ItemList(result.getObject(), false);
			this.adapter.addList(list);
			adapter.update(PaginationListItem.READY);
			// page goes up only after a page was appended.
			page++;
			this.adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		// closeMod runs before the base class's onResume.
		this.closeMod();
		super.onResume();
	}

	private void initListFooter() {

	}

	/**
	 * Runs on the UI thread through the receiver registered in onCreate, so it can change the
	 * adapter and list directly.
	 */
	class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.wbto.switchmode".equals(action)) {
				HomeActivity.this.adapter.notifyDataSetInvalidated();
			} else if ("com.wbto.delweibo".equals(action)) {
				String wbid = intent.getExtras().getString("wbid");
				HomeActivity.this.adapter.removeItemByWbid(wbid);
				HomeActivity.this.adapter.notifyDataSetInvalidated();
			} else if ("com.wbto.home.send.notice".equals(action)) {
				HomeActivity.this.listView.setSelection(0);
				HomeActivity.this.downView.update();
				HomeActivity.this.getListAdapter();
			}
		}

	}

	/**
	 * 初始化微博用户列表
	 */
	private void showPopWindow() {
		// The popup is built once; later opens only rebuild the account adapter, so accounts added
		// since then appear.
		if (popup == null) {
			weiboUserLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.user_list, null);
			userListView = (ListView) weiboUserLayout.findViewById(R.id.lvUserGroup);
			userListView.setAdapter(getWeiboUserAdapter());
			// Popup width is the header minus its left button minus 40 px, centred on the display.
			// For example, a 480 px display and header with a 60 px button gives width 380 and
			// offset (480 - 380) / 2 = 50.
			int width = header.getWidth() - header.getLeftButton().getWidth() - 40;
			tmpWidth = (displayWidth - width) / 2;
			popup = new PopupWindow(weiboUserLayout, width, ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setFocusable(true);
			popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.group_bg));
			weiboUserLayout.setOnKeyListener(new View.OnKeyListener() {

				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back with no repeat closes the popup; returning true consumes every key sent
					// to the layout.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
						popup.dismiss();
					}
					return true;
				}
			});

			userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					WbtoAccount account = (WbtoAccount) parent.getAdapter().getItem(position);
					popup.dismiss();
					setCurUser(account);
				}
			});
		} else {
			WbtoUserAdapter adapter = getWeiboUserAdapter();
			userListView.setAdapter(adapter);
			popup.update();
		}
		// The header arrow shows the open state: set on show, cleared by this listener on dismiss.
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				header.updateArrow(false);
			}
		});
		header.updateArrow(true);
		popup.showAsDropDown(HomeActivity.this.findViewById(R.id.header), tmpWidth, 0);
	}

	/**
	 * 获取微博用户适配器
	 * 
	 * @return
	 */
	private WbtoUserAdapter getWeiboUserAdapter() {

		// Accounts are put into AdapterCache by LoginActivity after login; if the entry is
		// missing, the list is treated as empty.
		ArrayList<WbtoAccount> list = (ArrayList<WbtoAccount>) AdapterCache.getInstance().get("ADAPTER_CACHE_ACCOUNTS");
		if (list == null)
			list = new ArrayList<WbtoAccount>();

		ArrayList<WbtoAccount> setList = new ArrayList<WbtoAccount>();
		for (WbtoAccount account : list) {
			if (canAddToList(account))
				setList.add(account);
		}
		// The account from Utils.bulidAccount always goes first, so the popup has at least one
		// row.
		WbtoAccount account = Utils.bulidAccount();
		setList.add(0, account);
		return new WbtoUserAdapter(HomeActivity.this, setList);
	}

	/**
	 * 检测当前路径是否有权限获取微薄列表
	 * 
	 * @param account
	 * @return
	 */
	private boolean canAddToList(WbtoAccount account) {
		// Finds the path whose id equals the account's wid; the first match decides, and the
		// result is true only when that path's api is "1". A null account or no match gives false.
		boolean flag = false;
		if (account != null) {
			ArrayList<WbtoPath> list = (ArrayList<WbtoPath>) AdapterCache.getInstance().get("ADAPTER_CACHE_PATHS");
			for (WbtoPath path : list) {
				if (path.id == account.wid) {
					if ("1".equals(path.api))
						flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * 下拉刷新接口
	 */
	public void onUpdate() {
		// A pull-down runs the same fetch choice as the reload button.
		this.getListAdapter();
	}

	/**
	 * Only logs each ad event; ad loading goes on without help from the activity.
	 */
	public class WbtoAdListenrt implements AdListener {
		public void onReceiveRefreshedAd(AdView adView) {
			Log.e("HomeActivity", "onReceiveRefreshedAd");
		}

		public void onFailedToReceiveRefreshedAd(AdView adView) {
			Log.e("HomeActivity", "onFailedToReceiveRefreshedAd");
		}

		public void onFailedToReceiveAd(AdView adView) {
			Log.e("HomeActivity", "onFailedToReceiveAd");
		}

		public void onReceiveAd(AdView adView) {
			Log.e("HomeActivity", "onReceiveAd");
		}

	}
}
