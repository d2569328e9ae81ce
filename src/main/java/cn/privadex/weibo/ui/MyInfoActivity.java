package cn.privadex.weibo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MyInfoActivity extends BaseActivity implements ICallBack {
    private ImageView headImage;
    private RelativeLayout butLayout;
    private MicroBlogHeader header;
    private NoScrollListView listView;
    private ConcernListAdapter adapter;
    private WbtoUser user;
    private String userid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.microblog_user_info);
        setRootActivity();
        setShowMenu(true);
        headImage = (ImageView)this.findViewById(R.id.HeadImage);
        butLayout = (RelativeLayout) this.findViewById(R.id.rl_oper_but);
        butLayout.setVisibility(View.GONE);
        header = (MicroBlogHeader)findViewById(R.id.header);
        header.setHeaderType(MicroBlogHeader.SHOWNONE);
        header.setTitleText(getString(R.string.str_userinfo));
        
        listView = (NoScrollListView)this.findViewById(R.id.user_list);
        // The adapter must exist before initUserInfo, because in converge mode createCornerItem
        // reads its items synchronously.
        initAdapter();
        listView.setAdapter(adapter);
        
        initUserInfo();
    }
    
    
    private void initUserInfo(){
    	// Converge mode makes no request; the user is assembled from StaticInfo.username with
    	// fixed id "0", gender "f" and a fixed description.
    	if (Utils.isConverge()) {
    		user = new WbtoUser();
    		user.id = "0";
    		user.screenName = StaticInfo.username;
    		user.description = "聚合用户";
    		user.gender = "f";
    		updateUserInfo();
    		createCornerItem();
    	} else {
    		// userid is kept in a field as well as sent as user_id; the reply arrives in call
    		// under TASK_GET_USER_INFO.
    		userid = StaticInfo.wbid;
    		HashMap<String,String> param = new HashMap<String,String>();
			param.put("user_id", userid);
			Task   task = new Task(Task.TASK_GET_USER_INFO , param);
			BaseAsyncTask asyncTask = new BaseAsyncTask(this);
			asyncTask.execute(task);
    	}
    }
    
    private void setListViewHeight(ListView lv) {
    	// 获取ListView对应的Adapter  
    	ListAdapter listAdapter = lv.getAdapter();   
    	if (listAdapter != null){
    		int totalHeight = 0;
        	//得到总体高度
    		int count = listAdapter.getCount();
        	for (int i = 0; i < count; i++) {  
        		//计算子项的宽高  
        		View listItem = listAdapter.getView(i, null, lv);  
        		listItem.measure(0, 0);  
        		//统计所有子项的总高度  
        		totalHeight += listItem.getMeasuredHeight();  
        	}  
        	// listView.getDividerHeight()获取子项间分隔符的高度  
        	ViewGroup.LayoutParams params = lv.getLayoutParams();  
        	params.height = totalHeight + lv.getDividerHeight() * (count - 1) + 150;  
        	lv.setLayoutParams(params);  
    	}
    }
    

    /**
     * Row order fixes the click positions in listItemOnClick and the count each row receives in
     * updateAdapte: posts, favourites, fans, follows.
     */
    private void initAdapter() {
        List<CornerItem> list = new ArrayList<CornerItem>();
        list.add(new CornerItem(getString(R.string.str_mblog), 1));
        list.add(new CornerItem(getString(R.string.str_fav), 2));
        list.add(new CornerItem(getString(R.string.str_fans), 3));
        list.add(new CornerItem(getString(R.string.str_concern), 4));
        adapter = new ConcernListAdapter(this, list);

    }

    private void updateUserInfo() {
    	//显示用户头像
    	if (Utils.isConverge()) {
    		// Converge mode shows the app icon as the background and loads no avatar.
    		headImage.setBackgroundResource(R.drawable.icon);
    	} else {
	    	Bitmap bm = ImageCache.getInstance(this).get(user.profileImageUrl);
			if( bm != null ){
				headImage.setImageBitmap(bm);
			} else{
				// The URL is set as the view's tag before the request and also goes out as the url
				// parameter; call later stores the returned bitmap in ImageCache under
				// result.getExt1().
				headImage.setTag( user.profileImageUrl );
				HashMap<String,String> param = new HashMap<String,String>();
				param.put("url", user.profileImageUrl);
				Task   task = new Task(Task.TASK_GET_USER_IMAGE_ICON , param);
	            ListAsyncTask asyncTask = new ListAsyncTask(this);
	            asyncTask.execute(task);
			}
    	}
		
		//用户名
		TextView screenName = (TextView)this.findViewById(R.id.user_screen_name);
		screenName.setText(user.screenName);
		
		//姓别
		String gender = user.gender;
		// Only the exact string "f" selects drawable level 0; every other value, including "m",
		// uses level 1.
		if( gender.equals("f") ){
			((ImageView)findViewById(R.id.gender)).getDrawable().setLevel(0);
		} else{
			((ImageView)findViewById(R.id.gender)).getDrawable().setLevel(1);
		}
		
		
		//描述
		((TextView)findViewById(R.id.description)).
			setText(user.description);
    }
    
    /**
     * Replaces the "..." marker in each of the four row titles with 聚合; replace changes every
     * occurrence, and once replaced a later call finds nothing left to change.
     */
    private void createCornerItem(){
    	CornerItem corner0 = (CornerItem) adapter.getItem(0);
		corner0.topic =corner0.topic.replace("...", "聚合");
		
		CornerItem corner1 = (CornerItem) adapter.getItem(1);
		corner1.topic =corner1.topic.replace("...", "聚合");
		
		CornerItem corner2 = (CornerItem) adapter.getItem(2);
		corner2.topic =corner2.topic.replace("...", "聚合");
		
		CornerItem corner3 = (CornerItem) adapter.getItem(3);
		corner3.topic =corner3.topic.replace("...", "聚合");
		
		// 通知adapter数据已经改变
		adapter.notifyDataSetChanged();
		
		// The click listener is attached only here and in updateAdapte, so the rows do nothing
		// until the profile has been filled.
		listView.setOnItemClickListener(listItemOnClick);
    }
    
    private void updateAdapte() {
    	CornerItem corner0 = (CornerItem) adapter.getItem(0);
		// For a title such as "微博(...)" and statusesCount 42, the row reads "微博(42)"; each count
		// is turned into text with String.valueOf.
		corner0.topic =corner0.topic.replace("...", String.valueOf(user.statusesCount));
		
		CornerItem corner1 = (CornerItem) adapter.getItem(1);
		corner1.topic =corner1.topic.replace("...", String.valueOf(user.favouritesCount));
		
		CornerItem corner2 = (CornerItem) adapter.getItem(2);
		corner2.topic =corner2.topic.replace("...", String.valueOf(user.followersCount));
		
		CornerItem corner3 = (CornerItem) adapter.getItem(3);
		corner3.topic =corner3.topic.replace("...", String.valueOf(user.friendsCount));
		
		// 通知adapter数据已经改变
		adapter.notifyDataSetChanged();
		
		listView.setOnItemClickListener(listItemOnClick);
    }
    
    
    private AdapterView.OnItemClickListener listItemOnClick = new  AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int index,
				long id) {
			Intent intent = new  Intent();
			
			switch(index){
				case 0 : {
					String uirStr = "weibo://privadex.cn/weibo?userid="+user.id+"&name="+user.screenName;
					Intent intent2 = new Intent(Intent.ACTION_VIEW,Uri.parse(uirStr)); 
					startActivity(intent2);
					break;
				}
				case 1 : {
					//收藏
					if(user.id.equals(StaticInfo.wbid)||Utils.isConverge()){
						String uirStr = "weibo://privadex.cn/fav?userid="+user.id+"&name="+user.screenName;
						Intent intent2 = new Intent(Intent.ACTION_VIEW,Uri.parse(uirStr)); 
						startActivity(intent2);
					}
					break;
				}
				case 2 : {
					// Fans and follows lists are not offered in converge mode, so a toast is shown
					// and no activity starts.
					if(Utils.isConverge()){
						toast(R.string.str_no_supper_converge);
						return;
					}
					intent.setClass(MyInfoActivity.this, UserListActivity.class);
					// type "1" goes with the fans title here and "2" with the follows title in
					// case 3; the whole WbtoUser is passed under WBTO_USER_KEY.
					intent.putExtra("type", "1");	
					intent.putExtra("title", user.screenName+getString(R.string.str_fans_ext));
					intent.putExtra("WBTO_USER_KEY", user);
					startActivity(intent);
					break;
				}
				case 3 : {
					if(Utils.isConverge()){
						toast(R.string.str_no_supper_converge);
						return;
					}
					intent.setClass(MyInfoActivity.this, UserListActivity.class);
					intent.putExtra("type", "2");
					intent.putExtra("title", user.screenName+getString(R.string.str_concern_text_ext));
					intent.putExtra("WBTO_USER_KEY", user);
					startActivity(intent);
					break;
				}
			}
		}
    	
    };
    
    

    @Override
    public void onResume() {
        super.onResume();
        
    }

	@Override
	public void call(Result result) {
		try{
			if( result.getTaskid() == Task.TASK_GET_USER_INFO ){
				// The result object is a HashMap whose userinfo entry holds the user JSON; the new
				// WbtoUser replaces the field before the avatar, texts and counts are redrawn.
				if( checkResult(result) ){
					@SuppressWarnings("unchecked")
					JSONObject retObj = (JSONObject)((HashMap<String,Object>)result.getObject()).get("userinfo");
					user = new WbtoUser( retObj );
					updateUserInfo();
					//显示用户信息
					updateAdapte();
				}
			} else if (result.getTaskid() == Task.TASK_GET_USER_IMAGE_ICON ){
				//显示用户头像
				if( checkResult(result) ){
					// A null bitmap is skipped, so nothing is cached and the avatar keeps its
					// current image.
					if((Bitmap)result.getObject()!=null){
						ImageCache.getInstance( this ).put( result.getExt1() , (Bitmap)result.getObject() );
						if( headImage != null ) {
							headImage.setImageBitmap((Bitmap)result.getObject());
						}
					}
				}
			} 
 		} catch(Exception e){
 			// Any exception from parsing or view updates is printed and logged under the tag
 			// BaseActivity, and the screen stays as it was.
 			e.printStackTrace();
 			Log.e("BaseActivity" , e.toString());
 		}
	}
}
