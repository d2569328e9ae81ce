package cn.privadex.weibo.component;

/**
 * Callback fired when a gif parse finishes, with its result and a frame index.
 */
public interface GifAction {
	/**
	 * gif parse complete
	 * 
	 * @param parseStatus
	 *            if parse success return true else false.
	 */
	public abstract void parseOk(boolean parseStatus, int frameIndex);
}
