/*
 * One-method contract, recycle(), for view holder classes.
 */
package cn.privadex.weibo.ui.adapter;

public interface HolderInterface {
    public void recycle();
}
