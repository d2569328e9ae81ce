/*
 * Lets a list release row resources: when a row view enters the scrap heap, a HolderInterface tag
 * is told to recycle, other tags are ignored.
 */
package cn.privadex.weibo.ui.listener;

import android.view.View;
import android.widget.AbsListView;

import cn.privadex.weibo.ui.adapter.HolderInterface;

/**
 * 给微博接口所实现的复用单元添加回收事件
 */
public class WbtoStatusRecyclerListener implements AbsListView.RecyclerListener {

	@Override
	public void onMovedToScrapHeap(View view) {
		if (view != null) {
			Object object = view.getTag();
			if (object != null && object instanceof HolderInterface)
				((HolderInterface) object).recycle();
		}
	}

}
