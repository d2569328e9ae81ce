/*
 * Shows the direct-message conversation with one user, passed as the serializable "user" extra,
 * and lets the user send, reply to, delete and copy messages. initAdapter fetches messages newer
 * than the top row, or the first batch when the list is empty. call() routes each Result by task
 * id: it prepends fetched messages, removes a deleted row or sets avatar images. After a
 * successful send it clears the input and runs initAdapter again through the Handler. Pull-down
 * refresh also re-runs initAdapter.
 */
package cn.privadex.weibo.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.cache.ImageCache;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.component.PaginationListItem;
import cn.privadex.weibo.component.PullDownView;
import cn.privadex.weibo.component.PullDownView.UpdateHandle;
import cn.privadex.weibo.entity.WbtoDirectMessage;
import cn.privadex.weibo.entity.WbtoUser;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.adapter.ListItem;
import cn.privadex.weibo.ui.adapter.WbtoListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class DialogListActivity extends BaseActivity implements ICallBack,
		UpdateHandle {

	private static final String TAG = "DialogListActivity";

	private WbtoListAdapter adapter;
	private ListView listView;
	protected MicroBlogHeader header = null;
	private Button sendBut;
	private WbtoUser user;
	private EditText sendMsgEt;
	private ClipboardManager clipboard;
	private Handler handler;

	/**
	 * Sends the input text as a private message to the conversation partner; the input is cleared
	 * only when call() sees a successful result.
	 */
	private OnClickListener sendButOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("content", sendMsgEt.getText().toString());
			param.put("user_id", user.id);
			Task task = new Task(Task.TASK_PRIVATEMSG_WEIBO, param);
			new BaseAsyncTask(DialogListActivity.this).execute(task);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_list_page);
		addToScreenStack();
		header = (MicroBlogHeader) findViewById(R.id.header);
		// user must be present, because initAdapter, sending and replying all read its id.
		user = (WbtoUser) this.getIntent().getSerializableExtra("user");
		sendBut = (Button) findViewById(R.id.btnSend);
		sendMsgEt = (EditText) findViewById(R.id.input_msg);
		sendBut.setOnClickListener(sendButOnClick);
		// initAdapter treats any row as a message (a count above zero), and the item dialog reads
		// resultList at the tapped position.
		adapter = new WbtoListAdapter(this, false);
		listView = (ListView) findViewById(R.id.list);
		listView.setDivider(null);
		listView.setOnItemClickListener(listItemOnClick);
		listView.setAdapter(adapter);
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		initAdapter();

		initHeaderPart();

		// Every message this Handler receives re-runs initAdapter. call() invokes handleMessage
		// directly, so the reload runs at once on the calling thread rather than being queued.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				initAdapter();
			}
		};

		downView = (PullDownView) findViewById(R.id.refreshView);
		downView.setUpdateHandle(this);
	}

	/**
	 * The row index travels with the task as "postion". call() reads it back from the result's
	 * ext1 and removes that row, so the index must still match the list when the reply arrives.
	 */
	private void delDirectMsg(String msgid,String postion) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("id", msgid);
		param.put("postion", postion);
		Task task = new Task(Task.TASK_DEL_DIRECT_MSG, param);
		new BaseAsyncTask(this).execute(task);
	}

	private void initAdapter() {
		adapter.update(PaginationListItem.LOADING);
		HashMap<String, String> param = new HashMap<String, String>();
		// With messages loaded, the top row's id and creation time ask only for newer messages
		// (pageflag 2); an empty list sends createAt 0 and pageflag 0.
		if (adapter.getCount() > 0) {

			WbtoDirectMessage tmpData = (WbtoDirectMessage) ((ListItem) adapter
					.getItem(0)).getItemData();
			param.put("sinceId", String.valueOf(tmpData.id));
			param.put("createAt", String.valueOf(tmpData.createdAt));
			param.put("pageflag", "2");
		} else {
			param.put("createAt", "0");
			param.put("pageflag", "0");
		}
		param.put("user_id", "" + user.id);
		Task task = new Task(Task.TASK_GET_DIALOGS_DETAIL, param);
		new BaseAsyncTask(this).execute(task);
	}

	private void initHeaderPart() {
		header.setHeaderType(MicroBlogHeader.ONLYSHOWLEFT);
		header.setTitleText(getString(R.string.str_message));
		header.setRightButtonImageBackgroundResource(R.drawable.title_button);
		header.setRightButtonText(getString(R.string.btn_replay));
		// The right button opens the reply composer (mode 3) addressed to the partner's screen
		// name and id, the same action as option 0 of the item dialog.
		header.setRightButtonOnClickListener(replayOnClick);
		header.setLeftButtonImageBackgroundResource(R.drawable.title_back);
		header.setLeftButtonOnClickListener(backOnClickListener);

	}

	private OnClickListener replayOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			sendMblog(3, user.screenName, "", user.id);
		}
	};

	@Override
	public void call(Result result) {
		try {
			if (result.taskid == Task.TASK_GET_DIALOGS_DETAIL) {
				// Fetched messages are prepended and the footer set to READY only on success.
				// closeDownView runs either way, so the pull-down view is closed after every
				// response.
				if (this.checkResult(result)) {
					ArrayList<ListItem> list = json2WbtoDirectMsgList((JSONArray) result
							.getObject());
					adapter.addTopElemnt(list);
					adapter.update(PaginationListItem.READY);
					adapter.notifyDataSetChanged();
				}
				closeDownView();
			} else if (result.taskid == Task.TASK_DEL_DIRECT_MSG) {
				if (checkResult(result)) {
					// Integer.valueOf throws on a non-numeric ext1; the catch below logs it and no
					// row is removed.
					int postion = Integer.valueOf(result.getExt1());
					adapter.removeItem(postion);
					adapter.notifyDataSetChanged();
				}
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
			} else if (result.taskid == Task.TASK_PRIVATEMSG_WEIBO) {
				if (this.checkResult(result)) {
					// After a send succeeds, the conversation is reloaded before the input is
					// cleared.
					Message msg = Message.obtain();
					msg.obj = "";
					handler.handleMessage(msg);
					sendMsgEt.setText("");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private OnItemClickListener listItemOnClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {
			// Options: 0 reply, 1 delete the message, 2 copy its text
			new AlertDialog.Builder(DialogListActivity.this)
					.setTitle(R.string.str_wb_oper)
					.setItems(
							getResources().getStringArray(R.array.directmsg_oper),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichPlace) {
									if (whichPlace == 0) {
										sendMblog(3, user.screenName, "", user.id);
									} else if (1 == whichPlace) {
										// position is final, so this dialog callback, which runs
										// later, still reads the row that was tapped.
										WbtoDirectMessage msg  = (WbtoDirectMessage)adapter.resultList.get(position).getItemData();
										delDirectMsg(msg.id+"", position + "");
									} else if (2 == whichPlace) {
										WbtoDirectMessage msg  = (WbtoDirectMessage)adapter.resultList.get(position).getItemData();
										clipboard.setText(msg.text);
										toast(R.string.str_copy);
									}
								}
							}).show();

		}
	};

	@Override
	public void onUpdate() {
		initAdapter();
	}

}
