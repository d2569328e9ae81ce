package cn.privadex.weibo.service;

import android.content.Context;
import android.content.Intent;

import cn.privadex.weibo.ui.UpdateActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers a newer version: hands the server's version answer to the update screen.
 */
public class UpdateManager {
	private Context context;
	private JSONObject updateInfo;

	public UpdateManager(Context context, JSONObject updateInfo) {
		this.context = context;
		this.updateInfo = updateInfo;
	}

	public void checkUpdateInfo() throws JSONException {
		Intent intent = new Intent(context, UpdateActivity.class);
		intent.putExtra("version", updateInfo.getString("version"));
		intent.putExtra("msg", updateInfo.getString("msg"));
		intent.putExtra("apkSize", updateInfo.getString("apkSize"));
		intent.putExtra("apkUrl", updateInfo.getString("apkUrl"));
		context.startActivity(intent);
	}
}
