/*
 * Static helpers used across the app: they turn JSON feeds into list items, users, mentions and
 * faces; decode and downsample bitmaps; look up accounts and sites in the shared AdapterCache; and
 * copy session settings between StaticInfo and a UserInfo snapshot that BufferUtil writes to disk.
 * The account and site lookups read the "ADAPTER_CACHE_ACCOUNTS" and "ADAPTER_CACHE_PATHS" cache
 * entries, so those must be filled before they are called. Most bitmap helpers decode twice: a
 * bounds-only pass fills outWidth and outHeight, a sample size is worked out from them, and then
 * the real decode runs. bulidUserInfo and bulidStaticInfo mirror each other, copying the same
 * fields in opposite directions.
 */
package cn.privadex.weibo.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.UserInfo;
import cn.privadex.weibo.cache.AdapterCache;
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.entity.WbtoAt;
import cn.privadex.weibo.entity.WbtoDirectMessage;
import cn.privadex.weibo.entity.WbtoFace;
import cn.privadex.weibo.entity.WbtoPath;
import cn.privadex.weibo.entity.WbtoStatus;
import cn.privadex.weibo.entity.WbtoUser;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.ui.adapter.DialogsItem;
import cn.privadex.weibo.ui.adapter.ListItem;
import cn.privadex.weibo.ui.adapter.WblogListItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import bravelio.util.WeiboCanstants;

public class Utils {
	/**
	 * 从byte[]中解码出Bitmap
	 * 
	 * @param data
	 *            函数需要的byte[]
	 * @return 所需要的位图 若数据为空或解码出错则返回null
	 */
	public static Bitmap decodeByte2Bitmap(byte[] data) {
		// Downsamples so the larger side lands near 800 pixels, using computeSampleSize. Null data
		// gives null.
		return getBitmapAutoResize(data, 800);
	}
	public static final String TAG ="UTILS";
	/**
	 * 获取是否为聚合的
	 * 
	 * @return
	 */
	public static boolean isConverge() {
		// True only when the globally selected site id equals the aggregated-site constant.
		return StaticInfo.wb == WeiboCanstants.wbto;
	}

	/**
	 * Accepts a JSONArray, or an object or JSON string that holds "data" and "next_cursor". Any
	 * other type leaves retArray null and yields an empty list. Each element becomes a
	 * WblogListItem wrapping a WbtoStatus. Any JSONException, including a missing "next_cursor"
	 * key, discards the whole page and returns an empty list.
	 */
	@SuppressWarnings("deprecation")
	public static ArrayList<ListItem> json2ItemList(Object jsonObj, boolean isComment) {
		JSONArray retArray = null;
		String nextCursor = "";
		try {
			if (jsonObj instanceof JSONArray) {
				retArray = (JSONArray) jsonObj;
			} else if (jsonObj instanceof JSONObject) {
				retArray = ((JSONObject) jsonObj).getJSONArray("data");
				nextCursor = ((JSONObject) jsonObj).getString("next_cursor");
			} else if (jsonObj instanceof String) {
				retArray = (new JSONObject((String) jsonObj)).getJSONArray("data");
				// The string is parsed a second time to read the cursor, so both keys must be
				// present in the same text.
				nextCursor = (new JSONObject((String) jsonObj)).getString("next_cursor");
			}

			ArrayList<ListItem> list = new ArrayList<ListItem>();
			if ((retArray == null) || (retArray.length() == 0)){
				return list;
			}
			for (int i = 0; i < retArray.length(); i++) {
				WblogListItem item = new WblogListItem(new WbtoStatus(retArray.getJSONObject(i)), isComment);
				list.add(item);
			}
			// Only the last status carries the cursor, as its offset, so the next page can start
			// after it. An empty cursor leaves offset as the status built it.
			if (list.size() != 0 && StringUtils.isNotEmpty(nextCursor)) {
				((WbtoStatus) list.get(list.size() - 1).getItemData()).offset =nextCursor;
			}
			return list;
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
			return new ArrayList<ListItem>();
		}
	}
	
	/**
	 * Every input that is not a JSONArray is cast to JSONObject, so a String or null fails inside
	 * the try and the broad catch returns an empty list. No cursor is read for direct messages.
	 */
	public static ArrayList<ListItem> json2WbtoDialogsList(Object jsonObj) {
		JSONArray retArray = null;
		try {
			if (jsonObj instanceof JSONArray) {
				retArray = (JSONArray) jsonObj;
			} else {
				retArray = ((JSONObject) jsonObj).getJSONArray("data");
			}
			ArrayList<ListItem> list = new ArrayList<ListItem>();
			for (int i = 0; i < retArray.length(); i++) {
				DialogsItem item = new DialogsItem(new WbtoDirectMessage(retArray.getJSONObject(i)));
				list.add(item);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
			return new ArrayList<ListItem>();
		}

	}

	/**
	 * type is copied into each user's following flag and showBut into showBut. For object input,
	 * "next_cursor" is required and ends up on the last user's cursor. A JSONException returns an
	 * empty list.
	 */
	public static ArrayList<WbtoUser> json2WbtoUserList(Object jsonObj, boolean type, boolean showBut) {
		JSONArray retArray = null;
		String nextCursor = "";
		try {
			if (jsonObj instanceof JSONArray) {
				retArray = (JSONArray) jsonObj;
			} else {
				retArray = ((JSONObject) jsonObj).getJSONArray("data");
				nextCursor = ((JSONObject) jsonObj).getString("next_cursor");
			}

			ArrayList<WbtoUser> list = new ArrayList<WbtoUser>();
			for (int i = 0; i < retArray.length(); i++) {
				WbtoUser item = new WbtoUser(retArray.getJSONObject(i));
				item.following = type;
				item.showBut = showBut;
				list.add(item);
			}
			if (list.size() != 0 && StringUtils.isNotEmpty(nextCursor)) {
				list.get(list.size() - 1).cursor = nextCursor;
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
			return new ArrayList<WbtoUser>();
		}
	}

	/**
	 * Shows the button by default.
	 */
	public static ArrayList<WbtoUser> json2WbtoUserList(Object jsonObj, boolean type) {
		return json2WbtoUserList(jsonObj, type, true);
	}

	/**
	 * Not following, button hidden.
	 */
	public static ArrayList<WbtoUser> json2WbtoUserList(Object jsonObj) {
		return json2WbtoUserList(jsonObj, false, false);
	}

	/**
	 * The file name is made unique by the current time in milliseconds. The path is returned
	 * whether or not the write succeeded, because both exceptions are only printed.
	 */
	public static String saveGif(Context context, byte[] data) {
		String filePath = getDir(context) + "/WBTO/images/" + "imag-" + System.currentTimeMillis() + ".gif";
		File file = new File(filePath);
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filePath;
	}

	/**
	 * Returns the external storage root when it is mounted, otherwise the app's private data
	 * folder, found as the parent of its cache directory.
	 */
	public static String getDir(Context context) {
		String ret = null;
		// 如果有SD卡，取外部存储根目录
		if (hasSDCard(context)) {
			ret = "" + Environment.getExternalStorageDirectory();
		} else {
			// 手机自带内存，目录为/data/data/packagename/
			ret = context.getApplicationContext().getCacheDir().getParent();
		}
		return ret;
	}

	public static boolean hasSDCard(Context context) {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 从byte[]中解码出Bitmap
	 * 
	 * @param data
	 *            函数需要的byte[]
	 * @return 所需要的位图
	 */
	public static Bitmap getFaceAutoResize(byte[] data) {
		// The bounds-only pass fills outWidth and outHeight, which are overwritten before the
		// second decode; inSampleSize is never set here, so that decode uses its default.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		opts.outWidth = 50;
		opts.outHeight = 50;
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/**
	 * 取自动适配Bitmap
	 * 
	 * @param data
	 * @return
	 */
	public static Bitmap getBitmapAutoResize(byte[] data) {
		// 320 pixels is the default bounding side.
		return getBitmapAutoResize(data, 320);
	}

	/**
	 * 取自动适配Bitmap
	 * 
	 * @param data
	 *            数据来源
	 * @param dimension
	 *            最边缘的像素
	 * @return
	 */
	public static Bitmap getBitmapAutoResize(byte[] data, int dimension) {
		Bitmap ret = null;
		if (data != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();

			// With inJustDecodeBounds set, no pixel memory is allocated; only outWidth and
			// outHeight are filled for computeSampleSize.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			options.inJustDecodeBounds = false;
			// Example: a 1000x700 image with dimension 320 gets a sample size of 2 (traced in
			// computeSampleSize).
			options.inSampleSize = computeSampleSize(options, dimension);
			Log.e("inSampleSize", String.valueOf(options.inSampleSize));
			try {
				ret = BitmapFactory.decodeByteArray(data, 0, data.length,
						options);
			} catch (Exception e) {
				// Decode exceptions are swallowed, so ret stays null.
				e.toString();
			}
		}
		return ret;
	}

	/**
	 * 获取账户列表(只保留可显示消息接口的账户)
	 * 
	 * @return
	 */
	public static ArrayList<WbtoAccount> getAccountList() {
		// The accounts cache entry must exist; a null list would throw at size(). Only accounts
		// that canShowMsgApi accepts are kept, in cache order.
		ArrayList<WbtoAccount> retList = new ArrayList<WbtoAccount>();
		ArrayList<WbtoAccount> list = (ArrayList<WbtoAccount>) AdapterCache
				.getInstance().get("ADAPTER_CACHE_ACCOUNTS");
		for (int i = 0; i < list.size(); i++) {
			WbtoAccount account = null;
			account = list.get(i);
			if (Utils.canShowMsgApi(account)) {
				retList.add(account);
			}
		}
		return retList;
	}

	/**
	 * 根据账户id获取账户
	 * 
	 * @param aid
	 * @return
	 */
	public static WbtoAccount getAccount(String aid) {
		ArrayList<WbtoAccount> list = (ArrayList<WbtoAccount>) AdapterCache
				.getInstance().get("ADAPTER_CACHE_ACCOUNTS");
		for (int i = 0; i < list.size(); i++) {
			WbtoAccount account = null;
			account = list.get(i);
			// The id is turned into a string so it can be compared with the string aid; no match
			// returns null.
			if (("" + account.id).equals(aid)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * 从列表中获取账户
	 * 
	 * @param defaulAccount
	 * @return
	 */
	public static WbtoAccount getAccountFrmList(String defaulAccount) {
		ArrayList<WbtoAccount> list = (ArrayList<WbtoAccount>) AdapterCache
				.getInstance().get("ADAPTER_CACHE_ACCOUNTS");
		WbtoAccount account = null;
		if (list != null) {
			// A non-empty defaulAccount is matched against each account id as a string and the
			// first hit is returned.
			if (StringUtils.isNotEmpty(defaulAccount)) {
				for (int i = 0; i < list.size(); i++) {
					account = list.get(i);
					if (defaulAccount.equals("" + account.id)) {
						return account;
					}
				}
			}
			// With an empty defaulAccount, account is still null here, so the first account that
			// canShowMsgApi accepts is returned. A null cache list returns null.
			if (account == null) {
				for (int i = 0; i < list.size(); i++) {
					account = list.get(i);
					if (Utils.canShowMsgApi(account)) {
						return account;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds a placeholder account with id 0, which canShowMsgApi always accepts, named after the
	 * current StaticInfo user.
	 */
	public static WbtoAccount bulidAccount() {
		WbtoAccount account = new WbtoAccount();
		account.id = 0;
		account.username = StaticInfo.username;
		account.ison = true;
		return account;
	}

	public static boolean canShowMsgApi(WbtoAccount account) {
		if (account == null) {
			return false;
		}
		// Id 0 always passes. Any other account is matched to the site path whose id equals its
		// wid, and passes only if that path's api is the string "1". No matching path gives false.
		if (0 != account.id) {
			ArrayList<WbtoPath> list = (ArrayList<WbtoPath>) AdapterCache
					.getInstance().get("ADAPTER_CACHE_PATHS");
			WbtoPath path = null;
			for (int i = 0; i < list.size(); i++) {
				path = list.get(i);
				if (path.id == account.wid) {
					if ("1".equals(path.api)) {
						return true;
					} else {
						return false;
					}
				}
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Looks up the site name by id in the paths cache. The aggregated constant and an id with no
	 * matching path each return a fixed label instead.
	 */
	public static String getWbName(int wbid) {
		if (WeiboCanstants.wbto != wbid) {
			ArrayList<WbtoPath> list = (ArrayList<WbtoPath>) AdapterCache
					.getInstance().get("ADAPTER_CACHE_PATHS");
			WbtoPath path = null;
			for (int i = 0; i < list.size(); i++) {
				path = list.get(i);
				if (path.id == wbid) {
					return path.name;
				}
			}
			return "未知微博";
		} else {
			return "聚合微博";
		}
	}

	/**
	 * autoresize
	 * 
	 * @param options
	 *            得到的options
	 * @param dimension
	 *            边界像素
	 * @return 返回值
	 */
	public static int computeSampleSize(BitmapFactory.Options options,
			int dimension) {
		// Divides each side by dimension with integer division, then takes the larger quotient.
		// Example: 1000x700 at 320 gives 3 and 2, so newvo is 3. The width check keeps 3 because
		// 1000/3 is 333. The height check lowers it to 2 because 700 exceeds 320 but 700/3 is 233,
		// below 320.
		int widthTmp = options.outWidth;
		int heightTmp = options.outHeight;

		int newvo1 = widthTmp / dimension, newvo2 = heightTmp / dimension, newvo = Math
				.max(newvo1, newvo2);

		// Both sides are smaller than dimension, so no downsampling is done.
		if (newvo == 0)
			return 1;
		// Each step down by one keeps a side that exceeds dimension from ending up below it after
		// sampling. newvo is checked again so it never drops below 1.
		if (newvo > 1) {
			if (widthTmp > dimension && widthTmp / newvo < dimension)
				newvo -= 1;
			if (newvo > 1 && heightTmp > dimension
					&& heightTmp / newvo < dimension)
				newvo -= 1;
		}

		return newvo;
	}

	/**
	 * Upper limit on decoded pixels used by the file-path decode below.
	 */
	private static final int MAX_IMAGE_PIXCEL = 2154181;

	public static Bitmap getBitmapAutoResize(String filePath) {
		// Null or empty paths return null before any file access.
		if (filePath == null || filePath.equals(""))
			return null;
		Bitmap ret = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		options.inJustDecodeBounds = false;
		int i = 1;
		int hth = options.outHeight;
		int wth = options.outWidth;
		// The factor doubles until the pixel count divided by its square, the pixels left after
		// sampling, falls below the limit. Example: a 4000x3000 image has 12,000,000 pixels.
		// Dividing by 1 and 4 stays at or above the limit; dividing by 16 gives 750,000, which
		// is below it, so i is 4.
		while (((hth * wth) / (i * i)) >= MAX_IMAGE_PIXCEL) {
			i *= 2;
		}

		options.inSampleSize = i;
		try {
			ret = BitmapFactory.decodeFile(filePath, options);
		} catch (Exception e) {
			ret = null;
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 根据原始图片地址获取Uri的绝对地址
	 * 
	 * @param contentUri
	 * @param _activity
	 * @return
	 */
	public static String getRealPathFromURI(Uri contentUri, Activity _activity) {
		// Queries the content resolver and reads the MediaStore DATA column of the first row.
		// getColumnIndexOrThrow throws if that column is absent. With no cursor or no rows, the
		// Uri's own path is returned.
		String retStr;
		Cursor cursor = _activity.getContentResolver().query(contentUri, null,
				null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			// 若存在，返回数据库中该图片的绝对路径
			retStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
		} else {
			// 不存在，返回Uri自身的路径
			retStr = contentUri.getPath();
		}
		if (cursor != null)
			cursor.close();
		return retStr;
	}

	/**
	 * Reads the "orientation" column and, when it is non-zero, rotates by that many degrees. The
	 * passed bitmap is recycled after rotation, so callers must use only the returned one. A null
	 * cursor returns the image unchanged.
	 */
	public static Bitmap getSharePhotoFrmURI(Uri contentUri, Bitmap image,
			Activity _activity) {
		Cursor cursor = _activity.getContentResolver().query(contentUri, null,
				null, null, null);
		int orientation = 0;
		if (cursor != null) {
			cursor.moveToFirst();
			int photoOrientationColumnIndex = cursor
					.getColumnIndex("orientation");
			if (photoOrientationColumnIndex > 0)
				orientation = cursor.getInt(photoOrientationColumnIndex);
			cursor.deactivate();
			cursor.close();

			if (orientation != 0) {
				Matrix matrix = new Matrix();
				matrix.setRotate(orientation);
				Bitmap rotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(),
						matrix, true);
				image.recycle();
				image = rotated;
			}
		}
		return image;
	}

	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 90. The whole image is buffered in memory.
		bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		return baos.toByteArray();
	}

	public static byte[] Bitmap2Bytes(Bitmap bm, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		return baos.toByteArray();
	}

	/**
	 * 删除指定目录下文件及目录
	 * 
	 * @param path
	 * @return
	 */
	public static boolean delAllFile(String path) {
		// Empties the directory but keeps the directory itself. Returns true only if at least one
		// subdirectory was removed; deleting plain files alone, a missing path or a non-directory
		// all give false.
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				// The subdirectory is emptied first, because File.delete does not remove a
				// directory that still holds entries.
				delAllFile(path + "/" + tempList[i]);// 先删除文件夹里面的文件
				temp.delete();
				flag = true;
			}
		}
		return flag;
	}

	public static String getVerName(Context context) {
		String verName = "";
		try {
			// Reads the version name of this package from PackageManager. If the package is not
			// found, the empty string is returned and the error is logged.
			verName = context.getPackageManager().getPackageInfo(
					"cn.privadex.weibo", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("UTILES", e.toString());
		}
		return verName;
	}

	public static String getAppName(Context context) {
		String appName = context.getResources().getText(R.string.app_name)
				.toString();
		return appName;
	}

	public static void setSortCutFlag(Context context) {
		// Stores the flag under key "sortcut" in the private "wbto" preferences. commit writes
		// synchronously.
		SharedPreferences setting = context.getSharedPreferences("wbto",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putBoolean("sortcut", true);
		editor.commit();
	}

	public static boolean getSortCutFlag(Context context) {
		SharedPreferences setting = context.getSharedPreferences("wbto",
				Activity.MODE_PRIVATE);
		// Reads the same key; it defaults to false when never set.
		return setting.getBoolean("sortcut", false);
	}

	public static boolean hasShortCut(Context context) {
		String url;
		boolean result;
		// Below FROYO the older launcher settings provider is queried, otherwise the launcher2
		// one. Either query matches favorites whose title equals the app name.
		if (getSystemVersion() < android.os.Build.VERSION_CODES.FROYO) {
			url = "content://com.android.launcher.settings/favorites?notify=true";
		} else {
			url = "content://com.android.launcher2.settings/favorites?notify=true";
		}
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(Uri.parse(url), null, "title=?",
				new String[] { context.getString(R.string.app_name) }, null);
		// True if at least one row matched. A null cursor, which the resolver returns when the
		// provider is absent, gives false.
		result = (cursor != null) && cursor.moveToFirst();
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	private static int getSystemVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * 保存UserInfo2Cache
	 * 
	 * @param userinfoPath
	 * @return
	 */
	public static UserInfo writeUserInfo2Cache(String userinfoPath) {
		// Snapshots StaticInfo and writes it to the path. An IOException is only logged, and the
		// snapshot is returned either way.
		UserInfo userinfo = bulidUserInfo();
		try {
			BufferUtil.write(userinfoPath, userinfo);
		} catch (IOException e) {
			Log.e("WirteUserInfo2Cache", e.toString());
		}
		return userinfo;
	}
	
	/**
	 * Copies the session fields out of StaticInfo; bulidStaticInfo restores the same set.
	 */
	public static UserInfo bulidUserInfo() {
		UserInfo userinfo = new UserInfo();
		userinfo.cur_aid = StaticInfo.cur_aid;
		userinfo.is163 = StaticInfo.is163;
		userinfo.isFeng = StaticInfo.isFeng;
		userinfo.isQQ = StaticInfo.isQQ;
		userinfo.istwitter = StaticInfo.istwitter;
		userinfo.pagesize = StaticInfo.pagesize;
		userinfo.password = StaticInfo.password;
		userinfo.readMode = StaticInfo.readMode;
		userinfo.sleepTime = StaticInfo.sleepTime;
		userinfo.username = StaticInfo.username;
		userinfo.password = StaticInfo.password;
		userinfo.wb = StaticInfo.wb;
		userinfo.wbid = StaticInfo.wbid;
		userinfo.wbname = StaticInfo.wbname;
		userinfo.wordSize = StaticInfo.wordSize;
		userinfo.needNotice = StaticInfo.needNotice;
		userinfo.token = StaticInfo.token;
		userinfo.tokenSecret = StaticInfo.tokenSecret;
		return userinfo;
	}
	
	/**
	 * Each cache entry goes to its own file, paths first. Exceptions propagate to the caller.
	 */
	public static void writeAccount2Cache(String accountPath1, String accountPath2) throws Exception {
		AdapterCache adapterCache = AdapterCache.getInstance();
		BufferUtil.write(accountPath1, adapterCache.get("ADAPTER_CACHE_PATHS"));
		BufferUtil.write(accountPath2, adapterCache.get("ADAPTER_CACHE_ACCOUNTS"));
	}
	public static void write2Cache(String userinfoPath, String accountPath1, String accountPath2) throws Exception {
		// Write failures for user info are logged inside writeUserInfo2Cache and do not stop the
		// account writes that follow.
		Utils.writeUserInfo2Cache(userinfoPath);
		Utils.writeAccount2Cache(accountPath1, accountPath2);
	}

	public static ArrayList<WbtoAt> json2WbtoAtList(JSONArray jsonArray) {
		JSONArray retArray = jsonArray;
		ArrayList<WbtoAt> list = new ArrayList<WbtoAt>();
		// Each element is parsed on its own, so a malformed element is logged and skipped while
		// the rest are kept.
		for (int i = 0; i < retArray.length(); i++) {
			WbtoAt item;
			try {
				item = new WbtoAt(retArray.getJSONObject(i));
				list.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("json2WbtoAtList", e.getMessage());
			}

		}
		return list;
	}
	
	/**
	 * 从文件读取好友列表
	 * 
	 * @param filePath
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<WbtoAt> getFriendsFrmFile(String filePath) {
		try {
			// The cast checks only that the object is an ArrayList; element types are not verified
			// here. Read failures and a failed cast return null.
			return (ArrayList<WbtoAt>) BufferUtil.read(filePath);
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void bulidStaticInfo(UserInfo userinfo){
		StaticInfo.cur_aid = userinfo.cur_aid;
		StaticInfo.is163 = userinfo.is163;
		StaticInfo.isFeng = userinfo.isFeng;
		StaticInfo.isQQ = userinfo.isQQ;
		StaticInfo.istwitter = userinfo.istwitter;
		StaticInfo.pagesize = userinfo.pagesize;
		StaticInfo.password = userinfo.password;
		StaticInfo.readMode = userinfo.readMode;
		StaticInfo.sleepTime = userinfo.sleepTime;
		StaticInfo.username = userinfo.username;
		StaticInfo.password = userinfo.password;
		StaticInfo.wb = userinfo.wb;
		StaticInfo.wbid = userinfo.wbid;
		StaticInfo.wbname = userinfo.wbname;
		StaticInfo.wordSize = userinfo.wordSize;
		StaticInfo.needNotice = userinfo.needNotice;
		// Token and secret are read through getters, unlike the other fields.
		StaticInfo.token = userinfo.getToken();
		StaticInfo.tokenSecret = userinfo.getTokenSecret();
	}
	
	/**
	 * 把新列表中尚未包含的项加入总列表，连续遇到3个已包含的项时视为已到最后一页
	 * 
	 * @param newlist
	 *            新列表
	 * @return 如果新列表为空或已经到最后一页则返回为true 否则为false
	 */
	public static boolean contans(ArrayList<WbtoAt> allList, ArrayList<WbtoAt> newlist) {
		// Null or empty newlist means no more pages. Example: allList [a,b,c,d] and newlist
		// [x,a,b,c,y]: x is added, then a, b and c raise commonCount to 3 and set the flag, and y
		// resets the count and is still added. The result is true, since the flag is never
		// cleared. Matching relies on WbtoAt's equals, and null items are skipped.
		boolean isTheSame = false;
		if (newlist == null || newlist.size() == 0)
			isTheSame = true;
		else {
			// The first page goes in whole and returns false.
			if (allList.size() == 0)
				allList.addAll(newlist);
			else {
				WbtoAt item;
				int commonCount = 0;
				for (int i = 0; i < newlist.size(); i++) {
					item = newlist.get(i);
					if (item != null) {
						if (allList.contains(item)) {
							commonCount++;
							if (commonCount == 3) {
								isTheSame = true;
							}
						} else {
							commonCount = 0;
							allList.add(item);
						}

					}
				}// end for
			}// end else

		}
		return isTheSame;
	}
	
	/**
	 * 对Json取表情包的List
	 * 
	 * @param jsonAry
	 *            表情包
	 * @return
	 */
	public static ArrayList<WbtoFace> json2WbtoFaceList(JSONArray jsonAry)
			throws Exception {
		// For each face, the name becomes its content. The file name is the part of the URL
		// between the last '/' and the last '.', so ".../smile.gif" gives "smile". The lowercased
		// file name is looked up by reflection as an R.drawable field to get the resource id. A
		// missing field throws out of the method and loses the whole list.
		ArrayList<WbtoFace> list = new ArrayList<WbtoFace>();
		JSONObject jsonObj;
		for (int i = 0; i < jsonAry.length(); i++) {
			jsonObj = jsonAry.getJSONObject(i);
			WbtoFace wbtoFace = new WbtoFace();
			wbtoFace.content = jsonObj.getString("name");
			String url = jsonObj.getString("url");
			wbtoFace.fileName = url.substring(url.lastIndexOf("/") + 1,
					url.lastIndexOf("."));
			Field f = R.drawable.class.getDeclaredField(wbtoFace.fileName
					.toLowerCase());
			wbtoFace.RId = f.getInt(R.drawable.class);
			list.add(wbtoFace);
		}
		return list;
	}
	
	/**
	 * 是否有相机的Bug
	 * 
	 * @return true 有Bug
	 */
	public static boolean hasImageCaptureBug() {
		boolean ret = false;
		String sdk = android.os.Build.VERSION.SDK;
		if (sdk.indexOf("1.5") == -1 || sdk.indexOf("3") == -1) {
			ret = true;
		}
		String model = android.os.Build.MODEL.toLowerCase();
		// The model "me600" forces false regardless of the SDK check above.
		if ("me600".equals(model)) {
			ret = false;
		}
		return ret;
	}
}
