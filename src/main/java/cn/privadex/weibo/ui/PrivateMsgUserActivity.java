/*
 * Lets the user pick a private-message recipient from their follower list or type one in.
 * Followers load one page at a time through ListAsyncTask into tmpList, which keeps every user
 * fetched so far. refrshAdapter fills the adapter with all of tmpList or with the subset that
 * matches the search box, and it runs after each keystroke and after each loaded page. The last
 * row is the pagination item: tapping it while READY requests the next page. Tapping any other row
 * sends through sendMblog with that user and closes the screen.
 */
package cn.privadex.weibo.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.cache.ImageCache;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.component.PaginationListItem;
import cn.privadex.weibo.entity.WbtoUser;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.ListAsyncTask;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.adapter.UserListAdapter;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class PrivateMsgUserActivity extends BaseActivity implements ICallBack {
	
	protected MicroBlogHeader header = null;
	private UserListAdapter adapter;
	private ListView listView;
	
	/**
	 * Holds every follower loaded so far, across pages; filtering reads from here, never from what
	 * the adapter shows.
	 */
	private ArrayList<WbtoUser> tmpList;
	private EditText serachNameEditText;
	private Button btnComfir;
	private TextWatcher textWatcher;
	
	/**
	 * Next page to request; starts at 1 and rises after each page comes back.
	 */
	private int page = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToScreenStack();
		this.setContentView(R.layout.fans_list_page);
		header = (MicroBlogHeader)this.findViewById(R.id.header);
		initBaseHeader(header, "请选择联系人");
		
		adapter = new UserListAdapter(this);
		listView = (ListView)this.findViewById(R.id.list);
		listView.setOnItemClickListener(listItemOnClick);
		listView.setAdapter(adapter);
		
		tmpList = new ArrayList<WbtoUser>();
		btnComfir = (Button)this.findViewById(R.id.btn_comfir);
		btnComfir.setOnClickListener(butComfirOnClick);
		this.initAdapder();
		this.initTextWatcher();
	}
	
	private void initTextWatcher() {
		serachNameEditText = (EditText)this.findViewById(R.id.name_input);
		textWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Refilters on every change, so the list always matches the current text.
				refrshAdapter();
			}
			
		};
		serachNameEditText.addTextChangedListener(textWatcher);
	}
	
	private void refrshAdapter() {
		String serachName = serachNameEditText.getText().toString();
		// The adapter is cleared and refilled, not patched, so no rows from an earlier query
		// remain.
		adapter.clearList();
		if (serachName == null || "".equals(serachName)) {
			adapter.addWbtoUserList(tmpList);
		} else {
			adapter.addWbtoUserList(this.getQueryResultList(serachName));
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 实现输入过程中联想的功能
	 * @param param 
	 * @return
	 */
	private ArrayList<WbtoUser> getQueryResultList(String param) {
		ArrayList<WbtoUser> retList = new ArrayList<WbtoUser>();
		// Quoting makes regex characters in the input literal, and the wildcards on both sides
		// turn the full match into a substring test. For example, input "a.b" matches an id or
		// screen name that contains exactly "a.b", not "axb". The test is case-sensitive.
		String quoted = Pattern.quote(param);
		for (int i = 0; i < tmpList.size(); i++) {
			WbtoUser user = tmpList.get(i);
			if (user.id.matches(".*?" + quoted + ".*?") || user.screenName.matches(".*?" + quoted + ".*?")) {
				retList.add(user);
			}
		}
		
		return retList;
	}
	
	private View.OnClickListener butComfirOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String name = serachNameEditText.getText().toString();
			if (name == null || "".equals(name)) {
				if (StaticInfo.isQQ) {
					toast(R.string.str_fan_select_input_account);
				} else {
					toast(R.string.str_fan_select_input);
				}
				
			} else {
				// The send type is 3 when StaticInfo.isQQ is set and 9 otherwise; the typed text
				// is passed as both the name and the id argument.
				int wb_send_type = StaticInfo.isQQ ? 3 : 9;
				sendMblog(wb_send_type, name, "", name);
				closeActivity(PrivateMsgUserActivity.this);
			}
		}
		
	};
	
	private void initAdapder() {
		adapter.update(PaginationListItem.LOADING); // 更新listview状态为加载更多
		// Restarts paging at the first page.
		page = 1;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("page", String.valueOf(page));
		map.put("userid", StaticInfo.wbid);
		Task task = new Task(Task.TASK_GET_FOLLOWERS, map);
		new ListAsyncTask(this).execute(task);
	}

	@Override
	public void call(Result result) {
		if (result.getTaskid() == Task.TASK_GET_FOLLOWERS) {
			header.hideProgress();
			if (this.checkResult(result)) {
				// Moves page to 2 after the first page, so the pagination row requests the next
				// one.
				page++;
				ArrayList<WbtoUser> list = Utils.json2WbtoUserList((JSONArray) result.getObject());
				tmpList.addAll(list);
				refrshAdapter();
				adapter.update(PaginationListItem.READY);
			}
		} else if(Task.TASK_GET_USER_IMAGE_ICON == result.getTaskid()) {
			if (this.checkResult(result)) {
				Bitmap imgCache = (Bitmap)result.getObject();
				if(imgCache != null){
					// The bitmap is cached under the key in ext1 and applied only if a row tagged
					// with that key is still attached to the list.
					ImageCache.getInstance(PrivateMsgUserActivity.this).put(result.getExt1(), imgCache);
					ImageView imageView = (ImageView)listView.findViewWithTag(result.getExt1());
					if(imageView != null){
						imageView.setImageBitmap(imgCache);
					}
				}
			}
		} else if (Task.TASK_GET_FOLLOWERS_MORE == result.getTaskid()) {
			// page advances on this reply before the list is checked, and checkResult is not
			// consulted here.
			page++;
			ArrayList<WbtoUser> list = Utils.json2WbtoUserList((JSONArray) result.getObject());
			if (list != null) {
				tmpList.addAll(list);
				refrshAdapter();
				// A short page ends paging: with a page size of 20, a reply of 13 users sets
				// NO_MORE_FANS and the row stops requesting.
				if (list.size() < StaticInfo.pagesize) {
					adapter.update(PaginationListItem.NO_MORE_FANS);
				} else {
					adapter.update(PaginationListItem.READY);
				}
			} else {
				adapter.update(PaginationListItem.NO_MORE_FANS);
			}
		}
	}
	
	private AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The last position is the pagination row, so it loads more only while READY; taps
			// during LOADING or after NO_MORE_FANS do nothing.
			if (position == adapter.getCount() - 1 && adapter.getState() == PaginationListItem.READY) {
				adapter.update(PaginationListItem.LOADING); // 更新listview状态为加载更多
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("page", String.valueOf(page));
				map.put("userid", StaticInfo.wbid);
				Task task = new Task(Task.TASK_GET_FOLLOWERS_MORE, map);
				new ListAsyncTask(PrivateMsgUserActivity.this).execute(task);
			} else if (position < adapter.getCount() - 1) {
				WbtoUser user = (WbtoUser) adapter.getItem(position);
				// Choosing a row always uses send type 3, with the screen name and the user id.
				sendMblog(3, user.screenName, "", user.id);
				closeActivity(PrivateMsgUserActivity.this);
			}
			
		}
		
	};

}
