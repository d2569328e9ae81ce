/*
 * Comment record holding creation time, id, text, source, a replied-to comment, author, parent
 * status and two flags kept as strings.
 */
package cn.privadex.weibo.entity;

import java.util.Date;

public class WbtoComment {
	 
	private Date createdAt;
	private long id;
	private String text;
	private String source;
	private WbtoComment replyComment;
	private String favorited; // 是否已收藏，true：是，false：否
	private String truncated; // 是否被截断，true：是，false：否
	private WbtoUser user; // 作者信息
	private WbtoStatus status;

}
