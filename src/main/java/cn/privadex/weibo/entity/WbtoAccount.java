/*
 * Serializable account record built either empty or from a JSON object, whose identity rests on
 * the numeric id alone.
 */
package cn.privadex.weibo.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WbtoAccount implements Serializable {
	private static final long serialVersionUID = -1934763953726172845L;
	public int wid;
	public long id;
	public String userId, username, profileImageUrl;
	public boolean ison,isoauth;
	public String token, tokenSecret;
	/**
	 * Starts the three string fields as empty rather than null, while token and tokenSecret stay
	 * null.
	 */
	public WbtoAccount() {
		profileImageUrl = "";
		username = "";
		userId = "";
	}
	public WbtoAccount(int wid,JSONObject json) {
		this.wid = wid;
		userId = "";
		username = "";
		profileImageUrl = "";
		// Keys are read in order inside one try, so the first missing or mistyped key ends
		// parsing: fields already read keep their values, the rest keep their defaults, and the
		// exception is only printed.
		try {
			id = json.getLong("id");
			userId = json.getString("user_id");
			username = json.getString("username");
			ison = 1 == json.getInt("ison") ? true : false;
			// ison needs the int 1, but isoauth needs the value to be exactly the String "1", so a
			// numeric 1 here gives false.
			isoauth = "1".equals(json.get("isoauth")) ? true : false;
			profileImageUrl = json.getString("profile_image_url");
			token = json.getString("remark1");
			tokenSecret = json.getString("remark2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Equality uses id alone, and so does hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof WbtoAccount) {
			WbtoAccount ta = (WbtoAccount) obj;
			if(ta.id == this.id){
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XOR of its high and low halves, e.g. id 0x100000002
		// gives 1 ^ 0x100000002 = 0x100000003, cast to 3.
		return (int) (id ^ (id >>> 32));
	}
}
