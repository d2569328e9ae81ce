/*
 * Restores the signed-in user and builds per-user file paths when the app process starts. onCreate
 * reads the "wbto" preferences and creates the storage directories on first launch only. It then
 * derives the account and user-info paths from the saved username and loads a serialized UserInfo
 * from disk. Its fields are copied into StaticInfo, and two account files go into the shared
 * AdapterCache. The adapter paths are built next, followed by the notification settings and a
 * check that wipes the emotion directory when the app version changes. The order matters because
 * each step reads fields set by the one before it.
 */
package cn.privadex.weibo;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import cn.privadex.weibo.base.ScreenManager;
import cn.privadex.weibo.base.UserInfo;
import cn.privadex.weibo.cache.AdapterCache;
import cn.privadex.weibo.entity.SetingVO;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.util.BufferUtil;
import cn.privadex.weibo.util.Utils;

import java.io.File;

public class WbtoApplication extends Application {
	private SharedPreferences prefs;
	public SetingVO setVO;
	public UserInfo userinfo;
	public String cachePath;
	/**
	 * Suffix appended to every cache and account file path built in this class.
	 */
	private final static String cacheFileType = ".wb";
	private ScreenManager screenManager = ScreenManager.getScreenManager();
	private AdapterCache adapteCache = AdapterCache.getInstance();

	public AdapterCache getCache() {
		return adapteCache;
	}
	
	public boolean needLogin=false;

	public String accountPath1 = "";
	public String accountPath2 = "";
	public String userInfoPath = "";
	public String homePath = "";
	public String atPath = "";
	public String friendsPath = "";
	
	public boolean showCacheData=false;
	public void setShowCacheData(boolean showCacheData) {
		this.showCacheData = showCacheData;
	}
	
	public boolean loadfriends=false;

	@Override
	public void onCreate() {
		// Must be assigned first, because every init step below reads or writes these preferences.
		prefs = getSharedPreferences("wbto", MODE_PRIVATE);
		userinfo = new UserInfo();
		userinfo.setUsername(prefs.getString("username", ""));
		// The flag is written by initWbtoPath, so directories are created once; clearCacheData
		// re-runs it after a version change.
		boolean init = prefs.getBoolean("cachepath", false);
		if (!init)
			initWbtoPath();
		// Uses the username read above, and must precede initUserInfo, which reads userInfoPath.
		initCachePath();
		initUserInfo();
		// Runs after initUserInfo so the paths use the username and cur_aid of the restored
		// UserInfo rather than the bare one built above.
		initAdapterCachePath();
		loadSeting();
		clearCacheData();
		super.onCreate();
	}

	public void loadSeting() {
		setVO = new SetingVO();
		// With nothing stored, the first four flags default to true and the last three to false.
		setVO.notice_newblog = prefs.getBoolean("notice_newblog", true);
		setVO.notice_atme = prefs.getBoolean("notice_atme", true);
		setVO.notice_coment = prefs.getBoolean("notice_coment", true);
		setVO.notice_privatemsg = prefs.getBoolean("notice_privatemsg", true);
		setVO.notice_music = prefs.getBoolean("notice_music", false);
		setVO.notice_move = prefs.getBoolean("notice_move", false);
		setVO.notice_led = prefs.getBoolean("notice_led", false);
		setVO.defaulAccount = prefs.getString("defaul_account", "");
	}

	private void clearCacheData() {
		String version = prefs.getString("WBTO_VERSION", "");
		// A stored version differing from the current version name triggers the cleanup: the
		// emotion files are deleted, the new version is saved, and the directories are re-created.
		if (!version.equals(Utils.getVerName(this))) {
			String pathTemp = Utils.getDir(this) + "/WBTO/emotion";
			Utils.delAllFile(pathTemp);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("WBTO_VERSION", Utils.getVerName(this));
			edit.commit();
			initWbtoPath();
		}

	}

	private void initAdapterCachePath() {
		// Example: cachePath "/sdcard/WBTO/cache", username "u1", cur_aid 3 gives
		// "/sdcard/WBTO/cache/home_u1_3.wb"; the friends file omits the username, so it is keyed
		// by cur_aid alone.
		homePath = cachePath + "/home_" + userinfo.username + "_"+ userinfo.cur_aid + cacheFileType;
		atPath = cachePath + "/at_" + userinfo.username + "_"+ userinfo.cur_aid + cacheFileType;
		friendsPath = cachePath + "/friends_" + userinfo.cur_aid + cacheFileType;
	}

	private void initCachePath() {
		String state = Environment.getExternalStorageState();
		// Uses external storage when it is mounted, otherwise a WBTO folder in the parent of the
		// app's cache directory.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			cachePath = Environment.getExternalStorageDirectory() + "/WBTO/cache";
		} else {
			cachePath = getApplicationContext().getCacheDir().getParent() + "/WBTO/cache";
		}
		// Account files always live in internal storage, named per username; an empty username
		// yields names such as "_account_1.wb".
		String accountDir = getFilesDir().getPath();
		accountPath1 = accountDir +"/"+userinfo.username+ "_account_1" + cacheFileType;
		accountPath2 = accountDir +"/"+userinfo.username+ "_account_2" + cacheFileType;
		userInfoPath = accountDir +"/"+userinfo.username+ "_userinfo" + cacheFileType;
	}

	/**
	 * Call after the username or cur_aid changes so every path field follows the new user.
	 */
	public void refreshPath(){
		initCachePath();
		initAdapterCachePath();
	}
	
	private void initWbtoPath() {
		String imagePath;
		String downPath;
		// This local shadows the cachePath field, which this method leaves unchanged.
		String cachePath;
		String emotionPath;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			imagePath = Environment.getExternalStorageDirectory() + "/WBTO/images";
			downPath = Environment.getExternalStorageDirectory() + "/WBTO/download";
			cachePath = Environment.getExternalStorageDirectory() + "/WBTO/cache";
			emotionPath = Environment.getExternalStorageDirectory() + "/WBTO/emotion";
		} else {
			imagePath = getApplicationContext().getCacheDir().getParent() + "/WBTO/images";
			downPath = getApplicationContext().getCacheDir().getParent() + "/WBTO/download";
			cachePath = getApplicationContext().getCacheDir().getParent() + "/WBTO/cache";
			emotionPath = getApplicationContext().getCacheDir().getParent() + "/WBTO/emotion";
		}

		File imageDir = new File(imagePath);
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
		File downdDir = new File(downPath);
		if (!downdDir.exists()) {
			downdDir.mkdirs();
		}
		File cacheDir = new File(cachePath);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		File emotionDir = new File(emotionPath);
		if (!emotionDir.exists()) {
			emotionDir.mkdirs();
		}
		// The flag is saved even if a mkdirs call created nothing.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("cachepath", true);
		edit.commit();
	}

	private void initUserInfo() {

		try {
			// A null result or any exception keeps the UserInfo built in onCreate, which holds
			// only the username.
			Object object = BufferUtil.read(userInfoPath);
			if (object != null) {
				userinfo = (UserInfo) object;
				// Copies the saved settings into StaticInfo's static fields so other code can read
				// them without the Application.
				StaticInfo.cur_aid = userinfo.cur_aid;
				StaticInfo.is163 = userinfo.is163;
				StaticInfo.isFeng = userinfo.isFeng;
				StaticInfo.isQQ = userinfo.isQQ;
				StaticInfo.istwitter = userinfo.istwitter;
				StaticInfo.pagesize = userinfo.pagesize;
				StaticInfo.password = userinfo.password;
				StaticInfo.readMode = userinfo.readMode;
				StaticInfo.sleepTime = userinfo.sleepTime;
				StaticInfo.username = userinfo.username;
				StaticInfo.password = userinfo.password;
				StaticInfo.wb = userinfo.wb;
				StaticInfo.wbid = userinfo.wbid;
				StaticInfo.wbname = userinfo.wbname;
				StaticInfo.wordSize = userinfo.wordSize;
				StaticInfo.needNotice = userinfo.needNotice;
				StaticInfo.token = userinfo.token;
				StaticInfo.tokenSecret = userinfo.tokenSecret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The account files are read even when the user info could not be.
			Object object = BufferUtil.read(accountPath1);
			if (object != null) {
				// Stored under fixed keys that other code uses to fetch the account data from the
				// shared cache.
				adapteCache.put("ADAPTER_CACHE_PATHS", object);
			}

			object = BufferUtil.read(accountPath2);
			if (object != null) {
				adapteCache.put("ADAPTER_CACHE_ACCOUNTS", object);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
