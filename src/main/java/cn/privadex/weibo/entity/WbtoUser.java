package cn.privadex.weibo.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WbtoUser implements Serializable {
	private static final long serialVersionUID = -6899745482465716152L;
	public String id, screenName, name, location, description, profileImageUrl, aid;
	public String gender = "";
	public boolean verified;
	public int statusesCount, favouritesCount, followersCount, friendsCount;
	/**
	 * Not in the user JSON: set by the list that holds the user. following tells what the follow
	 * button does (true means follow), cursor is the list's next_cursor on its last user.
	 */
	public boolean following, showBut;
	public String cursor;

	public WbtoUser() {
	}

	public WbtoUser(JSONObject json) {
		try {
			id = json.getString("id");
			screenName = json.getString("screen_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		name = json.optString("name");
		location = json.optString("location");
		description = json.optString("description");
		gender = json.optString("gender");
		profileImageUrl = json.optString("profile_image_url");
		verified = json.optBoolean("verified");
		statusesCount = json.optInt("statuses_count");
		favouritesCount = json.optInt("favourites_count");
		followersCount = json.optInt("followers_count");
		friendsCount = json.optInt("friends_count");
		aid = json.optString("aid");
	}
}
