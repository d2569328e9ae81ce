/*
 * Shows one post image full screen, letting the user pan, zoom, rotate and save it. onCreate wires
 * the buttons and a GestureDetector, then getImage takes the bitmap from ImageCache or fetches it
 * in the background, with the result arriving in call(). The field bmp holds the unscaled bitmap
 * shared by all handlers. Rotate replaces bmp, while zoom renders a scaled copy and leaves bmp as
 * it is. createView swaps a new MapView into the overlay each time, and the field iv always points
 * to the newest view, which receives the scroll.
 */
package cn.privadex.weibo.ui;

import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.cache.ImageCache;
import cn.privadex.weibo.component.MapView;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class WblogImageViewActivity extends BaseActivity implements ICallBack,
		View.OnTouchListener, GestureDetector.OnGestureListener {
	private String imagePath;
	private Bitmap bmp;
	private MapView iv;
	private GestureOverlayView ivView;
	private RelativeLayout rlbottomBar;
	private Button mBtnLeft;
	private Button mBtnRight;
	private Button mBtnRotateLeft;
	private Button mBtnRotateRight;
	private Button mBtnZoomIn;
	private Button mBtnZoomOut;
	private int displayWidth;
	private int displayHeight;
	private GestureDetector mGestureDetector; 
	/**
	 * Current zoom factors relative to bmp; zoom in multiplies them by 1.25 and zoom out divides
	 * them by 1.25.
	 */
	private float scaleWidth = 1;
	private float scaleHeight = 1;
	/**
	 * Tracks whether the bottom bar is shown; it starts false to match the GONE set in onCreate.
	 */
	private boolean isVisible = false;
	/**
	 * Upper bound on either zoom factor, checked by checkMax. It is 3 unless a downloaded image
	 * sets it in call().
	 */
	private float bigScale=3;
	/**
	 * Installed on each MapView, this forwards its touches into mGestureDetector, which calls back
	 * into this activity's onScroll and the double-tap listener.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
            Log.e("WBTO===MotionEvent", event.getAction()+"");
			return mGestureDetector.onTouchEvent(event);
		}
	};
	private View.OnClickListener mBtnRightOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			// Each save gets a new file name from the current time in milliseconds, so saves never
			// overwrite each other.
			File file = new File(getSaveImagePath());
			try {
				// Creates the WBTO/images folders first, so that opening the stream does not fail
				// on a missing directory.
				file.getParentFile().mkdirs();
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				// Writes the unscaled, possibly rotated bitmap at full JPEG quality, not the
				// zoomed copy on screen.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				// Also adds the bitmap to the system media store, so it shows up in the gallery.
				Uri.parse(MediaStore.Images.Media.insertImage(
						getContentResolver(), bmp, null, null));
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				toast(R.string.str_save_fail);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				toast(R.string.str_save_fail);
				return;
			}
			toast(R.string.str_save_ok);
		}
	};

	private View.OnClickListener mBtnRotateLeftOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			Matrix matrix = new Matrix();
			// A negative angle turns the image 90 degrees counter-clockwise; the width and height
			// swap in the new bitmap.
			matrix.setRotate(-90);
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			Bitmap bm = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix,
					true);
			iv.initView(bm, displayWidth, displayHeight);
			// The old bitmap is recycled only after the rotated copy has been made from it, and
			// bmp then points to the copy.
			bmp.recycle();
			bmp = bm;
			// This builds a fresh MapView on the unzoomed rotated bitmap, while scaleWidth and
			// scaleHeight keep their old values.
			createView(bm);
		}
	};
	private View.OnClickListener mBtnRotateRightOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			Matrix matrix = new Matrix();
			matrix.setRotate(90);
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			Bitmap bm = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix,
					true);
			iv.initView(bm, displayWidth, displayHeight);
			bmp.recycle();
			bmp = bm;
			createView(bm);
		}
	};
	private View.OnClickListener mBtnLeftOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			closeActivity(WblogImageViewActivity.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wblogphotoview);
		addToScreenStack();
		// The activity itself is the OnGestureListener, so onScroll here handles panning.
		mGestureDetector = new GestureDetector(this); 
		mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener(){
			
			@Override
			public boolean onDoubleTap(MotionEvent arg0) {
				
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent arg0) {
				return false;
			}

			// A confirmed single tap, which is not part of a double tap, toggles the bottom bar
			// between GONE and VISIBLE.
			@Override
			public boolean onSingleTapConfirmed(MotionEvent arg0) {
				if (isVisible){
					isVisible = false;
					rlbottomBar.setVisibility(View.GONE);
				}else{
					isVisible = true;
					rlbottomBar.setVisibility(View.VISIBLE);
				}
				return false;
			}
			
		}); 
		ivView = (GestureOverlayView) findViewById(R.id.iv_view);
		ivView.setGestureVisible(false);
		rlbottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
		rlbottomBar.setVisibility(View.GONE);
		// The intent must carry an "imagePath" extra; it is both the cache key and the download
		// URL.
		imagePath = getIntent().getExtras().getString("imagePath");
		mBtnLeft = (Button) findViewById(R.id.btnLeft);
		mBtnLeft.setOnClickListener(mBtnLeftOnClick);
		mBtnRight = (Button) findViewById(R.id.btnRight);
		mBtnRight.setOnClickListener(mBtnRightOnClick);
		mBtnRight.setText(R.string.btn_save);
		mBtnRotateLeft = (Button) findViewById(R.id.rotate_left);
		mBtnRotateLeft.setOnClickListener(mBtnRotateLeftOnClick);
		mBtnRotateRight = (Button) findViewById(R.id.rotate_right);
		mBtnRotateRight.setOnClickListener(mBtnRotateRightOnClick);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		mBtnZoomIn = (Button) findViewById(R.id.zoomIn);
		mBtnZoomOut = (Button) findViewById(R.id.zoomOut);
		mBtnZoomIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The zoom buttons show before the image has arrived; until then there is nothing
				// to zoom.
				if (bmp == null) return;
				int width = bmp.getWidth();
				int height = bmp.getHeight();
				// Each click scales by 1.25 from the original bmp, so quality loss does not build
				// up. With the default bigScale of 3, the steps are 1.25, 1.5625, 1.95 and 2.44;
				// the fifth step, 3.05, is rejected.
				float scale = 1.25f;
				float tmpScaleWidth = scaleWidth * scale;
				float tmpScaleHeight = scaleHeight * scale;
				// The new factors are committed only if checkMax accepts them, and a rejected step
				// leaves the zoom unchanged and the button disabled.
				if(checkMax(tmpScaleWidth,tmpScaleHeight)){
					scaleWidth = tmpScaleWidth;
					scaleHeight = tmpScaleHeight;
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap resizeBmp = null;
					try {
						resizeBmp = Bitmap.createBitmap(bmp, 0, 0, width,
								height, matrix, true);
						createView(resizeBmp);
					} catch (OutOfMemoryError e) {
						if (resizeBmp != null && !resizeBmp.isRecycled()) {
							resizeBmp.recycle();
						}
						scaleWidth = scaleWidth / scale;
						scaleHeight = scaleHeight / scale;
						Log.e("vvvvvvvv", "11");
						mBtnZoomIn.setEnabled(false);
					}
				}
			}

		});
		mBtnZoomOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bmp == null) return;
				int width = bmp.getWidth();
				int height = bmp.getHeight();
				float scale = 1.25f;
				// Zooming out has no lower bound. checkMax here only re-enables zoom in once the
				// factors are back at or under bigScale.
				scaleWidth = scaleWidth / scale;
				scaleHeight = scaleHeight / scale;
				checkMax(scaleWidth,scaleHeight);
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				Bitmap resizeBmp = null;
				try {
					resizeBmp = Bitmap.createBitmap(bmp, 0, 0, width, height,
							matrix, true);
					createView(resizeBmp);
				} catch (OutOfMemoryError e) {
					if (resizeBmp != null && !resizeBmp.isRecycled()) {
						resizeBmp.recycle();
					}
					System.gc();
				}
			}

		});
		getImage();
	}
	
	/**
	 * Returns true when both factors are within bigScale and also turns the zoom-in button on or
	 * off to match.
	 */
	private boolean checkMax(float scaleWidth,float scaleHeight){
		boolean result = true;
		if(scaleWidth>bigScale||scaleHeight>bigScale){
			mBtnZoomIn.setEnabled(false);
			result = false;
		}else{
			mBtnZoomIn.setEnabled(true);
		}
		return result;
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		Log.i("BaseActivity", "onTouch...");
		if (isVisible){
			isVisible = false;
			rlbottomBar.setVisibility(View.GONE);
		}else{
			isVisible = true;
			rlbottomBar.setVisibility(View.VISIBLE);
		}
		return super.onTouchEvent(event);
	}

	private String getSaveImagePath() {
		// Builds a path under external storage such as <storage>/WBTO/images/imag-<millis>.jpg.
		return Environment.getExternalStorageDirectory() + "/WBTO/images/imag-"
				+ System.currentTimeMillis() + ".jpg";
	}

	public void getImage() {
		// A cache hit shows the image at once, and bigScale then stays at 3. A miss starts a
		// download whose result is handled by call().
		bmp = ImageCache.getInstance(this).get(imagePath);
		if (bmp == null) {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("url", imagePath);
			Task task = new Task(Task.TASK_GET_USER_IMAGE_ICON, param);
			BaseAsyncTask baseAsyncTask = new BaseAsyncTask(this);
			baseAsyncTask.execute(task);
		} else {
			createView(bmp);

		}
	}

	public void call(Result result) {
		try {
			switch (result.getTaskid()) {
			case Task.TASK_GET_USER_IMAGE_ICON: {
				if (checkResult(result)) {
					if (result.getObject() != null) {
						bmp = (Bitmap) result.getObject();
						// Caches the bitmap under the URL returned in ext1, so that reopening the
						// same image skips the download.
						ImageCache.getInstance(this).put(result.getExt1(), bmp);
						// These are whole-number divisions. For example, a 2000x1000 image on a
						// 480x800 screen gives 2000/480 = 4 and 1000/800 = 1, so bigScale = max(4,
						// 1, 1.0) * 4 = 16.
						float scalW = bmp.getWidth()/displayWidth;
						float scalH = bmp.getHeight()/displayHeight;
						bigScale = Math.max(Math.max(scalW,scalH),1.0f)*4;
						createView(bmp);
					} else {
						toast("网络异常，无法获取照片，请稍后重试");
					}
				}
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			Log.e("BaseActivity", e.toString());
		}
	}

	public void createView(Bitmap bitMap) {
		// Removes the previous MapView, so the overlay never holds more than one image view.
		ivView.removeAllViews();
		iv = new MapView(this,bitMap, displayWidth, displayHeight);
		iv.setDrawingCacheEnabled(true);
		iv.setClickable(true);
		iv.setOnTouchListener( this.touchListener);
		ivView.addView(iv);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
        Log.e("e1", e1.getAction()+"");
        Log.e("e2", e2.getAction()+"");
        Log.e("distanceX", distanceX+"");
        Log.e("distanceY", distanceY+"");
        // A scroll is passed to iv for panning unless the first event is a DOWN and the second is
        // an UP. Returning true consumes the gesture.
        if( (e1.getAction() == MotionEvent.ACTION_DOWN) && (MotionEvent.ACTION_UP == e2.getAction())){
        }else{
        	iv.handleScroll(distanceX,distanceY);
        }
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		return false;
	}

}
