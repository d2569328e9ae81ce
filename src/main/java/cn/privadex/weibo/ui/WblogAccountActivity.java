/*
 * Lists the user's linked accounts and lets the user make one the default, delete one, or switch
 * its sync flag on or off. On every resume the list is rebuilt from the accounts stored in
 * AdapterCache. When nothing is stored, an async TASK_GET_ACCOUNT_PATH task is started and its
 * reply arrives in call. The replies handled in call carry a "paths" array whose objects each hold
 * an "accounts" array. call flattens it into pathList and an account list, stores both in
 * AdapterCache, and writes account info through Utils.writeAccount2Cache. The fetch and sync
 * replies then refill the adapter with the account from Utils.bulidAccount placed first.
 */
package cn.privadex.weibo.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.WbtoApplication;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.cache.AdapterCache;
import cn.privadex.weibo.cache.ImageCache;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.entity.WbtoPath;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.adapter.WblogAccountAdapter;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号管理
 */
public class WblogAccountActivity extends BaseActivity implements ICallBack {
    private static final String TAG = "WblogAccountActivity";

    private ListView listView;// 列表
    private WblogAccountAdapter adapter;// 适配器WblogAccountAdapter
    protected MicroBlogHeader header = null;// 头部标题
    private SharedPreferences setting;// 缓存用户标示
    private WbtoApplication application;//获取参数配置
    /**
     * Refilled from the "paths" array of each fetch, sync or delete reply and stored in
     * AdapterCache under "ADAPTER_CACHE_PATHS"; it is cleared before each refill so paths from
     * earlier replies don't pile up.
     */
    private ArrayList<WbtoPath> pathList;//所有同步路径集合


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addToScreenStack();
        setContentView(R.layout.list_page);

        application = (WbtoApplication) getApplication();
        setting = getSharedPreferences("wbto", Context.MODE_PRIVATE);

        // The adapter gets application.setVO, the same object whose defaulAccount field the
        // default action changes right before calling notifyDataSetChanged.
        adapter = new WblogAccountAdapter(this, application.setVO, true);
        pathList = new ArrayList<WbtoPath>();


        header = (MicroBlogHeader) findViewById(R.id.header);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(listItemOnClick);
        listView.setAdapter(adapter);

        // No rows are loaded here; onResume runs after onCreate and fills the list.
        initHeader();
    }

    /**
     * Uses the cached account list when there is one, otherwise starts a network fetch whose
     * result is handled in call. The current account from Utils.bulidAccount is inserted at index
     * 0 only when the list doesn't already contain it (by WbtoAccount equality), so it isn't shown
     * twice after later resumes.
     */
    private void initListView() {
        List<WbtoAccount> list = (List<WbtoAccount>) AdapterCache.getInstance().get("ADAPTER_CACHE_ACCOUNTS");
        if (list == null) {
            getPaths();
        } else {
            WbtoAccount current = Utils.bulidAccount();
            if (!list.contains(current)) {
                list.add(0, current);
            }
            adapter.addListItem(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends a task with no parameters; BaseAsyncTask reports the result to this activity's call
     * under TASK_GET_ACCOUNT_PATH.
     */
    private void getPaths() {
        Task task = new Task(Task.TASK_GET_ACCOUNT_PATH, null);
        new BaseAsyncTask(this).execute(task);
    }

    /**
     * The left button uses backOnClickListener and the right "add" button opens
     * NewAddAccountActivity; coming back from it triggers onResume, which reloads the list.
     */
    private void initHeader() {
        header.setTitleText(getString(R.string.str_account_man));
        header.setHeaderType(MicroBlogHeader.SHOWLEFTRIGHT);
        header.setLeftButtonImageBackgroundResource(R.drawable.title_back);
        header.setLeftButtonOnClickListener(backOnClickListener);
        header.setRightButtonImageBackgroundResource(R.drawable.title_button);
        header.setRightButtonText(getString(R.string.str_add));
        header.setRightButtonOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(WblogAccountActivity.this, NewAddAccountActivity.class);
                WblogAccountActivity.this.startActivity(i);
            }
        });
    }

    /**
     * The dialog's items depend on the tapped account's ison flag, but the handler reads choices
     * only by index: 0 sets the default, 1 deletes, 2 toggles sync, so both string arrays must
     * keep that order.
     */
    private AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // The row index travels as a string in the delete task's "position" parameter; call's
            // delete branch removes the row whose index it reads from result.getExt1().
            final String pos = position + "";
            final WbtoAccount account = (WbtoAccount) adapter.getItem(position);
            String[] items;
            if (account.ison) {
                items = getResources().getStringArray(R.array.account_oper1);
            } else {
                items = getResources().getStringArray(R.array.account_oper2);
            }
            new AlertDialog.Builder(WblogAccountActivity.this)
                    .setTitle(R.string.str_oper)
                    .setItems(items, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichPlace) {
                            HashMap<String, String> param = new HashMap<String, String>();
                            // Only accounts that pass Utils.canShowMsgApi can become default. The
                            // id is kept in memory on setVO and also under "defaul_account" in the
                            // "wbto" preferences, and commit writes it synchronously.
                            if (whichPlace == 0) {
                                // 设为默认帐号
                                if (Utils.canShowMsgApi(account)) {
                                    application.setVO.defaulAccount = account.id + "";
                                    SharedPreferences.Editor ed = setting.edit();
                                    ed.putString("defaul_account", account.id + "");
                                    ed.commit();
                                    adapter.notifyDataSetChanged();
                                } else {
                                    toast(R.string.str_account_no_support);
                                }

                            } else if (1 == whichPlace) {
                                // An account with id 0 is refused with a toast and no task is
                                // sent.
                                if (0 == account.id) {
                                    toast(R.string.str_converge_del_error);
                                } else {
                                    param.put("aid", account.id + "");
                                    param.put("position", pos + "");
                                    Task t = new Task(Task.TASK_DEL_ACCOUNT, param);
                                    new BaseAsyncTask(WblogAccountActivity.this).execute(t);
                                }
                            } else if (2 == whichPlace) {
                                if (0 == account.id) {
                                    toast(R.string.str_converge_ison_error);
                                } else {
                                    // Sends the opposite of the current flag: an account with ison
                                    // true sends "0" and one with ison false sends "1". call later
                                    // reads result.getExt1() to choose which toast to show.
                                    param.put("ison", account.ison ? "0" : "1");
                                    param.put("aid", account.id + "");
                                    Task t1 = new Task(Task.TASK_CHG_ISON, param);
                                    new BaseAsyncTask(WblogAccountActivity.this).execute(t1);
                                }
                            }

                        }
                    })
                    .show();
        }
    };

    /**
     * Dispatches on the task id, and each branch acts only when checkResult accepts the result.
     * Task ids with no branch here are ignored.
     */
    public void call(Result result) {

        if (result.getTaskid() == Task.TASK_GET_ACCOUNT_PATH) {
            if (checkResult(result)) {
                List<WbtoAccount> list = new ArrayList<WbtoAccount>();
                JSONObject obj = (JSONObject) result.getObject();
                try {
                    // If a JSONException is thrown, parsing stops partway. The paths and accounts
                    // read before the error are still cached and shown.
                    pathList.clear();
                    JSONArray pathArray = obj.getJSONArray("paths");
                    for (int i = 0; i < pathArray.length(); i++) {
                        JSONObject o = pathArray.getJSONObject(i);
                        int wid = o.getInt("id");
                        pathList.add(new WbtoPath(o));
                        JSONArray accountArray = o.getJSONArray("accounts");
                        for (int j = 0; j < accountArray.length(); j++) {
                            JSONObject accountObject = accountArray.getJSONObject(j);
                            list.add(new WbtoAccount(wid, accountObject));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The caches are replaced with the new lists, so initListView on the next resume
                // shows them without fetching again.
                AdapterCache.getInstance().put("ADAPTER_CACHE_ACCOUNTS", list);
                AdapterCache.getInstance().put("ADAPTER_CACHE_PATHS", pathList);
                // 写帐号信息到缓存
                try {
                    // A failure here is only logged, so the list on screen is still refreshed.
                    Utils.writeAccount2Cache(application.accountPath1, application.accountPath2);
                } catch (Exception e) {
                    Log.e("AddAccount", e.toString());
                }
                // The current account is put at index 0 only after the list has been stored in the
                // cache.
                list.add(0, Utils.bulidAccount());//添加默认帐号
                adapter.addListItem(list);
                adapter.notifyDataSetChanged();
                // When no current account id is set yet, the first entry, the account just put at
                // index 0, becomes the current user.
                if ("".equals(StaticInfo.cur_aid)) {
                    if (list.size() > 0) {
                        setCurUser(list.get(0));
                    }
                }
            }
        } else if (result.getTaskid() == Task.TASK_CHG_ISON) {
            // 设置同步,或者取消同步
            if (checkResult(result)) {
                // The reply holds the whole account set, so the old rows are dropped before the
                // new list is added.
                adapter.removeAll();
                List<WbtoAccount> list = new ArrayList<WbtoAccount>();
                JSONObject object = (JSONObject) result.getObject();
                try {
                    JSONArray pathArray = object.getJSONArray("paths");
                    pathList.clear();
                    for (int i = 0; i < pathArray.length(); i++) {
                        JSONObject o = pathArray.getJSONObject(i);
                        int wid = o.getInt("id");
                        pathList.add(new WbtoPath(o));
                        JSONArray accountArray = o.getJSONArray("accounts");
                        for (int j = 0; j < accountArray.length(); j++) {
                            JSONObject accountObject = accountArray.getJSONObject(j);
                            list.add(new WbtoAccount(wid, accountObject));//WbtoAccount中保存是否同步的标记
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // ext1 "1" means sync was switched on; any other value is treated as switched off.
                String ison = result.getExt1();
                if ("1".equals(ison)) {
                    toast("同步成功");
                } else {
                    toast("取消同步成功");
                }
                AdapterCache.getInstance().put("ADAPTER_CACHE_PATHS", pathList);
                AdapterCache.getInstance().put("ADAPTER_CACHE_ACCOUNTS", list);
                try {
                    Utils.writeAccount2Cache(application.accountPath1, application.accountPath2);
                } catch (Exception e) {
                    Log.e("AddAccount", e.toString());
                }
                list.add(0, Utils.bulidAccount());
                adapter.addListItem(list);
                adapter.notifyDataSetChanged();
            }
        } else if (result.getTaskid() == Task.TASK_DEL_ACCOUNT) {
            if (checkResult(result)) {
                toast("删除成功");
                // Only the tapped row is removed, for example "2" removes the third row; the
                // parsed lists below go to the caches and are not put back into the adapter here.
                adapter.removeItem(Integer.valueOf(result.getExt1()));
                adapter.notifyDataSetChanged();

                List<WbtoAccount> list = new ArrayList<WbtoAccount>();
                JSONObject object = (JSONObject) result.getObject();
                try {
                    JSONArray pathArray = object.getJSONArray("paths");
                    pathList.clear();
                    for (int i = 0; i < pathArray.length(); i++) {
                        JSONObject o = pathArray.getJSONObject(i);
                        int wid = o.getInt("id");
                        pathList.add(new WbtoPath(o));
                        JSONArray accountArray = o.getJSONArray("accounts");
                        for (int j = 0; j < accountArray.length(); j++) {
                            JSONObject accountObject = accountArray.getJSONObject(j);
                            list.add(new WbtoAccount(wid, accountObject));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AdapterCache.getInstance().put("ADAPTER_CACHE_PATHS", pathList);
                AdapterCache.getInstance().put("ADAPTER_CACHE_ACCOUNTS", list);
                // 写帐号信息到缓存
                try {
                    Utils.writeAccount2Cache(application.accountPath1, application.accountPath2);
                } catch (Exception e) {
                    Log.e("AddAccount", e.toString());
                }
            }
        } else if (result.getTaskid() == Task.TASK_GET_USER_IMAGE_ICON) {

            if (checkResult(result)) {
                if (result.getObject() != null) {
                    // The bitmap is cached under the ext1 key, which is also the tag of the row's
                    // ImageView. findViewWithTag returns null when that row isn't on screen, and
                    // then only the cache is updated.
                    ImageCache.getInstance(this).put(result.getExt1(), (Bitmap) result.getObject());
                    // 更新界面
                    ImageView headView = (ImageView) listView.findViewWithTag(result.getExt1());
                    if (headView != null) {
                        headView.setImageBitmap((Bitmap) result.getObject());
                    }
                }

            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the adapter first keeps rows from doubling when initListView adds the list
        // again, so changes made in other screens show up on return.
        adapter.removeAll();
        initListView();
    }


}
