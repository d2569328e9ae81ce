/*
 * Shows one image for attaching to a post: one taken with the camera, one chosen in the system
 * picker, or an existing file passed in for editing. The current image lives in photoBm; the
 * rotate buttons replace it and createMapView rebuilds the MapView inside the gesture overlay,
 * whose scroll gestures pan it. Confirming writes photoBm as a JPEG and returns its path with OPER
 * "ADD", and in edit mode the delete button removes the source file and returns OPER "DEL". Camera
 * and picker results arrive later in onActivityResult, which fills photoBm and redraws.
 */
package cn.privadex.weibo.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.Toast;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.component.MapView;
import cn.privadex.weibo.util.StringUtils;
import cn.privadex.weibo.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The GestureDetector is built with this activity as its listener, so of these callbacks only
 * onScroll acts; the rest return false and do nothing.
 */
public class WBlogPhotoViewActivity extends BaseActivity implements
		OnTouchListener, OnGestureListener {
	/**
	 * Target of the confirm button; named from the time in milliseconds at onCreate, so each
	 * opening of the screen writes its own file.
	 */
	private File previewTempFile;
	private MapView iv;

	private Button mBtnDel,mBtnRotateLeft,mBtnRotateRight;
	private Button mBtnRight; 
	private Button mBtnLeft; 
	private GestureDetector mGestureDetector;
	private GestureOverlayView ivView;
	private int displayWidth, displayHeight;
	private Bitmap photoBm;
	private Intent mIntent;
	public static final int CAMERA = 1;
	public static final int FOLDER = 2;
	/**
	 * Fixed name shared by every capture; the camera writes here through EXTRA_OUTPUT.
	 */
	private File tempFile;
	/**
	 * Path of the shown image; in edit mode it is the file the delete button removes.
	 */
	private String imgRealPath;
	/**
	 * -1 until a result arrives; 0 means savePreviewBitmap also inserts the JPEG into MediaStore,
	 * and 1 means it does not.
	 */
	private int uploadType = -1;
	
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

		// The detector is fed only by touchListener, which is set on iv, so iv already exists when
		// a scroll arrives.
		iv.handleScroll(distanceX, distanceY);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	private OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View arg0, MotionEvent event) {
			// MapView is clickable, so it still receives the rest of a gesture even though onDown
			// returns false.
			return mGestureDetector.onTouchEvent(event);
		}
	};
	
	/** 删除 */
	private OnClickListener mbtnDelOnClick = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			new AlertDialog.Builder(WBlogPhotoViewActivity.this)
			.setTitle(R.string.str_dialog_title)
			.setMessage(R.string.str_dialog_del_pic)
			.setPositiveButton(R.string.btn_comfir, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The result of delete is ignored; the caller gets "DEL" even if the file
						// stayed.
						File file=new File(imgRealPath);
						file.delete();
						Intent data=new Intent();
						data.putExtra("OPER", "DEL");
						WBlogPhotoViewActivity.this.setResult(RESULT_OK, data);
						closeActivity(WBlogPhotoViewActivity.this);
					}
			})
			.setNegativeButton(R.string.btn_cannel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
		}//onclick 结束
		
	};
	
	private OnClickListener mBtnRightOnClick = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			
			// If there is no image or saving fails, no result is set, so the caller sees
			// RESULT_CANCELED.
			if(photoBm!=null){
				if(savePreviewBitmap()){
					Intent data=new Intent();
					data.putExtra("PATH", previewTempFile.getAbsolutePath());
					data.putExtra("OPER", "ADD");
					WBlogPhotoViewActivity.this.setResult(RESULT_OK, data);
				}
			}
			closeActivity(WBlogPhotoViewActivity.this);
		}
		
	};
	
	private OnClickListener mBtnLeftOnClick = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			closeActivity(WBlogPhotoViewActivity.this);
		}
		
	};
	
	private OnClickListener mBtnRotateLeftOnClick = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Nothing to rotate while no image is loaded (no shot, or it could not be read).
			if(photoBm==null) return;
			// createBitmap with a 90° turn swaps the sides, e.g. 800x600 becomes 600x800. The old
			// bitmap is recycled only after the copy exists, since the copy is read from it.
			Matrix matrix = new Matrix();
			matrix.setRotate(-90);
			
			Bitmap bm = Bitmap.createBitmap(photoBm, 0, 0, photoBm
					.getWidth(), photoBm.getHeight(), matrix, true);

			photoBm.recycle();
		
			photoBm = bm;
			
			createMapView(bm);

		}
		
	};
	
	private OnClickListener mBtnRotateRightOnClick = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Same steps as the left turn, with +90 degrees.
			if(photoBm==null) return;
			Matrix matrix = new Matrix();
			matrix.setRotate(90);
			
			Bitmap bm = Bitmap.createBitmap(photoBm, 0, 0, photoBm
					.getWidth(), photoBm.getHeight(), matrix, true);

			photoBm.recycle();
		
			photoBm = bm;
			
			createMapView(bm);

		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wblogphotoview);
		addToScreenStack();
		// Both files sit under Utils.getDir(this) + "/WBTO/images".
		previewTempFile = new File(Utils.getDir(this) + "/WBTO/images",System.currentTimeMillis()+".jpg");
		tempFile = new File(Utils.getDir(this) + "/WBTO/images","tmp.jpg");

		// The screen size is stored once and passed to every MapView built later.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.displayWidth = dm.widthPixels;
		this.displayHeight = dm.heightPixels;
		
		mGestureDetector = new GestureDetector(this);
		
		ivView=(GestureOverlayView)findViewById(R.id.iv_view);
		ivView.setGestureVisible(false);
		// The camera writes to tempFile through EXTRA_OUTPUT. Clearing it first means a file found
		// later comes from this capture and not from an earlier one. A screen made again (turned,
		// or its process ended while the camera was open) keeps the file, as the shot may be in it.
		if(savedInstanceState==null) tempFile.delete();
		
		// On a first start tempFile was deleted just above, so this block runs unless the delete
		// failed. If it did, no button gets a listener and no image is loaded.
		if(savedInstanceState!=null||!tempFile.exists()){
		
			/** 向左旋转 */
			 mBtnRotateLeft = (Button) findViewById(R.id.rotate_left);
			 mBtnRotateLeft.setOnClickListener(mBtnRotateLeftOnClick);
			
			 /** 向右旋转 */
			 mBtnRotateRight = (Button) findViewById(R.id.rotate_right);
			 mBtnRotateRight.setOnClickListener(mBtnRotateRightOnClick);
			
			 mBtnLeft = (Button) findViewById(R.id.btnLeft);
			 mBtnLeft.setOnClickListener(mBtnLeftOnClick);
			
			 mBtnRight = (Button) findViewById(R.id.btnRight);
			 mBtnRight.setOnClickListener(mBtnRightOnClick);

			// The starting intent must carry extras with OPER; getExtras() returns null when it
			// has none, and this line would then throw.
			String open=this.getIntent().getExtras().getString("OPER");

			// The camera or picker is started once; a screen made again gets its result.
			if("SHOW".equals(open)&&savedInstanceState==null){
				//拍摄新图片并上传发送
				String getPic=this.getIntent().getExtras().getString("GETPIC");
				// The camera saves its shot into tempFile; the result comes back to
				// onActivityResult with CAMERA.
				if ("shot".equals(getPic)) {
					try {
						mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						Uri uri = Uri.fromFile(tempFile);
						mIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

						// If no camera app handles the intent, the catch only shows a toast and
						// the screen stays with no image.
						startActivityForResult(mIntent, CAMERA);

					} catch (ActivityNotFoundException e) {
						Log.e("PHOTO", e.toString());
						toast("图片处理异常:无法打开相机");
					}
				}else if("folder".equals(getPic)){
					// The picker returns a URI in the result data, handled under FOLDER in
					// onActivityResult.
					Intent intent = new Intent();
					intent.setType("image/*");
					// 调用系统图片选择
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// 返回一个文件
					startActivityForResult(intent, FOLDER);	
				}

			}else if("EDIT".equals(open)){
				//预览图片
				imgRealPath = this.getIntent().getExtras().getString("PATH");
				// In edit mode the rotate buttons are hidden and the delete button is shown, so
				// the image is kept as it is on disk.
				photoBm = Utils.getBitmapAutoResize(imgRealPath);
				this.createMapView(photoBm);

				mBtnRotateLeft.setVisibility(View.GONE);
				mBtnRotateRight.setVisibility(View.GONE);
				
				mBtnDel = (Button) findViewById(R.id.btnDel);
				mBtnDel.setVisibility(View.VISIBLE);
				mBtnDel.setOnClickListener(mbtnDelOnClick);
				
			}
		}
	}
	
	public void createMapView(Bitmap bitMap) {
		// Removing first keeps a single MapView in the overlay; each call builds a new one for the
		// given bitmap.
		ivView.removeAllViews();
		iv = new MapView(this, bitMap, this.displayWidth, this.displayHeight);

		iv.setDrawingCacheEnabled(true);
		iv.setClickable(true);
		iv.setOnTouchListener(touchListener);
		ivView.addView(iv);
	}

	@Override
	public void destroy() {
		// Frees the pixel memory of the current image and clears the field, so no later code
		// reuses a recycled bitmap.
		if (this.photoBm != null) {
			photoBm.recycle();
			photoBm = null;
		}
	}
	// 保存预览图片数据
	private boolean savePreviewBitmap() {

		try {
			// Either way the FileOutputStream below opens an empty file: deleting an existing one
			// or creating a missing one comes to the same result.
			if(previewTempFile.exists()){
				previewTempFile.delete();
			}else{
				previewTempFile.createNewFile();
			}
			FileOutputStream outputstream = new FileOutputStream(previewTempFile);
			photoBm.compress(Bitmap.CompressFormat.JPEG, 100, outputstream);
			outputstream.flush();
			outputstream.close();
			// Only a camera shot read from tempFile (uploadType 0) is added to the gallery here;
			// picked images and camera thumbnails are not added again.
			if (uploadType == 0) {
				Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(),
						photoBm, null, null));
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("WBlogPhotoViewActivity", e.toString());
		}
		return false;

	}
	
	private String processShotPhoto(Intent data){
		String imagePath=null;
		// Starts at 0; only the branch that takes a returned thumbnail sets it to 1.
		uploadType=0;
		// The file was cleared in onCreate on a first start, so its presence shows the camera
		// wrote this shot; if it is missing, a toast shows and null is returned.
		if (tempFile.exists()) {
			if (data != null && data.getExtras() != null) {
				// Some camera apps also return a small bitmap in the "data" extra; if so, that
				// bitmap is used and saved to the gallery straight away.
				Bitmap tmpBtp = (Bitmap) data.getExtras().get("data");
				if (tmpBtp != null) {
					photoBm=tmpBtp;
					Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(this
							.getContentResolver(), tmpBtp, null, null));
					imagePath = uri.getPath();
					// Already in the gallery: savePreviewBitmap does not insert it again.
					uploadType=1;
				} else {
					try {
						photoBm = Utils
								.getBitmapAutoResize(tempFile.getAbsolutePath());
						imagePath=tempFile.getAbsolutePath();
					} catch (Exception ex) {
						String errMsg=ex.toString();
						Log.e("PHOTO", errMsg);
						toast("图片处理异常："+errMsg);
						// Fallback: read the image through the URI in the result instead of the
						// temp file.
						if (data != null) {
							// 直接获取并向下操作
							imagePath = Utils.getRealPathFromURI(data
									.getData(), this);
							photoBm = Utils.getBitmapAutoResize(imagePath);
						}else{
							toast("图片处理异常");
						}
					}
				}
			} else {
				// No extras in the result: read the shot straight from tempFile.
				try {
					photoBm = Utils.getBitmapAutoResize(tempFile
							.getAbsolutePath());
					imagePath=tempFile.getAbsolutePath();
				} catch (Exception ex) {
					String errMsg=ex.toString();
					Log.e("PHOTO", errMsg);
					toast("图片处理异常："+errMsg);
					if (data != null) {
						// 直接获取并向下操作
						imagePath = Utils.getRealPathFromURI(data.getData(), this);
						photoBm = Utils.getBitmapAutoResize(imagePath);
					}else{
						toast("图片处理异常");
					}
				}

			}
		} else {
			toast("图片处理异常:无法创建图片文件");
		}
		// Null means nothing could be loaded; onActivityResult then logs and draws nothing.
		return imagePath;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAMERA && resultCode == RESULT_OK) {
			imgRealPath=processShotPhoto(data);
			// StringUtils.isEmpty decides whether the image is shown.
			if (!StringUtils.isEmpty(imgRealPath)) {
				createMapView(photoBm);
			} else {
				Log.e("IMAGE EXCEPTION", "imageRealPath is null");
			}
		} else if (requestCode == FOLDER && resultCode == RESULT_OK) {
			// Picked images are never inserted into the gallery when saved.
			uploadType = 1;
			if (data == null) {
				Toast.makeText(this, "不支持第三方工具", Toast.LENGTH_SHORT).show();
			} else {
				// A file URI gives a path that exists on disk and is used as is; otherwise
				// Utils.getRealPathFromURI resolves it.
				String turi = data.getData().getPath();
				if(!(new File(turi)).exists()) {
					imgRealPath = Utils.getRealPathFromURI(data.getData(), this);
				}else{
					imgRealPath= data.getData().getPath();
				}
				photoBm = Utils.getBitmapAutoResize(imgRealPath);
				createMapView(photoBm);
			}
		}else{
			// Any cancelled or failed result closes the screen without setting a result.
			closeActivity(WBlogPhotoViewActivity.this);
		}
	}
}
