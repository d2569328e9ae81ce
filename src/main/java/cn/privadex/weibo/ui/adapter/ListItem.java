/*
 * Contract for one list row: ids, creation time, layout id, backing data, and binding into a new
 * or reused view.
 */
package cn.privadex.weibo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public interface ListItem {
    public String getId();

    public String cursorId();

    public String creatAt();

    public int getLayoutId();

    public Object getItemData();

    public View getViewForListElement(LayoutInflater inflater, Context context, View cv);
}
