/*
 * Shows the settings screen from R.xml.preference and copies each changed font size, sleep time
 * and notice switch into StaticInfo and into the "wbto" preference file through one shared editor.
 * It also clears the image cache and edits notification options in dialogs. The change listener is
 * registered in onCreate and removed in onDestroy. To clear the cache, a click builds a progress
 * dialog, delAllFile deletes files on a worker thread, and the handler updates that dialog on the
 * main thread. The notice dialogs write each checkbox to application.setVO and the "wbto" file as
 * soon as it is toggled.
 */
package cn.privadex.weibo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.privadex.weibo.R;
import cn.privadex.weibo.WbtoApplication;
import cn.privadex.weibo.entity.SetingVO;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.util.StringUtils;
import cn.privadex.weibo.util.Utils;

import java.io.File;

public class SettingActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * This field, progressTextView and waitDialog are rebuilt on each cache-clear click and then
	 * read by the handler while files are deleted.
	 */
	private ProgressBar mProgress;

	// 进行中的进度
	private int progress = 0;
	/**
	 * This is the message code sent by the delete thread for each removed file.
	 */
	private static final int CLEAR_CACHE_IMAGE = 1;
	private SharedPreferences sharedPreferences;
	private TextView progressTextView;
	private AlertDialog waitDialog;
	private Handler handler;
	/**
	 * This is a separate file from the default preferences the screen edits; its values are
	 * mirrored here under the same keys.
	 */
	private SharedPreferences setting;
	/**
	 * One editor is shared by all listeners, and every write path ends in commit().
	 */
	private SharedPreferences.Editor editor;

	private WbtoApplication application;

	// 删除过程是否要被中断
	private boolean interceptFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (WbtoApplication) this.getApplication();
		// The notice dialogs read their initial checkbox states from setVO, so it must be loaded
		// before they open.
		if (application.setVO == null) {
			application.loadSeting();
		}
		// With readAgain false, the XML defaults are written only the first time, so values the
		// user already chose are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preference, false);
		addPreferencesFromResource(R.xml.preference);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		setting = getSharedPreferences("wbto", MODE_PRIVATE);
		editor = setting.edit();

		// The handler is created in onCreate on the main thread, so handleMessage can touch views
		// while the worker thread only sends messages.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CLEAR_CACHE_IMAGE:
					progressTextView.setText(String.valueOf(msg.obj));
					mProgress.setProgress(progress);
					// progress is 100 only for the last list entry. With 3 files it goes 33, 66,
					// then 100, which closes the dialog.
					if (progress == 100) {
						waitDialog.dismiss();
					}
					break;
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// If the key is not on this screen, pref is null, no branch matches, and only the commit
		// below runs.
		Preference pref = findPreference(key);

		if (pref instanceof ListPreference) {
			if (key.equals("wordsize")) {
				// ListPreference stores its value as a string, so it is parsed before being stored
				// as a float.
				StaticInfo.wordSize = Float.parseFloat(((ListPreference) pref)
						.getValue());
				editor.putFloat("wordsize", StaticInfo.wordSize);
				// Other screens are told about the new font size through a broadcast.
				sendMsgToActivity();

			} else if (key.equals("sleeptime")) {
				StaticInfo.sleepTime = Long.parseLong(((ListPreference) pref)
						.getValue());
				editor.putLong("sleeptime", StaticInfo.sleepTime);
			}
		} else if (pref instanceof CheckBoxPreference) {
			if (key.equals("notice")) {
				StaticInfo.needNotice = ((CheckBoxPreference) pref).isChecked();
				editor.putBoolean("notice", StaticInfo.needNotice);

				// The content and type entries follow the notice switch, so they cannot be edited
				// while notices are off.
				Preference contentPre = findPreference("noticeContent");
				Preference typePre = findPreference("noticeType");
				if (((CheckBoxPreference) pref).isChecked()) {
					contentPre.setEnabled(true);
					typePre.setEnabled(true);
				} else {
					contentPre.setEnabled(false);
					typePre.setEnabled(false);
				}
			}

		}
		// This runs for every changed key, matched or not.
		editor.commit();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		if ("cache".equals(preference.getKey())) {
			String path = Utils.getDir(SettingActivity.this) + "/WBTO/"
					+ "imagecache";

			File fileAll = new File(path);

			// If the cache directory does not exist, the click does nothing.
			if (fileAll.exists() && fileAll.isDirectory()) {

				String[] tempList = fileAll.list();

				// A non-empty directory gets the progress dialog and the delete thread. An empty
				// one only shows a toast.
				if (tempList != null && tempList.length > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_clear_image_cache);

					LayoutInflater li = LayoutInflater.from(this);
					View deleteProgressView = li.inflate(
							R.layout.delete_progress, null);
					mProgress = (ProgressBar) deleteProgressView
							.findViewById(R.id.progress);

					progressTextView = (TextView) deleteProgressView
							.findViewById(R.id.curPoint);

					builder.setView(deleteProgressView);
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Cancelling only raises the flag. The worker stops before its
									// next file, and files already deleted stay deleted.
									interceptFlag = true;
								}
							});
					waitDialog = builder.create();
					waitDialog.show();
					// The dialog is shown before the thread starts, so the first progress message
					// has views to update.
					delAllFile(tempList, path);
				} else {
					Toast.makeText(SettingActivity.this, "缓存图片已清除", Toast.LENGTH_SHORT).show();
				}

			}
		}else if("noticeContent".equals(preference.getKey())){
			showDialogForSet(1);
		}else if("noticeType".equals(preference.getKey())){
			showDialogForSet(2);
		}

		return true;
	}

	// 定义删除指定路径文件夹下所有文件的方法
	void delAllFile(final String[] tempList, final String path) {
		// The flag is reset first so that a cancel from an earlier run does not stop this one.
		interceptFlag = false;
		new Thread() {
			public void run() {
				// 依次删除文件夹中的图片
				int length = tempList.length;
				for (int i = 0; i < length; i++) {
					if (interceptFlag)
						return;
					File temp = null;
					if (path.endsWith(File.separator)) {
						temp = new File(path + tempList[i]);
					} else {
						temp = new File(path + File.separator + tempList[i]);
					}
					// Only regular files are deleted and reported. Subdirectories are skipped and
					// send no progress message.
					if (temp.isFile()) {
						temp.delete();

						Message msg = Message.obtain();
						msg.what = CLEAR_CACHE_IMAGE;
						msg.obj = (i + 1) + "/" + tempList.length;
						// Progress is computed as (i+1)/length*100 and truncated. For example,
						// entry 2 of 3 gives 66.
						progress = (int) ((float) (i + 1) / length * 100);

						handler.sendMessage(msg);
					}

				}

			}

		}.start();

	}

	/**
	 * The index order matches R.array.notice_content and the boolean array built in
	 * showDialogForSet. Each toggle is saved at once, with no wait for confirm.
	 */
	private DialogInterface.OnMultiChoiceClickListener noticeContentChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which,
				boolean isChecked) {
			// The key stays empty for an unknown index, so nothing is written in that case.
			String key = "";
			SetingVO vo = application.setVO;
			switch (which) {
			case 0:
				key = "notice_newblog";
				vo.notice_newblog = isChecked;
				break;
			case 1:
				key = "notice_atme";
				vo.notice_atme = isChecked;
				break;
			case 2:
				key = "notice_coment";
				vo.notice_coment = isChecked;
				break;
			case 3:
				key = "notice_privatemsg";
				vo.notice_privatemsg = isChecked;

				break;
			default:
				break;
			}
			if (StringUtils.isNotEmpty(key)) {
				editor.putBoolean(key, isChecked);
				editor.commit();
			}

		}
	};

	/**
	 * This works the same as the content listener, for the three items of R.array.notice_type.
	 */
	private DialogInterface.OnMultiChoiceClickListener noticeTypeChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which,
				boolean isChecked) {
			String key = "";
			SetingVO vo = application.setVO;
			switch (which) {
			case 0:
				key = "notice_music";
				vo.notice_music = isChecked;
				break;
			case 1:
				key = "notice_move";
				vo.notice_move = isChecked;
				break;
			case 2:
				key = "notice_led";
				vo.notice_led = isChecked;
				break;

			default:
				break;
			}
			if (StringUtils.isNotEmpty(key)) {
				editor.putBoolean(key, isChecked);
				editor.commit();
			}

		}
	};

	/**
	 * A flag of 1 opens the content options and 2 opens the type options. Any other value shows a
	 * dialog with no items, only the confirm button.
	 */
	private void showDialogForSet(int flag) {
		SetingVO vo = application.setVO;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (flag == 1) {
			builder.setTitle(R.string.str_notice_content);
			builder.setMultiChoiceItems(R.array.notice_content, new boolean[] {
					vo.notice_newblog, vo.notice_atme, vo.notice_coment,
					vo.notice_privatemsg }, noticeContentChoiceListener);

		} else if (flag == 2) {
			builder.setTitle(R.string.str_notice_type);
			builder.setMultiChoiceItems(R.array.notice_type, new boolean[] {
					vo.notice_music, vo.notice_move, vo.notice_led },
					noticeTypeChoiceListener);
		}
		// Confirm only closes the dialog, because the listeners have already saved every change.
		builder.setPositiveButton(R.string.btn_comfir,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
		builder.create().show();

	}
	
	/**
	 * The broadcast carries only the action and no extras.
	 */
	private void sendMsgToActivity() {
		Intent intent = new Intent();
		intent.setAction("com.wbto.switchmode");
		sendBroadcast(intent);
		
	}
}
