package cn.privadex.weibo.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.cache.ImageCache;
import cn.privadex.weibo.component.MicroBlogHeader;
import cn.privadex.weibo.component.UserInfoHeader;
import cn.privadex.weibo.entity.WbtoStatus;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.ListAsyncTask;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.util.TextViewLink;
import cn.privadex.weibo.util.Utils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import bravelio.http.ImageItem;
import org.json.JSONException;
import org.json.JSONObject;
import bravelio.util.WeiboCanstants;

public class WblogDetailActivity extends BaseActivity implements ICallBack {
	
	protected MicroBlogHeader header = null;
	
	private ClipboardManager clipboard;
	
	/**
	 * Set in onCreate from the "WBTO_STATUS" extra and replaced after a reload; every listener
	 * reads it.
	 */
	private WbtoStatus status;
	
	private UserInfoHeader userhead;
	
	/**
	 * Either the main or the repost image switcher, chosen in loadImage; it stays null when the
	 * status has no picture.
	 */
	private ViewSwitcher viewSwitcher;
	
	private ImageView imageView;
	
	/**
	 * Kept hidden, but its drawable level is the favourite flag: 1 means favourited and 0 not, and
	 * favImageOnClick decides between add and remove from it.
	 */
	private ImageView favImageView;
	
	/**
	 * URL of the picture fetched over the network, kept so that imageOnClick can retry a failed
	 * download.
	 */
	private String loadImageUrl;
	
	private TextView tvComment;
	
	private TextView tvForward;
	
	private TextView tvFav;
	
	private TextView tvReload;
	
	private TextView tvMore;
	
	/**
	 * Bytes of the shown picture, either downloaded or re-encoded from the cached bitmap;
	 * showBigImageOnclick does nothing while it is null.
	 */
	private byte[] imageData;
	
	/**
	 * The array offered depends on whether the author is the logged-in account; the handler below
	 * treats index 0 as SMS, 1 as copy and 2 as delete for both arrays.
	 */
	private OnClickListener moreOnClickListener = new OnClickListener(){
		public void onClick(View v) {
			int item;
            if (status.user.id.equals(StaticInfo.wbid)) {
                item = R.array.more_oper_own;
            } else {
                item = R.array.more_oper;
            }
            new AlertDialog.Builder(WblogDetailActivity.this)
				.setTitle(R.string.str_wb_oper)
				.setItems(getResources().getStringArray(item), new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int whichPlace) {
	                	if (whichPlace == 0) {
	                		Uri smsToUri = Uri.parse("smsto:");
	                		Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
	                		mIntent.putExtra("sms_body", createText());
	                		startActivity(mIntent);
						} else if (1 == whichPlace) {
							clipboard.setText(createText());
							toast(R.string.str_copy);
						} else if(2 == whichPlace){
	                    	HashMap<String,String> map = new HashMap<String,String>();
				            map.put("id",String.valueOf(status.id));
				            // In converge mode the delete also sends the status's aid as an extra
				            // parameter.
				            if (Utils.isConverge()) {
				            	map.put("aid", status.aid);
							}
				            Task task = new Task(Task.TASK_DEL_WEIBO, map);
				            new ListAsyncTask(WblogDetailActivity.this).execute(task);				
						}
	                }
				}).show();
		}
	};
	
	/**
	 * Fetches the same status again by id; call then replaces status and refreshes only the
	 * counters.
	 */
	private OnClickListener reloadOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			HashMap<String,String> param = new HashMap<String, String>();
			param.put("id","" + status.id);
			Task task = new Task(Task.TASK_GET_ONE_WEIBO, param);
			new ListAsyncTask(WblogDetailActivity.this).execute(task);
		}
	};
	
	private OnClickListener headOnClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			// The author id goes into the strAcc query parameter of an internal URI opened with
			// ACTION_VIEW.
			StringBuilder urlBuilder = new StringBuilder("weibo://privadex.cn/user?strAcc="+status.user.id);
			Uri uri = Uri.parse(urlBuilder.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	};	
	
    private OnClickListener redirectOnClick = new OnClickListener() {
        public void onClick(View v) {
            // A repost forwards its original: for a repost of status 7 the call is
            // sendReply(status, false, 7), and for a plain status 42 it is sendReply(status, true,
            // 42).
            sendReply(status,status.restatus == null,status.restatus != null ? status.restatus.id : status.id);
        }
    };
    
    private OnClickListener redirectRtOnClick = new OnClickListener() {
        public void onClick(View v) {
            // Attached only when a repost exists, so restatus is non-null here; it always targets
            // the original.
            sendReply(status.restatus,true,status.restatus.id);
        }
    };
    
    private OnClickListener comSendMblogOnClick = new OnClickListener() {
		public void onClick(View v) {
			// On qq and ifeng the second argument is true only for a status that is not a repost;
			// on other platforms it is always true.
			if (WeiboCanstants.qq == StaticInfo.wb || WeiboCanstants.ifeng == StaticInfo.wb) {
				sendComment(status, status.restatus == null ? true : false,
						status.id);
			} else {
				sendComment(status, true, status.id);
			}
		}
	};
    
    private OnClickListener commentOnClick = new OnClickListener(){
		public void onClick(View v) {
			// These platforms show the comment list through the internal comment URI; the others
			// go straight to composing a comment.
			if(StaticInfo.wb == WeiboCanstants.sina || StaticInfo.wb == WeiboCanstants.wb_163 || StaticInfo.wb == WeiboCanstants.sohu || StaticInfo.wb == WeiboCanstants.wb_139 || StaticInfo.wb == WeiboCanstants.hexun || StaticInfo.wb == WeiboCanstants.qq){
				StringBuilder urlBuilder = new StringBuilder("weibo://privadex.cn/comment?id="+status.id);
				Uri uri = Uri.parse(urlBuilder.toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}else{
				sendComment(status, true, status.id);
			}
		}
	};
	
	private OnClickListener commentRtOnClick = new OnClickListener() {
		public void onClick(View v) {
			// Opens the comment list of the reposted original; wired only when restatus exists.
			StringBuilder urlBuilder = new StringBuilder("weibo://privadex.cn/comment?id="+status.restatus.id);
			Uri uri = Uri.parse(urlBuilder.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	};
	
	 /**
	  * Asks for confirmation before queuing the delete; unlike the menu path it sends only the id,
	  * never the aid.
	  */
	 private OnClickListener  delWbImageOnClick = new OnClickListener() {
	        public void onClick(View v) {
	            new AlertDialog.Builder(WblogDetailActivity.this)
	                    .setTitle(R.string.str_dialog_title)
	                    .setMessage(R.string.str_isdel)
	                    .setPositiveButton(R.string.btn_comfir,new DialogInterface.OnClickListener()
	                    {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                            HashMap<String,String> map = new HashMap<String,String>();
	                            map.put("id",String.valueOf(status.id));
	                            Task task = new Task(Task.TASK_DEL_WEIBO, map);
	                            new ListAsyncTask(WblogDetailActivity.this).execute(task);
	 
	                        }
	                    })
	                    .setNegativeButton(R.string.btn_cannel,
	                            new DialogInterface.OnClickListener() {
	                               public void onClick(DialogInterface dialog, int whichButton) {
	                                    dialog.dismiss();
	                                }
	                            }).show();
	        }
	    };
	    
	    private OnClickListener favImageOnClick = new OnClickListener() {
			public void onClick(View v) {
				// Both tvFav and the hidden image use this listener, so the level on favImageView
				// is the one record of the current state.
				if (favImageView.getDrawable().getLevel() == 0) {
					dealFav("WBTO_ADD_FAV");
				}else{
					dealFav("WBTO_DEL_FAV");
				}
			}
	 };
	 
	 private OnClickListener imageOnClick = new OnClickListener() {
			public void onClick(View v) {
				Object obj = v.getTag();
				if (obj != null) {
					String img = (String) v.getTag();
					// Only a failed load sets this marker tag; the tag is reset to the URL before
					// retrying, so a second failure can mark it again.
					if ("WBTO_GET_IMAGE_ERROR".equals(img)) {
						imageView.setTag(loadImageUrl);
						loadImageFromUrl(loadImageUrl);
					}
				}
				
			}
		};
		
		private OnClickListener showBigImageOnclick = new OnClickListener() {
			public void onClick(View v) {
				String url = "";
				// Prefers the status's own original picture; the repost's is read only when the
				// own one is empty.
				if (!"".equals(status.originalPic)) {
					url = status.originalPic;
				}else {
					url = status.restatus.originalPic;
				}
				if (!"".equals(url)&&imageData!=null) {
					Intent intent ;
					// GIF bytes are written to a file through Utils.saveGif and that path is
					// passed along so the GIF screen can skip downloading; other images pass only
					// the URL.
					if(ImageItem.isGIF(imageData)){
						intent = new Intent(WblogDetailActivity.this,WblogGifImageActivity.class);
						String gifPath = Utils.saveGif(WblogDetailActivity.this,imageData);
						intent.putExtra("gifPath", gifPath);
					}else{
						intent = new Intent(WblogDetailActivity.this,WblogImageViewActivity.class);
					}
					intent.putExtra("imagePath", url);
					startActivity(intent);
				}
				
			}
		};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.microblog_weibo_detail);

		addToScreenStack();
		setShowMenu(true);
		header = (MicroBlogHeader) findViewById(R.id.header);
		initBaseHeader(header, getString(R.string.str_weibo_detail));
		
		userhead = (UserInfoHeader)findViewById(R.id.msg_userinfo);
		
		// Everything below reads status, so this extra must be present before any view is filled.
		status = (WbtoStatus) getIntent().getSerializableExtra(
				"WBTO_STATUS");
		
		// The avatar is shown only if it is already cached; no download is started here.
		Bitmap bm=ImageCache.getInstance(this).get(status.getUser().profileImageUrl);
		if(bm!=null){
			userhead.getHeadView().setImageBitmap(bm);
		}
		userhead.setVerify(status.user.verified);
		userhead.setNick(status.user.screenName);
		userhead.setName(status.user.location);
		
		TextView content = (TextView) findViewById(R.id.tv_main);
		TextViewLink.rebulidText(status.getText(),content, true);
		
		LinearLayout subLayout = (LinearLayout) findViewById(R.id.ll_sub);
		// Without a repost the whole sub block is hidden; otherwise it shows the original as
		// "@name:text".
		if (status.restatus == null) {
			subLayout.setVisibility(View.GONE);
		} else {
			TextView sunContent = (TextView) findViewById(R.id.tv_sub);
			TextViewLink.rebulidText("@"+status.restatus.user.name + ":" + status.restatus.text,sunContent, true);
		}
		
		TextView timeLine = (TextView) findViewById(R.id.tv_sub_timeline);
		timeLine.setText(getTimeLine());
		
		initRedirectComment();
		
		loadImage();
		
		initBottomButtons();
		
		// Must run after initBottomButtons, because it sets the icon and label on tvFav, which
		// that method looks up.
		initFavoriteButton();
		
		userhead.setOnClickListener(headOnClickListener);
		userhead.getArrowView().setOnClickListener(headOnClickListener);
		// Assigned last; only the more menu uses it, and that menu cannot fire before onCreate
		// returns.
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	}
	
	private void initBottomButtons(){
		tvComment = (TextView) findViewById(R.id.tvComment);
		tvComment.setOnClickListener(comSendMblogOnClick);
		tvForward = (TextView) findViewById(R.id.tvForward);
		tvForward.setOnClickListener(redirectOnClick);
		tvFav = (TextView) findViewById(R.id.tvFav);
		tvFav.setOnClickListener(favImageOnClick);
		tvReload = (TextView) findViewById(R.id.tvReload);
		tvReload.setOnClickListener(reloadOnClickListener);
		tvMore = (TextView) findViewById(R.id.tvMore);
		tvMore.setOnClickListener(moreOnClickListener);
	}
    
    private String createText() {
    	String ret;
        if (status.restatus == null) {
            ret = "@" + status.user.screenName + ":" + status.text;
        } else {
            ret = "@" + status.restatus.user.screenName + ":" + status.restatus.text + "//" + "@" + status.user.screenName + ":" + status.text ;
        }
        return ret;
    }
  
    /**
     * Called again after a reload; setText and setOnClickListener replace the earlier values, so
     * repeating it is harmless. Each label is the string resource with the count appended, so a
     * count of 5 puts 5 after the label.
     */
    private void initRedirectComment(){
    	Button redirectBut = (Button) findViewById(R.id.tweet_redirect);
        redirectBut.setText(getString(R.string.str_redirect) + status.repostsCount);
        redirectBut.setOnClickListener(redirectOnClick);
        Button commentBut = (Button) findViewById(R.id.tweet_comment);
        commentBut.setText(getString(R.string.str_comment) + status.commentsCount);
        commentBut.setOnClickListener(commentOnClick);
        
        // The repost's own counters and click areas are filled only for reposts.
        if(status.restatus != null){
    		TextView redirectRt = (TextView) findViewById(R.id.tweet_redirect_rt);
            redirectRt.setText(""+status.restatus.repostsCount);
            LinearLayout layout = (LinearLayout) findViewById(R.id.tweet_redirect_rt_ly);
            layout.setOnClickListener(redirectRtOnClick);

            TextView commentRt = (TextView) findViewById(R.id.tweet_comment_rt);
            commentRt.setText(""+status.restatus.commentsCount);
            LinearLayout layout2 = (LinearLayout) findViewById(R.id.tweet_comment_rt_ly);
            layout2.setOnClickListener(commentRtOnClick);
    	}
    }
    
    private void initFavoriteButton(){
    	favImageView = (ImageView) findViewById(R.id.btn_fav);
    	// The image stays hidden; its level only mirrors status.favorited for favImageOnClick.
    	favImageView.setVisibility(View.GONE);
    	if (status.favorited) {
    		favImageView.setImageLevel(1);
    		tvFav.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.detail_fav_highlight, 0, 0);
    		tvFav.setText(R.string.str_cannel_favorite);
		}else{
			favImageView.setImageLevel(0);
			tvFav.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.detail_fav_icon, 0, 0);
			tvFav.setText(R.string.str_favorite);
		}
    	favImageView.setOnClickListener(favImageOnClick);
    }
    
    /**
     * call tells the two outcomes apart by the "type" field of the response JSON, not by this
     * argument.
     */
    private void dealFav(String opt){
    	HashMap<String,String> param = new HashMap<String,String>();
		param.put("type",opt);
		param.put("id",String.valueOf(status.id));
		Task task = new Task(Task.TASK_WB_FAV,param);
		new ListAsyncTask(WblogDetailActivity.this).execute(task);
    }
	
	private void loadImage(){
		String imageUrl = "";
		// The status's own middle-size picture wins over the repost's; when neither exists
		// viewSwitcher and imageView stay null and nothing is shown.
		if (!"".equals(status.bmiddlePic)) {
			viewSwitcher = (ViewSwitcher) findViewById(R.id.vs_main_image);
			imageView = (ImageView) findViewById(R.id.iv_main_img);
			imageUrl = status.bmiddlePic;
		} else if (status.restatus != null
				&& !"".equals(status.restatus.bmiddlePic)) {
			viewSwitcher = (ViewSwitcher) findViewById(R.id.vs_sub_image);
			imageView = (ImageView) findViewById(R.id.iv_sub_img);
			imageUrl = status.restatus.bmiddlePic;
		}
		
		if (!"".equals(imageUrl)) {
			viewSwitcher.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.VISIBLE);
			imageView.setClickable(true);
			imageView.setOnClickListener(imageOnClick);
			// On a cache hit the bitmap is re-encoded to bytes so the big-image view has data, and
			// the retry listener is swapped for the viewer.
			Bitmap bm = ImageCache.getInstance(this).get(imageUrl);
			if (bm!=null) {
				imageView.setImageBitmap(bm);
				imageView.setClickable(true);
				imageData = Utils.Bitmap2Bytes(bm);
				imageView.setOnClickListener(showBigImageOnclick);
			}else{
				// On a miss the URL is kept for retries, and the image keeps imageOnClick until a
				// download succeeds.
				loadImageUrl = imageUrl;
				imageView.setTag(imageUrl);
				loadImageFromUrl(imageUrl);
			}
		}
	}
	
	private void loadImageFromUrl(String url){
		// Child 0 is shown while the request runs; call switches to child 1 when an image result
		// arrives.
		viewSwitcher.setDisplayedChild(0);
		
		HashMap<String,String> param = new HashMap<String,String>();
		param.put("url",url);
		Task task = new Task(Task.TASK_GET_IMAGE_DATA,param);
		new ListAsyncTask(WblogDetailActivity.this).execute(task);
	}
    
	private String getTimeLine() {
		SimpleDateFormat format = new SimpleDateFormat("MM月dd日 HH:mm:ss");
		// creat_at holds seconds; the long literal keeps the product in long arithmetic, so
		// 1300000000 becomes 1300000000000 ms instead of overflowing an int.
		String date = format.format(new Date(status.creat_at * 1000L));
		String source = "";

		// source is a JSON string whose "text" field is appended after the from label; if parsing
		// fails the result is just the date and a trailing space.
		try {
			source = getString(R.string.str_comefrom) + new JSONObject(status.source).getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return date + " " + source;
	}
	
	/**
	 * Any exception in a branch is logged and leaves the screen as it was.
	 */
	public void call(Result result) {
		try {
			if (result.getTaskid() == Task.TASK_GET_IMAGE_DATA) {
				// Switched before the success check, so the loading child goes away on failure
				// too.
				viewSwitcher.setDisplayedChild(1);
				if (checkResult(result) && result.getObject() != null) {
					imageData = (byte[]) result.getObject();
					if (imageData!=null) {
						// GIF bytes are shown as a bitmap but not put in ImageCache; other images
						// are cached under the key that the result carries in ext1.
						if (ImageItem.isGIF(imageData)) {
							Bitmap bm = Utils.decodeByte2Bitmap(imageData);
							imageView.setImageBitmap(bm);
							imageView.setClickable(true);
							imageView.setOnClickListener(showBigImageOnclick);
						}else{
							Bitmap bm = Utils.decodeByte2Bitmap(imageData);
		    				ImageCache.getInstance(this).put(result.getExt1(), bm);
							imageView.setImageBitmap(bm);
							imageView.setClickable(true);
							imageView.setOnClickListener(showBigImageOnclick);
						}
					}
				} else {
					// imageOnClick is still the click listener after a failure, and this tag lets
					// it retry the download.
					imageView.setTag("WBTO_GET_IMAGE_ERROR");
					imageView.setBackgroundResource(R.drawable.pic_loading_fail);
				}
			}else if(result.getTaskid() == Task.TASK_WB_FAV){
				
				if (checkResult(result)) {
					JSONObject jo = (JSONObject) result.getObject();
					if("WBTO_ADD_FAV".equals((String) jo.get("type"))){
						this.toast(R.string.favorite_add_pass);
						favImageView.setImageLevel(1);
						tvFav.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.detail_fav_highlight, 0, 0);
						tvFav.setText(R.string.str_cannel_favorite);
					}else{
						this.toast(R.string.favorite_delete_pass);
						tvFav.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.detail_fav_icon, 0, 0);
						favImageView.setImageLevel(0);
						tvFav.setText(R.string.str_favorite);
					}
				}
			}else if(result.taskid == Task.TASK_DEL_WEIBO){
				if (checkResult(result)) {
	                toast(R.string.str_del_sucess);
	                Intent intent = new Intent();
                    // The broadcast carries the deleted id so other screens can drop the status
                    // before this one closes.
                    intent.setAction("com.wbto.delweibo");
                    intent.putExtra("wbid", status.id);
                    sendBroadcast(intent);
	                closeActivity(this);
	            }
			}else if(result.taskid == Task.TASK_GET_ONE_WEIBO){
				if (checkResult(result)) {
					// Only the counters are refreshed from the new status; text, picture and
					// favourite state keep their earlier values.
					status = new WbtoStatus((JSONObject)result.getObject());
					initRedirectComment();
				}
			}
		} catch (Exception e) {
			Log.e("BaseActivity", e.toString());
		}
	}
}
