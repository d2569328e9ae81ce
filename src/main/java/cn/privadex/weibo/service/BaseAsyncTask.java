/*
 * Runs microblog API requests off the UI thread and hands one Result back to the screen that
 * started it. doInBackground builds a Weibo client from the stored credentials, sets converge mode
 * and, on a WAP access point, a proxy. For each Task it then picks the call by task ID, builds
 * JSON parameters from the task's string map and the StaticInfo paging settings, and stores the
 * reply, plus an echoed ext1 value, in one shared Result. The private helpers add the paging keys,
 * swapping since_id and max_id for the 163 service. onPreExecute shows a progress dialog;
 * onPostExecute hands the Result to the context if it implements ICallBack, then dismisses the
 * dialog.
 */
package cn.privadex.weibo.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cn.privadex.weibo.R;
import cn.privadex.weibo.util.APN;
import cn.privadex.weibo.util.APNType;
import cn.privadex.weibo.util.StringUtils;
import cn.privadex.weibo.util.Utils;

import java.net.URLEncoder;
import java.util.HashMap;

import bravelio.Weibo;
import org.json.JSONObject;
import bravelio.util.WeiboCanstants;

public class BaseAsyncTask extends android.os.AsyncTask<Task, Void, Result> {
	public static final String TAG = "BaseAsyncTask";
	/**
	 * Created on the first onPreExecute and dismissed in onPostExecute once the result has been
	 * delivered.
	 */
	private ProgressDialog loading_Dialog;
	/**
	 * Used to show the dialog, read string resources, look up the APN and, if it implements
	 * ICallBack, receive the result.
	 */
	private Context context;

	public BaseAsyncTask(final Context context) {
		this.context = context;
	}

	/**
	 * One Result is reused across all passed tasks, so with several tasks the returned object
	 * carries the last task's ID and object, and ext1 from whichever task last set it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Result doInBackground(Task... tasks) {
		Weibo wb;
		Result retObj = new Result(); 
		try {
			// The client is built once and reused by every task in the loop; the converge flag set
			// next decides which paging keys the list cases send.
			wb = new Weibo(StaticInfo.username, StaticInfo.password);// 配置微博
			wb.setConverge(Utils.isConverge());
			// The proxy must be set before the first request goes out; on a non-WAP connection the
			// client is left as built.
			needProxy(wb);
			for (int i = 0; i < tasks.length; i++) {
				Task task = tasks[i];
				retObj.setTaskid(task.getTaskID());
				JSONObject json = new JSONObject();
				// Only task IDs 0 (register) and 1 (verify) may run without a bound account; the
				// paths and accounts (33 to 36) and the version (51) replace this 998 object in
				// the switch below, any other task stops with it.
				if ((task.getTaskID() != Task.TASK_USER_LOGIN && task.getTaskID() != Task.TASK_USER_REGISTER)
					&& "".equals(StaticInfo.cur_aid)) {
					retObj.setObject("{'retcode':998,'msg':'请先绑定用户  操作：更多-->帐号管理-->添加'}");
					if ((task.getTaskID() < Task.TASK_GET_ACCOUNT_PATH || task.getTaskID() > Task.TASK_ADD_ACCOUNT) && task.getTaskID() != Task.TASK_GET_VERSIONCODE) {
						continue;
					}
				}
				HashMap<String, String> map = task.getTaskParam();
				switch (task.getTaskID()) {
				case Task.TASK_CHG_ISON: 
					retObj.setObject(wb.chgIson(map.get("aid"), map.get("ison")));
					retObj.setExt1(map.get("ison")); 
					break; 
				case Task.TASK_DEL_ACCOUNT: 
					retObj.setObject(wb.delAccount(map.get("aid")));
					retObj.setExt1(map.get("position"));
					break;
				case Task.TASK_ADD_ACCOUNT: 
					retObj.setObject(wb.addAccount(map.get("pid"), map.get("username"), map.get("password"), map.get("ison")));
					break;
				case Task.TASK_USER_REGISTER: 
					// Registration uses a separate client on a fixed base URL, so the proxy has to
					// be applied again to this new instance; any later task in the same run also
					// uses it.
					wb = new Weibo("http://microblog.example/api/");
					needProxy(wb); 
					retObj.setObject(wb.register(map.get("username"), map.get("password"), map.get("email"), "1"));
					break;
				case Task.TASK_USER_LOGIN: 
					retObj.setObject(wb.verifyCredentials());
					// Boolean.parseBoolean gives false for a null or non-"true" value, so without
					// a "follow" entry ext1 is left unchanged; a reply without retcode makes
					// getInt throw, and the outer catch turns that into the 999 result.
					if (Boolean.parseBoolean(map.get("follow"))) {
						JSONObject followRet = wb.followWbto();
						if (followRet.getInt("retcode") == 0) {
							retObj.setExt1("0"); // 关注成功
						} else {
							retObj.setExt1("1"); // 关注失败
						}
					}
					break;
				case Task.TASK_GET_USER_WEIBO: // 用户微博
					// In non-converge mode a refresh sends since_id, plus pageflag and pagetime
					// for Tencent; in converge mode only the page number is sent; a missing or
					// non-numeric createAt throws in Long.valueOf.
					json.put("count", StaticInfo.pagesize);
					if (!Utils.isConverge()) {
						addSinceId(json, map);
						if (StaticInfo.isQQ) { // 腾讯
							json.put("pageflag", map.get("pageflag"));
							json.put("pagetime", Long.valueOf(map.get("createAt")));
						}
						json.put("user_id", map.get("userid"));
					} else {
						json.put("page", map.get("page"));
					}

					retObj.setObject(wb.getUserTimeline(StaticInfo.cur_aid, json.toString(), ""));
					// The caller's "type" is echoed back in ext1 so the callback can tell which
					// list the data belongs to.
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_GET_ATME_WEIBO: 
					json.put("count", StaticInfo.pagesize);
					if (!Utils.isConverge()) {
						addSinceId(json, map);
						if (StaticInfo.isQQ) { // 腾讯
							json.put("pageflag", map.get("pageflag"));
							json.put("pagetime", Long.valueOf(map.get("createAt")));
						}
					} else {
						json.put("page", map.get("page"));
					}
					retObj.setObject(wb.getNewComments(StaticInfo.cur_aid, json.toString(), ""));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_GET_ATME_WEIBO_MORE:
					// Loading older items: Tencent pages with pageflag "1" and the oldest item's
					// time, the others by max id, and converge mode by pageflag and page; the
					// "cursor" value goes to the call as its own argument.
					json.put("count", StaticInfo.pagesize);
					if (!Utils.isConverge()) {
						if (StaticInfo.isQQ) { // 腾讯
							json.put("pageflag", "1"); // 分页标识
							json.put("pagetime", Long.valueOf(map.get("createAt")));
						} else {
							addMaxId(json, map);
						}
					}else{//Converge
						json.put("pageflag", "1"); // 分页标识
						json.put("page", map.get("page")); // 第几页
					}
					retObj.setObject(wb.getNewComments(StaticInfo.cur_aid, json.toString(), map.get("cursor")));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_GET_PRIVATE_WEIBO: // 私信
					// Direct messages have no converge branch; the since id and Tencent paging are
					// always applied.
					json.put("count", StaticInfo.pagesize);
					addSinceId(json, map);
					if (StaticInfo.isQQ) { // 腾讯
						json.put("pageflag", map.get("pageflag"));
						json.put("pagetime", Long.valueOf(map.get("createAt")));
					}
					retObj.setObject(wb.getDirectMessages(StaticInfo.cur_aid, json.toString()));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break; 
				case Task.TASK_GET_PRIVATE_WEIBO_MORE:
					json.put("count", StaticInfo.pagesize);
					if (StaticInfo.isQQ) { // 腾讯
						json.put("pageflag", "1"); // 分页标识
						json.put("pagetime", Long.valueOf(map.get("createAt")));
					} else {
						addMaxId(json, map);
					}
					retObj.setObject(wb.getDirectMessages(StaticInfo.cur_aid, json.toString()));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_GET_COMMENT_WEIBO: 
					json.put("count", StaticInfo.pagesize);
					if (!Utils.isConverge()) {
						addSinceId(json, map);
						if (StaticInfo.isQQ) { // 腾讯
							json.put("pageflag", map.get("pageflag"));
							json.put("pagetime", Long.valueOf(map.get("createAt")));
						}
					} else {
						json.put("page", map.get("page"));
					}
					retObj.setObject(wb.getCommentsTimeline(StaticInfo.cur_aid, json.toString(), ""));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_GET_COMMENT_WEIBO_MORE:
					json.put("count", StaticInfo.pagesize);
					if (!Utils.isConverge()) {
						if (StaticInfo.isQQ) { // 腾讯
							json.put("pageflag", "1"); // 分页标识
							json.put("pagetime", Long.valueOf(map.get("createAt")));
						} else {
							addMaxId(json, map);
						}
					}else{
						json.put("pageflag", "1"); // 分页标识
						json.put("page", map.get("page")); // 第几页
					}
					retObj.setObject(wb.getCommentsTimeline(StaticInfo.cur_aid, json.toString(), map.get("cursor")));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_GET_USER_IMAGE_ICON:
					// The bytes are decoded to a bitmap here, and the URL is put in ext1 so the
					// caller can match the image to the view that requested it.
					byte[] data = wb.getImage(map.get("url"));
					retObj.setObject(Utils.decodeByte2Bitmap(data));
					retObj.setExt1(map.get("url"));
					data = null;
					break;
				case Task.TASK_GET_USER_INFO: //用户信息
					// Every map entry is sent as a request parameter.
					JSONObject userParam = new JSONObject(map);
					HashMap<String, JSONObject> retMap = new HashMap<String, JSONObject>();
					JSONObject userInfoObj = wb.getUserInfo(StaticInfo.cur_aid, userParam.toString());
					retMap.put("userinfo", userInfoObj);
					
					// The relationship is only looked up for a profile other than the signed-in
					// one; for the own profile, retMap holds only "userinfo".
					if (!StaticInfo.wbid.equals(userInfoObj.get("id"))) {
						json = new JSONObject();
						json.put("target_id", userInfoObj.get("id"));
						try {
							retMap.put("friendships", wb.getFriendShips(StaticInfo.cur_aid, json.toString()));
						} catch (Exception e) {
							JSONObject ship = new JSONObject();
							ship.put("following", false);
							ship.put("followed_by", false);
							// JSONObject.put returns the same object, so on failure "friendships"
							// becomes {target_id, source:{following:false, followed_by:false}},
							// the shape the caller reads.
							retMap.put("friendships", json.put("source", ship));
						}
					}
					retObj.setObject(retMap);
					break;
				case Task.TASK_GET_PUBLIC_TIMELINE_WEIBO: 
					json.put("count", StaticInfo.pagesize);
					retObj.setObject(wb.getPublicTimeline(StaticInfo.cur_aid, json.toString()));
					break;
				case Task.TASK_REPOST_WEIBO: // 转播
					json.put("id", map.get("id"));
					json.put("is_comment", map.get("is_comment"));
					// With needRepost true, repostAid must be present, as split on a null value
					// throws and the catch yields the 999 result.
					boolean needRepost = Boolean.parseBoolean(map.get("needRepost"));
					json.put("content", map.get("content"));
					Log.i("content", json.toString());
					if (needRepost) {
						String repostAid = map.get("repostAid");
						String[] aids = repostAid.split(",");
						// Each repost overwrites the object, so for repostAid "a,b" with no aid
						// only the result for "b" is kept.
						for (String aid : aids) {
							retObj.setObject(wb.repostWeibo(aid, json.toString()));
						}
					}
					String aid = map.get("aid");
					// A non-empty aid also posts reContent as a new status under that account,
					// with the image URL if one is given; for repostAid "a,b" and aid "c", the
					// object ends up holding c's result.
					if (aid != null && aid.length() > 0) {
						String imageUrl = map.get("imageUrl");
						if (imageUrl == null || "".equals(imageUrl)) {
							retObj.setObject(wb.updateStatus(map.get("reContent"), aid));
						} else {
							retObj.setObject(wb.upload(URLEncoder.encode(map.get("reContent"), "UTF-8"), imageUrl, aid));
						}
					}
					break;
				case Task.TASK_GET_FANS: //关注列表
					if (Utils.isConverge()) {
						// Without userid, createParam puts user_id as null, which org.json treats
						// as removing the key, so no user_id is sent in converge mode.
						map.remove("userid");
					}
					createParam(json, map); 
					retObj.setObject(wb.getFriends(StaticInfo.cur_aid, json.toString(), ""));
					break;
				case Task.TASK_GET_FOLLOWERS: // 粉丝列表
					if (Utils.isConverge()) {
						map.remove("userid");
					}
					createParam(json, map);
					retObj.setObject(wb.getFollowers(StaticInfo.cur_aid, json.toString(), ""));
					break;
				case Task.TASK_COMMENT_WEIBO: // 评论
					json = new JSONObject(map);
					retObj.setObject(wb.commentWeibo(StaticInfo.cur_aid, json.toString()));
					break;
				case Task.TASK_REPLY_WEIBO: // 回复
					json = new JSONObject(map);
					retObj.setObject(wb.replyWeibo(StaticInfo.cur_aid, json.toString()));
					break;
				case Task.TASK_PRIVATEMSG_WEIBO: // 点对点消息
					json = new JSONObject(map);
					// sendTime is 0 when the map has no sendTime entry or an empty one.
					long sendTime = getSendTime(map);
					retObj.setObject(wb.privateMsgWeibo(StaticInfo.cur_aid, sendTime, json.toString()));
					break;
				case Task.TASK_NEW_WEIBO_PIC: // 图片上传
					retObj.setObject(wb.upload(URLEncoder.encode(map.get("content"), "UTF-8"), task.getImageItem(),
							null, map.get("aid"), getSendTime(map), 0.0, 0.0));
					break;
				case Task.TASK_NEW_WEIBO_TEXT2: // 文字带URL上传
					String imageUrl = map.get("imageUrl");
					if (imageUrl == null || "".equals(imageUrl)) {
						retObj.setObject(wb.updateStatus(map.get("content"), map.get("aid")));
					} else {
						retObj.setObject(wb.upload(URLEncoder.encode(map.get("content"), "UTF-8"), imageUrl, map.get("aid")
								));
					}
					break;
				case Task.TASK_NEW_WEIBO_TEXT: // 文本上传
					retObj.setObject(wb.updateStatus(map.get("content"), map.get("aid"), getSendTime(map)));
					break;
				case Task.TASK_GET_COMMENT_WEIBO_BY_ID_MORE: //详细页面中的comments
					// Same paging as the "more" comment lists, with the status id added so only
					// that status's comments are returned.
					json.put("count", StaticInfo.pagesize);
					if (StaticInfo.isQQ) { // 腾讯
						json.put("pageflag", "1"); // 分页标识
						json.put("pagetime", Long.valueOf(map.get("createAt")));
					} else {
						addMaxId(json, map);
					}
					json.put("id", map.get("id"));
					retObj.setObject(wb.getStatuComments(StaticInfo.cur_aid, json.toString()));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_GET_COMMENT_WEIBO_BY_ID:
					json.put("count", StaticInfo.pagesize);
					addSinceId(json, map);
					if (StaticInfo.isQQ) { // 腾讯
						json.put("pageflag", map.get("pageflag"));
						json.put("pagetime", Long.valueOf(map.get("createAt")));
					}
					json.put("id", map.get("id"));
					retObj.setObject(wb.getStatuComments(StaticInfo.cur_aid, json.toString()));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					} 
					break; 
				case Task.TASK_SEARCH_WEIBO: // 搜索
					JSONObject searchParam = new JSONObject(map);
					searchParam.put("count", StaticInfo.pagesize);
					retObj.setObject(wb.getSearchStatus(StaticInfo.cur_aid, searchParam.toString(), ""));
					break;
				case Task.TASK_SEARCH_USER: // 用户搜索
					json = new JSONObject(map); 
					json.put("count", StaticInfo.pagesize);
					retObj.setObject(wb.getSearchUser(StaticInfo.cur_aid, json.toString(), ""));
					break;
				case Task.TASK_GET_FAV_WEIBO: // 收藏列表
					json.put("count", StaticInfo.pagesize);
					if (!Utils.isConverge()) {
						addSinceId(json, map);
						if (StaticInfo.isQQ) { // 腾讯
							json.put("pageflag", map.get("pageflag"));
							json.put("pagetime", Long.valueOf(map.get("createAt")));
						}
					} else {
						json.put("page", map.get("page"));
					}
					retObj.setObject(wb.getFavorites(StaticInfo.cur_aid, json.toString(), ""));
					break;
				case Task.TASK_GET_DIALOGS:
				case Task.TASK_GET_DIALOGS_MORE: // 私信列表
					// Outside converge mode the parameters stay empty and "{}" is sent.
					if (Utils.isConverge()) {
						json.put("count", StaticInfo.pagesize);
						json.put("page", map.get("page"));
					}
					retObj.setObject(wb.getDialogs(StaticInfo.cur_aid, json.toString(), ""));
					if (map.get("type") != null) {
						retObj.setExt1(map.get("type"));
					}
					break;
				case Task.TASK_GET_DIALOGS_DETAIL:
					addSinceId(json, map);
					if (StaticInfo.isQQ) { // 腾讯
						json.put("pageflag", map.get("pageflag"));
						json.put("pagetime", Long.valueOf(map.get("createAt")));
					}
					json.put("user_id", map.get("user_id"));
					retObj.setObject(wb.getDialogsDetail(StaticInfo.cur_aid, json.toString()));
					break;
				case Task.TASK_DEL_DIRECT_MSG:
					json.put("id", map.get("id")); 
					retObj.setObject(wb.delMsg(StaticInfo.cur_aid, json.toString()));
					// ext1 echoes the list position under the map key "postion", as spelled here.
					retObj.setExt1(map.get("postion"));
					break;
				case Task.TASK_DESTROY_DIALOG:
					json.put("user_id", map.get("user_id"));
					// The dialog is deleted under the account given in the map when present,
					// otherwise under the current account.
					String delAid = StringUtils.isNotEmpty(map.get("aid")) ? map.get("aid") : StaticInfo.cur_aid;
					retObj.setObject(wb.delDialog(delAid, json.toString()));
					retObj.setExt1(map.get("postion"));
					break;
				case Task.TASK_GET_IMAGE_DATA: // 表情
					// Unlike the icon case, the raw bytes are returned without decoding.
					byte[] gifdata = wb.getImage(map.get("url"));
					retObj.setObject(gifdata);
					retObj.setExt1(map.get("url"));//url 路径
					break;
				case Task.TASK_GET_ACCOUNT_PATH:
					// Reachable with no bound account, since these IDs skip the continue in the
					// account check.
					retObj.setObject(wb.getPath());
					break;
				case Task.TASK_GET_VERSIONCODE:
					retObj.setObject(wb.getVersionCode());
					break;

				}
			}
		} catch (Exception e) {
			// Any exception ends the loop, so remaining tasks are skipped and the object is
			// replaced by the 999 message with the exception text appended.
			Log.e(TAG, e.toString());
			retObj.setObject("{'retcode':999,'msg':获取数据失败，请稍后重试}" + e);
		}
		return retObj;
	}

	// 微博类型为5时since_id与max_id互换
	private void addSinceId(JSONObject json, HashMap<String, String> map) throws Exception {
		// Nothing is added without a sinceId; for the 163 service sinceId "100" gives
		// {"max_id":"100"}, for the others {"since_id":"100"}.
		if (map.get("sinceId") != null) {
			if (StaticInfo.wb == WeiboCanstants.wb_163) {
				json.put("max_id", map.get("sinceId"));
			} else {
				json.put("since_id", map.get("sinceId"));
			}
		}
	}

	/**
	 * A non-numeric sendTime makes Long.valueOf throw, which reaches the catch in doInBackground.
	 */
	private long getSendTime(HashMap<String, String> map) throws Exception {
		long sendTime = 0;
		if (StringUtils.isNotEmpty(map.get("sendTime"))) {
			sendTime = Long.valueOf(map.get("sendTime"));
		}
		Log.e("SENDTIME_task", sendTime + "");
		return sendTime;
	}

	// 微博类型为5时since_id与max_id互换
	private void addMaxId(JSONObject json, HashMap<String, String> map) throws Exception {
		// The key is put even when maxid is absent; org.json drops a key whose value is null, so
		// nothing is then sent.
		if (StaticInfo.wb == WeiboCanstants.wb_163) {
			json.put("since_id", map.get("maxid"));
		} else {
			json.put("max_id", map.get("maxid"));
		}
	}

	/**
	 * 参数封装， 主要处理三家微薄分页不一样的参数
	 */
	private void createParam(JSONObject json, HashMap<String, String> map) throws Exception {
		// Uses StaticInfo.is163, not the StaticInfo.wb check used by the since/max helpers; e.g.
		// pagesize 20 and page "3" give cursor 60, and a missing page throws.
		if (StaticInfo.is163) {
			long cursor = StaticInfo.pagesize * Long.valueOf(map.get("page"));
			json.put("cursor", cursor);
		} else {
			json.put("count", StaticInfo.pagesize);
			json.put("page", map.get("page"));
		}
		json.put("user_id", map.get("userid"));
	}

	private void needProxy(Weibo bo) throws Exception {
		APNType apnType = APN.getApnType(context);
		// Only WAP access points need the carrier proxy; host and port come from the APN settings.
		if (apnType.isWap()) {
			bo.setHttpProxy(apnType.getProxy(), apnType.getPort());
		}
	}

	/**
	 * Runs on the UI thread before doInBackground; the dialog is indeterminate and can be
	 * cancelled by the user.
	 */
	protected void onPreExecute() {
		if (loading_Dialog == null) {
			loading_Dialog = ProgressDialog.show(context, context.getString(R.string.str_dialog_title),
					context.getString(R.string.str_dialog_content), true, true);
		} else {
			loading_Dialog.show();
		}
	}

	protected void onPostExecute(Result obj) {
		// The result is delivered before the dialog is dismissed; a context that does not
		// implement ICallBack gets nothing.
		if (context instanceof ICallBack) {
			((ICallBack) context).call(obj);
		}
		if (loading_Dialog != null) {
			loading_Dialog.dismiss();
		}
	}
}
