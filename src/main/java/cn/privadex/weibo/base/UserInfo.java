package cn.privadex.weibo.base;

import java.io.Serializable;

/**
 * The session state of StaticInfo as stored in the user-info file.
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = -1119123252742954339L;
	public String username, password;
	public String cur_aid = "";
	public int wb = 0;
	public String wbname = "";
	public String wbid = "";
	public int pagesize = 20;
	public int readMode = 1;
	public boolean isQQ, is163, isFeng, istwitter;
	public long sleepTime = 360000L;
	public float wordSize = 16.0F;
	public boolean needNotice = true;
	public String token = "";
	public String tokenSecret = "";

	public void setUsername(String username) {
		this.username = username;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
