/*
 * Adds an account for one weibo platform, given as a WbtoPath in the launching intent. For OAuth
 * platforms the button opens an auth page in a browser. Otherwise it checks that a name and
 * password were typed and posts TASK_ADD_ACCOUNT through BaseAsyncTask, which reports back through
 * call(). On success the reply's path and account lists replace the adapter cache entries and are
 * written to the account files, and the user is sent to WblogAccountActivity.
 */
package cn.privadex.weibo.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.WbtoApplication;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.cache.AdapterCache;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.entity.WbtoPath;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import android.util.Base64;
import cn.privadex.weibo.util.MD5;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAccountActivity extends BaseActivity implements ICallBack{
	
	private WbtoApplication application;
	
	/*******微博头部********/
	private MicroBlogHeader header;
	
	private EditText username;
	
	private EditText pwd;
	
	private CheckBox ison;
	
	private Button butCommit;
	
	private TextView oauthinfo;
	/********微博类型************/
	private WbtoPath path;
	
	
	private  View.OnClickListener butComoitOnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			//oauth 验证
			if("1".equals(path.oauth)){
				String url = "http://auth.example/auth.php?source=xp_android";
				url += "&pid=" + path.id;
				// Base64.DEFAULT ends its output with a newline and wraps long output, so newlines
				// are removed to keep the query parameter on one line.
				url += "&u=" + Base64.encodeToString(StaticInfo.username.getBytes(), Base64.DEFAULT).replace("\n", "");
				// verify is the MD5 of the stored password with ranString(8) appended after it.
				url += "&verify=" + MD5.encode(StaticInfo.password) + ranString(8);
				Intent it = new Intent();
				it.setAction(android.content.Intent.ACTION_VIEW);
				it.setData(Uri.parse(url));
			    // Tries the stock browser first; if no such activity resolves, clearing the
			    // component lets Android pick any app that handles ACTION_VIEW for the URL.
			    it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			    if (getPackageManager().resolveActivity(it, 0) == null) {
			    	it.setComponent(null);
			    }
			    startActivity(it);
			}else{
				if(checkEditText()){
					HashMap<String, String> param= new HashMap<String,String>();
					param.put("pid", path.id+"");
					param.put("username", username.getText().toString());
					param.put("password", pwd.getText().toString());
					param.put("ison", ison.isChecked()?"1":"0");
					Task task= new Task(Task.TASK_ADD_ACCOUNT, param);
					BaseAsyncTask asyncTask = new BaseAsyncTask(AddAccountActivity.this);
					asyncTask.execute(task);
				}
			}
		}
	};
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		addToScreenStack();
	    setContentView(R.layout.wbaddaccount);
	    
	    application = (WbtoApplication)getApplication();
	    /*********微博头部**********/
		header = (MicroBlogHeader)findViewById(R.id.header);
		initBaseHeader(header,getString(R.string.str_add_wb_account));
		
		// Requires a serializable WbtoPath under "path" in the intent extras; it drives both the
		// layout and the submit branch.
		path = (WbtoPath)getIntent().getExtras().getSerializable("path");
		
		oauthinfo = (TextView) findViewById(R.id.oauthinfo);
		username = (EditText) findViewById(R.id.txt_name);
		pwd = (EditText) findViewById(R.id.txt_pwd);
		ison = (CheckBox)findViewById(R.id.ison);
		butCommit = (Button) findViewById(R.id.butcommit);
		butCommit.setOnClickListener(butComoitOnClick);
		
		initLayout();
	}

	public void onResume(){
		// Removes the cached account list on every resume, so the cache has no accounts entry
		// until call() stores a fresh one.
		AdapterCache.getInstance().remove("ADAPTER_CACHE_ACCOUNTS"); 
		super.onResume();
	}
	/**
	 * 初始化布局
	 */
	private void initLayout(){
		((TextView)findViewById(R.id.wbname)).setText(path.name);
		((ImageView)findViewById(R.id.title_image)).getDrawable().setLevel(path.id);
		// Puts the platform name in place of each "wbname" in the hint text from the layout.
		oauthinfo.setText(oauthinfo.getText().toString().replaceAll("wbname", path.name));
		// Non-OAuth platforms hide rl_2, show rl_3 and relabel the submit button.
		if("0".equals(path.oauth)){
			((RelativeLayout)findViewById(R.id.rl_2)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.rl_3)).setVisibility(View.VISIBLE);
			butCommit.setText(getString(R.string.str_user_band));
		}
	}
	
	@Override
	public void call(Result result) {
		// Ignores replies for other task codes and those checkResult rejects.
		if(result.getTaskid() == Task.TASK_ADD_ACCOUNT &&  checkResult(result)){
			toast("新增帐号成功");
			List<WbtoAccount> list =new ArrayList<WbtoAccount>();
			List<WbtoPath> pathList = new ArrayList<WbtoPath>();
			JSONObject object = (JSONObject)result.getObject();
			try{
				// Reply shape: paths[], each with an id and accounts[]; each account is tagged
				// with its path id. E.g. two paths with ids 1 and 3, holding 2 and 1 accounts,
				// give a pathList of 2 and a list of 3, the last with wid 3.
				JSONArray pathArray = object.getJSONArray("paths");
				pathList.clear();
				for(int i=0;i<pathArray.length();i++){
					JSONObject path = pathArray.getJSONObject(i);
					int wid = path.getInt("id");
					pathList.add(new WbtoPath(path));
					JSONArray accountArray = path.getJSONArray("accounts");
					for(int j=0;j<accountArray.length();j++){
						list.add(new WbtoAccount(wid, accountArray.getJSONObject(j)));
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
			AdapterCache.getInstance().put("ADAPTER_CACHE_PATHS", pathList);
			AdapterCache.getInstance().put("ADAPTER_CACHE_ACCOUNTS", list);
			try{
				// A failed file write is only logged; the screen still moves on to the account
				// list.
				Utils.writeAccount2Cache(application.accountPath1, application.accountPath2);
			}catch(Exception e){
				Log.e("addAccount","write data to file error:"+e.toString() );
			}
			toActivity(WblogAccountActivity.class);
		}
	}

	/**
	 * 判断是否输入了账号与密码
	 * @return
	 */
	private boolean checkEditText() {
		// Checks the name first, so only one toast shows even when both fields are empty.
		boolean ret = false;
		if ("".equals(username.getText().toString())) {
			toast(R.string.error_info_no_user);
		} else if ("".equals(pwd.getText().toString())) {
			toast(R.string.error_info_no_password);
		} else {
			ret = true;
		}
		return ret;
	}
	
}
