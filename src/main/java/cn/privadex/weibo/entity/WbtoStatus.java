package cn.privadex.weibo.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.privadex.weibo.util.DateUtil;
import cn.privadex.weibo.util.StringUtils;

/**
 * One status, or one comment row; a comment's commented status is its restatus.
 */
public class WbtoStatus implements Serializable {
	private static final long serialVersionUID = -236273618118916713L;
	public String id, mid, cursorId, text, source, aid;
	public String thumbnailPic = "", bmiddlePic = "", originalPic = "";
	public long creat_at;
	public int repostsCount, commentsCount, pid;
	public boolean favorited;
	public WbtoUser user = new WbtoUser();
	public WbtoStatus restatus;
	/**
	 * Not in the status JSON: the list's next_cursor, set on the last status of a page.
	 */
	public String offset;

	public WbtoStatus(JSONObject json) {
		try {
			id = json.getString("id");
			user = new WbtoUser(json.getJSONObject("user"));
			text = json.getString("text");
			// created_at arrives as epoch seconds, or as a raw Sina date text.
			String createdAt = json.getString("created_at");
			creat_at = createdAt.matches("\\d+") ? Long.parseLong(createdAt) : DateUtil.paser(createdAt);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mid = json.optString("mid");
		cursorId = json.optString("cursor_id", id);
		// An object source is kept as its JSON text, the form readers parse.
		source = json.optString("source");
		thumbnailPic = optPic(json, "thumbnail_pic");
		bmiddlePic = optPic(json, "bmiddle_pic");
		originalPic = optPic(json, "original_pic");
		repostsCount = json.optInt("reposts_count");
		commentsCount = json.optInt("comments_count");
		favorited = json.optBoolean("favorited");
		pid = json.optInt("pid");
		aid = json.optString("aid");
		JSONObject re = json.optJSONObject("retweeted_status");
		if (re == null) {
			re = json.optJSONObject("status");
		}
		if (re != null) {
			restatus = new WbtoStatus(re);
		}
	}

	private static String optPic(JSONObject json, String name) {
		String pic = json.optString(name);
		return StringUtils.isEmpty(pic) ? "" : pic;
	}

	public WbtoUser getUser() {
		return user;
	}

	public String getText() {
		return text;
	}
}
