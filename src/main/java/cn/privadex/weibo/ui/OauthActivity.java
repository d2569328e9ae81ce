/*
 * Runs an OAuth web flow in a WebView that starts at the "url" extra and reads the result the
 * server puts in the page URL. The WebView callbacks post codes to a handler: 0 shows the spinner
 * dialog, 1 hides it, 2 reports success and requests the account path list, and 3 reports failure.
 * When that request returns, call parses the paths and their accounts into AdapterCache, writes
 * them to the cache files, and closes with RESULT_OK. The handler is created before loadurl runs
 * because the loader thread and the WebView callbacks post to it.
 */
package cn.privadex.weibo.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.privadex.weibo.R;
import cn.privadex.weibo.WbtoApplication;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.cache.AdapterCache;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.entity.WbtoPath;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过OAuth授权添加微博帐号的页面
 * 
 */
public class OauthActivity extends BaseActivity implements ICallBack {

	private String TAG = "OauthActivity";
	protected MicroBlogHeader header = null;
	private WebView wv;
	private String oauthUrl = null;
	private Handler handler; // 该handler用于处理加载进度和授权结果
	private ProgressDialog pd;
	private WbtoApplication application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.microblog_oauth);
		addToScreenStack();
		application = (WbtoApplication)getApplication();
		
		//初始化标题栏信息
		header = (MicroBlogHeader) findViewById(R.id.header);
		header.setHeaderType(MicroBlogHeader.ONLYSHOWLEFT);
		header.setTitleText(this.getString(R.string.str_add_wb_account_oauth));
    	header.setLeftButtonImageBackgroundResource(R.drawable.title_back);
    	header.setLeftButtonOnClickListener(backOnClickListener);
		// This must run before the handler handles any message, because it creates pd, which codes
		// 0 and 1 use.
		this.initWebView();
		this.initLoadUrl();
		// 初始化handler
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages are acted on only while the main thread is not interrupted;
				// super.handleMessage runs in either case.
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						if (!pd.isShowing()) {
							pd.show();
						}
						break;
					case 1:
						pd.hide();
						break;
					case 2:
						toast("添加帐号成功,重新获取微博通绑定帐号列表");
						getPaths();
						break;
					case 3:
						toast("添加帐号失败");
						break;
					default:
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
		this.loadurl(wv, this.oauthUrl);
	}

	private void initLoadUrl() {
		Bundle bundle = this.getIntent().getExtras();
		// Expects the starting intent to carry a "url" string extra.
		oauthUrl = bundle.getString("url");
	}

	//初始化webview
	private void initWebView() {
		wv = (WebView) findViewById(R.id.wv);

		WebSettings wvs = wv.getSettings();
		wvs.setJavaScriptEnabled(true);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String result;
				// A URL containing "&m=callback" shows the spinner and loads in this view. This
				// test runs first, so such a URL is never read as a result, even when it also
				// contains "?m=".
				if(url.indexOf("&m=callback")>0){
					handler.sendEmptyMessage(0);
					view.loadUrl(url);
				} else {
					// Otherwise a "?m=" after the first character marks a result: the text after
					// it, such as "ok" in "...?m=ok", gives code 2, and anything else, such as
					// "denied", gives 3. Returning true keeps that page from loading.
					if(url.indexOf("?m=")>0){
						result = url.substring(url.indexOf("?m=")+3, url.length());
						if("ok".equals(result)){
							handler.sendEmptyMessage(2);
						} else {
							handler.sendEmptyMessage(3);
						}
						return true;
					} else {
						view.loadUrl(url);
					}
				}
				
				return false;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				String result;
				// Applies the same result parsing to loads that do not pass through
				// shouldOverrideUrlLoading, such as those started by loadUrl.
				if(url.indexOf("?m=")>0){
					result = url.substring(url.indexOf("?m=")+3, url.length());
					if("ok".equals(result)){
						handler.sendEmptyMessage(2);
					} else {
						handler.sendEmptyMessage(3);
					}
				}
			}
		});

		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Full progress hides the spinner through code 1.
				if (newProgress == 100) {
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("数据加载中，请稍候.....");
	}
	
	/**
	 * 帐号添加成功后,重新拉取微博帐号列表
	 */
	private void getPaths() {
		Task task = new Task(
				Task.TASK_GET_ACCOUNT_PATH,
				null);
		// The reply comes back through call with this task id.
		new BaseAsyncTask(this).execute(task);
	}
	
	/**
	 *  在新线程中让webview加载网页
	 * @param view
	 * @param url
	 */
	public void loadurl(final WebView view, final String url) {
		// The thread only posts messages: message 0 shows the spinner, and the load itself runs on
		// the main thread through handler.post.
		new Thread() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
				// WebView calls belong on the UI thread (enforced from API 18)
				handler.post(new Runnable() {
					public void run() {
						view.loadUrl(url);
					}
				});
			}
		}.start();
	}
	
	@Override
	public void destroy() {
		// Dismisses the dialog so it does not outlive the window.
		pd.dismiss();
	}

	private void initHeader() {
		header = (MicroBlogHeader) findViewById(R.id.header);
		header.setHeaderType(MicroBlogHeader.SHOWNONE);
		header.setTitleText(this.getString(R.string.str_add_wb_account));
	}

	@Override
	public void call(Result result) {
		if (result.getTaskid() == Task.TASK_GET_ACCOUNT_PATH) {
			if (this.checkResult(result)) {
				List<WbtoAccount> list = new ArrayList<WbtoAccount>();
				List<WbtoPath> pathList = new ArrayList<WbtoPath>();
				JSONObject obj = (JSONObject) result.getObject();
				// A JSONException stops parsing at the bad entry; the paths and accounts read
				// before it are still cached below.
				try {
					pathList.clear();
					JSONArray pathArray = obj.getJSONArray("paths");
					for (int i = 0; i < pathArray.length(); i++) {
						JSONObject path = pathArray.getJSONObject(i);
						int wid = path.getInt("id");
						// Each account records the id of the path it was listed under.
						pathList.add(new WbtoPath(path));
						JSONArray accountArray = path.getJSONArray("accounts");
						for (int j = 0; j < accountArray.length(); j++) {
							JSONObject json = accountArray.getJSONObject(j);
							list.add(new WbtoAccount(wid, json));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AdapterCache.getInstance().put("ADAPTER_CACHE_PATHS", pathList);
				AdapterCache.getInstance().put("ADAPTER_CACHE_ACCOUNTS", list);
				//将加载完成后的帐号信息写入缓存文件
				try {
					// A failed file write is only logged; the screen still returns RESULT_OK and
					// closes.
					Utils.writeAccount2Cache(application.accountPath1, application.accountPath2);
				} catch(Exception e) {
					Log.e("Oauth addAccount", "write data to file error:" + e.toString());
				}
				
				this.setResult(RESULT_OK);
				closeActivity(this);
			}

		}
	}
}
