/*
 * Shows one user's profile. On creation it reads the account from the launching URI and requests
 * the user's info. When that result reaches call(), it fills the head image, name, gender and
 * description, writes the counts into the list rows and sets the follow buttons from the
 * "friendships" data. Every asynchronous result comes back through call() and is routed by task
 * id. The row click listener is attached only once user info has loaded, because the listeners
 * read user. atflag carries the current follow state between the button, the attention task and
 * call().
 */
package cn.privadex.weibo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.cache.ImageCache;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.component.NoScrollListView;
import cn.privadex.weibo.entity.WbtoUser;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.ListAsyncTask;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.adapter.ConcernListAdapter;
import cn.privadex.weibo.ui.adapter.CornerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements ICallBack
{
	private MicroBlogHeader header;
	private ConcernListAdapter adapter;
	private NoScrollListView listView;
	private ImageView headImage;
	private RelativeLayout butLayout;
	private Button privateMsgBut;
	private Button attentionBut;
	private Button athimBut;
	private boolean following;
	private boolean followBy;
	
	/**
	 * True while the button offers to follow (status 0), false after status 1 or 2; it is sent
	 * with the attention task and read again in call() to choose the next button state.
	 */
	private boolean atflag=true;
	private String userid;
	private WbtoUser user;
	/**
	 * Becomes false only when the account arrived as a screen name, in which case initAdapter
	 * cannot compare it with StaticInfo.wbid and adds no favourites row.
	 */
	private boolean isID=true;
	
	
	/**
	 * Set by initAdapter when the favourites row exists; updateAdapte and listItemOnClick use it
	 * to shift row indexes.
	 */
	private boolean isLoginUser=false;
	
	
	
	private View.OnClickListener privateMsgButOn=new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
			sendMblog(3,user.screenName,"",user.id);
		}
	};
	
	private View.OnClickListener athimButOnClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
		  sendMblog(1,user.screenName,"@"+user.screenName);
		}
	};
	
	
	private AdapterView.OnItemClickListener listItemOnClick=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Intent intent=new Intent();
			// Without the favourites row the list is microblog, fans, concern at positions 0..2,
			// so positions above 0 are bumped to match the switch cases; e.g. tapping fans at
			// position 1 becomes case 2.
			if(!isLoginUser)
			{
				if(position>0)
				{
					position++;
				}
			}
			switch(position)
			{
			  case 0:
				
				String uirStr="weibo://privadex.cn/weibo?userid="+user.id+"&name="+user.screenName;
				Uri statusDataUri=Uri.parse(uirStr);
				intent=new Intent(Intent.ACTION_VIEW,statusDataUri);
				startActivity(intent);
				  break;
			  case 1:
				  
				// Case 1 is only reached for the logged-in user's own list, and the id is checked
				// again here before opening favourites.
				if(user.id.equals(StaticInfo.wbid))
				{
					uirStr="weibo://privadex.cn/fav?userid="+user.id+"&name="+user.screenName;
					statusDataUri=Uri.parse(uirStr);
					intent=new Intent(Intent.ACTION_VIEW,statusDataUri);
					startActivity(intent);   
				}
				 
				  break;
			  case 2:
				  
				  intent=new Intent(UserInfoActivity.this, UserListActivity.class);
				  // UserListActivity reads the "type", "title" and "WBTO_USER_KEY" extras; there
				  // type "1" selects its followers task.
				  intent.putExtra("type","1");
				  intent.putExtra("title", user.screenName+getString(R.string.str_fans_ext));
				  intent.putExtra("WBTO_USER_KEY", user);
				  startActivity(intent);
				  break;
			  case 3:
				  
				  Intent intent2=new Intent(UserInfoActivity.this, UserListActivity.class);
				  intent2.putExtra("type","2");
				  intent2.putExtra("title", user.screenName+getString(R.string.str_concern_text_ext));
				  intent2.putExtra("WBTO_USER_KEY", user);
				  startActivity(intent2);
				  break;
				  default:break;
			}
		}
	};
	
    
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.microblog_user_info);
		addToScreenStack();
		setShowMenu(true);
		headImage=(ImageView)findViewById(R.id.HeadImage);
		
		butLayout=(RelativeLayout)findViewById(R.id.rl_oper_but);
		athimBut=(Button)findViewById(R.id.athim);
		athimBut.setOnClickListener(athimButOnClick);
		privateMsgBut=(Button)findViewById(R.id.private_msg);
		attentionBut=(Button)findViewById(R.id.attention);
		attentionBut.setOnClickListener(attentionButOnClick);
		privateMsgBut.setOnClickListener(privateMsgButOn);
		
		header=(MicroBlogHeader)findViewById(R.id.header);
		initBaseHeader(header, getString(R.string.str_userinfo));
		
		listView=(NoScrollListView)findViewById(R.id.user_list);
		
		
		// Must run before initAdapter, which reads userid and isID as set here.
		initUserInfo();
		//the listener will be add after get the userinfo
		initAdapter();
		listView.setAdapter(adapter);
		
		// Keeps the operation bar hidden until the friendship data arrives, so the buttons that
		// read user cannot be pressed before user is set.
		setButtonStatus(3);
		
	}
	
	/**
	 * obj is the "friendships" JSON; its "source" object gives following and followed_by. For
	 * example, following true and followed_by false gives status 1. On the user's own profile, or
	 * on a JSONException, the bar stays hidden.
	 */
	private void initBut(JSONObject obj)
	{
		try
		{
			if(!(StaticInfo.wbid.equals(user.id)))
			{
				JSONObject soucreobj=obj.getJSONObject("source");
				following=soucreobj.getBoolean("following");
				followBy=soucreobj.getBoolean("followed_by");
				if(following)
				{
					//show concern status
					if(followBy)
					{
						//show are concern each other
						setButtonStatus(2);
					}else{
						//show concern
						setButtonStatus(1);
					}
				}else{
					//show not concern
					setButtonStatus(0);
				}
				
			}else{
				//hide the opera bar
				butLayout.setVisibility(View.GONE);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sends the current atflag with the user's id and aid; the result comes back to call() as
	 * TASK_ATTENTION.
	 */
	private View.OnClickListener attentionButOnClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
		   HashMap<String, String> param=new HashMap<String, String>();
		   param.put("userid", user.id);
		   param.put("aid", user.aid);
		   param.put("atflag", String.valueOf(atflag));
		   Task task=new Task(Task.TASK_ATTENTION, param);
		   new ListAsyncTask(UserInfoActivity.this).execute(task);
		}
	};
	
	/**
	 * Status 0 means not following, 1 following, 2 mutual, 3 hidden. Case 2 does not change the
	 * private-message button, so it keeps whatever visibility it had.
	 */
	private void setButtonStatus(int status)
	{
		switch(status)
		{
			//show is not concern
		  case 0:
		      butLayout.setVisibility(View.VISIBLE);
		      privateMsgBut.setVisibility(View.VISIBLE);
		      attentionBut.setText(R.string.str_concern_text);
		      atflag=true;
			  break;
			  //show concern status
		  case 1:
			  butLayout.setVisibility(View.VISIBLE);
		      attentionBut.setText(R.string.str_cannel_concern);
		      privateMsgBut.setVisibility(View.GONE);
		      atflag=false;
			  break;
			  //show are concern each other
			  case 2:
				  butLayout.setVisibility(View.VISIBLE);
			      attentionBut.setText(R.string.str_cannel_concern);
			      atflag=false;
				  break;
			  //hide the opera bar
			  case 3:
				  butLayout.setVisibility(View.GONE);
				  break;
				  default:break;
		}
	}
	private void initUserInfo()
	{
		// The launching intent must carry a data URI; its "strAcc" query holds the account and
		// "type" tells how to read it.
		Uri uri=getIntent().getData();
		userid=uri.getQueryParameter("strAcc");
		HashMap<String, String> param=new HashMap<String, String>();
		// For type "use", the account is sent as a user_id when StaticInfo.isQQ is set and
		// otherwise as a screen_name; every other type sends a user_id.
		if("use".equals(uri.getQueryParameter("type")))
		{
			if(StaticInfo.isQQ)
			{
				param.put("user_id", userid);
			}else{
				param.put("screen_name", userid);
				isID=false;
			}
		}else{
			
			param.put("user_id", userid);
		}
	    Task task=new Task(Task.TASK_GET_USER_INFO, param);
	    new BaseAsyncTask(this).execute(task);
	}
	
	/**
	 * The second CornerItem argument numbers the rows 1 to 4. The favourites row is added only
	 * when the account is a real id equal to StaticInfo.wbid.
	 */
	private void initAdapter()
	{
		List<CornerItem> list=new ArrayList<CornerItem>();
		list.add(new CornerItem(getString(R.string.str_mblog),1));
		if(isID&&userid.equals(StaticInfo.wbid))
		{
			//收藏的数据只能查看自己的
			list.add(new CornerItem(getString(R.string.str_fav),2));
			isLoginUser=true;
		}
		list.add(new CornerItem(getString(R.string.str_fans),3));
		list.add(new CornerItem(getString(R.string.str_concern),4));
		adapter=new ConcernListAdapter(this, list);
	}
    
	private void updateUserInfo()
	{
		//update the head image
		
		ImageCache cache=ImageCache.getInstance(this);
		// On a cache miss, the view is tagged with the URL and a download is started; call()
		// stores the bitmap in the cache and shows it.
		Bitmap bm=cache.get(user.profileImageUrl);
		if(bm!=null)
		{
			headImage.setImageBitmap(bm);
		}else{
			headImage.setTag(user.profileImageUrl);
			HashMap<String, String> param=new HashMap<String, String>();
			param.put("url", user.profileImageUrl);
			Task task=new Task(Task.TASK_GET_USER_IMAGE_ICON, param);
		    new ListAsyncTask(UserInfoActivity.this).execute(task);
		}
		
		TextView screenName=(TextView)findViewById(R.id.user_screen_name);
		screenName.setText(user.screenName);
		
		ImageView genderView=(ImageView)findViewById(R.id.gender);
		genderView.setVisibility(View.VISIBLE);
		
		// The gender drawable is level-based: "f" selects level 0, and any other value selects
		// level 1.
		if(user.gender.equals("f"))
		{
			genderView.getDrawable().setLevel(0);
		}else{
			genderView.getDrawable().setLevel(1);
		}
			
		TextView desView=(TextView)findViewById(R.id.description);
		desView.setText(user.description);
	}
	
	
	/**
	 * Each row's topic holds a "..." placeholder that is replaced with a count; for example,
	 * followersCount 12 turns "..." into "12". Which row gets which count depends on isLoginUser.
	 * The click listener is attached last, because it dereferences user.
	 */
	private void updateAdapte()
	{
		CornerItem item=(CornerItem)adapter.getItem(0);
		item.topic=item.topic.replace("...",String.valueOf(user.statusesCount));
		
		if(isLoginUser)
		{
			item=(CornerItem)adapter.getItem(1);
			item.topic=item.topic.replace("...",String.valueOf(user.favouritesCount));
			
			 //fans
		    item=(CornerItem)adapter.getItem(2);
			item.topic=item.topic.replace("...",String.valueOf(user.followersCount));
			
			//concerned
			item=(CornerItem)adapter.getItem(3);
			item.topic=item.topic.replace("...",String.valueOf(user.friendsCount));
			
		}else{
			//show fans
		    item=(CornerItem)adapter.getItem(1);
			item.topic=item.topic.replace("...",String.valueOf(user.followersCount));
			
			//concerned
			item=(CornerItem)adapter.getItem(2);
			item.topic=item.topic.replace("...",String.valueOf(user.friendsCount));
		}
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(listItemOnClick);
	}
	
	@Override
	public void call(Result result)
	{
		try
		{
			if(result.getTaskid()==Task.TASK_GET_USER_INFO)
			{
				if(checkResult(result))
				{
					@SuppressWarnings("unchecked")
					HashMap<String, JSONObject> ret=(HashMap<String, JSONObject>) result.getObject();
					JSONObject retObj=ret.get("userinfo");
					user=new WbtoUser(retObj);
					updateUserInfo();
					updateAdapte();
					
					// Runs after the list is updated, so a JSON error here leaves the profile
					// shown and only the buttons hidden.
					initBut(ret.get("friendships"));
				}
				
			}else if(result.getTaskid()==Task.TASK_GET_USER_IMAGE_ICON)
			{
				if(checkResult(result))
				{
					Bitmap bm=(Bitmap)result.getObject();
				
					if(bm!=null)
					{
						ImageCache cache=ImageCache.getInstance(this);
						// The bitmap is cached under the key returned in ext1, which is the key
						// updateUserInfo looked up.
						cache.put(result.getExt1(), bm);
					
						if(headImage!=null)
						{
							headImage.setImageBitmap(bm);
						}
					}
				}
			}else if(result.getTaskid()==Task.TASK_ATTENTION)
			{
				if(checkResult(result))
				{
					// A true atflag means a follow request just succeeded, so the state becomes
					// mutual when the user already follows back, and following otherwise. A false
					// atflag means an unfollow, which returns to status 0.
					if(atflag)
					{
						if(followBy)
						{
							setButtonStatus(2);
						}else{
							setButtonStatus(1);
						}
					}else{
						setButtonStatus(0);
					}
				}
				}
		        
		}catch(Exception e)
		{
			e.printStackTrace();
			Log.e("BaseActivity", e.toString());
		}
	}
}
