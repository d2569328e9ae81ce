/*
 * Lists statuses matching the q parameter of the URI that launched the activity. The first page
 * comes from a TASK_SEARCH_WEIBO request with the inherited page counter set to 1. Each footer tap
 * sends a TASK_SEARCH_WEIBO_MORE request carrying page, q and the offset of the last status as
 * cursor. call() merges each result into the adapter and moves page forward only on success.
 * Avatar results are cached and applied to the row whose tag matches.
 */
package cn.privadex.weibo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import cn.privadex.weibo.entity.WbtoStatus;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.ListAsyncTask;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.adapter.ListItem;
import cn.privadex.weibo.ui.adapter.WbtoListAdapter;
import cn.privadex.weibo.ui.listener.WbtoStatusRecyclerListener;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResultActivtiy extends BaseActivity implements ICallBack {
	private static final String TAG = "SearchActivtiy";

	protected MicroBlogHeader header = null;

	private String q;

	private Uri uri;

	private ListView listView;

	private WbtoListAdapter adapter;

	private WbtoStatusRecyclerListener recyclerListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_page);
		addToScreenStack();
		header = (MicroBlogHeader) this.findViewById(R.id.header);
		adapter = new WbtoListAdapter(this);
		this.listView = (ListView) findViewById(R.id.list);
		this.listView.setOnItemClickListener(listItemOnClick);
		this.listView.setAdapter(adapter);
		recyclerListener = new WbtoStatusRecyclerListener();
		this.listView.setRecyclerListener(recyclerListener);
		uri = getIntent().getData();
		// The intent must carry a data URI, or getQueryParameter is called on null and onCreate
		// fails. If q is absent, it stays null and is put into every request map.
		q = uri.getQueryParameter("q");
		initAdapter();
		initBaseHeader(header, q);

	}

	/**
	 * Resets page to 1 and empties the list, so a restart never mixes old results with the new
	 * first page.
	 */
	private void initAdapter() {
		HashMap<String, String> input = new HashMap<String, String>();
		Task task = new Task(Task.TASK_SEARCH_WEIBO, input);
		page=1;
		adapter.removeAll();
		input.put("q", q);
		input.put("page", String.valueOf(page));
		new BaseAsyncTask(this).execute(task);
	}

	protected void onResume() {
		closeMod();
		super.onResume();
	}

	private AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// A count of 1 means only the footer is left, so the search restarts from page 1.
			// Otherwise the status at count-2 is the last real row. With 11 rows, for example,
			// that is position 9, and its offset becomes the cursor for the next page.
			if (position == (adapter.getCount() - 1)) {
				if (adapter.getCount() == 1) {
					initAdapter();
				} else {
					WbtoStatus status = (WbtoStatus) ((ListItem) adapter.getItem(
							adapter.getCount() - 2)).getItemData();
					adapter.update(PaginationListItem.LOADING);
					HashMap<String, String> input = new HashMap<String, String>();
					input.put("page", String.valueOf(page));
					input.put("q", q);
					input.put("cursor", status.offset);
					Task task = new Task(Task.TASK_SEARCH_WEIBO_MORE, input);
					new ListAsyncTask(SearchResultActivtiy.this).execute(task);
				}
			} else {
				WbtoStatus status = (WbtoStatus) ((ListItem) adapter.getItem(position))
						.getItemData();
				changeMod(status.aid);
				Intent intent = new Intent(SearchResultActivtiy.this,
						WblogDetailActivity.class);
				intent.putExtra("WBTO_STATUS", status);
				startActivity(intent);
			}

		}

	};

	@Override
	public void call(Result result) {
		try {
			// On success the page counter goes from 1 to 2. When Utils.isConverge() is true, the
			// list is cleared first, so the new items replace the old ones instead of being
			// stacked above them by addTopElemnt.
			if (result.taskid == Task.TASK_SEARCH_WEIBO) {
				if (checkResult(result)) {
					if(Utils.isConverge()){
						adapter.removeAll();
					}
					adapter.addTopElemnt(Utils.json2ItemList(
							result.getObject(), false));
					adapter.update(PaginationListItem.READY);
					adapter.notifyDataSetChanged();
					page++;
				}
			}else if (result.taskid == Task.TASK_SEARCH_WEIBO_MORE && !checkResult(result)) {
				// A failed request leaves the list and page as they were.
				adapter.update(PaginationListItem.READY);
			}else if (result.taskid == Task.TASK_SEARCH_WEIBO_MORE) {
				// A reply shorter than StaticInfo.pagesize is treated as the last page. If
				// pagesize is 20 and 7 items come back, the footer becomes NO_MORE, so later
				// footer taps still run but the list shows there is nothing left. A full page sets
				// it back to READY.
				ArrayList<ListItem> list = Utils.json2ItemList(result.getObject(), false);
				adapter.addList(list);
				if(list.size()<StaticInfo.pagesize){
					adapter.update(PaginationListItem.NO_MORE);
				}else{
					adapter.update(PaginationListItem.READY);
				}
				page++;
				adapter.notifyDataSetChanged();
			} else if (result.getTaskid() == Task.TASK_GET_USER_IMAGE_ICON) {
				if (this.checkResult(result)
						&& result.getObject() != null) {
					ImageCache.getInstance(this).put(result.getExt1(),
							(Bitmap) result.getObject());
					ImageView headView = (ImageView) this.listView
							.findViewWithTag(result.getExt1());
					if (headView != null) {
						headView.setImageBitmap((Bitmap) result.getObject());
					}
				}

			}
		} catch (Exception e) {
			// Any failure while handling a result is only logged, so the list and footer keep
			// whatever state they had before the failing step.
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}

	}

}
