/*
 * Shows the comments on one status, whose id comes from the launching intent's data URI, in a
 * pull-to-refresh list with a tap-to-load footer. initAdapter requests comments newer than the top
 * row, or the first batch when the list is empty. A tap on the footer requests the page after the
 * last row. call() routes each Result by task id to prepend rows, append rows or set avatar
 * images. The adapter's footer state (LOADING, READY, NO_MORE) gates paging, and the inherited
 * page counter advances after each appended page.
 */
package cn.privadex.weibo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.adapter.ListItem;
import cn.privadex.weibo.ui.adapter.WbtoListAdapter;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import bravelio.util.WeiboCanstants;

public class CommentAcitvity extends BaseActivity implements ICallBack, UpdateHandle {

	private static final String TAG = "CommentAcitvity";
	protected MicroBlogHeader header = null;
	private String wbid;
	private WbtoListAdapter adapter;
	private ListView listView;

	/**
	 * Composes a new comment (mode 2) on the status itself, with no prefilled text.
	 */
	private OnClickListener commentOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendMblog(2, "", "", wbid);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_page);
		addToScreenStack();
		header = (MicroBlogHeader) findViewById(R.id.header);
		// initHeaderPart later sets commentOnClick on this same right button, so once onCreate
		// finishes, taps go to that listener instead.
		header.setRightButtonOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMblog(0, "", "");
			}
		});
		// Requires the intent to carry a data URI; its "id" query parameter is the status id sent
		// with every comment request.
		wbid = this.getIntent().getData().getQueryParameter("id");
		adapter = new WbtoListAdapter(this);
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(listItemOnClick);
		listView.setAdapter(adapter);

		initAdapter();

		initHeaderPart();
		// Advanced once at creation, so the first load-more request sends the inherited starting
		// value plus one.
		page++;
		downView = (PullDownView) findViewById(R.id.refreshView);
		downView.setUpdateHandle(this);
	}

	private void initHeaderPart() {
		header.setHeaderType(MicroBlogHeader.SHOWLEFTRIGHT);
		header.setTitleText(getString(R.string.str_comment));
		header.setRightButtonImageBackgroundResource(R.drawable.title_button);
		header.setRightButtonText(getString(R.string.microblog_input_comment));
		header.setRightButtonOnClickListener(commentOnClick);

		header.setLeftButtonImageBackgroundResource(R.drawable.title_back);
		header.setLeftButtonOnClickListener(backOnClickListener);
	}

	private void initAdapter() {
		// The footer shows LOADING until call() sets it back to READY.
		adapter.update(PaginationListItem.LOADING);
		HashMap<String, String> param = new HashMap<String, String>();
		Task task = new Task(Task.TASK_GET_COMMENT_WEIBO_BY_ID, param);
		// Greater than one because the last adapter row is the pagination footer. With at least
		// one comment loaded, row 0 (the newest) supplies the since id and creation time, so only
		// newer comments are fetched with pageflag 2. An empty list sends createAt 0 and pageflag
		// 0.
		if (adapter.getCount() > 1) {
			WbtoStatus tmpData = (WbtoStatus) ((ListItem) adapter.getItem(0))
					.getItemData();
			addSinceId(tmpData, param);
			param.put("createAt", String.valueOf(tmpData.creat_at));
			param.put("pageflag", "2");
		} else {
			param.put("createAt", "0");
			param.put("pageflag", "0");
		}
		param.put("id", wbid);
		new BaseAsyncTask(this).execute(task);
	}

	@Override
	public void call(Result result) {
		try {
			if (result.taskid == Task.TASK_GET_COMMENT_WEIBO_BY_ID) {
				if (this.checkResult(result)) {
					// New comments go above the existing rows, matching the since-id request built
					// in initAdapter.
					adapter.addTopElemnt(Utils.json2ItemList(result.getObject(),
							true));
					adapter.notifyDataSetChanged();
				}
				// The footer, progress and the pull-down view are reset even when checkResult
				// fails, so a failed refresh leaves neither the spinner running nor paging blocked.
				adapter.update(PaginationListItem.READY);
				header.hideProgress();
				closeDownView();
			} else if (result.taskid == Task.TASK_GET_COMMENT_WEIBO_BY_ID_MORE && !this.checkResult(result)) {
				adapter.update(PaginationListItem.READY);
			} else if (result.taskid == Task.TASK_GET_COMMENT_WEIBO_BY_ID_MORE) {
				ArrayList<ListItem> list = Utils.json2ItemList(
						result.getObject(), true);
				adapter.addList(list);
				// An empty page marks the end: the footer becomes NO_MORE, which the item click
				// handler does not treat as READY, so no further requests are sent.
				if (list.size() == 0) {
					adapter.update(PaginationListItem.NO_MORE);
				} else {
					adapter.update(PaginationListItem.READY);
				}
				// Advanced only after a successful append, so page names the next page to request.
				page++;
				adapter.notifyDataSetChanged();
			} else if (result.getTaskid() == Task.TASK_GET_USER_IMAGE_ICON) {
				if (this.checkResult(result)) {
					if (result.getObject() != null) {
						// Avatar bitmaps are cached under the key in ext1, which is also the tag
						// of the ImageView showing that avatar. If that row is scrolled off,
						// findViewWithTag returns null and only the cache is updated.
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
			// An exception while handling a result, such as a failed cast of the result object, is
			// logged and dropped, leaving the adapter as it was at that point.
			Log.e(TAG, e.toString());
		}
	}

	private OnItemClickListener listItemOnClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The last row is the footer, and taps on it load more only in the READY state. Repeat
			// taps while LOADING or after NO_MORE do nothing.
			if (position == adapter.getCount() - 1
					&& adapter.getState() == PaginationListItem.READY) {
				adapter.update(PaginationListItem.LOADING);
				HashMap<String, String> param = new HashMap<String, String>();
				// Row count minus two is the last real comment; its creation time and max id bound
				// the next page.
				WbtoStatus tmpData = (WbtoStatus) ((ListItem) adapter
						.getItem(adapter.getCount() - 2)).getItemData();
				param.put("page", String.valueOf(page));
				param.put("createAt", String.valueOf(tmpData.creat_at));
				addMaxId(tmpData, param, page);
				param.put("id", wbid);
				Task task = new Task(Task.TASK_GET_COMMENT_WEIBO_BY_ID_MORE, param);
				new ListAsyncTask(CommentAcitvity.this).execute(task);
			} else if (position < adapter.getCount() - 1) {
				final WbtoStatus status = (WbtoStatus) ((ListItem) adapter
						.getItem(position)).getItemData();

				// Option 0 replies to the comment, option 1 opens the commenter's profile
				new AlertDialog.Builder(CommentAcitvity.this)
						.setTitle(R.string.str_oper)
						.setItems(
								getResources().getStringArray(
										R.array.comment_oper2),
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichPlace) {
										// The reply target depends on the service. QQ replies to
										// the comment id, addressing the user id. Sohu addresses
										// the user name and replies on the parent status id. Any
										// other service opens a send URI (msgType 5, empty
										// content) carrying the parent status id as wid and the
										// comment id as cid.
										if (whichPlace == 0) {
											if (StaticInfo.isQQ) {
												sendMblog(2,
														"",
														"回复@"
																+ status.user.id
																+ ":", status.id);
											} else if (WeiboCanstants.sohu == StaticInfo.wb) {
												sendMblog(2,
														"",
														"回复@"
																+ status.user.name
																+ ":",
														status.restatus.id);
											} else {
												String mblogStr = "weibo://app.example/send?msgType=5&content=";
												mblogStr = mblogStr
														+ "&wid="
														+ status.restatus.id;
												mblogStr = mblogStr
														+ "&cid=" + status.id;
												Intent intent = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse(mblogStr));
												startActivity(intent);
											}
										} else if (1 == whichPlace) {
											// The profile opens through a view intent on the app's
											// user URI, with strAcc set to the commenter's user
											// id.
											StringBuilder uriBuilder = new StringBuilder();
											uriBuilder.append("weibo://app.example/user?strAcc=");
											uriBuilder.append(status.user.id);
											Uri uri = Uri.parse(uriBuilder
													.toString());
											Intent intent = new Intent(
													Intent.ACTION_VIEW, uri);
											startActivity(intent);

										}
									}
								}).show();
			}
		}
	};

	/**
	 * Pull-down refresh reuses initAdapter, which then fetches only comments newer than the top
	 * row.
	 */
	@Override
	public void onUpdate() {
		initAdapter();
	}
}
