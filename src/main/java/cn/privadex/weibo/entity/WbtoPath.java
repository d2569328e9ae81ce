/*
 * Serializable path entry parsed from a JSON object with id, name, url, status, oauth, api and
 * basic, and sortable by id.
 */
package cn.privadex.weibo.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WbtoPath implements Serializable, Comparable<WbtoPath> {
	public int id;
	public String name, status, url;
	public String oauth, api, basic;

	public WbtoPath(JSONObject jsonObj) {
		// The first missing or mistyped key stops parsing and is only printed, so the fields after
		// it stay null or 0.
		try {
			id = jsonObj.getInt("id");
			name = jsonObj.getString("name");
			url = jsonObj.getString("url");
			status = jsonObj.getString("status");

			oauth = jsonObj.getString("oauth");
			api = jsonObj.getString("api");
			basic = jsonObj.getString("basic");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Orders by ascending id; equal ids compare as 0.
	 */
	@Override
	public int compareTo(WbtoPath another) {
		// Compares explicitly rather than subtracting, so ids near the int limits cannot overflow
		// into a wrong sign.
		return this.id > another.id ? 1 : (this.id < another.id ? -1 : 0);
	}
}
