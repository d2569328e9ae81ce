/*
 * Shows one remote image in an ImageView, loading it off the UI thread. The constructor looks the
 * url up in the shared ImageCache, so a hit lets doInBackground return at once without any network
 * call. On a miss, a Weibo client is built from the StaticInfo credentials and given OAuth tokens
 * and a WAP proxy where needed. It then fetches the bytes, decodes them to a resized bitmap and
 * stores that bitmap in the cache.
 */
package cn.privadex.weibo.service;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import cn.privadex.weibo.cache.ImageCache;
import cn.privadex.weibo.util.APN;
import cn.privadex.weibo.util.APNType;
import cn.privadex.weibo.util.StringUtils;
import cn.privadex.weibo.util.Utils;

import bravelio.Weibo;
import bravelio.util.WeiboCanstants;

public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

	/**
	 * Set by a cache hit in the constructor or by the download; when it is already non-null,
	 * doInBackground skips the network.
	 */
	private Bitmap bitmap = null;
	private ImageCache imageCache;
	private ImageView imageView;
	private String url;
	private static final String TAG = "ImageLoadTask";


	public ImageLoadTask(final ImageView imageview, final String url) {
		this.imageView = imageview;
		this.url = url;
		// The cache lookup runs in the constructor, on the caller's thread, and is skipped when
		// the url is empty.
		this.imageCache = ImageCache.getInstance(imageview.getContext());

		if (!StringUtils.isEmpty(url)) {
			Bitmap bitmapCache = this.imageCache.get(url);
			if (bitmapCache != null) {
				this.bitmap = bitmapCache;
			}
		}
	}

	protected Bitmap doInBackground(Void... params) {
		if (this.bitmap != null)
			return this.bitmap;

		try {
			Weibo wb=new bravelio.Weibo(StaticInfo.username, StaticInfo.password);
        	sendToPlatForm(wb);
        	needProxy(wb);
			byte[] data = wb.getImage(this.url);
			this.bitmap = Utils.getBitmapAutoResize(data);
			this.imageCache.put(this.url, this.bitmap);

		} catch (Exception e) {
			// On any failure the bitmap stays null, so onPostExecute leaves whatever image the
			// view already shows.
			Log.e(TAG, e.toString());
		}
		return this.bitmap;
	}
	
	/**
	 * Tokens are set when isQQ is true and again when the platform id equals the sina constant; if
	 * both hold, the second call overwrites the first, and other platforms get no tokens.
	 */
	private void sendToPlatForm(Weibo wb){
		if(StaticInfo.isQQ){
		     wb.setToken(StaticInfo.token, StaticInfo.tokenSecret);
		     wb.setOAuthConsumer("YOUR_QQ_CONSUMER_KEY", "YOUR_QQ_CONSUMER_SECRET");
		}
		if(StaticInfo.wb==WeiboCanstants.sina){
			 wb.setToken(StaticInfo.token, StaticInfo.tokenSecret);
			 wb.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		}		
	}

	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);

		if (result != null) {
			this.imageView.setImageBitmap(result);
		}
	}

	protected void onPreExecute() {
	}

	/**
	 * When the current APN is a WAP type, requests go through that APN's proxy host and port;
	 * otherwise they connect directly.
	 */
	private void needProxy(Weibo weibo) throws Exception {
		APNType apnType = APN.getApnType(this.imageView.getContext());
		if (apnType.isWap())
			weibo.setHttpProxy(apnType.getProxy(), apnType.getPort());
	}
}
