/*
 * Runs one or more Task requests against a Weibo client on a background thread and hands one
 * Result to the launching context, which must implement ICallBack, on the UI thread. Each task id
 * picks a switch branch that turns the task's string parameter map into a JSON parameter string
 * and stores the API reply in the shared Result. The global StaticInfo flags (platform id, isQQ,
 * converge mode, page size) shape that string. Because one Result is reused, a later task
 * overwrites an earlier task's object and taskid. Any exception stops the loop and leaves a
 * retcode 999 message.
 */
package cn.privadex.weibo.service;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import cn.privadex.weibo.entity.WbtoAt;
import cn.privadex.weibo.util.APN;
import cn.privadex.weibo.util.APNType;
import cn.privadex.weibo.util.BufferUtil;
import cn.privadex.weibo.util.Utils;
import cn.privadex.weibo.util.WbtoLocationManager;

import java.util.ArrayList;
import java.util.HashMap;

import bravelio.Weibo;
import org.json.JSONObject;
import bravelio.util.WeiboCanstants;

/**
 * task操作异步执行类，结果回调给 context (ICallBack)
 */
public class ListAsyncTask extends AsyncTask<Task, Void, Result> {
	public static final String TAG = "ListAsyncTask";
	/**
	 * Used for the APN lookup, for the location manager and as the ICallBack target; any context
	 * that does not implement ICallBack makes onPostExecute throw ClassCastException.
	 */
	private Context context;

	public ListAsyncTask(Context context) {
		this.context = context;
	}

	protected Result doInBackground(Task... params) {
		Result retObj = new Result();
		try {
			// One client serves every task in this execution, and the converge flag and proxy are
			// applied before the first request.
			Weibo wb = new Weibo(StaticInfo.username, StaticInfo.password);
			wb.setConverge(Utils.isConverge());
			needProxy(wb);
			for (int i = 0; i < params.length; i++) {
				Task task = params[i];
				// The id is set before the account check, so the early 998 reply still tells the
				// callback which task it belongs to.
				retObj.setTaskid(task.getTaskID());
				// Every task except login and register needs a bound account; with cur_aid empty,
				// the 998 reply is returned at once and later tasks in params never run.
				if (task.getTaskID() != Task.TASK_USER_LOGIN
						&& task.getTaskID() != Task.TASK_USER_REGISTER
						&& "".equals(StaticInfo.cur_aid)) {
					retObj
							.setObject("{'retcode':998,'msg':'请先绑定用户  操作：更多-->帐号管理-->添加'}");
					return retObj;
				}
				HashMap<String, String> map = task.getTaskParam();
				JSONObject json = new JSONObject();
				switch (task.getTaskID()) {
				case Task.TASK_GET_USER_IMAGE_ICON: // 加载我的头像下载
					byte[] data = wb.getImage(map.get("url"));
					Log.e("OTHER_IMAGE_SIZE", map.get("url") + "_" + data.length);
					// ext1 carries the url so the callback can match the bitmap to the request it
					// came from.
					retObj.setObject(Utils.getBitmapAutoResize(data));
					retObj.setExt1(map.get("url"));
					data = null;
					break;
				case Task.TASK_GET_IMAGE_DATA:
					// Unlike the icon branch, the bytes are returned raw, with no decoding or
					// resizing.
					data=wb.getImage(map.get("url"));
					retObj.setObject(data);
					retObj.setExt1(map.get("url"));
					break;
				// Loads an older page: converge mode pages by page number, QQ pages back from the
				// createAt time with pageflag 1, and other platforms use addMaxId. A missing or
				// non-numeric createAt makes Long.valueOf throw, which ends in the 999 reply.
				case Task.TASK_GET_USER_HOMETIMEINLINE_MORE:
					json.put("count", StaticInfo.pagesize);
					if (Utils.isConverge()) {
						json.put("pageflag", "1");
					    json.put("page",map.get("page"));
					} else {
						if (StaticInfo.isQQ) {
							json.put("pageflag", "1");
							json.put("pagetime", Long.valueOf(map.get("createAt")));
						} else {
							addMaxId(json,map);
						}						
					}
					retObj.setObject(wb.getFriendsTimeline(StaticInfo.cur_aid,json.toString(),map.get("cursor"),Utils.isConverge(),StaticInfo.wb));
					// 获取用户的关注人timeline
					break;
				case Task.TASK_GET_USER_HOMETIMEINLINE:
					json.put("count", StaticInfo.pagesize);
					// A refresh on QQ takes pageflag from the caller; other platforms use the
					// since id, and converge mode adds the page number on top.
					if (StaticInfo.isQQ) {
						json.put("pageflag",map.get("pageflag"));
						json.put("pagetime", Long.valueOf(map.get("createAt")));
					} else { 
					   addSinceId(json, map);
					}
					if(Utils.isConverge()){
					    json.put("page",map.get("page"));
					}
					retObj.setObject(wb.getFriendsTimeline(StaticInfo.cur_aid,
							json.toString(), "",Utils.isConverge(),StaticInfo.wb));
					break;
				case Task.TASK_GET_PUBLIC_TIMELINE_WEIBO:
					json.put("count", StaticInfo.pagesize);
					retObj.setObject(wb.getPublicTimeline(StaticInfo.cur_aid,
							json.toString()));
					break;
				case Task.TASK_HAS_NEW_WEIBO:
					// Every map entry is sent unchanged as a JSON field.
					JSONObject jsonParam = new JSONObject(map);

					retObj.setObject(wb.unReadWeibo(StaticInfo.wb,
							StaticInfo.cur_aid, jsonParam));
					break;
				case Task.TASK_GET_USER_WEIBO_MORE:
					json.put("count", StaticInfo.pagesize);
					if (Utils.isConverge()) {
						json.put("pageflag","1");
					    json.put("page",map.get("page"));
					} else {
						if (StaticInfo.isQQ) {
							json.put("pageflag", "1");
							json.put("pagetime", Long.valueOf(map.get("createAt")));
						} else {
							addMaxId(json,map);
						}						
						// user_id is added only outside converge mode.
						json.put("user_id", map.get("userid"));
					}
					retObj.setObject(wb.getUserTimeline(StaticInfo.cur_aid,json.toString(),map.get("cursor")));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}

					break;
				case Task.TASK_GET_FANS:
				case Task.TASK_GET_FANS_MORE:
					// The cursor is read before it may be removed, so it still reaches getFriends
					// as its own argument. In converge mode userid is removed too, so createParam
					// puts a null user_id, which org.json drops from the object.
					String friendsCursor = map.get("cursor");
					if (Utils.isConverge() ) {
						map.remove("userid");
						map.remove("cursor");
					} 
					createParam(json, map);
					retObj.setObject(wb.getFriends(StaticInfo.cur_aid, json
							.toString(), friendsCursor));
					break;
				case Task.TASK_GET_FOLLOWERS:
				case Task.TASK_GET_FOLLOWERS_MORE:
					String followersCursor = map.get("cursor");
					if (Utils.isConverge()) {
						map.remove("userid");
						map.remove("cursor");
					}
					createParam(json, map);
					retObj.setObject(wb.getFollowers(StaticInfo.cur_aid, json
							.toString(), followersCursor));
					break;
				case Task.TASK_GET_PRIVATE_WEIBO: // 获取私信
					json.put("count", StaticInfo.pagesize);
					// Private messages always use the since id; QQ additionally gets pageflag and
					// pagetime.
					addSinceId(json,map);
					if (StaticInfo.isQQ) {
						json.put("pageflag", map.get("pageflag"));
						json.put("pagetime", Long.valueOf(map.get("createAt")));
					}
					retObj.setObject(wb.getDirectMessages(StaticInfo.cur_aid,json.toString()));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_GET_ATME_WEIBO:
					json.put("count", StaticInfo.pagesize);
					if (Utils.isConverge()) {
						json.put("page", map.get("page"));
					} else {
						addSinceId(json,map);
						if (StaticInfo.isQQ) {
							json.put("pageflag", map.get("pageflag"));
							json.put("pagetime", Long.valueOf(map.get("createAt")));
						}
					}
					retObj.setObject(wb.getNewComments(StaticInfo.cur_aid,json.toString(),""));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				// Same paging rule as the timeline "more" branch, written as an else-if chain.
				case Task.TASK_GET_ATME_WEIBO_MORE:
					json.put("count", StaticInfo.pagesize);
					if (Utils.isConverge()) {
						json.put("pageflag", "1");
						json.put("page", map.get("page"));
					} else if (StaticInfo.isQQ) {
						json.put("pageflag", "1");
						json.put("pagetime", Long.valueOf(map.get("createAt")));
					} else {
						addMaxId(json,map);
					}
					retObj.setObject(wb.getNewComments(StaticInfo.cur_aid,json.toString(),map.get("cursor")));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_GET_COMMENT_WEIBO:
					json.put("count", StaticInfo.pagesize);
					if (Utils.isConverge()) {
						json.put("page", map.get("page"));
					} else {
						addSinceId(json,map);
						if (StaticInfo.isQQ) {
							json.put("pageflag", map.get("pageflag"));
							json.put("pagetime", Long.valueOf(map.get("createAt")));
						}
					}
					retObj.setObject(wb.getCommentsTimeline(StaticInfo.cur_aid,json.toString(),""));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_GET_COMMENT_WEIBO_MORE:
					json.put("count", StaticInfo.pagesize);
					if (Utils.isConverge()) {
						json.put("pageflag", "1");
						json.put("page", map.get("page"));
					} else if (StaticInfo.isQQ) {
						json.put("pageflag", "1");
						json.put("pagetime", Long.valueOf(map.get("createAt")));
					} else {
						addMaxId(json,map);
					}
					retObj.setObject(wb.getCommentsTimeline(StaticInfo.cur_aid,json.toString(),map.get("cursor")));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_GET_COMMENT_WEIBO_BY_ID:
					json.put("count", StaticInfo.pagesize);
					addSinceId(json,map);
					if (StaticInfo.isQQ) {
						json.put("pageflag", map.get("pageflag"));
						json.put("pagetime", Long.valueOf(map.get("createAt")));
					}
					// The status id is added after the paging keys, and this branch does not check
					// converge mode.
					json.put("id", map.get("id"));
					retObj.setObject(wb.getStatuComments(StaticInfo.cur_aid,json.toString()));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_GET_COMMENT_WEIBO_BY_ID_MORE:
					json.put("count", StaticInfo.pagesize);
					if (StaticInfo.isQQ) {
						json.put("pageflag", "1");
						json.put("pagetime", Long.valueOf(map.get("createAt")));
					} else {
						addMaxId(json,map);
					}
					json.put("id", map.get("id"));
					retObj.setObject(wb.getStatuComments(StaticInfo.cur_aid,json.toString()));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_GET_USER_INFO:
					// The signed-in user (wbid) is looked up by user_id; anyone else is looked up
					// by screen_name, except on QQ, which always uses user_id.
					if (StaticInfo.wbid.equals(map.get("userid"))) {
						json.put("user_id", map.get("userid"));
					} else {
						if (StaticInfo.isQQ) {
							json.put("user_id", map.get("userid"));
						} else {
						    json.put("screen_name", map.get("userid"));
						}
					}
					HashMap<String, JSONObject> retMap = new HashMap<String, JSONObject>();
					JSONObject userInfoObj = wb.getUserInfo(StaticInfo.cur_aid,json.toString());
					retMap.put("userinfo", userInfoObj);
					if (!StaticInfo.wbid.equals(map.get("userid"))) { //查询好友关系
						// A fresh object keeps user_id and screen_name out of the friendship call.
						// target_id is read from the first reply, and get throws JSONException
						// when that reply has no id, which ends in the 999 reply.
						json = new JSONObject();
						json.put("target_id", userInfoObj.get("id"));
						retMap.put("friendships",wb.getFriendShips(StaticInfo.cur_aid,json.toString()));
					}
					// The callback receives a map with key userinfo and, for users other than the
					// signed-in one, friendships.
					retObj.setObject(retMap);
					break;
				case Task.TASK_COMMENT_WEIBO:
					json = new JSONObject(map);
					retObj.setObject(wb.commentWeibo(StaticInfo.cur_aid, json
							.toString()));
					break;
				case Task.TASK_PRIVATEMSG_WEIBO:
					JSONObject jsonPm = new JSONObject(map);
					retObj.setObject(wb.privateMsgWeibo(StaticInfo.cur_aid, jsonPm
							.toString()));
					break;
				case Task.TASK_REPOST_WEIBO:
					JSONObject jsonRt = new JSONObject(map);
					retObj.setObject(wb.repostWeibo(StaticInfo.cur_aid, jsonRt
							.toString()));
					break;
				case Task.TASK_DEL_WEIBO:
					json.put("id", map.get("id"));
					String delAid= null;
					// In converge mode the account comes from the map's aid instead of the current
					// account; TASK_ATTENTION does the same.
					if (Utils.isConverge()) {
						delAid = map.get("aid");
					} else {
						delAid = StaticInfo.cur_aid;
					}
					retObj.setObject(wb.destroyWeibo(delAid, json.toString()));					
					break;
				case Task.TASK_WB_FAV:
					String type = map.get("type");
					json.put("id", map.get("id"));
					// Only the exact type WBTO_ADD_FAV creates a favorite; any other value, null
					// included, removes it. The reply is then tagged with the type so the callback
					// can tell which action ran.
					if (("WBTO_ADD_FAV").equals(type))
						json = wb.createFavorite(json.toString(),StaticInfo.cur_aid);
					else
						json = wb.destroyFavorite(json.toString(),StaticInfo.cur_aid);
					json.put("type", map.get("type"));
					retObj.setObject(json);
					break;
				case Task.TASK_GET_FAV_WEIBO_MORE:
					json.put("count", StaticInfo.pagesize);
					if (Utils.isConverge()) {
						json.put("pageflag", "1");
						json.put("page", map.get("page"));
					} else {
						if (StaticInfo.isQQ) {
							json.put("pageflag", "1");
							json.put("pagetime", Long.valueOf(map.get("createAt")));
						} else {
							addMaxId(json,map);
						}
						// Outside converge mode, sina and sohu also send page, alongside whatever
						// addMaxId added.
						if (WeiboCanstants.sina == StaticInfo.wb || WeiboCanstants.sohu == StaticInfo.wb)
							json.put("page", map.get("page"));
					}
					retObj.setObject(wb.getFavorites(StaticInfo.cur_aid,json.toString(),map.get("cursor")));
					break;
				case Task.TASK_ATTENTION: // 收取，取消关注
					// parseBoolean is true only for "true" in any letter case, so a missing or
					// other atflag unfollows; ext1 returns the caller's index.
					boolean flag = Boolean.parseBoolean(map.get("atflag"));
					json.put("user_id", map.get("userid"));
					String aid;
					if (Utils.isConverge() ) {
						aid = map.get("aid");
					} else {
					    aid = StaticInfo.cur_aid;
					}
					if (flag) {
						retObj.setObject(wb.createFriendShips(aid, json.toString()));
					} else {
						retObj.setObject(wb.destroyFriendShips(aid, json.toString()));
					}
					retObj.setExt1(map.get("index"));
					break;
				case Task.TASK_GET_LOCATION:
					WbtoLocationManager locationManager = new WbtoLocationManager(
							context);
					locationManager.startLocationReceiving();
					Location location = locationManager.getCurrentLocation();
					// Polls every five seconds, five times at most, as the composer does; with no
					// fix by then receiving stops and the task fails with retcode 999.
					int tries = 5;
					// Because the sleep follows each poll, a fix found on the last try is kept,
					// but the 5 s wait still runs; at most 5 polls and about 25 s after the first
					// check.
					while (location == null && tries-- > 0) {
						location = locationManager.getCurrentLocation();
						Thread.sleep(5000);
					}
					locationManager.stopLocationReceiving();
					// x carries latitude and y carries longitude.
					json.put("x", location.getLatitude());
					json.put("y", location.getLongitude());
					retObj.setObject(json);
					break;
				case Task.TASK_GET_ONE_WEIBO:
					JSONObject weiBoObjParma = new JSONObject(map);
					retObj.setObject(wb.getOneWeibo(StaticInfo.cur_aid,
							weiBoObjParma.toString()));
					break;
				case Task.TASK_GET_DIALOGS:
				case Task.TASK_GET_DIALOGS_MORE:
					// Outside converge mode no paging keys are sent, so the parameter string is an
					// empty JSON object.
					if (Utils.isConverge()) {
						json.put("count", StaticInfo.pagesize);
						json.put("page", map.get("page"));
					}
					retObj.setObject(wb.getDialogs(StaticInfo.cur_aid,json.toString(),""));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_SEARCH_WEIBO_MORE://微博搜索
					String statusCursor = map.get("cursor");
					// The cursor is taken out before the map becomes JSON, so it travels only as
					// the separate argument.
					map.remove("cursor");
					json = new JSONObject(map);
					json.put("count", StaticInfo.pagesize);
					retObj.setObject(wb.getSearchStatus(StaticInfo.cur_aid,json.toString(),statusCursor));
					break;
				case Task.TASK_SEARCH_USER_MORE://好友操作搜索
					String userCursor = map.get("cursor");
					map.remove("cursor");
					json = new JSONObject(map);
					json.put("count", StaticInfo.pagesize);
					retObj.setObject(wb.getSearchUser(StaticInfo.cur_aid,json.toString(),userCursor));
					break;
				case Task.TASK_GET_VERSIONCODE:
					retObj.setObject(wb.getVersionCode());
					break;
				case Task.TASK_GET_ALL_FANS:
					// With no cache file (null list), every friend is downloaded page by page.
					// Example with sina at 100 per page and 250 friends: pages 1 and 2 bring 100
					// each, and page 3 brings 50, fewer than 100, so the loop stops with 250
					// entries.
					ArrayList<WbtoAt> cacheList = Utils.getFriendsFrmFile(map.get("filePath"));
					boolean initFrist = false;
					if(cacheList==null){
						cacheList = new ArrayList<WbtoAt>();
						initFrist = true;
					}						
					boolean finish = false;
					int page = 1;
					int pageSize = StaticInfo.pagesize;
					if(WeiboCanstants.sina==StaticInfo.wb){
						pageSize = 100;
					}else if(WeiboCanstants.wb_163==StaticInfo.wb){
						pageSize = 30;
					}
					// Counts empty or null pages over the whole loop and is never reset; the third
					// one ends it. The page number is not advanced on an empty page, so the same
					// page is asked for again.
					int finishFlag = 0;
					while(!finish){
						json = new JSONObject();
					    json.put("count", pageSize);
					    json.put("page", page);
						json.put("user_id", map.get("userid"));
						ArrayList<WbtoAt> loadList = Utils.json2WbtoAtList(wb.getFriends(StaticInfo.cur_aid,json.toString()));
						if(initFrist){
							if(loadList!=null&&loadList.size()>0){
								cacheList.addAll(loadList);
							    if(loadList.size()<pageSize)
							    	finish = true;							    
							    page++;
							}else{
								finishFlag++;
								if(finishFlag==3)
									finish = true;
							}
						}else{							
							// With an existing cache, loading stops as soon as Utils.contans
							// reports an overlap, or on a short page.
							if(loadList!=null&&loadList.size()>0){
								// Utils.contans adds the friends the cache lacks and tells when a
								// page overlaps it.
								if(Utils.contans(cacheList, loadList)){
									finish = true;
								}else{
									if(loadList.size()<pageSize)
								    	finish = true;							    
								    page++;
								}
							}else{
								finishFlag++;
								if(finishFlag==3)
									finish = true;
							}
						}
						
					}
					retObj.setObject(cacheList);
					// The merged list is written back to the same file; a write failure throws and
					// replaces the object with the 999 reply.
					BufferUtil.write(map.get("filePath"), cacheList);
					break;	
			   case Task.TASK_GET_ACCOUNT_PATH:
				    retObj.setObject(wb.getPath());
				    break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
			// Network, JSON and number errors and a null location all land here; taskid keeps the
			// id of the task that failed.
			retObj.setObject("{'retcode':999,'msg':获取数据失败，请稍后重试}");
		}
		return retObj;
	}
	
	/**
	 * Does nothing when sinceId is absent. On 163 the value is sent as max_id; on every other
	 * platform it goes as since_id.
	 */
	private void addSinceId(JSONObject json, HashMap<String, String> map) throws Exception{
		if(map.get("sinceId")!=null){
	    	if(StaticInfo.wb==WeiboCanstants.wb_163){
  		       json.put("max_id", map.get("sinceId"));
   		    }else{
   		       json.put("since_id", map.get("sinceId"));
    	    }			
		}		
	}
	
	/**
	 * Unlike addSinceId, this runs even when maxid is absent, and a null value leaves no key. On
	 * 163 maxid is sent as since_id; the listed page-based platforms send page instead.
	 */
	private void addMaxId(JSONObject json, HashMap<String, String> map) throws Exception{
	    if (StaticInfo.wb == WeiboCanstants.wb_163) {
			json.put("since_id",map.get("maxid"));
		}else if (StaticInfo.wb == WeiboCanstants.ifeng || StaticInfo.wb == WeiboCanstants.renjian || StaticInfo.wb == WeiboCanstants.hexun || StaticInfo.wb == WeiboCanstants.cnfol || StaticInfo.wb == WeiboCanstants.tongxue) {
			json.put("page", map.get("page"));
		} else{
			json.put("max_id",map.get("maxid"));
		}
	}
	
	/**
	 * On 163 paging is an offset: pagesize 20 and page 3 give cursor 60, and a missing page makes
	 * Long.valueOf throw. Other platforms send count and page.
	 */
	private void createParam(JSONObject json, HashMap<String, String> map) throws Exception {
		if (StaticInfo.is163) {
			json.put("cursor",StaticInfo.pagesize* Long.valueOf(map.get("page")));
		} else {
			json.put("count", StaticInfo.pagesize);
			json.put("page", map.get("page"));
		}
		json.put("user_id", map.get("userid"));
	}

	private void needProxy(Weibo weibo) throws Exception {
		APNType apnType = APN.getApnType(this.context);
		if (apnType.isWap())
			weibo.setHttpProxy(apnType.getProxy(), apnType.getPort());
	}

	@Override
	protected void onPostExecute(Result result) {
		((ICallBack) context).call(result);
	}

	protected void onPreExecute() {

	}
}
