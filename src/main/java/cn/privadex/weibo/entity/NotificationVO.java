/*
 * Serializable value holder for one notification: a title, body text, a wbid, a wbNums string and
 * an int type code, each read and written through plain getter and setter pairs with no checks.
 */
package cn.privadex.weibo.entity;

import java.io.Serializable;

public class NotificationVO implements Serializable {
	private static final long serialVersionUID = 2307286164181344741L;
	private String title;
	 private String content;
	 private String wbid;
	 /**
	  * wbNums is held as a String rather than a number, and its setter neither parses nor
	  * validates it.
	  */
	 private String wbNums;
	 private int notificationType;//通知类型:评论 私信  @我 新微博
	 
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getWbid() {
		return wbid;
	}
	public void setWbid(String wbid) {
		this.wbid = wbid;
	}
	public int getNotificationType() {
		return notificationType;
	}
	public void setNotificationType(int notificationType) {
		this.notificationType = notificationType;
	}
	public String getWbNums() {
		return wbNums;
	}
	public void setWbNums(String wbNums) {
		this.wbNums = wbNums;
	}
	 
}
