/*
 * Lists the posts of one user, with pull-down refresh for newer posts and a tap on the footer to
 * load older ones. onCreate reads userid and name from the intent data URI and starts the first
 * load. The refresh task and the load-more task both report to call(), which fills the
 * WbtoListAdapter and sets its pagination state. That state gates the next load-more. A broadcast
 * receiver removes posts deleted elsewhere.
 */
package cn.privadex.weibo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.cache.ImageCache;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.component.PaginationListItem;
import cn.privadex.weibo.component.PullDownView;
import cn.privadex.weibo.entity.WbtoStatus;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.ListAsyncTask;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.adapter.ListItem;
import cn.privadex.weibo.ui.adapter.WbtoListAdapter;
import cn.privadex.weibo.ui.listener.WbtoStatusRecyclerListener;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class WblogListActivity extends BaseActivity implements ICallBack, PullDownView.UpdateHandle {
	private static final String TAG = "WblogListActivity";

	protected 	MicroBlogHeader header = null;
	
	private WbtoListAdapter adapter;
	private ListView listView;
	private WbtoStatusRecyclerListener recyclerListener;
	private DataReceiver dataReceiver;
	private String userid;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_page);
		addToScreenStack();
		setShowMenu(true);
		
		
		header = (MicroBlogHeader)findViewById(R.id.header);
	 	header.setRightButtonOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				sendMblog(0, "", "");
				
			}
	 	});
	 	// The intent data URI must carry userid and name query parameters, or the calls on their
	 	// values will fail.
	 	userid = getIntent().getData().getQueryParameter("userid");
		adapter = new WbtoListAdapter(this);
		listView = (ListView) findViewById(R.id.list);
		
		listView.setOnItemClickListener(listItemOnClick);
		listView.setAdapter(adapter);
		recyclerListener = new WbtoStatusRecyclerListener();
		listView.setRecyclerListener(recyclerListener);
		initAdapter();
		// The header title is the user's name followed by a fixed suffix string.
		initBaseHeader(header, getIntent().getData().getQueryParameter("name")+getString(R.string.str_mblog_ext));

		page ++;
		
		dataReceiver = new DataReceiver();
        //注册接收器
        IntentFilter  filter = new IntentFilter();
        filter.addAction("com.wbto.delweibo");
        registerReceiver(dataReceiver, filter);
        
        downView = (PullDownView) findViewById(R.id.refreshView);
        downView.setUpdateHandle(this);
	}

	
	public void destroy() {
		unregisterReceiver(dataReceiver);
	}
	@Override
	protected void onResume() {
		closeMod();
		super.onResume();
	}

	private void initAdapter() {
		//加载数据
		adapter.update(PaginationListItem.LOADING);
		HashMap<String, String> param = new HashMap<String, String>();
		Task task = new Task(Task.TASK_GET_USER_WEIBO, param);
		// When the list already holds posts and not just the footer, and not in converge mode,
		// only posts newer than the first one are asked for, with pageflag 2. Otherwise the fetch
		// starts from the beginning with pageflag 0, and converge mode also sends the page number.
		if(adapter.getCount()>1 && !Utils.isConverge()){
			WbtoStatus tmpData = (WbtoStatus)((ListItem) adapter.getItem(0)).getItemData();
			addSinceId(tmpData,param);
			param.put("createAt", String.valueOf(tmpData.creat_at));
			param.put("pageflag", "2");
		}else{
			param.put("createAt", "0");
			param.put("pageflag", "0");
			if(Utils.isConverge()){
				param.put("page", page+"");
			}
		}
		param.put("userid", userid);
		BaseAsyncTask baseAsyncTask = new BaseAsyncTask(this);
		baseAsyncTask.execute(task);
	}

	private AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//最后一个，用于显示正在加载
			if(position ==(adapter.getCount()-1) && adapter.getState()==PaginationListItem.READY){
				adapter.update(PaginationListItem.LOADING);
				HashMap<String, String> param = new HashMap<String, String>();
				// The item at count-2 is the last real post; its time, offset and ids are the
				// cursor for the next, older page.
				WbtoStatus tmpData = (WbtoStatus)((ListItem) adapter.getItem(adapter.getCount()-2)).getItemData();
				addMaxId(tmpData,param,page);
				param.put("page", String.valueOf(page));
				param.put("createAt", String.valueOf(tmpData.creat_at));
				param.put("userid",userid);
				param.put("cursor", tmpData.offset);
				Task task = new Task(Task.TASK_GET_USER_WEIBO_MORE, param);
				new ListAsyncTask(WblogListActivity.this).execute(task);
			//列表中的
			}else if(position <(adapter.getCount()-1)){
				WbtoStatus statusData = (WbtoStatus)((ListItem) adapter.getItem(position)).getItemData();
				// Tapping a post records its aid and opens the detail screen with the whole status
				// object.
				changeMod(statusData.aid);
				Intent intent = new Intent(WblogListActivity.this,WblogDetailActivity.class);
				intent.putExtra("WBTO_STATUS", statusData);
				startActivity(intent);
			}
		}
	};
	
	public void call(Result result) {
		try {
			switch (result.taskid) {
			case Task.TASK_GET_USER_WEIBO: {
				if (checkResult(result)) {
					// In converge mode, a refresh replaces the whole list and resets page to 2, so
					// the next load-more asks for the second page.
					if(Utils.isConverge()){
						page =2;
						adapter.removeAll();
					}
					adapter.addTopElemnt(Utils.json2ItemList(result.getObject(),false));
					adapter.notifyDataSetChanged();
				}
				// READY and closing the pull-down view happen even when the result fails its
				// check, so the list never stays stuck in LOADING.
				adapter.update(PaginationListItem.READY);
				closeDownView();
			}
				break;
			case Task.TASK_GET_USER_WEIBO_MORE: {
				if (checkResult(result)) {
					ArrayList<ListItem> list = Utils.json2ItemList(result.getObject(), false);
					adapter.addList(list);
					// An empty page means there are no older posts, and the NO_MORE state stops
					// further load-more taps.
					if(list.size() ==0){
						adapter.update(PaginationListItem.NO_MORE);
					}else{
						adapter.update(PaginationListItem.READY);
					}
					// page advances only after a successful load, so a failed load retries the
					// same page.
					page++;
					adapter.notifyDataSetChanged();
				}else{
					adapter.update(PaginationListItem.READY);
				}
			}
				break;
			case Task.TASK_GET_USER_IMAGE_ICON: {
				if (checkResult(result)) {
					if (result.getObject() != null) {
						ImageCache.getInstance(this).put(result.getExt1(), (Bitmap)result.getObject());
						// The image view is found by the URL tag, and it is updated only if that
						// row is still on screen. Otherwise the image is only cached.
						ImageView headView = (ImageView) listView.findViewWithTag(result.getExt1());
						if(headView != null){
							headView.setImageBitmap((Bitmap)result.getObject());
						}
					}
				}
			}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			closeDownView();
		}
	}


	public void onUpdate() {
		initAdapter();
	}
	
	/**
	 * Handles the delete broadcast by removing the post with the given wbid from the adapter and
	 * then refreshing the list.
	 */
	class DataReceiver extends BroadcastReceiver {
		
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if("com.wbto.delweibo".equals(action)){
                	String wbid  = intent.getExtras().getString("wbid");
                	adapter.removeItemByWbid(wbid);
                	adapter.notifyDataSetInvalidated();
                }               
        }
	}
	
}
