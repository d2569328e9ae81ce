/*
 * Shows a GIF full screen and lets the user save it to external storage. onCreate reads
 * "imagePath" and an optional "gifPath" from the extras. getGifImage first loads the bytes from
 * the gifPath file and, if that yields nothing, downloads imagePath, with call(Result) receiving
 * the bytes. gifData is shared by the display and the save button.
 */
package cn.privadex.weibo.ui;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.component.GifView;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WblogGifImageActivity extends BaseActivity implements ICallBack{

	private GifView gifView;
	
	private Button mBtnLeft;
	
	private Button mBtnRight;
	
	private String imagePath;
	
	private String gifPath;
	
	/**
	 * The whole GIF held in memory; null until the file read or the download succeeds.
	 */
	private byte[] gifData;
	
	private OnClickListener mBtnLeftOnClick = new OnClickListener() {
		public void onClick(View v) {
			closeActivity(WblogGifImageActivity.this);
		}
	};
	
	private OnClickListener mBtnRightOnClick = new OnClickListener() {
		public void onClick(View v) {
			// gifData is null while the download is pending: there is nothing to save yet.
			if (gifData == null) {
				toast(R.string.str_save_fail);
				return ;
			}
			// Each save gets a new timestamped name, so earlier saves are never overwritten.
			File file = new File(getSaveImagePath());
			try {
				// Creates the folder tree under external storage on the first save; an error while
				// creating or writing the file shows the fail toast instead of the success one.
				file.getParentFile().mkdirs();
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(gifData);
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				toast(R.string.str_save_fail);
				return ;
			} catch (IOException e) {
				e.printStackTrace();
				toast(R.string.str_save_fail);
				return ;
			}
			toast(R.string.str_save_ok);
		}
	};
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wbloggifview);
		// getExtras() must be non-null, so whoever starts this screen has to put at least one
		// extra; WblogDetailActivity sets both keys for GIFs.
		imagePath = this.getIntent().getExtras().getString("imagePath");
		
		gifPath = this.getIntent().getExtras().getString("gifPath");
		
		gifView = (GifView) findViewById(R.id.gif_view);  
		gifView.setGifImageType(GifView.GifImageType.COVER);  
		
		mBtnLeft = (Button) findViewById(R.id.btnLeft);
		mBtnLeft.setOnClickListener(mBtnLeftOnClick);
		
		mBtnRight = (Button) findViewById(R.id.btnRight);  
		mBtnRight.setText(R.string.btn_save);
		mBtnRight.setOnClickListener(mBtnRightOnClick);   
		getGifImage();
	}
	
	private void getGifImage(){
		
		if (StringUtils.isNotEmpty(gifPath)) {
			try {
				FileInputStream ins = new FileInputStream(new File(gifPath));
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// The file is copied in 1024-byte chunks into an in-memory buffer; a failed read
				// leaves gifData null, which triggers the download below.
				byte[] readBufer = new byte[1024];
				int len = 0;
				while ((len = ins.read(readBufer)) != -1) {
					dos.write(readBufer, 0, len);
				}
				ins.close();
				gifData = baos.toByteArray();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// No cached gif file: download the image instead
		if (gifData == null) {
			HashMap<String,String> param = new HashMap<String,String>();
			param.put("url",imagePath);
			Task task = new Task(Task.TASK_GET_IMAGE_DATA,param);
			new BaseAsyncTask(WblogGifImageActivity.this).execute(task);
		}else{
			gifView.setGifImage(new ByteArrayInputStream(gifData));
		}
	}
	
	private String getSaveImagePath() {
		// Builds <external storage>/WBTO/images/imag-<millis>.gif.
		return Environment.getExternalStorageDirectory() + "/WBTO/images/"
				+ "imag-" + System.currentTimeMillis()+".gif";
	}

	public void call(Result result) {
		try {
			if (result.getTaskid() == Task.TASK_GET_IMAGE_DATA) {
				if (checkResult(result)) {
					// A successful result that carries no bytes shows a network-error toast
					// instead of an image.
					if (result.getObject()!=null) {
						gifData = (byte[])result.getObject();
						gifView.setGifImage(new ByteArrayInputStream(gifData));
					}else{
						toast("网络异常，无法获取照片，请稍后重试");
					}
				} 
			}
		} catch (Exception e) {
			Log.e("BaseActivity", e.toString());
		}
	}
}
