/*
 * Shows a paged list of another user's fans or follows; the user, title and list type come from
 * the intent extras. The first page is loaded on creation and again on a pull-down refresh, and it
 * replaces the list. Tapping the footer row while it is READY loads the next page from the cursor
 * of the last user. Tapping any other row opens that user's info screen. Results reach call() by
 * task id, which updates the list, the footer state and page.
 */
package cn.privadex.weibo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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
import cn.privadex.weibo.entity.WbtoUser;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.ListAsyncTask;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.adapter.UserListAdapter;
import cn.privadex.weibo.ui.listener.WbtoStatusRecyclerListener;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class UserListActivity extends BaseActivity implements ICallBack,PullDownView.UpdateHandle
{
	protected MicroBlogHeader header=null;
	private UserListAdapter adapter;
	private ListView listView;
	private WbtoStatusRecyclerListener recyclerListener;
	private WbtoUser user;
	/**
	 * Number of the page to request next. initAdapder resets it to 1, and each successful load
	 * adds one, so it is 2 after the first page.
	 */
	private int page=1;
	private String listType;
	private AdapterView.OnItemClickListener listItemOnClick=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		   
			
			
			// The last adapter position is the footer row, and the row before it is the last user.
			// A count below 2 means no users are loaded, so the first page is requested again
			// instead.
			if(position==adapter.getCount()-1&&adapter.getState()==PaginationListItem.READY)
			{
				//the last for update 
				
				if(adapter.getCount()!=0&&adapter.getCount()>=2)
				{
					adapter.update(PaginationListItem.LOADING);
					WbtoUser oUser=(WbtoUser)adapter.getItem(adapter.getCount()-2);
					HashMap<String, String> param=new HashMap<String, String>();
					param.put("page",String.valueOf(page));
					param.put("userid", user.id);
					// The next page continues from the cursor of the last loaded user.
					param.put("cursor", oUser.cursor);
					Task task=null;
					if("1".equals(listType))
					{
						task=new Task(Task.TASK_GET_FOLLOWERS_MORE, param);
						
					}else{
						task=new Task(Task.TASK_GET_FANS_MORE, param);
					}
					
					new ListAsyncTask(UserListActivity.this).execute(task);
				}else{
					
					initAdapder();
				}
			}else if(position<adapter.getCount()-1){
				//go to the user info
				WbtoUser oUser=(WbtoUser)adapter.getItem(position);
				// Paired with closeMod in onResume, which runs when the user returns to this list.
				changeMod(oUser.aid);
				StringBuilder uriBuilder=new StringBuilder("weibo://privadex.cn/user?strAcc="+oUser.id);
				Uri userUri=Uri.parse(uriBuilder.toString());
				Intent intent=new Intent(Intent.ACTION_VIEW,userUri);
				startActivity(intent);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addToScreenStack();
		setShowMenu(true);
		setContentView(R.layout.list_page);
		header=(MicroBlogHeader)findViewById(R.id.header);
		initBaseHeader(header, getIntent().getExtras().getString("title"));
		adapter=new UserListAdapter(this);
		user=(WbtoUser)getIntent().getSerializableExtra("WBTO_USER_KEY");
		listType=getIntent().getExtras().getString("type");
		listView=(ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(listItemOnClick);
		listView.setAdapter(adapter);
		
		
		recyclerListener=new WbtoStatusRecyclerListener();
		listView.setRecyclerListener(recyclerListener);
		
		initAdapder();
		
		downView=(PullDownView)findViewById(R.id.refreshView);
		downView.setUpdateHandle(this);
	}
	
	@Override
	protected void onResume()
	{
		closeMod();
		super.onResume();
	}

private void initAdapder()
{
	
			// Shows the footer as loading and restarts paging at page 1; type "1" picks the
			// followers task and any other type picks fans.
			adapter.update(PaginationListItem.LOADING);
			page=1;
			HashMap<String, String> param=new HashMap<String, String>();
			param.put("page",String.valueOf(page));
			param.put("userid", user.id);
			Task task;
			if("1".equals(listType))
			{
				task=new Task(Task.TASK_GET_FOLLOWERS, param);
				
			}else{
				task=new Task(Task.TASK_GET_FANS, param);
				
			}
			new BaseAsyncTask(this).execute(task);
	
		
		
	
	
}
	
	@Override
	public void call(Result result)
	{
		if(result.getTaskid()==Task.TASK_GET_FANS||result.getTaskid()==Task.TASK_GET_FOLLOWERS)
		{
			if(checkResult(result))
			{
				ArrayList<WbtoUser> list=null;
				if(result.getTaskid()==Task.TASK_GET_FANS)
				{
					list=Utils.json2WbtoUserList(result.getObject(), false);
				}else{
					
					list=Utils.json2WbtoUserList(result.getObject(), true);
				}
				// The first page replaces the whole list, so a refresh does not append duplicates.
				adapter.clearList();
				adapter.addWbtoUserList(list);
				adapter.update(PaginationListItem.READY);
				page++;
			}else{
				// A failed load sets the footer back to READY, so tapping it tries again.
				adapter.update(PaginationListItem.READY);
			}
			//close the pull down view
			closeDownView();
			}else if(result.getTaskid()==Task.TASK_GET_FANS_MORE||result.getTaskid()==Task.TASK_GET_FOLLOWERS_MORE)
			{
				
				if(checkResult(result))
				{
					page++;
					ArrayList<WbtoUser> list=null;
					if(result.getTaskid()==Task.TASK_GET_FANS_MORE)
					{
						list=Utils.json2WbtoUserList(result.getObject(), false);
					}else{
						list=Utils.json2WbtoUserList(result.getObject(), true);
					}
					if(list!=null)
					{
						adapter.addWbtoUserList(list);
						// A short page means the list is exhausted; for example, if pagesize is 20
						// and 7 users arrive, the footer becomes NO_MORE_FANS.
						if(list.size()<StaticInfo.pagesize)
						{
							//available
							adapter.update(PaginationListItem.NO_MORE_FANS);
						}else{
							//normal
							adapter.update(PaginationListItem.READY);
						}
					}else{
						//avilable
						adapter.update(PaginationListItem.NO_MORE_FANS);
					}
					
				}else{
					adapter.update(PaginationListItem.READY);
				}
			}else if(result.getTaskid()==Task.TASK_GET_USER_IMAGE_ICON)
			{
				if(checkResult(result))
				{
					Bitmap bm=(Bitmap)result.getObject();
					
					if(bm!=null)
					{
						ImageCache cache=ImageCache.getInstance(this);
						cache.put(result.getExt1(), bm);
					
						// The row image is found by the tag matching the URL key; if that row is
						// no longer in view, the bitmap is only cached.
						ImageView headView=(ImageView)listView.findViewWithTag(result.getExt1());
						if(headView!=null)
						{
							headView.setImageBitmap(bm);
						}
					}
				}
			}else if(result.getTaskid()==Task.TASK_ATTENTION)
			{
				if(checkResult(result))
				{
				
					String index=result.getExt1();
					
					// ext1 carries the row index of the attention button that was pressed.
					adapter.updateAttentionBut(Integer.parseInt(index));
					
					}
			}
	}
	/**
	 * A pull-down refresh reloads from page 1 through initAdapder.
	 */
	@Override
	public void onUpdate()
	{
			initAdapder();
	}
}
