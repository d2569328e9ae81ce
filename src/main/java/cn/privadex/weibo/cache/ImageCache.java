package cn.privadex.weibo.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.privadex.weibo.util.MD5;
import cn.privadex.weibo.util.StringUtils;
import cn.privadex.weibo.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Images by URL, kept in memory and as files in <dir>/WBTO/imagecache, the folder the settings
 * screen clears.
 */
public class ImageCache {
	private static ImageCache instance;
	private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private File dir;

	private ImageCache(Context context) {
		dir = new File(Utils.getDir(context) + "/WBTO/imagecache");
		dir.mkdirs();
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCache(context);
		}
		return instance;
	}

	/**
	 * A bitmap recycled by its user is read again from its file.
	 */
	public Bitmap get(String url) {
		if (StringUtils.isEmpty(url)) {
			return null;
		}
		SoftReference<Bitmap> ref;
		synchronized (cache) {
			ref = cache.get(url);
		}
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap == null || bitmap.isRecycled()) {
			File file = new File(dir, MD5.encode(url));
			bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
			if (bitmap != null) {
				synchronized (cache) {
					cache.put(url, new SoftReference<Bitmap>(bitmap));
				}
			}
		}
		return bitmap;
	}

	public void put(String url, Bitmap bitmap) {
		if (StringUtils.isEmpty(url) || bitmap == null) {
			return;
		}
		synchronized (cache) {
			cache.put(url, new SoftReference<Bitmap>(bitmap));
		}
		try {
			// Written whole under another name first, so that a get on another thread never decodes half a file.
			File part = File.createTempFile(MD5.encode(url), ".part", dir);
			FileOutputStream out = new FileOutputStream(part);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			part.renameTo(new File(dir, MD5.encode(url)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
