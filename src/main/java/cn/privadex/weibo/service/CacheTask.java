package cn.privadex.weibo.service;

/**
 * One object for ObjCacheAsyncTask to write to its file path.
 */
public class CacheTask {
	public String path;
	public Object obj;

	public CacheTask(String path, Object obj) {
		this.path = path;
		this.obj = obj;
	}
}
