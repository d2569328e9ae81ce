/*
 * Backs paginated lists of ListItem rows, with an optional trailing footer (PaginationListItem)
 * that carries a loading state. When the footer is enabled and the list is non-empty, the count is
 * one more than the list size and the last position maps to the footer. The state set through
 * update is cached and reapplied to the footer on each getView. Regular rows build their own views
 * through getViewForListElement, using the recycled view. New pages are appended with
 * de-duplication, or prepended through addTopElemnt.
 */
package cn.privadex.weibo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.privadex.weibo.R;
import cn.privadex.weibo.component.PaginationListItem;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import bravelio.util.WeiboCanstants;

public class WbtoListAdapter extends BaseAdapter {

	/**
	 * None of the methods here call notifyDataSetChanged, so callers do so after changing this
	 * list.
	 */
	public ArrayList<ListItem> resultList; 
	private LayoutInflater layoutInflater;
	private Context context;
	private PaginationListItem pageItem;
	
	private int paginationItemState = PaginationListItem.READY;
	
	private boolean needPaginationItem = true;
	
	public WbtoListAdapter(Context theContext) {
		
		this.context = theContext;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resultList = new ArrayList<ListItem>();
		// One footer view is inflated per adapter and returned for every footer position.
		pageItem = (PaginationListItem) layoutInflater.inflate(R.layout.pagination_list_item,null);
	}
	
	public WbtoListAdapter(Context theContext , boolean newNeedPaginationItem) {
		
		this.context = theContext;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resultList = new ArrayList<ListItem>();
		pageItem = (PaginationListItem) layoutInflater.inflate(R.layout.pagination_list_item,null);
		this.needPaginationItem = newNeedPaginationItem;
	}
	
	public int getState(){
		return this.paginationItemState;
	}
	public int getCount() {
		int result = resultList.size();
		// An empty list reports zero rows, so the footer never shows on its own.
		if(result == 0) {
			return 0;
		}		
		// For example, 20 items with the footer give 21 positions, and position 20 is the footer.
		return needPaginationItem == true?result + 1:result;
	}

	public Object getItem(int index) {
		int count = getCount() - 1;
		if(needPaginationItem == true && count == index) {
			return pageItem;
		} else {
			return resultList.get(index);
		}
	}

	public long getItemId(int index) {
		return index;
	}
	
	public View getView(int position, View inView, ViewGroup parent) {
		View view;
		
		if(needPaginationItem == true && (position == getCount() - 1)) {
			this.pageItem.setState(this.paginationItemState);
			view = this.pageItem;
		} else {
			ListItem item = resultList.get(position);
			// inView may be the footer view; WblogListItem handles this by inflating a fresh row.
			view = item.getViewForListElement(this.layoutInflater, this.context, inView);			
		}				
		return view;
	}
	
	/**
	 * 
	 * @param state
	 */
	public void update(int state) {
		// Without a footer the state is not stored, so getState keeps returning READY.
		if(needPaginationItem == true) {
			pageItem.setState(state);
			this.paginationItemState = state;
		}
	}	
	
	public void addList(ArrayList<ListItem> addList){
		ListItem item;		
		ListItem firstItem;
		// 这两个平台返回的第一条与已有列表重复，丢弃
		if((StaticInfo.wb == WeiboCanstants.sina || StaticInfo.wb == WeiboCanstants.twitter) && resultList.size() > 0){
			if(addList.size() > 0){
				firstItem = addList.get(0);
				// This removes from the caller's own list.
				addList.remove(0);
			}
		}
		
		
		for (Iterator iterator = addList.iterator(); iterator.hasNext();) {
			item = (ListItem) iterator.next();
			// contains relies on equals; for WblogListItem, which does not override it, only the
			// same instance counts as a duplicate.
			if(!resultList.contains(item))
				this.addElement(item);
		}
   }
	
	public void addElement(ListItem item) {
		resultList.add(item);
	}
	
	public void addTopElemnt(ArrayList<ListItem> newList) {
		// The caller's list becomes the backing list with the old rows after it, so later changes
		// to newList show in the adapter.
		newList.addAll(resultList);
		resultList = newList;
	}
	
	public void removeAll(){
		while(resultList.size()>0){
			resultList.remove(0);
		}
	}
	
	public void removeItem(int id){
		// The argument is a list position, not a status id.
		resultList.remove(id);
	}
	
	/**
	 * 
	 * @param wbid
	 */
	public void removeItemByWbid(String wbid){
		// An empty id is ignored, and only the first matching row is removed.
		if(!StringUtils.isEmpty(wbid)){
			for(int i=0;i<resultList.size();i++){
				ListItem item = resultList.get(i);
				if(wbid.equals(item.getId())){
					resultList.remove(i);
					break;
				}
			}
		}
	}
}
