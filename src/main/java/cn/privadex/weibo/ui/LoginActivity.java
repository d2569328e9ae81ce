/*
 * Login screen that loads the saved username and Base64-encoded password from the "wbto"
 * preferences and logs in at once when remember-password is checked and the intent's "logout"
 * extra is false. login() checks the fields and the network, copies the credentials into
 * StaticInfo and runs TASK_USER_LOGIN through BaseAsyncTask. call() takes the JSON reply; an empty
 * retcode means success. On success it saves preferences, loads settings into StaticInfo and puts
 * the parsed paths and accounts into AdapterCache for HomeActivity. Then it either sets the
 * current user or, with no bound account, opens the main activity with cached data.
 */
package cn.privadex.weibo.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.privadex.weibo.R;
import cn.privadex.weibo.WbtoApplication;
import cn.privadex.weibo.WbtoMicroBlogActivity;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.base.ScreenManager;
import cn.privadex.weibo.cache.AdapterCache;
import cn.privadex.weibo.entity.SetingVO;
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.entity.WbtoPath;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import android.util.Base64;
import cn.privadex.weibo.util.NetUtil;
import cn.privadex.weibo.util.StringUtils;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements ICallBack {
	

	private final static String TAG = "LoginActivity";

	private Button loginBut, registerBut;
	private EditText username;
	private EditText password;
	/**
	 * Holds username, password, rePassword, one Login_<name> flag per user, and the reading
	 * settings copied into StaticInfo after login.
	 */
	private SharedPreferences setting;
	private SetingVO setVO;
	private WbtoApplication application;
	private CheckBox rePassword;
	private CheckBox followWbto;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		this.addToScreenStack();
		this.setRootActivity();
		this.application = (WbtoApplication) this.getApplication();
		setVO = application.setVO;
		this.loginBut = (Button) this.findViewById(R.id.btn_logins);
		this.followWbto = (CheckBox) this.findViewById(R.id.cb_follow);
		this.registerBut = (Button) this.findViewById(R.id.btn_register);
		this.loginBut.setOnClickListener(this.loginButOnClick);
		this.registerBut.setOnClickListener(this.registerButOnClick);
		this.username = (EditText) this.findViewById(R.id.txt_name);
		this.password = (EditText) this.findViewById(R.id.txt_pwd);
		this.rePassword = (CheckBox) this.findViewById(R.id.cb_remenber);
		this.setting = this.getSharedPreferences("wbto", MODE_PRIVATE);
		this.username.setText(setting.getString("username", ""));
		String pwd = setting.getString("password", "");
		// The stored password is Base64; an empty stored value leaves the field empty.
		this.password.setText(pwd.equals("") ? "" : new String(Base64.decode((pwd).getBytes(), Base64.DEFAULT)));
		this.rePassword.setChecked(setting.getBoolean("rePassword", true));
		boolean logoutFlag = this.getIntent().getExtras().getBoolean("logout", false);
		// 记住密码且不是注销过来的，自动登录
		if (this.rePassword.isChecked() && !logoutFlag) {
			this.login();
		} else {
			// Without auto login the password must be typed again, even when one was saved.
			this.password.setText("");
		}
	}

	@Override
	public void onResume() {
		// 返回该页面的时候，自动填入用户名
		if (StaticInfo.username != null && !"".equals(StaticInfo.username)) {
			username.setText(StaticInfo.username);
			// Also ticks remember-password, so the next successful login saves the password.
			rePassword.setChecked(true);
		}
		super.onResume();
	}

	/**
	 * 注册微博
	 */
	public View.OnClickListener registerButOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, RegisterAcitvity.class);
			LoginActivity.this.startActivity(intent);
		}
	};

	/**
	 * 登录监听
	 */
	public View.OnClickListener loginButOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			login();
		}
	};

	/**
	 * 登录操作
	 */
	private void login() {

		if (checkEditText()) {
			if (NetUtil.checkNet(LoginActivity.this)) {
				StaticInfo.username = username.getText().toString();
				StaticInfo.password = password.getText().toString();
				HashMap<String, String> param = new HashMap<String, String>();
				// Login_<name> is set in call() once the server marks a login with ext1 "0"; after
				// that, follow is always sent as "false". So the checkbox counts only until that
				// flag is saved for the name.
				final boolean flag = setting.getBoolean("Login_" + StaticInfo.username, false);
				if (!flag)
					param.put("follow", "" + followWbto.isChecked());
				else
					param.put("follow", "false");
				Task task = new Task(Task.TASK_USER_LOGIN, param);
				new BaseAsyncTask(LoginActivity.this).execute(task);
			} else {
				this.toast(R.string.str_net_status);
			}
		}
	}

	@Override
	public void call(Result result) {
		try {
			// The reply is handled only while this activity is the one in front.
			if (isInLauncher(LoginActivity.class.getName())) {
				JSONObject json = (JSONObject) result.getObject();
				// A non-empty retcode is a failure; the server's msg is shown and nothing is
				// saved.
				if (!"".equals(json.getString("retcode"))) {
					toast(json.getString("msg"));
				} else {
					SharedPreferences.Editor editor = setting.edit();
					editor.putString("username", username.getText().toString());
					// The password is saved only with remember-password checked, as Base64 with
					// newlines removed; otherwise an empty string is saved, so the next start
					// fills nothing in.
					editor.putString("password", rePassword.isChecked() ? Base64.encodeToString(password.getText().toString().getBytes(), Base64.DEFAULT).replace("\n", "") : "");
					editor.putBoolean("rePassword", rePassword.isChecked());
					if (StringUtils.isNotEmpty(result.getExt1()) && "0".equals(result.getExt1())) {
						editor.putBoolean("Login_" + username.getText().toString(), true);
					}
					editor.commit();
					StaticInfo.username = username.getText().toString();
					StaticInfo.password = password.getText().toString();
					// Each setting falls back to its default when never saved: read mode 1, page
					// size 20, sleep time 30000 ms, word size 16.
					StaticInfo.readMode = setting.getInt("readmode", 1);
					StaticInfo.pagesize = setting.getInt("pagesize", 20);
					StaticInfo.sleepTime = setting.getLong("sleeptime", 30000L);
					StaticInfo.wordSize = setting.getFloat("wordsize", 16.0F);
					StaticInfo.needNotice = setting.getBoolean("notice", true);
					List<WbtoPath> pathList = new ArrayList<WbtoPath>();
					List<WbtoAccount> list = new ArrayList<WbtoAccount>();
					JSONObject path;
					JSONArray pathArray;
					JSONArray accountArray;
					WbtoPath pathVo;
					try {
						// Expects a "paths" array whose objects hold an "id" and an "accounts"
						// array; each account keeps its path id as wid, which
						// HomeActivity.canAddToList matches against WbtoPath.id. A JSONException
						// ends parsing and keeps what was read so far.
						pathArray = json.getJSONArray("paths");
						for (int i = 0; i < pathArray.length(); i++) {
							path = pathArray.getJSONObject(i);
							pathVo = new WbtoPath(path);
							pathList.add(pathVo);
							int wid = path.getInt("id");
							accountArray = path.getJSONArray("accounts");
							for (int j = 0; j < accountArray.length(); j++) {
								list.add(new WbtoAccount(wid, accountArray.getJSONObject(j)));
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					AdapterCache.getInstance().put("ADAPTER_CACHE_PATHS", pathList);
					AdapterCache.getInstance().put("ADAPTER_CACHE_ACCOUNTS", list);
					WbtoAccount account = null;
					// defaulAccount "0" picks the account from Utils.bulidAccount; any other value
					// is looked up by id among the parsed accounts.
					if ("0".equals(setVO.defaulAccount))
						account = Utils.bulidAccount();
					else
						account = Utils.getAccountFrmList("" + setVO.defaulAccount);
					// setCurUser is used only when the server returned accounts and the default
					// could be resolved.
					if (list.size() > 0 && account != null) {
						this.setCurUser(account);
						Utils.write2Cache(this.application.userInfoPath, this.application.accountPath1, this.application.accountPath2);
					} else {
						// No bound account: no current account is left from the last login, as at a first start.
						this.bulidStaticInfo(new WbtoAccount());
						StaticInfo.cur_aid = "";
						this.application.userinfo = Utils.bulidUserInfo();
						this.application.refreshPath();
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, WbtoMicroBlogActivity.class);
						intent.putExtra("showCacheData", true);
						this.startActivity(intent);
						// Takes the login screen off the screen stack so it is not left behind the
						// main activity.
						ScreenManager.getScreenManager().popActivity(this);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a reply that is not JSON or has no retcode, ends in this toast;
			// String.valueOf keeps a null message from throwing.
			Log.e(TAG, String.valueOf(e.getMessage()));
			toast("获取数据失败，请稍后重试");
		}
	}

	/**
	 * 校验界面数据
	 * 
	 * @return
	 */
	private boolean checkEditText() {
		// The username is checked first, so at most one toast is shown per attempt.
		boolean flag = false;
		if ("".equals(username.getText().toString())) {
			this.toast(R.string.error_info_no_user);
		} else if ("".equals(password.getText().toString())) {
			this.toast(R.string.error_info_no_password);
		} else
			flag = true;
		return flag;
	}
}
