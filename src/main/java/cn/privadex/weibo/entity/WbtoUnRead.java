package cn.privadex.weibo.entity;

import org.json.JSONObject;

/**
 * Unread counts: new statuses, @mentions, comments and direct messages.
 */
public class WbtoUnRead {
	private int new_status, mentions, comments, dm;

	public WbtoUnRead(JSONObject json) {
		new_status = json.optInt("new_status");
		mentions = json.optInt("mentions");
		comments = json.optInt("comments");
		dm = json.optInt("dm");
	}

	public int getNew_status() {
		return new_status;
	}

	public void setNew_status(int new_status) {
		this.new_status = new_status;
	}

	public int getMentions() {
		return mentions;
	}

	public void setMentions(int mentions) {
		this.mentions = mentions;
	}

	public int getComments() {
		return comments;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}

	public int getDm() {
		return dm;
	}

	public void setDm(int dm) {
		this.dm = dm;
	}
}
