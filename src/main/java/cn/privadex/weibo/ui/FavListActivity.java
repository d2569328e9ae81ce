/*
 * Lists favorited statuses with pull-down refresh and a tap-to-load footer. The title is the
 * "name" query parameter of the intent's data URI plus a fixed suffix. Refresh works in one of two
 * ways, chosen by Utils.isConverge(). Normally it requests statuses newer than the top row and
 * prepends them; in converge mode it requests a numbered page and replaces the whole list. Tapping
 * a status calls changeMod with its aid and opens WblogDetailActivity, and onResume calls
 * closeMod.
 */
package cn.privadex.weibo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.cache.ImageCache;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.component.PaginationListItem;
import cn.privadex.weibo.component.PullDownView;
import cn.privadex.weibo.component.PullDownView.UpdateHandle;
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

public class FavListActivity extends BaseActivity implements ICallBack,
		UpdateHandle {

	private static final String TAG = "FavListActivity";
	protected MicroBlogHeader header = null;
	private WbtoListAdapter adapter;
	private ListView listView;

	private WbtoStatusRecyclerListener recyclerListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_page);
		addToScreenStack();
		header = (MicroBlogHeader) findViewById(R.id.header);
		adapter = new WbtoListAdapter(this);
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(listItemOnClick);
		listView.setAdapter(adapter);
		recyclerListener = new WbtoStatusRecyclerListener();
		// Rows the ListView recycles are passed to WbtoStatusRecyclerListener.
		listView.setRecyclerListener (recyclerListener);
		initAdapter();
		initBaseHeader(header, this.getIntent().getData()
				.getQueryParameter("name")
				+ getString(R.string.str_fav_ext));
		// Incremented after the first request is sent, so in converge mode the initial load uses
		// the starting page value and page then points at the next one.
		page++;
		downView = (PullDownView) findViewById(R.id.refreshView);
		downView.setUpdateHandle(this);
	}

	private void initAdapter() {
		HashMap<String, String> param = new HashMap<String, String>();
		Task task = new Task(Task.TASK_GET_FAV_WEIBO, param);
		// Incremental refresh needs a real status at row 0 (more than just the footer) and is
		// skipped in converge mode, which always falls through to a full page request.
		if (adapter.getCount() > 1 && !Utils.isConverge()) {
			WbtoStatus tmpData = (WbtoStatus) ((ListItem) adapter.getItem(0))
					.getItemData();
			addSinceId(tmpData, param);
			param.put("createAt", String.valueOf(tmpData.creat_at));
			param.put("pageflag", "2");
		} else{
			param.put("createAt", "0");
			param.put("pageflag", "0");
			if (Utils.isConverge()){
				param.put("page", ""+page);
			} 
		}
		new BaseAsyncTask(this).execute(task);
	}
	
	@Override
	protected void onResume() {
		// closeMod runs before the base onResume and pairs with the changeMod call made when a
		// status is opened.
		closeMod();
		super.onResume();
	}

	@Override
	public void call(Result result) {
		try {
			if (result.taskid == Task.TASK_GET_FAV_WEIBO) {
				if (this.checkResult(result)) {
					// Converge mode discards the current rows before adding the fetched page and
					// resets page to 2, so the next load-more asks for the second page.
					if (Utils.isConverge()){
						adapter.removeAll(); 
						page = 2; 
					} 
					adapter.addTopElemnt(Utils.json2ItemList(result.getObject(),
							false));
					adapter.update(PaginationListItem.READY);
					adapter.notifyDataSetChanged();
				}
				closeDownView();
			} else if (result.taskid == Task.TASK_GET_FAV_WEIBO_MORE) {
				// An empty parse marks the end with NO_MORE; otherwise the footer returns to
				// READY. Either way, page advances.
				ArrayList<ListItem> list = Utils.json2ItemList(
						result.getObject(), false);
				adapter.addList(list);
				if (list.size() == 0) {
					adapter.update(PaginationListItem.NO_MORE);
				} else {
					adapter.update(PaginationListItem.READY);
				}
				page++;
				adapter.notifyDataSetChanged();
			} else if (result.getTaskid() == Task.TASK_GET_USER_IMAGE_ICON) {
				if (this.checkResult(result)) {
					if (result.getObject() != null) {
						ImageCache.getInstance(this).put(result.getExt1(),
								(Bitmap) result.getObject());
						ImageView headView = (ImageView) listView
								.findViewWithTag(result.getExt1());
						if (headView != null) {
							headView.setImageBitmap((Bitmap) result.getObject());
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private OnItemClickListener listItemOnClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only a tap on the footer in the READY state requests more, so taps while loading or
			// after NO_MORE are ignored.
			if (position == adapter.getCount() - 1
					&& adapter.getState() == PaginationListItem.READY) {
				adapter.update(PaginationListItem.LOADING);
				HashMap<String, String> param = new HashMap<String, String>();
				// The last status (row count minus two) supplies the creation time, max id and
				// offset cursor for the next page.
				WbtoStatus tmpData = (WbtoStatus) ((ListItem) adapter
						.getItem(adapter.getCount() - 2)).getItemData();
				param.put("page", String.valueOf(page));
				param.put("createAt", String.valueOf(tmpData.creat_at));
				addMaxId(tmpData, param, page);
				param.put("cursor", tmpData.offset);
				Task task = new Task(Task.TASK_GET_FAV_WEIBO_MORE, param);
				new ListAsyncTask(FavListActivity.this).execute(task);
			} else if (position < adapter.getCount() - 1) {
				WbtoStatus status = (WbtoStatus) ((ListItem) adapter
						.getItem(position)).getItemData();
				changeMod(status.aid);
				Intent intent = new Intent(FavListActivity.this,
						WblogDetailActivity.class);
				intent.putExtra("WBTO_STATUS", status);
				startActivity(intent);
			}
		}
	};

	/**
	 * Pull-down refresh reruns initAdapter, whose behaviour depends on Utils.isConverge().
	 */
	@Override
	public void onUpdate() {
		initAdapter();
	}

}
