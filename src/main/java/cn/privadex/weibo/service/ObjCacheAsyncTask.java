/*
 * Writes each CacheTask's object to its path with BufferUtil off the UI thread; an IOException on
 * one task is printed and the remaining tasks still run.
 */
package cn.privadex.weibo.service;

import android.os.AsyncTask;

import cn.privadex.weibo.util.BufferUtil;

import java.io.IOException;

public class ObjCacheAsyncTask extends AsyncTask<CacheTask, Void, Void> {
	
	
	protected Void doInBackground(CacheTask... params) {
		for (int i = 0; i < params.length; i++) {
			CacheTask task = params[i];
			try {
				BufferUtil.write(task.path, task.obj);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
