/*
 * Serializable private-message record parsed from one JSON object, with sender and recipient built
 * as WbtoUser from nested objects, and getters and setters for id, text, count, time and both
 * users.
 */
package cn.privadex.weibo.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WbtoDirectMessage implements Serializable {
	private static final long serialVersionUID = -3509927687951819313L;
	public String aid, id;
	public int pid;
	public String text;
	/**
	 * createdAt keeps the raw number from "created_at", and nothing here converts its unit.
	 */
	public long dialogsCount, createdAt;
	public WbtoUser sender, recipient;

	public WbtoDirectMessage(JSONObject json) {
		// All keys are read in one try block in order, and the first missing or mistyped key ends
		// parsing, e.g. a missing "sender" leaves both sender and recipient null while text and
		// the counts are already set.
		try {
			aid = json.getString("aid");
			id = json.getString("id");
			pid = json.getInt("pid");

			text = json.getString("text");
			dialogsCount = json.getLong("dialogs_count");
			createdAt = json.getLong("created_at");
			sender = new WbtoUser(json.getJSONObject("sender"));
			recipient = new WbtoUser(json.getJSONObject("recipient"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getDialogsCount() {
		return dialogsCount;
	}

	public void setDialogsCount(long dialogsCount) {
		this.dialogsCount = dialogsCount;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public WbtoUser getSender() {
		return sender;
	}

	public void setSender(WbtoUser sender) {
		this.sender = sender;
	}

	public WbtoUser getRecipient() {
		return recipient;
	}

	public void setRecipient(WbtoUser recipient) {
		this.recipient = recipient;
	}
}
