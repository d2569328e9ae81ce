/*
 * Base screen that the app's activities extend, so they share menus, back-key handling and ways to
 * start a post, comment, forward or reply. Each compose action is encoded as a view URI with
 * msgType and Base64 fields, with the same text also sent as intent extras. Account state lives in
 * the static StaticInfo fields. bulidStaticInfo writes those fields from an account, and changeMod
 * and closeMod swap them for a temporary account and restore them when the screen is destroyed.
 * Screen navigation goes through ScreenManager, and onStop posts an ongoing notification once the
 * task leaves the foreground.
 */
package cn.privadex.weibo.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cn.privadex.weibo.R;
import cn.privadex.weibo.WbtoApplication;
import cn.privadex.weibo.WbtoMicroBlogActivity;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.component.PullDownView;
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.entity.WbtoDirectMessage;
import cn.privadex.weibo.entity.WbtoStatus;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.LoginActivity;
import cn.privadex.weibo.ui.SwitchUserAcitvity;
import cn.privadex.weibo.ui.WBlogTabActivity;
import cn.privadex.weibo.ui.WblogAccountActivity;
import cn.privadex.weibo.ui.adapter.DirectMessageItem;
import cn.privadex.weibo.ui.adapter.ListItem;
import android.util.Base64;
import cn.privadex.weibo.util.NetUtil;
import cn.privadex.weibo.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import bravelio.util.WeiboCanstants;

public class BaseActivity extends Activity {
	/**
	 * debug标签
	 */
	public static final String TAG = "BaseActivity";

	private WbtoApplication application;

	/**
	 * When true, the back key asks to confirm exit instead of finishing the screen; subclasses set
	 * it through setRootActivity.
	 */
	private boolean isRootActivity = false;

	/**
	 * Dismissed on the back key when non-null, so a subclass that shows a loading dialog should
	 * store it here.
	 */
	public ProgressDialog loading_Dialog = null;

	/**
	 * Outer-instance reference used by the anonymous listeners and by setCurUser's intent.
	 */
	private BaseActivity baseAv = this;

	public PullDownView downView;

	public boolean isRuning = false;
	public int page = 1;

	/**
	 * Read only by onCreateOptionsMenu, so it must be set before the options menu is first
	 * created.
	 */
	private boolean showMenu = false;

	/**
	 * Set by changeMod and cleared by closeMod; together with userInfo it marks that StaticInfo
	 * holds a temporary account.
	 */
	public boolean openSwitchModle = false;

	/**
	 * Snapshot of the account state taken before changeMod switched accounts; closeMod writes it
	 * back into StaticInfo.
	 */
	public UserInfo userInfo = null;

	public View.OnClickListener sendWbButOnclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			sendMblog(0, "", "");

		}
	};

	protected View.OnClickListener backHomeOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toHomeActiviy();
		}
	};

	protected View.OnClickListener backOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeActivity(baseAv);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("CReat", "onCreate");
		application = (WbtoApplication) getApplication();
	}

	/**
	 * Restores the state saved by changeMod and clears both fields, so a second call does nothing.
	 * onDestroy calls this after destroy().
	 */
	public void closeMod() {
		if (openSwitchModle) {
			if (userInfo != null) {
				Utils.bulidStaticInfo(userInfo);
				userInfo = null;
			}
			openSwitchModle = false;
		}
	}

	/**
	 * Acts only while StaticInfo.cur_aid is "0". It snapshots the current user, loads account aid
	 * into StaticInfo and forces isConverge on. Any other cur_aid leaves everything unchanged.
	 */
	public void changeMod(String aid) {
		if ("0".equals(StaticInfo.cur_aid)) {
			openSwitchModle = true;
			userInfo = Utils.bulidUserInfo();
			this.bulidStaticInfo(Utils.getAccount(aid));
			StaticInfo.isConverge = true;
		}
	}

	public void setShowMenu(boolean showMenu) {
		this.showMenu = showMenu;
	}

	public void closeDownView() {
		// Stamps the pull-down view with the current month, day, hour and minute; downView must be
		// set by the subclass first.
		downView.endUpdate(new SimpleDateFormat("MM-dd HH:mm")
				.format(new Date()));
	}

	protected void addToScreenStack() {
		ScreenManager.getScreenManager().pushActivity(this);
	}

	protected void setRootActivity() {
		isRootActivity = true;
	}

	@Override
	public void onDestroy() {
		// The subclass hook runs before closeMod, so it still sees the temporary account if one is
		// active.
		destroy();
		closeMod();
		super.onDestroy();
	}

	public void destroy() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no menu is shown when showMenu is off.
		boolean result = false;
		if (showMenu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu, menu);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		final Intent intent = new Intent();
		switch (item_id) {
		case R.id.sendblog:
			sendMblog(0, "", "");
			break;
		case R.id.feedback:
			sendFeeBack();
			break;

		case R.id.switchuser: {
			intent.setClass(this, SwitchUserAcitvity.class);
			startActivity(intent);
		}
			break;
		case R.id.account_manager: {
			intent.setClass(this, WblogAccountActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.loginout: {
			// The logout flag tells the login screen to log out; the rest of the screen stack is
			// cleared right after it starts.
			intent.setClass(this, LoginActivity.class);
			intent.putExtra("logout", true);
			startActivity(intent);
			exit();
			break;
		}
		case R.id.exit:
			exit();
			break;
		default:
			;
		}
		return true;
	}

	public void sendFeeBack() {
		// Builds a feedback body from the app name string plus version, device model, OS release,
		// SD card presence and current network. It is sent as message type 10 to the current
		// account name.
		String str_refferer = getString(R.string.str_wbtostr);
		str_refferer += "版本" + Utils.getVerName(this) + ",";
		str_refferer += "型号" + Build.MODEL + ",";
		str_refferer += "系统" + Build.VERSION.RELEASE + ",";
		str_refferer += "SD卡" + (Utils.hasSDCard(this) ? "有" : "没有") + ",";
		str_refferer += NetUtil.getCurNet(this) + ", ";
		sendMblog(10, StaticInfo.wbname, str_refferer);
	}

	public void initBaseHeader(MicroBlogHeader blog_header, String title) {
		// Wires the left button to close this screen through ScreenManager and the right button to
		// go home.
		blog_header.setHeaderType(MicroBlogHeader.SHOWLEFTRIGHT);
		blog_header.setTitleText(title);
		blog_header
				.setRightButtonImageBackgroundResource(R.drawable.title_home);
		blog_header
				.setRightButtonOnClickListener(this.backHomeOnClickListener);

		blog_header.setLeftButtonImageBackgroundResource(R.drawable.title_back);
		blog_header.setLeftButtonOnClickListener(this.backOnClickListener);
	}

	/**
	 * 设置since_id参数
	 * 
	 * @param wbtoStatus
	 * @param params
	 */
	public void addSinceId(WbtoStatus wbtoStatus, HashMap<String, String> params) {
		// Accounts with is163 set page by cursorId; all others use the status id.
		if (StaticInfo.is163)
			params.put("sinceId", wbtoStatus.cursorId);
		else
			params.put("sinceId", wbtoStatus.id);
	}

	/**
	 * 设置max_id参数
	 * 
	 * @param wbtoStatus
	 * @param params
	 */
	public void addMaxId(WbtoStatus wbtoStatus, HashMap<String, String> params,
			int pn) {
		// Same cursor rule as addSinceId. The five listed services get the page number pn instead
		// of a max id.
		if (StaticInfo.is163)
			params.put("maxid", wbtoStatus.cursorId);
		else {
			// these services page by number instead of max id
			if (StaticInfo.wb == WeiboCanstants.ifeng
					|| StaticInfo.wb == WeiboCanstants.renjian
					|| StaticInfo.wb == WeiboCanstants.hexun
					|| StaticInfo.wb == WeiboCanstants.cnfol
					|| StaticInfo.wb == WeiboCanstants.tongxue)
				params.put("page", "" + pn);
			else
				params.put("maxid", wbtoStatus.id);
		}
	}

	public void sendComment(WbtoStatus wbtoStatus, boolean isOwner, String cid) {
		// Prefill text for the compose screen; it stays empty for services that need none.
		String recontent = "";
		// Passed on as the needBut flag, asking the compose screen to also offer the paired
		// action.
		boolean sendSyn = false;
		// isOwner chooses between two service tables. An unlisted service shows the unsupported
		// toast and returns before any intent is sent.
		if (isOwner) {
			switch (StaticInfo.wb) {
			case WeiboCanstants.sina:
			case WeiboCanstants.wb_163:
			case WeiboCanstants.qq:
			case WeiboCanstants.sohu:
			case WeiboCanstants.wb_139:
			case WeiboCanstants.hexun:
				sendSyn = true;
				break;
			case WeiboCanstants.digu:
				break;
			case WeiboCanstants.zuosha:
			case WeiboCanstants.twitter:
			case WeiboCanstants.renjian:
			case WeiboCanstants.cnfol:
			case WeiboCanstants.ifeng:
			case WeiboCanstants.fanfou:
				recontent = "@" + wbtoStatus.user.screenName + " ";
				break;
			default:
				toast(R.string.str_no_suppost_oper);
				return;
			}
		} else {
			// In this table some services quote the status. For example, one prefixes "|| @" and
			// the user id before the text, and another prefixes "//@" and the screen name.
			switch (StaticInfo.wb) {
			case WeiboCanstants.sina:
			case WeiboCanstants.wb_163:
			case WeiboCanstants.sohu:
			case WeiboCanstants.wb_139:
			case WeiboCanstants.hexun:
				sendSyn = true;
				break;
			case WeiboCanstants.digu:
				break;
			case WeiboCanstants.zuosha:
			case WeiboCanstants.renjian:
			case WeiboCanstants.cnfol:
				recontent = "@" + wbtoStatus.user.screenName + " ";
				break;
			case WeiboCanstants.qq:
				recontent = "|| @" + wbtoStatus.user.id + " "
						+ wbtoStatus.text;
				break;
			case WeiboCanstants.ifeng:
				recontent = "//@" + wbtoStatus.user.screenName + " " 
						+ wbtoStatus.text;
				break;
			case WeiboCanstants.fanfou:
				recontent = "@" + wbtoStatus.user.screenName;
				break;
			default:
				toast(R.string.str_no_suppost_oper);
				return;
			}
		}

		// These six services get message type 7 with no mid. All others get type 2 and pass
		// wbtoStatus.mid, which sendBlog adds as cid only when it differs from cid.
		if (StaticInfo.wb == WeiboCanstants.twitter
				|| StaticInfo.wb == WeiboCanstants.fanfou
				|| StaticInfo.wb == WeiboCanstants.cnfol
				|| StaticInfo.wb == WeiboCanstants.digu
				|| StaticInfo.wb == WeiboCanstants.zuosha
				|| StaticInfo.wb == WeiboCanstants.renjian)
			sendBlog(7, wbtoStatus.user.screenName,
					recontent, cid, sendSyn, "", "", "");
		else
			sendBlog(2, wbtoStatus.user.screenName, recontent,
					cid, sendSyn, "", wbtoStatus.mid, "");

	}

	/**
	 * Builds a forward or reply. Image and quoted text come from the status itself when isOwner is
	 * true, otherwise from its restatus, which must then be non-null.
	 */
	public void sendReply(WbtoStatus wbtoStatus, boolean isOwner, String cid) {
		String recontent = "";
		String imageurl = "";
		String inreplycontent = "";
		// 是否同时评论
		boolean sendcomment = false;
		if (isOwner) {
			imageurl = wbtoStatus.originalPic;
			// For example, a screen name "bob" with text "hi" gives "@bob:hi". sendBlog then
			// Base64-encodes it as reContent.
			inreplycontent = "@" + wbtoStatus.user.screenName + ":"
					+ wbtoStatus.text;
			switch (StaticInfo.wb) {
			case WeiboCanstants.sina:
			case WeiboCanstants.wb_163:
			case WeiboCanstants.wb_139:
			case WeiboCanstants.hexun:
				sendcomment = true;
				break;
			case WeiboCanstants.digu:
				recontent = "转载:@" + wbtoStatus.user.screenName + " "
						+ wbtoStatus.text;
				break;
			case WeiboCanstants.zuosha:
				recontent = "@" + wbtoStatus.user.screenName + " ";
				break;
			case WeiboCanstants.twitter:
				recontent = "RT @" + wbtoStatus.user.screenName + ":"
						+ wbtoStatus.text;
				break;
			case WeiboCanstants.qq:
			case WeiboCanstants.renjian:
			case WeiboCanstants.cnfol:
			case WeiboCanstants.sohu:
			case WeiboCanstants.ifeng:
				break;
			case WeiboCanstants.fanfou:
				recontent = "转@" + wbtoStatus.user.screenName + " "
						+ wbtoStatus.text;
				break;
			default:
				toast(R.string.str_no_suppost_oper);
				return;
			}
		} else {
			
			// Non-owner forwards quote the inner status, while recontent below quotes the outer
			// one, so the chain of forwards is kept.
			imageurl = wbtoStatus.restatus.originalPic;
			inreplycontent = "@" + wbtoStatus.restatus.user.screenName + ":" + wbtoStatus.restatus.text;
			switch (StaticInfo.wb) {
			case WeiboCanstants.sina:
				recontent = "//@" + wbtoStatus.user.screenName + ":"
						+ wbtoStatus.text;

				sendcomment = true;
				break;
			case WeiboCanstants.digu:
				recontent = "转载:@" + wbtoStatus.user.screenName + " "
						+ wbtoStatus.text;
				break;
			case WeiboCanstants.zuosha:
				recontent = "@" + wbtoStatus.user.screenName + " ";
				break;
			case WeiboCanstants.wb_163:
				recontent = "||@" + wbtoStatus.user.screenName + ":"
						+ wbtoStatus.text;
				sendcomment = true;
				break;
			case WeiboCanstants.qq:
				recontent = "|| @" + wbtoStatus.user.screenName + ":"
						+ wbtoStatus.text;
				break;
			case WeiboCanstants.renjian:
				// This service returns here with no toast and no intent, so the action silently
				// does nothing.
				return;
			case WeiboCanstants.cnfol:
			case WeiboCanstants.sohu:
			case WeiboCanstants.ifeng:
				break;
			case WeiboCanstants.wb_139:
				recontent = "|| @" + wbtoStatus.user.screenName + ":"
						+ wbtoStatus.text;
				sendcomment = true;
				break;
			case WeiboCanstants.fanfou:
				recontent = "转@" + wbtoStatus.user.screenName + " "
						+ wbtoStatus.text;
				break;
			case WeiboCanstants.hexun:
				sendcomment = true;
				break;
			default:
				toast(R.string.str_no_suppost_oper);
				return;
			}
		}

		// These five services use message type 8; the rest use type 4. Both pass the same
		// arguments.
		if (StaticInfo.wb == WeiboCanstants.twitter
				|| StaticInfo.wb == WeiboCanstants.fanfou
				|| StaticInfo.wb == WeiboCanstants.cnfol
				|| StaticInfo.wb == WeiboCanstants.digu
				|| StaticInfo.wb == WeiboCanstants.zuosha){
			sendBlog(8, wbtoStatus.user.screenName, recontent,
					cid, sendcomment, imageurl, "", inreplycontent);
		}
		else
			sendBlog(4, wbtoStatus.user.screenName, recontent, cid,
					sendcomment, imageurl, "", inreplycontent);
	}

	/**
	 * 转发、回复
	 * 
	 * @param name
	 * @param content
	 * @param imageUrl
	 */
	public void sendBlog(int type, String name, String content, String id,
			boolean needReplay, String imageUrl, String mid, String inreplycontent) {
		// Fields are concatenated raw except content and reContent, which are Base64-encoded. The
		// compose screen therefore must decode them.
		String mblogStr = "weibo://app.example/send?" + "msgType=" + type
				+ "&name=" + name;
		if (id != null && !"".equals(id)) {
			mblogStr += "&wid=" + id;
		}
		if (content != null && !"".equals(content)) {
			mblogStr += "&content="
					+ Base64.encodeToString(content.getBytes(), Base64.DEFAULT);
		} else {
			mblogStr += "&content=";
			// Normalised so the extra below carries an empty string rather than null.
			content = "";
		}
	
		// cid is added only when mid differs from id, so a status whose mid equals its id sends
		// only wid.
		if (mid != null && !"".equals(mid) && !mid.equals(id)) {
			mblogStr += "&cid=" + mid;
		}
		if (inreplycontent != null && !"".equals(inreplycontent)) {
			mblogStr += "&reContent="
					+ Base64.encodeToString(inreplycontent.getBytes(), Base64.DEFAULT);
		}
		// Always appended, so imageUrl is present even when empty.
		mblogStr += "&needBut=" + needReplay;
		mblogStr += "&imageUrl=" + imageUrl;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mblogStr));
		// Plain-text copies travel as extras alongside the encoded URI fields.
		intent.putExtra("content", content);
		intent.putExtra("reContent", inreplycontent);

		startActivity(intent);
	}

	public void showUserInfo(String accname) {
		// accname is appended without encoding, so characters that are special in a URI reach the
		// receiving screen as written.
		StringBuilder datastr = new StringBuilder("weibo://app.example/user"
				+ "?" + "strAcc=" + accname);
		Uri uri = Uri.parse(datastr.toString());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * 发微博，发私信，评论，转发，回复
	 * 
	 * @param msgType
	 * @param name
	 * @param content
	 */
	public void sendMblog(int msgType, String name, String content, String id) {
		// Delegates with an empty account, so the URI ends with an empty user_id.
		sendMblog(msgType, name, content, id, "");
	}

	public void sendMblog(int msgType, String name, String content, String id,
			String wTAccount) {
		String mblogStr = "weibo://app.example/send?" + "msgType=" + msgType
				+ "&name=" + name;
		if (id != null && !"".equals(id)) {
			mblogStr += "&wid=" + id;
		}
		if (content != null && !"".equals(content)) {
			mblogStr += "&content="
					+ Base64.encodeToString(content.getBytes(), Base64.DEFAULT);
		} else {
			mblogStr += "&content=";
		}
		// Always appended, empty or not, unlike wid.
		mblogStr += "&user_id=" + wTAccount;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mblogStr));
		intent.putExtra("content", content);
		startActivity(intent);
	}

	/**
	 * 发微博，发私信，评论，转发，回复
	 * 
	 * @param msgType
	 * @param name
	 * @param imageUrl
	 * @param content
	 */
	public void sendMblog(int msgType, String name, String content, String id,
			String imageUrl, String inreplycontent) {
		String mblogStr = "weibo://app.example/send?" + "msgType=" + msgType
				+ "&name=" + name;
		if (id != null && !"".equals(id)) {
			mblogStr += "&wid=" + id;
		}
		if (content != null && !"".equals(content)) {
			mblogStr += "&content="
					+ Base64.encodeToString(content.getBytes(), Base64.DEFAULT);
		} else {
			mblogStr += "&content=";
			content = "";
		}
		// Unlike sendBlog, this variant always writes both imageUrl and reContent keys, empty when
		// missing, and has no needBut flag.
		if (imageUrl != null && !"".equals(imageUrl)) {
			mblogStr += "&imageUrl=" + imageUrl;
		} else {
			mblogStr += "&imageUrl=";
		}
		if (inreplycontent != null && !"".equals(inreplycontent)) {
			mblogStr += "&reContent="
					+ Base64.encodeToString(inreplycontent.getBytes(), Base64.DEFAULT);
		} else {
			mblogStr += "&reContent=";
			inreplycontent = "";
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mblogStr));
		intent.putExtra("content", content);
		intent.putExtra("reContent", inreplycontent);

		startActivity(intent);
	}

	/**
	 * Shortest form: no wid, image or reply text. A null content is passed to the extra unchanged,
	 * since it is not normalised here.
	 */
	public void sendMblog(int msgType, String name, String content) {
		String mblogStr = "weibo://app.example/send?" + "msgType=" + msgType
				+ "&name=" + name;

		if (content != null && !"".equals(content)) {
			mblogStr += "&content="
					+ Base64.encodeToString(content.getBytes(), Base64.DEFAULT);
		} else {
			mblogStr += "&content=";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mblogStr));
		intent.putExtra("content", content);
		startActivity(intent);
	}

	/**
	 * Draws a number from 0 to 99999998 and left-pads it with zeros up to length. For example,
	 * 4321 with length 6 gives "004321". A length below the digit count returns the number
	 * unpadded, never cut.
	 */
	public String ranString(int length) {
		Random rm = new Random();
		int number = rm.nextInt(99999999);
		String rs = String.valueOf(number);
		if (rs.length() < length) {
			int num = length - rs.length();
			for (int i = 0; i < num; i++) {
				rs = "0" + rs;
			}
		}
		return rs;
	}

	public void bulidStaticInfo(WbtoAccount account) {
		// Copies identity and tokens from the account into the shared StaticInfo fields that every
		// request reads.
		StaticInfo.cur_aid = String.valueOf(account.id);
		StaticInfo.wbid = account.userId;
		StaticInfo.wb = account.wid;
		StaticInfo.wbname = account.username;
		StaticInfo.token = account.token;
		StaticInfo.tokenSecret = account.tokenSecret;
		// wid 5, 8 and 21 each set one of is163, isQQ and isFeng and clear the other two. wid 4
		// sets only istwitter, and only the final else clears istwitter, so any flag a branch does
		// not touch keeps its earlier value.
		if (5 == account.wid) {
			StaticInfo.is163 = true;
			StaticInfo.isFeng = false;
			StaticInfo.isQQ = false;
		} else if (8 == account.wid) {
			StaticInfo.is163 = false;
			StaticInfo.isFeng = false;
			StaticInfo.isQQ = true;
		} else if (21 == account.wid) {
			StaticInfo.is163 = false;
			StaticInfo.isFeng = true;
			StaticInfo.isQQ = false;
		} else if (4 == account.wid) {
			StaticInfo.istwitter = true;
		} else {
			StaticInfo.is163 = false;
			StaticInfo.isFeng = false;
			StaticInfo.isQQ = false;
			StaticInfo.istwitter = false;
		}
		// isConverge is only ever turned on here, never off.
		if (Utils.isConverge()) {
			StaticInfo.isConverge = true;
		}

	}

	public void setCurUser(WbtoAccount account) {
		// StaticInfo is switched before the user info is cached and paths are refreshed. Then the
		// stack is cleared and the main screen is reopened to show cached data.
		bulidStaticInfo(account);
		UserInfo curwb = Utils.writeUserInfo2Cache(((WbtoApplication) this
				.getApplication()).userInfoPath);
		Intent intent = new Intent(baseAv, WbtoMicroBlogActivity.class);
		intent.putExtra("showCacheData", true);
		application.loadfriends = false;
		application.userinfo = curwb;
		application.refreshPath();
		exit();
		startActivity(intent);
	}

	/**
	 * Hook for subclasses, run just before a non-root screen finishes on the back key.
	 */
	public void backEvent() {
	}

	// 判断按下的键是否为Back，若是则进行特殊处理。
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the first press counts; auto-repeated back events fall through to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (loading_Dialog != null) {
				loading_Dialog.dismiss();
			}
			if (!isRootActivity) {
				backEvent();
				this.finish();
			} else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.str_dialog_title)
						.setMessage(R.string.str_exit_content)
						.setPositiveButton(R.string.btn_comfir,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										exit();
									}
								})
						.setNegativeButton(R.string.btn_cannel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).show();

			}
			// The back key is consumed in both branches, so the platform never finishes the
			// activity itself.
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void closeActivity(Activity activity) {
		// Closing goes through ScreenManager rather than finish(), so its stack stays consistent.
		ScreenManager.getScreenManager().popActivity(activity);
	}

	public void toActivity(Class cls) {
		ScreenManager.getScreenManager().popAllActivityExceptOne(cls);
	}

	public void toHomeActiviy() {
		Intent intent = new Intent();
		// Broadcasts the go-home action before trimming the stack down to the tab screen.
		intent.setAction("com.wbto.tohome");
		sendBroadcast(intent);
		ScreenManager.getScreenManager().popAllActivityExceptOne(
				WBlogTabActivity.class);
	}

	public void exit() {
		// Passes null as the class to keep.
		ScreenManager.getScreenManager().popAllActivityExceptOne(null);
	}

	protected void toast(int text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	protected void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 判断当前Activity所在栈是否在堆栈顶端
	 * 
	 * @param className
	 *            当前Activity包名加类名
	 */
	protected boolean isInLauncher(String className) {
		// Assumes getRunningTasks returns at least one entry, since get(0) is not guarded.
		ActivityManager manager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		// 这里只获取一个
		List<ActivityManager.RunningTaskInfo> runTaskInfoList = manager
				.getRunningTasks(1);
		ActivityManager.RunningTaskInfo focustask = runTaskInfoList.get(0);
		String name = focustask.topActivity.getClassName();
		if (name.equals(className)) {
			return true;
		} else {
			return false;
		}

	}

	protected boolean checkResult(Result result) {
		// Returns true when the result has no retcode, a blank one, or zero. For any other retcode
		// it shows a message and returns false. A missing or non-numeric retcode throws, and the
		// catch also returns false.
		boolean flag = true;
		JSONObject retjson = new JSONObject();
		try {
			// Anything that is neither a String nor a JSONObject (a Bitmap, bytes, a map, a list,
			// a JSONArray, or no object) carries no retcode: the screen judges it itself.
			if (result.getObject() instanceof String) {
				retjson = new JSONObject(((String) result.getObject()));
			} else if (result.getObject() instanceof JSONObject) {
				retjson = (JSONObject) result.getObject();
			} else {
				return flag;
			}
			if ("".equals(retjson.getString("retcode"))
					|| 0 == retjson.getLong("retcode")) {
				return flag;
			}

			// Failed icon loads fail quietly, failed private messages show a fixed string, and
			// everything else shows the server's msg field.
			switch (result.getTaskid()) {
			case Task.TASK_GET_USER_IMAGE_ICON:
				flag = false;
				break;
			case Task.TASK_PRIVATEMSG_WEIBO:
				toast(R.string.str_send_private_msg_fail);
				flag = false;
				break;
			default:
				toast(retjson.getString("msg"));
				flag = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

    protected ArrayList<ListItem> json2WbtoDirectMsgList(JSONArray retunarray) {
		ArrayList<ListItem> retlist = new ArrayList<ListItem>();
		// Entries that fail to parse are logged and skipped, so the list can be shorter than the
		// array. This loop catches any Exception, while the status loop below catches only
		// JSONException.
		for (int i = 0; i < retunarray.length(); i++) {
			try {
				DirectMessageItem direct_msg_item = new DirectMessageItem(
						new WbtoDirectMessage(retunarray.getJSONObject(i)));
				retlist.add(direct_msg_item);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			}

		}
		return retlist;
	}

    protected ArrayList<WbtoStatus> json2WbtoStatusList(JSONArray retunarray) {
		ArrayList<WbtoStatus> retlist = new ArrayList<WbtoStatus>();
		for (int i = 0; i < retunarray.length(); i++) {
			try {
				WbtoStatus item = new WbtoStatus(retunarray.getJSONObject(i));
				retlist.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			}

		}
		return retlist;

	}

	@Override
	protected void onStop() {
		Log.e("WBTO", "onStop");
		List<ActivityManager.RunningTaskInfo> taskInfo = null;
		// A substring test on the comma-joined names, so a simple name contained in any listed
		// name is also skipped.
		if (!"RegisterAcitvity,UpdateActivity,LoginActivity,HomeActivity"
				.contains(this.getClass().getSimpleName())) {
			int top_id = 0;
			Log.e("WBTO BASE", "classname = " + this.getClass().getSimpleName());
			ActivityManager am = (ActivityManager) this
					.getSystemService(ACTIVITY_SERVICE);
			taskInfo = am.getRunningTasks(1);
			// top_id stays 0 when no task is returned, which counts as leaving the foreground.
			if (null != taskInfo && taskInfo.size() > 0)
				top_id = taskInfo.get(0).id;
			// show an ongoing notification when this task has left the foreground
			if (this.getTaskId() != top_id) {
				// A fixed id, so each new notify replaces the earlier notification instead of
				// adding another.
				int mNotificationId = R.string.app_name;
				NotificationManager mNotificationManager = (NotificationManager) this
						.getSystemService(NOTIFICATION_SERVICE);
				Intent intent = new Intent(this, WbtoMicroBlogActivity.class);
				intent.putExtra("showCacheData", true);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// A millisecond timestamp truncated to int serves as the request code, so each
				// stop yields a fresh PendingIntent.
				int requestCode = (int) System.currentTimeMillis();

				Notification notification = new Notification();
				PendingIntent contentIntent = PendingIntent.getActivity(this,
						requestCode, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.icon = R.drawable.icon_notification;
				// Ongoing and no-clear, so the user cannot swipe it away; it stays until cancelled
				// by id.
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.contentIntent = contentIntent;
				notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.str_ongoing), contentIntent);

				mNotificationManager.notify(mNotificationId, notification);
			}
		}
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Only logs the new orientation; layout handling is left to the superclass.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.e("WBTO", "Base orientation=1");
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.e("WBTO", "Base orientation=2");
		}
		super.onConfigurationChanged(newConfig);
	}
}
