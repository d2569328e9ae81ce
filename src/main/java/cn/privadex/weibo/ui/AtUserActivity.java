/*
 * Lets the user pick contacts to @ from the full fan list. Once application.loadfriends is set the
 * list comes from the file at application.friendsPath; otherwise a ListAsyncTask runs
 * TASK_GET_ALL_FANS and its reply lands in call(). The full list is kept in tmpList, and each edit
 * of the search box rebuilds the adapter from it. Confirm returns adapter.getSelectUser() under
 * "ret" with RESULT_OK.
 */
package cn.privadex.weibo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.WbtoApplication;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.component.PaginationListItem;
import cn.privadex.weibo.entity.WbtoAt;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.ListAsyncTask;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.adapter.AtItemAdapter;
import cn.privadex.weibo.ui.listener.WbtoStatusRecyclerListener;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class AtUserActivity extends BaseActivity implements ICallBack{
	
	protected MicroBlogHeader header = null;
	
	private WbtoApplication application;
	
	private EditText serachNameEditText;
	
	private ListView listView;
	
	private AtItemAdapter adapter;
	
	private WbtoStatusRecyclerListener recyclerListener;
	
	private TextWatcher textWatcher;
	
	private Button btnCannel;
	
	private Button btnComfir;
	
	/**
	 * Full, unfiltered list; the adapter holds either all of it or a filtered copy.
	 */
	private ArrayList<WbtoAt> tmpList;
	
	private boolean loadFancEnd = false;
	
	private ListAsyncTask asyncTask;
	
	/**
	 * Code sent by initAdapder; call() only acts on TASK_GET_ALL_FANS, so the two must match.
	 */
	private int taskId = Task.TASK_GET_ALL_FANS;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
	    addToScreenStack();
	    setContentView(R.layout.at_list_page);
	    
	    application = (WbtoApplication)this.getApplication();
	    
	    header = (MicroBlogHeader)findViewById(R.id.header);
		header.setHeaderType(MicroBlogHeader.SHOWNONE);
		header.setTitleText("请选择@的联系人");
		
		adapter = new AtItemAdapter(this);
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(listItemOnClick);
		listView.setAdapter(adapter);
		
		recyclerListener = new WbtoStatusRecyclerListener();
		listView.setRecyclerListener(recyclerListener);
		
		tmpList = new ArrayList<WbtoAt>();
		
		btnComfir = (Button)findViewById(R.id.btn_comfir);
		btnComfir.setOnClickListener(butComfirOnClick);
		
		btnCannel = (Button)findViewById(R.id.btn_cannel);
		btnCannel.setOnClickListener(btnCannelOnClick);
		
		// Must run before initAdapder: its file branch calls refrshAdapter, which reads the
		// serachNameEditText assigned here.
		initTextWatcher();
		
		initAdapder();

	}

    protected void onStop(){
    	super.onStop();
    }
    
    /**
     * 初始化搜索字段的监听器
    */
    private void initTextWatcher(){
		serachNameEditText = (EditText)findViewById(R.id.name_input);
		textWatcher = new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count,  int after) {}
			// Refilters on every character typed or deleted.
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				refrshAdapter();
			}
		};
		serachNameEditText.addTextChangedListener(textWatcher);
	}
    
    private void refrshAdapter(){
    	String serachName =serachNameEditText.getText().toString();
    	// Clears first so the rows shown are exactly tmpList or its matches, never mixed with the
    	// previous query's rows.
    	adapter.clearList();
		if(serachName==null || "".equals(serachName)){
			adapter.addList(tmpList);
		}else{
			adapter.addList(getQueryResultList(serachName));
		}
		adapter.notifyDataSetChanged();
    }
    /**
	 * 销毁
	 */
	public void destroy() {
		// Cancels any running load and releases tmpList by setting it to null.
		if(asyncTask!=null){
			asyncTask.cancel(true);
		}
		if(tmpList!=null){
			tmpList.clear();
			tmpList=null;
		}
	}
	
	 /**
     * 获取指定关键字的查找结果
    */
	private ArrayList<WbtoAt> getQueryResultList(String param){
    	ArrayList<WbtoAt> retList = new ArrayList<WbtoAt>();
    	for(int i=0;i<tmpList.size();i++){
    		WbtoAt user = tmpList.get(i);
    		// Case-insensitive substring match on name or userId, e.g. query "LI" matches the name
    		// "Alice" since "alice" contains "li".
    		if(user.name.toLowerCase().contains(param.toLowerCase()) ||  user.userId.toLowerCase().contains(param.toLowerCase())){
    			retList.add(user);
    		}
    	}
    	return retList;
    }
    
    /**
     * 初始化适配器
    */
    private void initAdapder(){
    	// call() sets this flag after a successful load. The network task is given friendsPath as
    	// "filePath", and later loads read that file instead.
    	boolean loadfriends = application.loadfriends;
    	if(loadfriends){
    		tmpList = Utils.getFriendsFrmFile(application.friendsPath);
    		// File data counts as complete, so the footer goes to its no-more state before rows
    		// are shown.
    		adapter.update(PaginationListItem.NO_MORE_IDOS);
    		refrshAdapter();
    	}else{
	    	adapter.update(PaginationListItem.LOADING);
			HashMap<String, String> map = new HashMap<String, String>();
		    map.put("userid", StaticInfo.wbid);
		    map.put("filePath", application.friendsPath);
			Task task = new Task(taskId,map);
			asyncTask = new ListAsyncTask(this);
			asyncTask.execute(task);
    	}
    }
    
	@Override
	public void call(Result result) {
		if (result.getTaskid() == Task.TASK_GET_ALL_FANS && checkResult(result)) {
			ArrayList<WbtoAt> list=(ArrayList<WbtoAt>) result.getObject();
			// An empty or null reply leaves the footer in READY, so tapping it retries through
			// listItemOnClick.
			if(list!=null && list.size()>0){
				tmpList=list;
				adapter.update(PaginationListItem.NO_MORE_IDOS);
				refrshAdapter();
				application.loadfriends = true;
			}else{
				adapter.update(PaginationListItem.READY);
				toast("数据加载异常");
			}
		}
	}
	
	private View.OnClickListener btnCannelOnClick =new View.OnClickListener() {
		public void onClick(View v) {
			   closeActivity(AtUserActivity.this);
			}
	};
	
	private View.OnClickListener butComfirOnClick =new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent= new Intent();
			intent.putExtra("ret", adapter.getSelectUser());
			setResult(RESULT_OK,intent);
		    closeActivity(AtUserActivity.this);
			}
	};
	
	private AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    // The last row is the pagination footer: tapping it in READY state reloads the list,
		    // while taps on other rows toggle selection.
		    if (position == adapter.getCount() - 1&& adapter.getState() == PaginationListItem.READY) {
		    	adapter.update(PaginationListItem.LOADING);
		    	initAdapder();
		    }else if(position < adapter.getCount() - 1){
			    WbtoAt user = (WbtoAt)adapter.getItem(position);
			    // Flips the item's selection and updates that row's checkbox directly, without
			    // redrawing the list.
			    user.hasSel=user.hasSel?false:true;
			    CheckBox cb =(CheckBox)view.findViewById(R.id.cb_selfans);
			    cb.setChecked(user.hasSel); 
		    }
		  }
	};
	
}
