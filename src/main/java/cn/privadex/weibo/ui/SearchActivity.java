package cn.privadex.weibo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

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
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.adapter.ListItem;
import cn.privadex.weibo.ui.adapter.WbtoListAdapter;
import cn.privadex.weibo.ui.listener.WbtoStatusRecyclerListener;
import cn.privadex.weibo.util.Utils;

public class SearchActivity extends BaseActivity implements ICallBack {

	private AutoCompleteTextView searchContent;

	private RadioButton rbSearchWeibo;

	private RadioButton rbSearchUser;

	private Button searchBut;



	protected MicroBlogHeader header = null;


	private ListView listView;

	private WbtoListAdapter adapter;

	private WbtoStatusRecyclerListener recyclerListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRootActivity();
		this.setShowMenu(true);
		setContentView(R.layout.microblog_search);

		searchBut = (Button) findViewById(R.id.btSearch);
		searchContent = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView01);
		searchBut.setOnClickListener(searchOnClick);
		rbSearchWeibo = (RadioButton) findViewById(R.id.rbSearchWeibo);
		// The status search is checked by default, so a search with neither button touched goes to
		// the search URI.
		rbSearchWeibo.setChecked(true);
		rbSearchUser = (RadioButton) findViewById(R.id.rbSearchUser);

		header = (MicroBlogHeader) this.findViewById(R.id.header);
		header.setHeaderType(MicroBlogHeader.SHOWNONE);
		header.setTitleText(getString(R.string.tab_explore));
		adapter = new WbtoListAdapter(this);
		this.listView = (ListView) findViewById(R.id.list);
		this.listView.setOnItemClickListener(listItemOnClick);
		this.listView.setAdapter(adapter);
		recyclerListener = new WbtoStatusRecyclerListener();
		// The recycler listener is told whenever the ListView recycles a row view.
		this.listView.setRecyclerListener(recyclerListener);
		initAdapter();

	}

	/**
	 * Sends a public timeline request with no parameters through BaseAsyncTask and sets the footer
	 * to LOADING. call() moves it back to READY when the result succeeds.
	 */
	private void initAdapter() {
		Task task = new Task(Task.TASK_GET_PUBLIC_TIMELINE_WEIBO,null);
		new BaseAsyncTask(this).execute(task);
		adapter.update(PaginationListItem.LOADING);
	}
	

	/**
	 * closeMod runs on every return to this screen. changeMod was called with the status id when a
	 * row was opened.
	 */
	protected void onResume() {
		closeMod();
		super.onResume();
	}

	private AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		    // The last position is the footer. A count of 1 means only the footer exists and no
		    // status has loaded, so the whole first load runs again. Otherwise the same task id is
		    // sent through ListAsyncTask, and call() appends its result with addList.
		    if (position == (adapter.getCount() - 1)) {
		    	if (adapter.getCount() == 1) {
		    		initAdapter();
		    	} else {
					adapter.update(PaginationListItem.LOADING);
					Task task = new Task(Task.TASK_GET_PUBLIC_TIMELINE_WEIBO,null);
					new ListAsyncTask(SearchActivity.this).execute(task);
		    	}
			} else { 
				// Every row except the footer wraps a WbtoStatus. The status goes to the detail
				// screen as the WBTO_STATUS extra.
				WbtoStatus status = (WbtoStatus) ((ListItem) adapter.getItem(position)).getItemData();
				changeMod(status.aid);
				Intent intent = new Intent(SearchActivity.this,WblogDetailActivity.class);
				intent.putExtra("WBTO_STATUS", status);
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener searchOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only a fully empty field is rejected with a toast. Text made only of spaces is still
			// sent as a query.
			if ("".equals(searchContent.getText().toString()))
				toast(R.string.str_search_text_null);
			else if(rbSearchWeibo.isChecked())
			{
				// Uri.encode escapes the query before it is joined to the URI. For example, "a b"
				// becomes "a%20b", so spaces and reserved characters cannot break the q parameter.
				String uirStr="weibo://privadex.cn/search?q="+Uri.encode(searchContent.getText().toString());
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(uirStr));
		         startActivity(intent);
			}
			else{
				String uirStr="weibo://privadex.cn/searchuser?q="+Uri.encode(searchContent.getText().toString());
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(uirStr));
		         startActivity(intent);
			}
				
		}

	};
 

	@Override
	public void call(Result result) {
		try {
			// The header progress is hidden for both success and failure. Only a result that
			// passes checkResult appends its items and resets the footer to READY.
			if(result.taskid == Task.TASK_GET_PUBLIC_TIMELINE_WEIBO){
				header.hideProgress();
				if (this.checkResult(result)) {
					adapter.addList(Utils.json2ItemList(result.getObject(), false));
					adapter.update(PaginationListItem.READY);
					adapter.notifyDataSetChanged();
				}
			} else if(result.getTaskid() == Task.TASK_GET_USER_IMAGE_ICON){
				// The avatar is cached under the key in ext1. It is set on the row only if a
				// visible view still carries that key as its tag. If the row has been scrolled
				// away, the cache alone keeps the bitmap.
				if (this.checkResult(result) && result.getObject() != null) {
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
			Log.e("BaseActivity", e.getMessage());
		}
	}

}
