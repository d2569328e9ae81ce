/*
 * Lets the user bind another weibo account to one of the cached paths chosen in a spinner. A path
 * with basic "1" shows a username and password form and sends a TASK_ADD_ACCOUNT request.
 * Otherwise, a path with oauth "1" shows an intro and opens OauthActivity with a built URL. A
 * successful add rebuilds the cached path and account lists from the response, writes them to the
 * account files and closes the screen; an OAuth flow returning RESULT_OK also closes it.
 */
package cn.privadex.weibo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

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
import cn.privadex.weibo.ui.adapter.WblogNewIconAdapter;
import android.util.Base64;
import cn.privadex.weibo.util.MD5;
import cn.privadex.weibo.util.StringUtils;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAddAccountActivity extends BaseActivity implements ICallBack {
	private EditText username;
	private EditText password;
	private CheckBox ison;
	private CheckBox isfollow;
	
	private LinearLayout llAuthorizeForm;
	private LinearLayout llLoginForm;
	private LinearLayout llOAuthIntro;
	
	private Button btnAuthorize;
	private Spinner weiboSelector;
	private WblogNewIconAdapter adapter;
	
	private WbtoPath path;
	private MicroBlogHeader header;
	
	private WbtoApplication application;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addToScreenStack();
		setContentView(R.layout.addaccount);
		application = (WbtoApplication) getApplication();
		header = (MicroBlogHeader) findViewById(R.id.header);
		initBaseHeader(header, this.getString(R.string.str_add_wb_account));

		weiboSelector = (Spinner) findViewById(R.id.weibo_selector);
		llLoginForm = (LinearLayout) findViewById(R.id.llLoginForm);
		username = (EditText) findViewById(R.id.et_username);
		password = (EditText) findViewById(R.id.et_password);
		ison = (CheckBox) findViewById(R.id.cb_ison);
		isfollow = (CheckBox) findViewById(R.id.cb_isfollow);
		llOAuthIntro = (LinearLayout) findViewById(R.id.llOAuthIntro);
		llAuthorizeForm = (LinearLayout) findViewById(R.id.llAuthorizeForm);
		btnAuthorize = (Button) findViewById(R.id.btnAuthorize);
		btnAuthorize.setOnClickListener(authorizeOnClickListener);
		initSpinner();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//已经在oauth里面绑定成功，返回结果OK,需要关闭该Activity
		if(requestCode == 10001 && resultCode == RESULT_OK){
			this.closeActivity(this);
		}
		
	}
	
	private void initSpinner() {
		ArrayList<WbtoPath> paths = (ArrayList<WbtoPath>) AdapterCache.getInstance().get(  "ADAPTER_CACHE_PATHS" );
		// With no cached paths the spinner gets no adapter and path stays null, so the authorize
		// button does nothing.
		if( paths == null || paths.size() == 0) {
			toast("是否已添加微博帐号？已添加请重新登录,未添加请先添加微博帐号");
			return ;
		} else{
			// The first path is the default until the spinner reports a selection.
			path = paths.get(0);
		}
		adapter = new WblogNewIconAdapter(this, paths );
		
		weiboSelector.setAdapter(adapter);
		weiboSelector.setOnItemSelectedListener(weiboOnItemSelect);
		pathOnchange();
	}

	private android.view.View.OnClickListener authorizeOnClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// basic is checked before oauth, so a path with both set to "1" uses the password
			// form.
			if (path == null) {
				return;
			}
			if ("1".equals(path.basic)) {
				// Username is checked before password, so only one error toast shows per click.
				if (StringUtils.isEmpty(username.getText().toString())) {
					toast(R.string.str_error_weibo_username);
				} else if (StringUtils.isEmpty(password.getText().toString())) {
					toast(R.string.str_error_password);
				} else {
					HashMap<String,String> param = new HashMap<String,String>();
					param.put("pid", path.id+"");
					param.put("username", username.getText().toString());
					param.put("password", password.getText().toString());
					// Checkbox states go out as "1" or "0"; the reply arrives in call under
					// TASK_ADD_ACCOUNT.
					param.put("ison", ison.isChecked()?"1":"0");
					param.put("isfollow", isfollow.isChecked()?"1":"0");
					Task task = new Task(Task.TASK_ADD_ACCOUNT, param);
					BaseAsyncTask asyncTask = new BaseAsyncTask(NewAddAccountActivity.this);
					asyncTask.execute(task);
				}
			} else if ("1".equals(path.oauth)) {
				String url = path.url + "?source=xp_android";
				url += "&pid=" + path.id;
				// The logged-in username is Base64 encoded with newlines removed so it stays on
				// one query line, since Base64.DEFAULT adds line terminators to its output.
				url += "&u=" + Base64.encodeToString(StaticInfo.username.getBytes(), Base64.DEFAULT).replace("\n","");
				// verify is the MD5 of the stored password with the eight characters returned by
				// ranString(8) appended.
				url += "&verify=" + MD5.encode(StaticInfo.password) + ranString(8);
				url += "&isfollow=" + (isfollow.isChecked()?"1":"0");
				Intent intent = new Intent(NewAddAccountActivity.this, OauthActivity.class);
				intent.putExtra("url", url);
				// Started for a result so that onActivityResult can close this screen once binding
				// succeeds.
				startActivityForResult(intent, 10001);
			}
		}
	};
	
	/**
	 * 微博下拉选择
	 */
	private AdapterView.OnItemSelectedListener weiboOnItemSelect = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View v, int arg2, long arg3) {
			// The selected spinner item replaces path, and the form is switched to match it.
			path = (WbtoPath)adapter.getItem(arg2);
			pathOnchange();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
	};
	
	/**
	 * A null path leaves the views as they are; a path with neither basic nor oauth set to "1"
	 * hides both forms while the button keeps its last text.
	 */
	private void pathOnchange() {
		if( path != null ) {
			if ("1".equals(path.basic)) {
				ison.setVisibility(View.VISIBLE);
				llOAuthIntro.setVisibility(View.GONE);
				llLoginForm.setVisibility(View.VISIBLE);
				btnAuthorize.setText(R.string.btn_comfir);
			} else if ("1".equals(path.oauth)) {
				ison.setVisibility(View.GONE);
				llOAuthIntro.setVisibility(View.VISIBLE);
				llLoginForm.setVisibility(View.GONE);
				btnAuthorize.setText(R.string.str_oaut_begin);
			} else{
				llOAuthIntro.setVisibility(View.GONE);
			 	llLoginForm.setVisibility(View.GONE);
			}
		} 
	}

	@Override
	public void call(Result result) {
		// Only TASK_ADD_ACCOUNT results are handled, and only when checkResult accepts them.
		if( result.getTaskid() == Task.TASK_ADD_ACCOUNT ) {
			if( checkResult(result) ) { 
				toast("新增帐号成功");
				List<WbtoAccount> accounts = new ArrayList<WbtoAccount>();
				 List<WbtoPath>			 paths = new ArrayList<WbtoPath>();
				JSONObject ret = (JSONObject)result.getObject();
				try{
					JSONArray pathArray = ret.getJSONArray("paths");
					
					paths.clear();
					// Each path entry carries its own accounts array, and every account is built
					// with the enclosing path's id; for example, path id 3 with two accounts adds
					// two WbtoAccount entries tied to 3.
					for(int i = 0; i < pathArray.length() ; i++ ){
						JSONObject obj = pathArray.getJSONObject(i);
						int id = obj.getInt("id");
						WbtoPath path = new WbtoPath(obj);
						paths.add(path);
						
						JSONArray accountArray = obj.getJSONArray("accounts");
						for(int j = 0; j < accountArray.length() ; j++ ){
							JSONObject accObj = accountArray.getJSONObject(j);
							WbtoAccount acc = new WbtoAccount(id , accObj);
							accounts.add(acc);
						}
					}
					
				} catch(JSONException e){
					e.printStackTrace();
				}
				
				// Both lists replace the cached entries under these keys, including
				// ADAPTER_CACHE_PATHS, which initSpinner reads.
				AdapterCache.getInstance().put(  "ADAPTER_CACHE_PATHS" , paths  );
				AdapterCache.getInstance().put(  "ADAPTER_CACHE_ACCOUNTS" , accounts  );
				
				try{
					// A failure writing the account files is only logged, and the screen still
					// closes.
					Utils.writeAccount2Cache(application.accountPath1 , application.accountPath2);
				} catch(Exception e){
					Log.e("addAccount" , "write data to file error:" + e.toString() );
				}
				
				this.closeActivity(this);
			}
		}
	}
}
