/*
 * Holds one image and its delay, linked to a following frame to form a singly linked chain.
 */
package cn.privadex.weibo.component;

import android.graphics.Bitmap;

public class GifFrame {
	public GifFrame(Bitmap im, int del) {
		image = im;
		delay = del;
		nextFrame = null;
	}

	public Bitmap image;
	public int delay;
	public GifFrame nextFrame;
}
