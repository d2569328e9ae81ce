/*
 * Carries one unit of background work: an int code for the operation, a map of string parameters,
 * and optionally an ImageItem. Activities build a Task and pass it to an async task's execute().
 * Their call() callback then compares Result.getTaskid() with these codes to choose how to handle
 * the reply.
 */
package cn.privadex.weibo.service;

import java.util.HashMap;

import bravelio.http.ImageItem;

public class Task {

	/**
	 * Plain int codes; callbacks match them with == against Result.getTaskid(), so changing a
	 * value changes which callback branch handles the reply.
	 */
	public static final int TASK_USER_REGISTER = 0;// 用户注册

	public static final int TASK_USER_LOGIN = 1;// 用户登录

	public static final int TASK_GET_USER_HOMETIMEINLINE = 2;// 获取主页面的时间线数据

	public static final int TASK_GET_USER_IMAGE_ICON = 3;// 获取用户头像

	public static final int TASK_GET_USER_HOMETIMEINLINE_MORE = 4;// 获取主页面时间线更多数据

	public static final int TASK_WB_FAV = 5;// 收藏

	public static final int TASK_GET_USER_INFO = 6;// 获取微博用户信息

	public static final int TASK_GET_USER_REALTION = 7;// 查看用户与自己的关系

	public static final int TASK_ATTENTION = 8;// 关注/取消关注

	public static final int TASK_GET_FANS = 9;// 获取听众消息

	public static final int TASK_GET_FOLLOWERS = 10;// 获取收听消息

	public static final int TASK_GET_FANS_MORE = 11;// 获取听众消息更多

	public static final int TASK_GET_FOLLOWERS_MORE = 12;// 获取收听消息更多

	public static final int TASK_GET_USER_WEIBO = 13;// 获取该用户的微博消息

	public static final int TASK_GET_USER_WEIBO_MORE = 14;// 获取用户更多微博消息

	public static final int TASK_GET_ATME_WEIBO = 15;// 获取@我的微博消息

	public static final int TASK_GET_ATME_WEIBO_MORE = 16;// 获取更多@我的微博消息

	public static final int TASK_GET_COMMENT_WEIBO = 17;// 获取评论我的微博消息

	public static final int TASK_GET_COMMENT_WEIBO_MORE = 18;// 获取更多评论我的微博消息

	public static final int TASK_GET_PRIVATE_WEIBO = 19;// 获取私信

	public static final int TASK_GET_PRIVATE_WEIBO_MORE = 20;// 获取更多私信

	public static final int TASK_GET_COMMENT_WEIBO_BY_ID = 21;// 获取评论我的微博消息

	public static final int TASK_GET_COMMENT_WEIBO_BY_ID_MORE = 22;//获取更多评论我的微博消息

	public static final int TASK_GET_FAV_WEIBO = 23;// 获取我的收藏

	public static final int TASK_GET_FAV_WEIBO_MORE = 24;// 获取更多我的收藏

	public static final int TASK_DEL_WEIBO = 25;// 删除微博
	
	public static final int TASK_SEARCH_WEIBO=26;//搜索微博
	
	public static final int TASK_SEARCH_WEIBO_MORE=27;//搜索微博更多
	
	public static final int TASK_HAS_NEW_WEIBO =28;//是否有新微博
	
	public static final int TASK_REPOST_WEIBO =29;//转发微博

	public static final int TASK_PRIVATEMSG_WEIBO = 30;// 发私信

	public static final int TASK_COMMENT_WEIBO = 31;// 评论

	public static final int TASK_GET_PUBLIC_TIMELINE_WEIBO = 32;// 广场

	public static final int TASK_GET_ACCOUNT_PATH = 33; //获取微博账号
	
	public static final int TASK_CHG_ISON = 34; //修改是否启用账号
	
	public static final int TASK_DEL_ACCOUNT = 35; //删除微博账号
	
	public static final int TASK_ADD_ACCOUNT = 36; //添加微博账号
	
	public static final int TASK_NEW_WEIBO_TEXT = 37;//发布纯文字微博
	
	public static final int TASK_NEW_WEIBO_PIC = 38;//发布微博带图片
	
	public static final int TASK_UPDATE_LAST_REMAIN = 39;//更新剩余次数
	
	public static final int TASK_GET_LOCATION = 40;//获取地理位置
	
	public static final int TASK_GET_ONE_WEIBO = 41;//获取单条微博
	
	public static final int TASK_REPLY_WEIBO = 41;//回复单条或多条微博
	
	public static final int TASK_SEARCH_USER =42;//获取用户搜索
	
	public static final int TASK_SEARCH_USER_MORE =43;//获取更多用户搜索
	
	public static final int TASK_GET_DIALOGS = 44;// 获取所有会话
	
	public static final int TASK_GET_DIALOGS_MORE = 45;// 获取更多会话

	public static final int TASK_GET_DIALOGS_DETAIL = 46;// 获取会话细节
	
	public static final int TASK_GET_DIALOGS_DETAIL_MORE = 47;// 获取会话细节更多
	
	public static final int TASK_DEL_DIRECT_MSG = 48;// 删除私信会话
	
	public static final int TASK_NEW_WEIBO_TEXT2 = 49;//发布纯文字微博
	
	public static final int TASK_UPDATE_APK = 50;//版本更新
	
	public static final int TASK_GET_VERSIONCODE =51;
	
	public static final int TASK_DESTROY_DIALOG = 52;//关闭dialog
	
	public static final int TASK_LOADING_FACE = 53;//获取表情

	public static final int TASK_GET_ALL_FANS = 54;//获取全部听众
	
	public static final int TASK_GET_IMAGE_DATA = 55;//获取图片
	
	/**
	 * Operation code, taken from the TASK_ constants; it can still be changed later through
	 * setTaskID.
	 */
	private int taskID;

	/**
	 * Request parameters as string pairs, e.g. pid, username, password and ison for
	 * TASK_ADD_ACCOUNT; the map is stored as passed, not copied, so later changes by the caller
	 * show through.
	 */
	private HashMap<String, String> taskParam;
	
	/**
	 * Stays null unless the three-argument constructor or setImageItem supplies one.
	 */
	private ImageItem imageItem;
	
	/**
	 * For tasks without an image; imageItem keeps its default null.
	 */
	public Task(int taskID, HashMap<String, String> taskParam){
		this.taskID = taskID;
		this.taskParam = taskParam;
	}
	
	/**
	 * Same as the two-argument form, plus an image to send with the task.
	 */
	public Task(int taskID, HashMap<String, String> taskParam,ImageItem imageItem){
		this.taskID = taskID;
		this.taskParam = taskParam;
		this.imageItem=imageItem;
	}
    
	public ImageItem getImageItem() {
		return imageItem;
	}
	
	public void setImageItem(ImageItem imageItem) {
		this.imageItem = imageItem;
	}

	public int getTaskID() {
		return taskID;
	}

	public void setTaskID(int taskID) {
		this.taskID = taskID;
	}

	/**
	 * Returns the live map, so edits by the receiver change this task's parameters.
	 */
	public HashMap<String, String> getTaskParam() {
		return taskParam;
	}

	public void setTaskParam(HashMap<String, String> taskParam) {
		this.taskParam = taskParam;
	}

}
