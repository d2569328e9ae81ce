/*
 * Fetches the emotion list for TASK_LOADING_FACE and returns it in a Result, with the same
 * progress dialog and ICallBack hand-off as BaseAsyncTask. The converted list is serialized to a
 * file in the app's data directory on the first fetch and read back on later runs.
 */
package cn.privadex.weibo.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import cn.privadex.weibo.R;
import cn.privadex.weibo.entity.WbtoFace;
import cn.privadex.weibo.util.APN;
import cn.privadex.weibo.util.APNType;
import cn.privadex.weibo.util.BufferUtil;
import cn.privadex.weibo.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import bravelio.Weibo;
import org.json.JSONArray;

/**
 * Loads the emotion list in the background, from a local cache file if
 * present or from the server otherwise, while showing a progress dialog.
 */
public class ImageAsyncTask extends AsyncTask<Task, Void, Result> {
	public static final String TAG = "ImageAsyncTask";
	private ProgressDialog loading_Dialog;
	private Context context;

	public ImageAsyncTask(final Context context) {
		this.context = context;
	}

	/**
	 * Only TASK_LOADING_FACE is handled; any other task ID sets the task ID and leaves the object
	 * unset.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Result doInBackground(Task... tasks) {
		Result retObj = new Result();
		for (int i = 0; i < tasks.length; i++) {
			Task task = tasks[i];
			retObj.setTaskid(task.getTaskID());
			task.getTaskParam();
			switch (task.getTaskID()) {
			case Task.TASK_LOADING_FACE:// 获取微网表情
				try {
					// The parent of the cache directory is the app's private data directory, so
					// the file is WBTO/emotion/emotion.wb there.
					String internalPath = context.getApplicationContext().getCacheDir().getParent();
					String emotionPath = internalPath + "/WBTO/emotion";
					File imagefile = new File(emotionPath);
					// The directory must exist before the file inside it can be created.
					if (!imagefile.exists()) {
						imagefile.mkdirs();
					}
					emotionPath += "/emotion.wb";
					imagefile = new File(emotionPath);

					ArrayList<WbtoFace> retList = new ArrayList<WbtoFace>();
					JSONArray jsonAry = null;
					// Once the cache file holds the list, it is read instead of querying the
					// server.
					if (imagefile.length() > 0) {
						// A file holding another type fails the cast; that exception is caught
						// below and the object is left unset.
						retList =  (ArrayList<WbtoFace>) BufferUtil.read(emotionPath);
					} else {
						// The empty file is created before the download, so if the fetch or
						// conversion fails it keeps length 0 and the next run queries the server
						// again.
						imagefile.createNewFile();
						Weibo wb = new Weibo(StaticInfo.username, StaticInfo.password);
						needProxy(wb);
						jsonAry = wb.getFace();
						retList = Utils.json2WbtoFaceList(jsonAry);
						BufferUtil.write(emotionPath, retList);
					}
					// Every catch below only prints the stack trace, so on any failure the object
					// is never set.
					retObj.setObject(retList);
				}catch (ClassCastException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return retObj;
	}

	/**
	 * Same WAP proxy rule as in BaseAsyncTask, applied before getFace runs.
	 */
	private void needProxy(Weibo bo) throws Exception {
		APNType apnType = APN.getApnType(context);
		if (apnType.isWap()) {
			bo.setHttpProxy(apnType.getProxy(), apnType.getPort());
		}
	}

	protected void onPreExecute() {
		if (loading_Dialog == null) {
			loading_Dialog = ProgressDialog.show(context, context.getString(R.string.str_dialog_title),
					context.getString(R.string.str_dialog_loading_image), true, true);
		} else {
			loading_Dialog.show();
		}
	}

	/**
	 * The list is passed to an ICallBack context before the dialog is dismissed.
	 */
	protected void onPostExecute(Result obj) {
		if (context instanceof ICallBack) {
			((ICallBack) context).call(obj);
		}
		if (loading_Dialog != null) {
			loading_Dialog.dismiss();
		}
	}

}
