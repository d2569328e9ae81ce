/*
 * Serializable mention candidate parsed from a JSON user object, carrying a hasSel selection flag
 * that starts false, with equality and hashing both based on userId.
 */
package cn.privadex.weibo.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WbtoAt implements Serializable {
	private static final long serialVersionUID = 4242797997716098676L;
	public String userId, name,headUrl;
	public boolean ve,hasSel;
	public WbtoAt(JSONObject jsonObj) {
		// The first missing or mistyped key stops parsing and is only printed, leaving later
		// fields null or false.
		try {
			userId = jsonObj.getString("id");
			name = jsonObj.getString("screen_name");
			headUrl = jsonObj.getString("profile_image_url");
			ve = jsonObj.getBoolean("verified");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		hasSel=false;
	}

	@Override
	public boolean equals(Object obj) {
		// Expects a non-null WbtoAt whose userId is set, and compares userId only.
		WbtoAt e = (WbtoAt) obj;
		return e.userId.equals(userId);
	}

	@Override
	public int hashCode() {
		// Needs userId to be non-null, which holds only when the "id" key was parsed.
		return userId.hashCode();
	}
	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVe() {
		return ve;
	}

	public void setVe(boolean ve) {
		this.ve = ve;
	}
}
