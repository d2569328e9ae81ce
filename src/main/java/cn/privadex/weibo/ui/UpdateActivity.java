/*
 * Shows an update prompt built from the intent's version, msg and apkSize extras. Choosing 更新
 * downloads apkUrl with HttpClient on a worker thread to wbto.apk under WBTO/download, on external
 * storage when it is mounted and under the app's data directory otherwise. When the download
 * finishes, the main thread opens the package installer and closes the screen; if it fails, it
 * shows a toast and closes. pBar stays null until the user chooses to update, which tells the
 * dismiss listener whether to close.
 */
package cn.privadex.weibo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateActivity extends BaseActivity {
	private Dialog dialog;
	public ProgressDialog pBar;
	/**
	 * The handler is created with the activity on the main thread, and down and downFail post to
	 * it from the worker.
	 */
	private Handler handler = new Handler();
	/**
	 * The worker sets this before posting down, and update reads it to find the apk.
	 */
	private String apkStr = "";

	private DialogInterface.OnDismissListener dialogOnDismiss = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			// After 更新 the download runs on, and its end closes the screen.
			if (pBar == null) {
				closeActivity(UpdateActivity.this);
			}

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToScreenStack();
		
		LayoutInflater li = LayoutInflater.from(this);
		View updateView = li.inflate(R.layout.updateinfo, null);
		TextView updateTxt = (TextView) updateView.findViewById(R.id.tv_update);

		Bundle bundle = getIntent().getExtras();

		// apkSize is shown as given, with "M" added after it.
		updateTxt.setText("发现新版本"+bundle.getString("version")+"，是否更新？\n"
				+ bundle.getString("msg") + "\n\n 升级文件大小："
				+ bundle.getString("apkSize") + "M");

		dialog = new AlertDialog.Builder(this).setTitle("更新")
				.setView(updateView)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// AlertDialog runs this click handler before dismissing itself, so pBar is
						// already set when the dismiss listener checks it.
						pBar = new ProgressDialog(UpdateActivity.this);
						pBar.setTitle("正在下载");
						pBar.setMessage("请稍候...");
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						downFile(getIntent().getExtras().getString("apkUrl"));
					}
				})

				.setNegativeButton("下次再说",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								closeActivity(UpdateActivity.this);
							}
						}).create();

		dialog.setOnDismissListener(dialogOnDismiss);

		dialog.show();

	}

	@Override
	public void backEvent() {
		// Back only dismisses the prompt. If no download has begun, the dismiss listener then
		// closes the screen.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}

	}

	void downFile(final String url) {
		pBar.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {

						String state = Environment.getExternalStorageState();
						if (state.equals(Environment.MEDIA_MOUNTED)) {
							apkStr = Environment.getExternalStorageDirectory()
									+ "/WBTO/download";
						} else {
							// The parent of the cache directory is the app's private data
							// directory.
							apkStr = getApplicationContext().getCacheDir()
									.getParent() + "/WBTO/download";
						}
						// 下载目录可能尚未创建
						new File(apkStr).mkdirs();
						File file = new File(apkStr, "wbto.apk");

						// An existing file is kept by createNewFile, but FileOutputStream then
						// truncates it, so each download overwrites the previous apk.
						file.createNewFile();
						fileOutputStream = new FileOutputStream(file);

						byte[] buf = new byte[1024];
						int ch = -1;
						// The body is copied in 1024-byte chunks until read returns -1 at the end
						// of the stream.
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
						}

					}
					fileOutputStream.flush();
					fileOutputStream.close();
					// Success is reported to the main thread through down, which starts the
					// installer.
					down();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					downFail();
				} catch (IOException e) {
					e.printStackTrace();
					downFail();
				}

			}
		}.start();
	}

	void down() {
		handler.post(new Runnable() {
			public void run() {
				// The spinner is closed before the installer is started.
				pBar.cancel();
				update();
			}
		});
	}

	void downFail() {
		handler.post(new Runnable() {
			public void run() {
				pBar.cancel();
				toast("下载失败");
				closeActivity(UpdateActivity.this);
			}
		});
	}

	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// This is the same directory and file name that the download thread wrote.
		intent.setDataAndType(Uri.fromFile(new File(apkStr + "/wbto.apk")),
				"application/vnd.android.package-archive");
		startActivity(intent);
		if (null != pBar && pBar.isShowing()) {
			pBar.dismiss();
		}
		closeActivity(this);
	}

}
