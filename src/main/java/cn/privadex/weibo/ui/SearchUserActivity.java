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
import cn.privadex.weibo.entity.WbtoUser;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.ListAsyncTask;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.adapter.UserListAdapter;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchUserActivity extends BaseActivity implements ICallBack {
	private static final String TAG = "SearchUserActivity";

	protected MicroBlogHeader header = null;

	private String q;

	private Uri uri;

	private ListView listView;

	private UserListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_page);
		addToScreenStack();
		header = (MicroBlogHeader) this.findViewById(R.id.header);
		adapter = new UserListAdapter(this);
		this.listView = (ListView) findViewById(R.id.list);
		this.listView.setOnItemClickListener(listItemOnClick);
		this.listView.setAdapter(adapter);
		uri = getIntent().getData();
		// A launching intent without a data URI makes this line fail. A missing q stays null in
		// every request.
		q = uri.getQueryParameter("q");
		initAdapter();
		initBaseHeader(header, q);

	}

	private void initAdapter() {
		HashMap<String, String> input = new HashMap<String, String>();
		Task task = new Task(Task.TASK_SEARCH_USER, input);
		page = 1;
		input.put("q", q);
		input.put("page", String.valueOf(page));
		new BaseAsyncTask(this).execute(task);
	}

	private AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Footer taps act only while the state is READY. Taps during LOADING, or after
			// NO_MORE_FANS, do nothing.
			if (position == (adapter.getCount() - 1)
					&& adapter.getState() == PaginationListItem.READY) {
				// Fewer than two rows means no user row exists yet, only the footer, so the first
				// page is requested again.
				if (adapter.getCount() == 0 || adapter.getCount() < 2) {
					initAdapter();
				} else {
					adapter.update(PaginationListItem.LOADING);
					// This adapter returns WbtoUser objects directly, not ListItem wrappers. The
					// user at count-2 is the last real row, and its cursor sets where the next
					// page starts.
					WbtoUser otherUser = (WbtoUser) adapter.getItem(adapter
							.getCount() - 2);
					HashMap<String, String> input = new HashMap<String, String>();
					input.put("page", String.valueOf(page));
					input.put("q", q);
					input.put("cursor", otherUser.cursor);
					Task task = new Task(Task.TASK_SEARCH_USER_MORE, input);
					new ListAsyncTask(SearchUserActivity.this).execute(task);
				}
			} else if (position < (adapter.getCount() - 1)) {
				WbtoUser otherUser = (WbtoUser) adapter.getItem(position);
				// The id is joined to the URI as it is, without Uri.encode.
				StringBuilder builder=new StringBuilder("weibo://privadex.cn/user?strAcc="+otherUser.id);
				Uri uir = Uri.parse(builder.toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, uir);
				startActivity(intent);
			}

		}

	};

	@Override
	public void call(Result result) {
		try {
			if (result.taskid == Task.TASK_SEARCH_USER) {
				if (checkResult(result)) {
					// page moves forward before parsing. If parsing throws, the counter stays
					// advanced even though nothing was added.
					page++;

					ArrayList<WbtoUser> list = Utils.json2WbtoUserList(
							result.getObject(), true);
					// The list is cleared before adding, so a repeated first load replaces rows
					// instead of duplicating them.
					adapter.clearList();
					adapter.addWbtoUserList(list);
					adapter.update(PaginationListItem.READY);
				}
			} else if (result.taskid == Task.TASK_SEARCH_USER_MORE) {
				if (checkResult(result)) {
					page++;
					ArrayList<WbtoUser> list = Utils.json2WbtoUserList(
							result.getObject(), true);
					// A null list and a short page both end paging with NO_MORE_FANS. For example,
					// with pagesize 20 and 5 users returned, NO_MORE_FANS is set.
					if (list != null) {
						adapter.addWbtoUserList(list);
						if (list.size() < StaticInfo.pagesize) {
							adapter.update(PaginationListItem.NO_MORE_FANS);
						} else {
							adapter.update(PaginationListItem.READY);
						}
					} else {
						adapter.update(PaginationListItem.NO_MORE_FANS);
					}

				} else {
					// A failed request resets the footer to READY, so the user can tap again to
					// retry the same page.
					adapter.update(PaginationListItem.READY);
				}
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

			} else if (result.getTaskid() == Task.TASK_ATTENTION) {
				if (checkResult(result)) {
					// ext1 must hold a decimal integer. Any other value throws
					// NumberFormatException, which is caught and logged below without changing any
					// button.
					adapter.updateAttentionBut(Integer.parseInt(result.getExt1()));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

	}

}
