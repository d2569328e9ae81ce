/*
 * Lists the cached accounts whose matching cached path has api "1", with the entry from
 * Utils.bulidAccount placed first. Tapping the current account closes the screen; tapping any
 * other account passes it to setCurUser.
 */
package cn.privadex.weibo.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.cache.AdapterCache;
import cn.privadex.weibo.component.NoScrollListView;
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.entity.WbtoPath;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.ui.adapter.WbUserAdapter;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class SwitchUserAcitvity extends BaseActivity {
	private NoScrollListView listView;
	private WbUserAdapter adapter;

	private AdapterView.OnItemClickListener switchUser = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			WbtoAccount account = (WbtoAccount) adapter.getItem(position);
			// The numeric id is compared as a string because StaticInfo.cur_aid holds it as text.
			if (String.valueOf(account.id).equals(StaticInfo.cur_aid)) {
				closeActivity(SwitchUserAcitvity.this);

			} else {
				setCurUser(account);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToScreenStack();
		setContentView(R.layout.switch_user_list);
		initAdapter();
		listView = (NoScrollListView) findViewById(R.id.user_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(switchUser);

	}

	private void initAdapter() {
		ArrayList<WbtoAccount> showList = (ArrayList<WbtoAccount>) AdapterCache
				.getInstance().get("ADAPTER_CACHE_ACCOUNTS");
		// With no cached accounts the list is empty, so only the added entry is shown.
		if (showList == null)
			showList = new ArrayList<WbtoAccount>();
		ArrayList<WbtoAccount> setList = new ArrayList<WbtoAccount>();
		for (Iterator iterator = showList.iterator(); iterator.hasNext();) {
			WbtoAccount account = (WbtoAccount) iterator.next();
			if (canAddToList(account)) {
				setList.add(account);
			}
		}

		// 加入增加账号节点
		setList.add(0, Utils.bulidAccount());
		adapter = new WbUserAdapter(SwitchUserAcitvity.this, setList);

	}

	private boolean canAddToList(WbtoAccount account) {
		if (account != null) {
			ArrayList<WbtoPath> pathList = (ArrayList<WbtoPath>) AdapterCache
					.getInstance().get("ADAPTER_CACHE_PATHS");
			for (Iterator iterator = pathList.iterator(); iterator.hasNext();) {
				WbtoPath wbtoPath = (WbtoPath) iterator.next();
				// The first path whose id equals the account's wid decides. A null account, or one
				// with no matching path, is left out.
				if (wbtoPath.id == account.wid) {
					if ("1".equals(wbtoPath.api))
						return true;
					else
						return false;
				}
			}
		}

		return false;

	}

}
