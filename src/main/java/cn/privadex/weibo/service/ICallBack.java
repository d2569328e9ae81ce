package cn.privadex.weibo.service;

/**
 * Implemented by an Activity to receive task results after the background work finishes.
 */
public interface ICallBack {
	/**
	 * Called with the result of a finished task.
	 * @param retObj the task result
	 */
	public void call(Result retObj);
}
