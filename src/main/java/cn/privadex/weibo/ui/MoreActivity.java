/*
 * Builds the "more" screen, a fixed list of seven entries where the clicked position picks the
 * action. Most entries start another activity. Feedback calls sendFeeBack, and logout opens the
 * login screen with a logout flag and then calls exit. The version entry starts an asynchronous
 * version request whose answer comes back through call. call compares the reported version with
 * the installed one and, when they differ, passes the response to mHandler so UpdateManager is
 * built from the handler's message.
 */
package cn.privadex.weibo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.component.NoScrollListView;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.service.UpdateManager;
import cn.privadex.weibo.ui.adapter.ConcernListAdapter;
import cn.privadex.weibo.ui.adapter.CornerItem;
import cn.privadex.weibo.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * 更多模块
 * 包含了账户管理，程序设置等 
 * 
 */
public class MoreActivity extends BaseActivity implements ICallBack {
	
	private ConcernListAdapter adapter;
	private ListView listView;
	protected MicroBlogHeader header = null;
	DecimalFormat df = new DecimalFormat("#0.00"); ;
	/**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRootActivity();
        setShowMenu(true);
        setContentView(R.layout.microblog_more);
        
        header = (MicroBlogHeader)this.findViewById(R.id.header);
		initHeaderPart();
        
        
        listView = (NoScrollListView)this.findViewById(R.id.user_list);
        initAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(selSetting);
    }
    
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the activity; call posts to it instead of building UpdateManager itself.
     */
    private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
				// What 1 is the only message sent, by call, with the parsed version JSONObject as
				// obj; any failure while checking for updates is only printed.
				case 1 :
				{	try{
						UpdateManager updater = new UpdateManager(MoreActivity.this , (JSONObject)msg.obj );
						updater.checkUpdateInfo();
					} catch(Exception e){
						e.printStackTrace();
					}
					
				}
				break;
			}
		}
    };
    
    /**
     * Sends the version query with no parameters; BaseAsyncTask gets this activity as its
     * callback, so the answer arrives in call under TASK_GET_VERSIONCODE.
     */
    private void getServerVesion(){
    	Task task = new Task(Task.TASK_GET_VERSIONCODE , null);
		BaseAsyncTask asyncTask = new BaseAsyncTask(this);
		asyncTask.execute(task);
    }
    
    private AdapterView.OnItemClickListener selSetting = new  AdapterView.OnItemClickListener(){
    	@Override
    	public void onItemClick(AdapterView<?> arg0 , View arg1 , 
    			int index , long arg3){
    		Intent intent = new Intent();
    		// Positions follow the insertion order in initAdapter: 0 settings, 1 account
    		// management, 2 read mode, 3 feedback, 4 logout, 5 version check, 6 about; reordering
    		// that list without changing these cases sends clicks to the wrong action.
    		switch(index){
    		
				case 0 :{//设置
					intent.setClass(MoreActivity.this , SettingActivity.class);
					startActivity(intent);
					break; 
	    		}
				case 1 : {//账号管理
					intent.setClass(MoreActivity.this , WblogAccountActivity.class);
					startActivity(intent);
					break;
		    	}
				case 2 : {//阅读模式
					intent.setClass(MoreActivity.this , ReadModeActivity.class);
					startActivity(intent);
					break;
		    	}
	    		case 3:{//投诉与建议
	    			sendFeeBack();
	    			break;
	    		}
	    		case 4:{ //退出 
	    			intent.setClass(MoreActivity.this , LoginActivity.class);
	    			intent.putExtra("logout", true);
	    			startActivity(intent);
	    			// The login screen is requested before exit runs, with the logout extra set to
	    			// true.
	    			exit();
	    			break;
	    		}
	    		case 5:{ //版本升级
	    			getServerVesion();
	    			break;
	    		}
	    		case 6:{//about
	    			intent.setClass(MoreActivity.this , AboutActivity.class);
		    		startActivity(intent);
	    			break;
	    		}
    		}
    	}
    };
   
	/**
	 * Feedback is added before logout here, which is why case 3 is feedback and case 4 is logout
	 * in selSetting.
	 */
	private void initAdapter() {
		List<CornerItem> list = new ArrayList<CornerItem>();
    	list.add(new CornerItem(getString(R.string.str_set) ,  5));//设置
    	list.add(new CornerItem(getString(R.string.str_accountmanage) ,  6));//账号管理
    	list.add(new CornerItem(getString(R.string.str_readmode) ,  7));//阅读模式
    	list.add(new CornerItem(getString(R.string.str_feedback) , 9)); //投诉与建议
    	list.add(new CornerItem(getString(R.string.str_loginout) , 8)); //退出 
    	list.add(new CornerItem(getString(R.string.str_version) , 13)); //版本升级
    	list.add(new CornerItem(getString(R.string.str_about) , 10)); //关于我们
    	
    	adapter = new ConcernListAdapter(this , list);
  	}
	
	private void initHeaderPart(){
		header.setTitleText(getString(R.string.tab_more));
        header.setHeaderType(MicroBlogHeader.SHOWNONE);
	}


	@Override
	public void call(Result result) {
		try {
			if( result.getTaskid() == Task.TASK_GET_VERSIONCODE ){
				String response = (String)result.getObject();
				// A null or empty response ends the check with neither a toast nor an update
				// prompt.
				if( response != null && !"".equals(response) ){
					JSONObject ret = new JSONObject(response);
					//比较服务器版本与当前版本
					if( !ret.get("version").equals(Utils.getVerName(MoreActivity.this)) ){
						Message msg = new Message();
						msg.what = 1;
						msg.obj = ret;
						mHandler.sendMessage(msg);
					} else{
						toast(R.string.str_update_nonew_version);
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}
