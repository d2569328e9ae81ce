/*
 * Runs one compose screen for several kinds of microblog action: a new post, a comment, a reply, a
 * repost or a private message. The integer msgType, read from the launch URI's query, selects the
 * mode, and it decides the title, the initial text, which toolbar buttons are visible and which
 * Task the send button builds. Sending collects a String map of parameters, including the selected
 * account ids kept in aidArray and the optional image and schedule time, and runs it through a
 * BaseAsyncTask. Results come back through call(Result), which this class implements as an
 * ICallBack. A send result that passes checkResult shows a toast and closes the screen.
 */
package cn.privadex.weibo.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.privadex.weibo.R;
import cn.privadex.weibo.WbtoApplication;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.cache.AdapterCache;
import cn.privadex.weibo.component.MicroBlogInputEditText;
import cn.privadex.weibo.entity.WbtoAccount;
import cn.privadex.weibo.entity.WbtoFace;
import cn.privadex.weibo.entity.WbtoUser;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.ImageAsyncTask;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.ui.adapter.SelectAccountAdapter;
import cn.privadex.weibo.ui.adapter.WblogFaceAdapter;
import cn.privadex.weibo.util.StringUtils;
import cn.privadex.weibo.util.Utils;
import cn.privadex.weibo.util.WbtoLocationManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import bravelio.http.ImageItem;
import bravelio.util.WeiboCanstants;

/**
 * The class implements ICallBack, so one call(Result) method receives the async send, face-loading
 * and remaining-count results. The input edit text is also given this activity as its callback.
 */
public class BlogInputActivity extends BaseActivity implements ICallBack{

	//微博输入框编辑处理
	private MicroBlogInputEditText inputEditText;
	//剩余字符数
	private TextView txtRemainCount;
	//底部的Bar
	private RelativeLayout bottomBar;
	//标题文本标签
	private TextView txtTitle;
	//标题
	private RelativeLayout topMain;
	/**
	 * Launch data URI whose query supplies msgType, name, wid, cid, user_id and imageUrl. It is
	 * null when the activity starts without data.
	 */
	private Uri uri;
	public WbtoApplication application;
	/**
	 * Compose mode that drives every switch in this class. The code handles 0 to 10, and it stays
	 * 0 when there is no URI.
	 */
	private int msgType;
	//图片
	private ImageView sendPic;
    private ImageButton btnCamera;
    private ImageButton btnAt;
    private ImageButton btnbtnTopic;
    private ImageButton btnLocation;
    private Button btnSend;
    private Button btnBack;
    private ImageButton btnPlatForm;
    /**
     * Pattern with six fractional digits, used to format latitude and longitude. For example,
     * 31.2304 formats as "31.230400".
     */
    private DecimalFormat df;
    private String location=null;
    /**
     * Request code for the photo screen, checked again in onActivityResult.
     */
    private static final int GETPIC=1;
    //是否有图标记
    private boolean hasImage=false;
    //图片路径
    private String imagePath="";
    /**
     * Labels for the picture-source dialog. Index 0 is the camera and index 1 the gallery,
     * matching whichPlace in btnCameraOnClick.
     */
    private CharSequence[] arraysOfPicChoosw;
    private CheckBox rb_comment_sametime;
    private ImageButton btnClock;
    private Button butDate;
    private Button butTime;
    /**
     * Calendar whose fields seed the date and time labels. The confirm handler replaces it with a
     * fresh instance.
     */
    private Calendar c;
    private LinearLayout sendTimeLL;
    private Button sendTimeComfir;
    private LinearLayout delWordLayout;
    private ImageButton btnFace;
    private GridView gView;
    private WblogFaceAdapter faceAdapter;
    /**
     * Request code for the friend-picker screen started by btnUserOnClick.
     */
    private static final int GETUSER=10;
    private LinearLayout userLayout;
    private AutoCompleteTextView etScreenName;
    /**
     * User returned by the friend picker. In mode 6 its id is used only while the typed screen
     * name still equals its screenName.
     */
    private WbtoUser sendUser;
    private Button btnUser;
    private InputMethodManager imm;
    /**
     * The URI's name parameter, sent as screen_name in mode 9.
     */
    private String wbName;
    private LinearLayout operationThesame;
    private TextView tv_extra_feature_desc;
    //转发或评论是用
    private boolean needBut = true;
    //发送时间
    private long sendTime = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToScreenStack();
        setContentView(R.layout.microblog_input);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The flag is set only from a non-empty needBut query value. Boolean.parseBoolean returns
        // true only for "true" in any letter case, so any other value turns the option off.
        if(getIntent().getData()!=null&&StringUtils.isNotEmpty(getIntent().getData().getQueryParameter("needBut"))){
        	needBut = Boolean.parseBoolean(getIntent().getData().getQueryParameter("needBut"));
        }
        if(getIntent().getStringExtra("content")!=null){
        	Log.e("last content", getIntent().getStringExtra("content"));
        }else{
        	Log.e("last content", "content is null");
        }
        application = (WbtoApplication)getApplication();
        bottomBar = (RelativeLayout)findViewById(R.id.bottomBar);
        topMain = (RelativeLayout)findViewById(R.id.top);
        btnFace = (ImageButton)findViewById(R.id.btnFace);
        gView = (GridView)findViewById(R.id.gidView);
        butDate = (Button)findViewById(R.id.but_date);
        butTime = (Button)findViewById(R.id.but_time);
        sendTimeLL = (LinearLayout)findViewById(R.id.ll_time_show);
        sendTimeComfir = (Button)findViewById(R.id.butComfir);
        sendTimeComfir.setOnClickListener(sendTimeComfirOnClick);
        delWordLayout = (LinearLayout)findViewById(R.id.ll_text_limit_unit);
        userLayout = (LinearLayout)findViewById(R.id.chuser);
        operationThesame = (LinearLayout)findViewById(R.id.ll_operation_thesame);
        tv_extra_feature_desc = (TextView)findViewById(R.id.tv_extra_feature_desc);
        btnUser = (Button)findViewById(R.id.btnUserSelector);
        etScreenName = (AutoCompleteTextView)findViewById(R.id.etScreenName);
        inputEditText = (MicroBlogInputEditText)findViewById(R.id.wblogEditText);
        // Results posted by the edit text through this callback arrive in call. This is where a
        // TASK_UPDATE_LAST_REMAIN result would update the remaining-count label.
        inputEditText.setCallBack(this);
        inputEditText.setEditTextFocusChangeListener(new MicroBlogInputEditText.OnEditTextFocusChangeListener() {
			
			@Override
			public void OnEditTextFocusChange(boolean hasFocus) {
				// When the editor gains focus while the face button is visible, the face grid is
				// hidden so it does not sit beside the soft keyboard.
				if(hasFocus){
					if(btnFace.getVisibility()==View.VISIBLE){
						gView.setVisibility(View.GONE);
					}
				}
			}
		});
        btnCamera = (ImageButton)findViewById(R.id.btnCamera);
        btnAt = (ImageButton)findViewById(R.id.btnAt);
        btnbtnTopic = (ImageButton)findViewById(R.id.btnTopic);
        btnLocation = (ImageButton)findViewById(R.id.btnLocation);
        btnSend = (Button)findViewById(R.id.btnSend);
        btnBack = (Button)findViewById(R.id.btnBack);
        btnPlatForm = (ImageButton)findViewById(R.id.btnPlatForm);
        btnClock = (ImageButton)findViewById(R.id.btnClock);
	    rb_comment_sametime = (CheckBox)findViewById(R.id.rb_comment_sametime);
        sendPic = (ImageView)findViewById(R.id.sendPic);
        btnSend.setOnClickListener(btnSendOnClick);
        btnPlatForm.setOnClickListener(btnPlatFormOnClick );
        btnAt.setOnClickListener(btnAtOnClick);
        btnbtnTopic.setOnClickListener(btnTopicOnClick);
        btnLocation.setOnClickListener(btnLocationOnClick);
        btnCamera.setOnClickListener(btnCameraOnClick);
        btnBack.setOnClickListener(btnBackOnClick);
        btnFace.setOnClickListener(btnFaceOnClick);
        btnClock.setOnClickListener(btnClockOnClick);
        delWordLayout.setOnClickListener(delWordOnClick);
        
        df = new DecimalFormat("0.000000");
        
        // The dialog builder takes a CharSequence array, so the two string resources are resolved
        // here once.
        arraysOfPicChoosw = new CharSequence[2];
        arraysOfPicChoosw[0] = getString(R.string.pic_camera);
        arraysOfPicChoosw[1] = getString(R.string.pic_photo);
        // Created on the UI thread, so handleMessage runs there even though getLocation's worker
        // thread sends the message. It inserts whatever the location field holds at that moment.
        handler = new Handler(){
        	@Override
            public void handleMessage(Message msg) {
        		super.handleMessage(msg);
        		inputEditText.insertText(location);
        	}
        };
        //初始化标题
        initTitle();
        //初始化剩余
        initRemain();
        //初始化内容
        initContent();
        //初始化底部栏目
        initBar();
        
        // Runs after initContent, so shared text is inserted after any preset content.
        initShare();
        
        //初始化按钮
        c = Calendar.getInstance();
        // The date label is year-month-day with no zero padding. The month has 1 added because
        // Calendar.MONTH counts from 0. The date listeners and the confirm handler split this
        // label on "-".
        butDate.setText(new StringBuilder().append(c.get(Calendar.YEAR)).append("-")                   
        		.append((c.get(Calendar.MONTH) + 1)) .append("-") .append(c .get(Calendar.DAY_OF_MONTH)));
        butDate.setOnClickListener(butDateOnClickListener);
        // Sets the time label zero-padded to the current hour and minute.
        setTime(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
        butTime.setOnClickListener(butTimeOnClickListener);
        gView.setOnItemClickListener(gViewOnItemClick);
        //延迟后再次设置软键盘模式
		handler.postDelayed(new Runnable(){ 
			@Override 
			public void run(){ 
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);  
			} 
		}, 500); 
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// When Utils.isConverge() returns true, the @-mention button is hidden.
		if (Utils.isConverge()){
			btnAt.setVisibility(View.GONE);
		}
    }
    private void initShare(){
    	Intent intent = getIntent();
    	Bundle bundle = intent.getExtras();
    	if(Intent.ACTION_SEND.equals(intent.getAction())){
    		String data = bundle.getString(Intent.EXTRA_TEXT);
    		if(StringUtils.isNotEmpty(data)){
    			inputEditText.insertText(data);
    		}
    		Uri uri = bundle.getParcelable(Intent.EXTRA_STREAM);
        	if(uri!=null && intent.getType()!=null && intent.getType().startsWith("image/")){
        		hasImage=true;
        		// The URI is resolved to a file path, which is kept so the photo screen can later
        		// be opened in EDIT mode on the same file.
        		imagePath = Utils.getRealPathFromURI(uri, this);
				Bitmap bmp = BitmapFactory.decodeFile(imagePath);
				// tmpBitmap is the bitmap that is both shown and encoded for upload. destroy()
				// recycles it.
				tmpBitmap = Utils.getSharePhotoFrmURI(uri,bmp,this);
				//显示缩略图
			    sendPic.setImageBitmap(tmpBitmap);
			    try {
					// The upload name is the current time in milliseconds plus ".jpg", for example
					// "1234567.jpg".
					imageItem = new ImageItem(String.valueOf(System.currentTimeMillis())+".jpg", Utils.Bitmap2Bytes(tmpBitmap));
				} catch (Exception e) {
					e.printStackTrace();
					// A shared image that cannot be read is not sent either.
					hasImage=false;
				}
        	}
    	}
    }
    /**
     * Pads each part to two digits. For example, (9, 5) gives "09:05" and (14, 30) gives "14:30".
     */
    private void setTime(int hour,int min){
    	String hourtxt = "";
    	if (hour<10){
    		hourtxt = "0"+hour;
    	}else {
    		hourtxt = ""+hour; 
    	}
    	String mintxt = "";
    	if (min<10){
    		mintxt = "0"+min;
    	}else {
    		mintxt = ""+min; 
    	}
    	butTime.setText(new StringBuilder().append(hourtxt).append(":").append(mintxt));
    }
    private View.OnClickListener butTimeOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Splits the label on ":" and opens the picker in 24-hour mode at that hour and
			// minute.
			String[]times = butTime.getText().toString().split(":");
			new TimePickerDialog(BlogInputActivity.this, onTimeSetListenner, Integer.parseInt(times[0]), Integer.parseInt(times[1]), true).show();
		}
	};
	TimePickerDialog.OnTimeSetListener onTimeSetListenner =	new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Only the minute is padded here, so 9:05 is shown as "9:05". parseInt still reads the
			// unpadded hour later.
			if (minute<10){
				butTime.setText(new StringBuilder().append(hourOfDay).append(":").append("0").append(minute));
			}else{
				butTime.setText(new StringBuilder().append(hourOfDay).append(":").append(minute));
			}
		}
	};
	
	private View.OnClickListener butDateOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Turns the label's 1-based month back into the picker's 0-based month. For example,
			// "2024-3-5" opens on month index 2.
			String[]dates = butDate.getText().toString().split("-");
			new DatePickerDialog(BlogInputActivity.this, onDateSetListener, Integer.parseInt(dates[0]), Integer.parseInt(dates[1])-1, Integer.parseInt(dates[2])).show();
		}
	};
	
	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The picker gives a 0-based month, so 1 is added to match the label format.
			butDate.setText(new StringBuilder().append(year).append("-").append(monthOfYear+1).append("-").append(dayOfMonth));
			
		}
	};
	private AdapterView.OnItemClickListener gViewOnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Position arg2 indexes the face adapter, and the chosen face is inserted as an inline
			// image.
			WbtoFace wbtoFace = (WbtoFace)faceAdapter.getItem(arg2);
    		inputEditText.insertImage(wbtoFace);
			
		}
	};
    private OnClickListener sendTimeComfirOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Starts from the current time, so fields the labels do not set, such as seconds, keep
			// their current values.
			c = Calendar.getInstance();
			String s = butDate.getText().toString();
			try {
				String[] s1 = s.split("-");
				c.set(Calendar.YEAR, Integer.parseInt(s1[0]));
				c.set(Calendar.MONTH, Integer.parseInt(s1[1])-1);
				c.set(Calendar.DATE, Integer.parseInt(s1[2]));
			} catch (Exception e) {
				toast(R.string.str_date_format_error);
			}
			s = butTime.getText().toString();
			try {
				String[] s1 = s.split(":");
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s1[0]));
				c.set(Calendar.MINUTE, Integer.parseInt(s1[1]));
			} catch (Exception e) {
				toast(R.string.str_time_format_error);
			}
			sendTimeLL.setVisibility(View.GONE);
			// Converts milliseconds to whole seconds by integer division. For example, 12345678 ms
			// becomes 12345.
			sendTime = c.getTimeInMillis()/1000;
		}
	};
    private OnClickListener btnBackOnClick = backOnClickListener;
    private OnClickListener btnClockOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Opening the time panel hides the face grid, so at most one of the two panels is
			// shown. Tapping again closes the panel.
			if(sendTimeLL.getVisibility()==View.GONE){
    			gView.setVisibility(View.GONE);
    			sendTimeLL.setVisibility(View.VISIBLE);
    		}else
    			sendTimeLL.setVisibility(View.GONE);
		}
	};
    private OnClickListener btnFaceOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(gView.getVisibility()==View.GONE){
    			// The first tap only starts loading the faces. call() shows the grid when
    			// TASK_LOADING_FACE returns, and later taps show the cached adapter directly.
    			if(faceAdapter==null){
    				ImageAsyncTask task = new ImageAsyncTask(BlogInputActivity.this);
    				Task subtask = new Task(Task.TASK_LOADING_FACE, null);
    				task.execute(subtask);
    			}else{
    				// Hides the soft keyboard and the time panel before the grid is shown, so only
    				// one input area is visible.
    				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    				sendTimeLL.setVisibility(View.GONE);
    				gView.setVisibility(View.VISIBLE);
    			}
    		}else
    			gView.setVisibility(View.GONE);
		}
	};
    private OnClickListener delWordOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The confirmation dialog appears only when there is text. An empty editor makes the
			// tap do nothing.
			if(!StringUtils.isEmpty(inputEditText.getText())){
				final AlertDialog.Builder adb = new AlertDialog.Builder(BlogInputActivity.this);
				adb.setTitle(R.string.str_dialog_title);
				adb.setMessage(R.string.str_clear_words);
				adb.setPositiveButton(R.string.btn_comfir, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						inputEditText.clearText();
						toast(R.string.clear_content);
					}
				});
				adb.setNegativeButton(R.string.btn_cannel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				adb.show();
			}
		}
	};
    private OnClickListener btnPlatFormOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showPopWindow();
		}
	};
	private PopupWindow popup;
	private ListView accountListView;
	/**
	 * The popup is built once. Later calls give the list a fresh adapter over the same aidArray
	 * and showAccountList, so earlier selections carry over.
	 */
	private void showPopWindow(){
		if (popup == null) {
			final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.select_account_list, null);
			Button butSel = (Button) view.findViewById(R.id.btn_selectAll);
			Button cancelSel = (Button) view.findViewById(R.id.btn_cancelAll);
			accountListView = (ListView) view.findViewById(R.id.lvAccountList);
			SelectAccountAdapter adapter = getAccountListAdapter();
			accountListView.setAdapter(adapter);
			
			popup = new PopupWindow(view, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			// Making the popup focusable lets its content view receive key events, so the key
			// listener below can close it on Back.
			popup.setFocusable(true);
			popup.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.panel_bg));
			//窗口获取焦点
			view.setOnKeyListener(new OnKeyListener() {
	
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the first Back press closes the popup, ignoring auto-repeat. Every key
					// is reported as handled, so no key reaches the views underneath.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
						Log.e("testpopwindow", "1111111");
						dismissAidSelect();
						popup.dismiss();
					}
					return true;
				}
			});
			butSel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SelectAccountAdapter adapter = (SelectAccountAdapter)accountListView.getAdapter();
					// The first loop ticks only the rows currently laid out, because getChildCount
					// counts visible children. The second loop passes every account id to the
					// adapter through addAid.
					for (int i = 0; i < accountListView.getChildCount(); i ++){
						((CheckBox)((LinearLayout)accountListView.getChildAt(i)).findViewById(R.id.cb_sel)).setChecked(true);
					}
					for (int i = 0; i < adapter.getCount(); i ++){
						WbtoAccount user = (WbtoAccount)adapter.getItem(i);
						adapter.addAid(""+user.id);
					}
				}
			});
			cancelSel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SelectAccountAdapter adapter = (SelectAccountAdapter)accountListView.getAdapter();
					// Mirrors select-all: it unticks the visible rows and passes every account id
					// to removeAid.
					for (int i = 0; i < accountListView.getChildCount(); i ++){
						((CheckBox)((LinearLayout)accountListView.getChildAt(i)).findViewById(R.id.cb_sel)).setChecked(false);
					}
					for (int i = 0; i < adapter.getCount(); i ++){
						WbtoAccount user = (WbtoAccount)adapter.getItem(i);
						adapter.removeAid(""+user.id);
					}
				}
			});
			
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					dismissAidSelect();
				}
			});
		}else{
			accountListView.setAdapter(getAccountListAdapter());
			popup.update();
		}
		popup.showAsDropDown(findViewById(R.id.top), 0, 0);
	}
	
	private void dismissAidSelect(){
	}
	private ArrayList<WbtoAccount> showAccountList = null;
	/**
	 * Builds the account lists only on the first call. An account is included when ison is set and
	 * its id is non-zero. For example, ids 3 (on), 0 (on), 7 (off) and 9 (on) give ["3", "9"].
	 */
	private SelectAccountAdapter getAccountListAdapter(){
		if(showAccountList==null){
			aidArray = new ArrayList<String>();
			showAccountList = new ArrayList<WbtoAccount>();
			for(WbtoAccount account:accountList){
				if(account.ison&&account.id!=0){
					aidArray.add(""+account.id);
					showAccountList.add(account);
				}
			}
			//转发时默认只选中当前帐号
			if(msgType==4||msgType==8){
					// The loop iterates over a copy because removing from the list it walks would
					// throw ConcurrentModificationException.
					ArrayList<String> tmpAidArray = (ArrayList<String>)aidArray.clone();
				for(String tmpAid:tmpAidArray){
					if(!StaticInfo.cur_aid.equals(tmpAid)){
						aidArray.remove(tmpAid);
					}
				}
			}
		}
		// Every adapter this method returns is handed the same aidArray reference.
		SelectAccountAdapter adapter = new SelectAccountAdapter(this,aidArray,showAccountList);
		return adapter;
	}
	private ArrayList<String> aidArray = null;
	private ArrayList<WbtoAccount> accountList;
	private void intPidStr(){
		// Accounts come from the shared adapter cache. A null or empty list closes the screen at
		// once, before any send is possible.
		accountList = (ArrayList<WbtoAccount>) AdapterCache.getInstance().get("ADAPTER_CACHE_ACCOUNTS");
		if(accountList==null||accountList.size()==0){
			toast("是否已添加微博帐号？已添加请重新登录,未添加请先添加微博帐号");
			closeActivity(this);
			return;
		}
		// Called only to fill aidArray and showAccountList, so getAid has selections before the
		// popup is ever opened.
		getAccountListAdapter();
	}
    private OnClickListener btnSendOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Nothing is sent unless the remaining-count label holds a non-negative number.
			if(checkMaxNums()){
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("content", inputEditText.getText());
				switch(msgType){
				//微博发送
				case 0:
				case 1:
				case 10:
					// An empty selection is sent as aid "0" rather than an empty string.
					String aidstr = getAid();
					if("".equals(aidstr)){
						aidstr = "0";
					}
					param.put("aid", aidstr);
					if(0L!=sendTime) param.put("sendTime", ""+sendTime);
					// The picture task carries the encoded imageItem. Without an image, the same
					// parameters go to the text task.
					if(hasImage){
						//带图频道微博发送
						Task task = new Task(Task.TASK_NEW_WEIBO_PIC, param);
						task.setImageItem(imageItem);
						BaseAsyncTask asyncTask = new BaseAsyncTask(BlogInputActivity.this);
						asyncTask.execute(task);
					}else{
						//普通微博发送
						Task task = new Task(Task.TASK_NEW_WEIBO_TEXT, param);
						BaseAsyncTask asyncTask = new BaseAsyncTask(BlogInputActivity.this);
						asyncTask.execute(task);
					}
					break;
				//评论发送
				case 2:
					// The URI's wid is the target post. cid is added only when present and
					// non-empty. is_repost is "3" when the checkbox is ticked and "0" otherwise.
					param.put("id", uri.getQueryParameter("wid"));
					String cid = uri.getQueryParameter("cid"); 
					if(cid!=null&&!"".equals(cid)){
						param.put("cid", uri.getQueryParameter("cid"));
					}
					param.put("is_repost", 
							rb_comment_sametime.isChecked()?"3":"0");
					// user_id is added only when StaticInfo.isFeng is set.
					if(StaticInfo.isFeng){
						param.put("user_id", uri.getQueryParameter("user_id"));
					}
					Task task = new Task(Task.TASK_COMMENT_WEIBO, param);
					BaseAsyncTask asyncTask = new BaseAsyncTask(BlogInputActivity.this);
					asyncTask.execute(task);
					break;
				//私信发送
				case 3:
					// In mode 3 the recipient's id comes from the URI's wid parameter.
					param.put("user_id", uri.getQueryParameter("wid"));
					if(0L!=sendTime) param.put("sendTime", ""+sendTime);
					Task task1 = new Task(Task.TASK_PRIVATEMSG_WEIBO, param);
					BaseAsyncTask asyncTask1 = new BaseAsyncTask(BlogInputActivity.this);
					asyncTask1.execute(task1);
					break;
				//转发微博
				case 4:
					// The accounts are split by platform. For example, aidArray ["3", "9"], where
					// only account 9 is on platform StaticInfo.wb, gives aid "3", repostAid "9"
					// and needRepost "true".
					param.put("id", uri.getQueryParameter("wid"));
					param.put("is_comment", rb_comment_sametime.isChecked()?"3":"0");
					// Sends the quoted text plus the new text, trimmed to the length limit by
					// getRealContent.
					param.put("reContent", getRealContent());
					param.put("imageUrl", imageUrl);
					param.put("aid", getAidNoCurAid());
					//当前微博平台下的帐号
					String repostAid = getRepostAid();
					Log.e("ddddddd", repostAid);
					param.put("repostAid",repostAid);
					param.put("needRepost",""+(!"".equals(repostAid)));
					Task task2 = new Task(Task.TASK_REPOST_WEIBO, param);
					BaseAsyncTask asyncTask2 = new BaseAsyncTask(BlogInputActivity.this);
					asyncTask2.execute(task2);
					break;
				//回复评论
				case 5:
					param.put("id", uri.getQueryParameter("wid"));
					String cids = uri.getQueryParameter("cid");
					param.put("cid", cids);
					// Replies use "1" for the ticked checkbox, while comments use "3".
					param.put("is_repost", 
							rb_comment_sametime.isChecked()?"1":"0");
					Task task3 = new Task(Task.TASK_REPLY_WEIBO, param);
					BaseAsyncTask asyncTask3 = new BaseAsyncTask(BlogInputActivity.this);
					asyncTask3.execute(task3);
					break;
				//选择用户发送私信
				case 6:
					// The typed name is required. When StaticInfo.isQQ is set, the picked user's
					// id is used only if the text still equals that user's screenName; otherwise
					// the raw text is sent as user_id.
					if(etScreenName.getText().toString()!=null&&!"".equals(etScreenName.getText().toString())){
						if(0L!=sendTime) param.put("sendTime", ""+sendTime);
						if(StaticInfo.isQQ){
							if(sendUser!=null&&sendUser.screenName.equals(etScreenName.getText().toString())){
								param.put("user_id", sendUser.id);
							}else{
								param.put("user_id", etScreenName.getText().toString());
							}
						}else{
							param.put("screen_name", etScreenName.getText().toString());
						}
						Task task4 = new Task(Task.TASK_PRIVATEMSG_WEIBO, param);
						BaseAsyncTask asyncTask4 = new BaseAsyncTask(BlogInputActivity.this);
						asyncTask4.execute(task4);
					}else{
						toast("请选择发送的微博用户");
					}
					break;
				case 7:
					 // Mode 7 posts plain text under the current account only, ignoring the
					 // selection list.
					 param.put("aid", StaticInfo.cur_aid+"");
					 Task task5 = new Task(Task.TASK_NEW_WEIBO_TEXT, param);
					 BaseAsyncTask asyncTask5 = new BaseAsyncTask(BlogInputActivity.this);
					 asyncTask5.execute(task5);
					 break;
				case 8:
					// Mode 8 posts like mode 0, but with TASK_NEW_WEIBO_TEXT2 and imageUrl
					// attached when it is non-empty.
					String Aidstrs = getAid();
					if("".equals(Aidstrs)){
						Aidstrs = "0";
					}
					param.put("aid", Aidstrs);
					if(!"".equals(imageUrl)){
						param.put("imageUrl", imageUrl);
					}
					Task task6 = new Task(Task.TASK_NEW_WEIBO_TEXT2, param);
					BaseAsyncTask asyncTask6 = new BaseAsyncTask(BlogInputActivity.this);
					asyncTask6.execute(task6);
					break;
				case 9:
					param.put("screen_name", wbName);
					if(0L!=sendTime) param.put("sendTime", ""+sendTime);
					Task task7 = new Task(Task.TASK_PRIVATEMSG_WEIBO, param);
					BaseAsyncTask asyncTask7 = new BaseAsyncTask(BlogInputActivity.this);
					asyncTask7.execute(task7);
					break;
				}
			}
		}
	};
    /**
     * Remote image URL. It is set from the URI in initContent for modes 1, 4, 7 and 8 and stays ""
     * otherwise.
     */
    private String imageUrl = "";
    /**
	 * 切换同时转发/评论
	 */
	private View.OnClickListener operationThesameOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Tapping anywhere on the row flips the checkbox, so the row acts as one larger
			// target.
			rb_comment_sametime.setChecked(!rb_comment_sametime.isChecked());
		}
	};
	/**
	 * 导入好友别表
	 */
	private OnClickListener btnUserOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(BlogInputActivity.this, PrivateMsgUserActivity.class);
			startActivityForResult(intent, GETUSER);
		}
	};
	/**
	 * 显示图片或拍摄图片
	 */
	private OnClickListener btnCameraOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// With no image, the user picks a source and the photo screen opens in SHOW mode. With
			// an image, it opens in EDIT mode on imagePath, where it can answer ADD or DEL.
			if(!hasImage){
				new AlertDialog.Builder(BlogInputActivity.this).setTitle(R.string.pic_choose).setItems(arraysOfPicChoosw,
				new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichPlace) {
		            	Intent intent = new Intent(BlogInputActivity.this,WBlogPhotoViewActivity.class);
		            	intent.putExtra("OPER", "SHOW");
		            	if(whichPlace==0){
		            		intent.putExtra("GETPIC", "shot");
		            	}else if(1 == whichPlace){
		            		intent.putExtra("GETPIC", "folder");
		            	}
		        		startActivityForResult(intent,GETPIC);
		            }
		        }).show();
			}else{
				Intent intent = new Intent(BlogInputActivity.this,WBlogPhotoViewActivity.class);
            	intent.putExtra("OPER", "EDIT");
            	intent.putExtra("PATH", imagePath);
        		startActivityForResult(intent,GETPIC);
			}
		}
	};
	/**
	 * 选择地址
	 */
	private OnClickListener btnLocationOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			getLocation(handler);
		}
	};
	/**
	 * 选择@好友
	 */
	private OnClickListener btnAtOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(BlogInputActivity.this,AtUserActivity.class);
			// 1000 is the request code for mention results. The returned "ret" string is inserted
			// at the cursor.
			startActivityForResult(intent, 1000);
		}
	};
	/**
	 * 选择话题
	 */
	private OnClickListener btnTopicOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Inserts a fixed placeholder topic for the user to overwrite.
			inputEditText.insertText("#请插入话题名称#");
		}
	};
	private Handler handler;
	private ImageItem imageItem;
	private Bitmap tmpBitmap = null;
	/**
	 * 选择图片后返回处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are handled. ADD replaces the attached image from the returned path and
		// DEL clears it. Any other OPER value changes nothing.
		if(requestCode==GETPIC && resultCode==RESULT_OK){
			if(data!=null){
				String oper = data.getExtras().getString("OPER");
				if("ADD".equals(oper)){
					hasImage=true;
					imagePath = data.getExtras().getString("PATH");
					// The bitmap is decoded from the returned path both for the preview and for
					// the upload bytes.
					Bitmap bm = BitmapFactory.decodeFile(imagePath);
					sendPic.setImageBitmap(bm);
					try {
						imageItem = new ImageItem(String.valueOf(System.currentTimeMillis())+".jpg", Utils.Bitmap2Bytes(bm));
					} catch (Exception e) {
						e.printStackTrace();
						// An image that cannot be read is not sent.
						hasImage=false;
						imageItem = null;
					}
				}else if("DEL".equals(oper)){
					hasImage=false;
					imageItem = null;
					sendPic.setImageBitmap(null);
				}
			}
		}else if(requestCode==GETUSER && resultCode==RESULT_OK){
			// The picked user is read from the WBTO_USER_KEY extra, and its screen name fills the
			// recipient field.
			WbtoUser sUser = (WbtoUser)data.getExtras().getSerializable("WBTO_USER_KEY");
			if(sUser!=null){
				sendUser = sUser;
				etScreenName.setText(sendUser.screenName);
			}
		}else if(requestCode == 1000 && resultCode==RESULT_OK){
			inputEditText.insertText(data.getExtras().getString("ret"));
		}
	}
	/**
	 * 得到地址
	 */
	public void getLocation(final Handler outHandler) {
		final WbtoLocationManager locationManager = new WbtoLocationManager(this);
		locationManager.startLocationReceiving();
		df = new DecimalFormat("0.000000");
		final ProgressDialog pdialog = ProgressDialog.show(this, "请稍后...", "当前地理位置获取中...", true);
		final Thread t = new Thread(){
			public void run(){
				try {
					int i = 5;
		    		while (i > 0) {
		    			Location lc = locationManager.getCurrentLocation();
		    			if(lc==null){
		    				if(i>0){
		    					i--;
		    					sleep(5000);
		    				}
		    				continue;
		    			}else{
		    				String x = df.format(lc.getLatitude());
		    				String y = df.format(lc.getLongitude());
		    				// The field is written before the message is sent, so the handler
		    				// reads the new text. With no fix, no message is sent and nothing is
		    				// inserted.
		    				location = "我在这里:\n http://maps.google.com/maps?q="+x+","+y;
		    				Message msg = outHandler.obtainMessage();
		    				outHandler.sendMessage(msg);
		    				break;
		    			}
		    		}
		    		// Location updates are stopped on both the normal and the exception paths.
		    		locationManager.stopLocationReceiving();	
				} catch (Exception e) {
					e.printStackTrace();
					locationManager.stopLocationReceiving();
				}
    			// The progress dialog is dismissed whether or not a fix was found.
    			if(pdialog!=null){
    				pdialog.dismiss();
    			}
			}
		};
    	t.start();
    }
	
	@Override
	public void destroy(){
		if(tmpBitmap!=null){
			tmpBitmap.recycle();
		}
		if(imageItem!=null){
			imageItem = null;
		}
	}
	/**
	 * Joins aidArray with commas and removes the trailing one. For example, ["3", "9"] gives
	 * "3,9", and a null or empty list gives "".
	 */
	public String getAid(){
		String aidStr="";
		if(aidArray!=null){
			for (String aid:aidArray){
				aidStr+=aid+",";
			}
		}
		if(aidStr.length()>0){
			aidStr = aidStr.substring(0,aidStr.length()-1);
		}
		return aidStr;
	}
	private boolean checkMaxNums(){
		boolean ok = false; 
    	try {
			// The label text is parsed as an integer. If it is empty or not a number, parsing
			// throws and the send is blocked, just as with a negative count.
			int nums = Integer.parseInt(txtRemainCount.getText().toString());
			if(nums<0){
			}else{
				ok=true;
			}
		} catch (Exception e) {
			Log.e("BaseActivity", e.toString());
		}
    	return ok;
	}
	/**
	 * Keeps only ids whose account is on platform StaticInfo.wb, joined with commas. It gives ""
	 * when there are none.
	 */
	private String getRepostAid(){
		String retAid="";
		for(String aid:aidArray){
			if(isCurWeiboId(aid)){
				retAid+=aid+",";
			}
		}
		if(retAid.length()>0){
			retAid = retAid.substring(0,retAid.length()-1);
		}
		return retAid;
	}
	/**
	 * Matches the id string against each cached account's id. It returns true only when that
	 * account's wid equals StaticInfo.wb.
	 */
	private boolean isCurWeiboId(String aid){
		boolean ret = false;
		for(WbtoAccount account:accountList){
			if(aid.equals(""+account.id)){
				if(account.wid==StaticInfo.wb){
					ret=true;
					break;
				}
			}
		}
		return ret;
	}
	/**
	 * Reports whether the current account id StaticInfo.cur_aid is among the selected ids.
	 */
	private boolean hasCurAid(){
		boolean ret=false;
		for(String aid:aidArray){
			if(StaticInfo.cur_aid.equals(aid)){
				ret=true;
				break;
			}
		}
		return ret;
	}
	/**
	 * Keeps the ids whose account is not on platform StaticInfo.wb, the complement of
	 * getRepostAid, joined with commas.
	 */
	private String getAidNoCurAid(){
		String retAid="";
		for(String aid:aidArray){
			if(!isCurWeiboId(aid)){
				retAid+=aid+",";
			}
		}
		if(retAid.length()>0){
			retAid = retAid.substring(0,retAid.length()-1);
		}
		return retAid;
	}
    private String reContent="";
    private String getRealContent(){
		// Quoted text comes first, then "//", then the typed text. For example, "ab" and "cd" give
		// "ab//cd". Text over 140 units is cut at the index from get140Index.
		String realContent = reContent+"//"+inputEditText.getText();
		if(strlen(realContent)>140){
			realContent = realContent.substring(0,get140Index(realContent));
		}
    	return realContent;
    }
    
    /**
     * Weighs ASCII letters and digits and every non-letter as 0.5, and other letters as 1, then
     * rounds half up. For example, "abc" gives 1.5, which rounds to 2; two CJK letters plus "!"
     * give 2.5, which rounds to 3.
     */
    private int strlen(String str){
    	int result = 0;
		if(str!=null && str.length()>0){
			double len = 0;
			for(int index = (str.length()-1); index>=0; index--){
				char c = str.charAt(index);
				if((c>='0'&&c<='9')||(c>='a'&&c<='z')||(c>='A'&&c<='Z')){
					len+=0.5;
				}else if(Character.isLetter(c)){
					len+=1;
				}else{
					len+=0.5;
				}
			}
			result = new BigDecimal(len).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
		}
		return result;
	}
	
	/**
	 * Walks the string counting ASCII letters, digits and non-letters as 1 and other letters as 2,
	 * so the scale is double that of strlen and 280 here matches 140 there. It returns the number
	 * of characters read when the count reaches exactly 280. When a weight-2 letter jumps it from
	 * 279 to 281, that letter is left out. If the limit is never reached, it returns the character
	 * count. Null or empty input gives 0.
	 */
	private int get140Index(String str){
		if(str!=null && str.length()>0){
			int len = 0;
			int index = 0;
			int i = 0;
			for(;i<str.length();i++){
				char c = str.charAt(i);
				if((c>='0'&&c<='9')||(c>='a'&&c<='z')||(c>='A'&&c<='Z')){
					len++;
					index++;
				}else if(Character.isLetter(c)){
					len+=2;
					index++;
				}else{
					len++;
					index++;
				}
				// The count rises by 1 or 2 per character, so it can skip 280 only by landing on
				// 281, and these two checks cover both cases.
				if(len==280){
					return index;
				}else if(len==281){
					// Example: the count is 279 and a weight-2 letter arrives, making 281. index
					// already counts that letter, so 1 is subtracted to cut just before it.
					index--;
					return index;
				}
			}
			// Reached only when the limit was never hit. Here i equals the string length.
			index = i;
			return index;
		}
		return 0;
    }
	private void initBar(){
		// Modes 0, 1, 4, 8 and 10 show the account button and call intPidStr, so they need cached
		// accounts. Comment and reply modes show the "also repost" row. Private-message modes only
		// keep the clock.
		switch (msgType) {
		case 0:
		case 1:
		case 10:
			btnPlatForm.setVisibility(View.VISIBLE);
			btnClock.setVisibility(View.VISIBLE);
			intPidStr();
			break;
		case 2:
		case 5:
			btnCamera.setVisibility(View.GONE);
			btnLocation.setVisibility(View.GONE);
			operationThesame.setVisibility(View.VISIBLE);
			operationThesame.setOnClickListener(operationThesameOnClick);
			rb_comment_sametime.setVisibility(View.VISIBLE);
			tv_extra_feature_desc.setText(R.string.rebroadcast_sametime);
			btnPlatForm.setVisibility(View.GONE);
			break;
		case 3:
		case 9:
			btnCamera.setVisibility(View.GONE);
			btnLocation.setVisibility(View.GONE);
			btnPlatForm.setVisibility(View.GONE);
			btnClock.setVisibility(View.VISIBLE);
			break;
		case 4:
			btnCamera.setVisibility(View.GONE);
			btnLocation.setVisibility(View.GONE);
			// The "also comment" option is hidden only for the platform constant
			// WeiboCanstants.sohu.
			if(StaticInfo.wb!=WeiboCanstants.sohu){
				operationThesame.setVisibility(View.VISIBLE);
				operationThesame.setOnClickListener(operationThesameOnClick);
				rb_comment_sametime.setVisibility(View.VISIBLE);
				tv_extra_feature_desc.setText(R.string.recomment_sametime);
			}
			btnPlatForm.setVisibility(View.VISIBLE);
			intPidStr();
			break;
		case 6:
			btnCamera.setVisibility(View.GONE);
			btnLocation.setVisibility(View.GONE);
			btnPlatForm.setVisibility(View.GONE);
			userLayout.setVisibility(View.VISIBLE);
			btnUser.setOnClickListener(btnUserOnClick);
			btnClock.setVisibility(View.VISIBLE);
			break;
		case 7:
			btnCamera.setVisibility(View.GONE);
			btnLocation.setVisibility(View.GONE);
			btnPlatForm.setVisibility(View.GONE);
			initRbComment();
			break;
		case 8:
			btnCamera.setVisibility(View.GONE);
			btnLocation.setVisibility(View.GONE);
			btnPlatForm.setVisibility(View.VISIBLE);
			initRbComment();
			intPidStr();
			break;
		default:
			break;
		}
	}
	private void initRbComment(){
		// The option row appears only when needBut allows it. Mode 8 gets the comment label and
		// any other caller the repost label.
		if(needBut){
			operationThesame.setVisibility(View.VISIBLE);
			operationThesame.setOnClickListener(operationThesameOnClick);
			rb_comment_sametime.setVisibility(View.VISIBLE);
			if(msgType==8){
				tv_extra_feature_desc.setText(R.string.recomment_sametime);
			}else{
				tv_extra_feature_desc.setText(R.string.rebroadcast_sametime);
			}
		}
	}
	private void initContent(){
		// A missing content extra becomes "", so the init calls never receive null.
		String content = getIntent().getStringExtra("content");
		if(content==null) content="";
		//初始化内容
		switch(msgType){
		case 0:
			inputEditText.initText(content);
			break;
		case 10:
			// Mode 10 uses initTextEnd, while the other modes use initText.
			inputEditText.initTextEnd(content);
			break;
		case 1:
		case 7:
		case 8:
			// A space is added after the preset content in these modes. The imageUrl is read from
			// the URI, which exists here because msgType is non-zero only when a URI was given.
			inputEditText.initText(content+" ");
			imageUrl = uri.getQueryParameter("imageUrl");
			break;
		case 2:
			inputEditText.initText(content);
			break;
		case 4:
			inputEditText.initText(content);
			imageUrl = uri.getQueryParameter("imageUrl");
			// When StaticInfo.istwitter is set, the quoted prefix is the preset content itself.
			// Otherwise it comes from the reContent extra, defaulting to "".
			if(StaticInfo.istwitter){
				reContent = content;
			}else{
				reContent = getIntent().getStringExtra("reContent");
				if(reContent==null) reContent="";
			}
			break;
		}
	}
	/**
	 * 初始化标题
	 */
	private void initTitle(){
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		uri = getIntent().getData();
		// msgType resets to 0 and is read from the URI only when one exists. A launch without data
		// therefore gets the plain new-post mode.
		msgType = 0;
		String name = "";
		if (uri != null) {
			String msgTypeStr = uri.getQueryParameter("msgType");
			msgType = Integer.parseInt(msgTypeStr);
			name = uri.getQueryParameter("name");
			wbName = name;
		}
		//标题栏
		switch (msgType) {
		case 0:
		case 10:
			txtTitle.setText(R.string.microblog_input_broadcast);
			break;
		case 1:
			txtTitle.setText(R.string.microblog_input_broadcast);
			break;
		case 7:
		case 2:
			txtTitle.setText(R.string.microblog_input_comment);
			break;
		case 3:
		case 9:
			// Private-message and repost titles end with the URI's name parameter, which is ""
			// when there is no URI.
			txtTitle.setText(getString(R.string.microblog_input_privatemsg)+name);
			break;
		case 4:
		case 8:
			txtTitle.setText(getString(R.string.microblog_input_repost)+name);
			break;
		case 5:
			txtTitle.setText(getString(R.string.microblog_input_reply));
			break;
		case 6:
			txtTitle.setText(getString(R.string.microblog_input_privatemsg));
			break;
		default:
			break;
		}
	}
	/**
	 * 剩余容量
	 */
	private void initRemain(){
		txtRemainCount = (TextView)findViewById(R.id.txtRemainCount);
	}
	private void updateRemain(String nums){
		// Stores the count as text, and checkMaxNums parses this same label before each send.
		txtRemainCount.setText(nums);
    }

	@Override
	public void call(Result result) {
		try {
    		// Every send-type task is handled the same way: only a result that passes checkResult
    		// shows the success toast and closes the screen.
    		if(result.taskid==Task.TASK_REPOST_WEIBO||result.taskid==Task.TASK_PRIVATEMSG_WEIBO||
    				result.taskid==Task.TASK_COMMENT_WEIBO||result.taskid==Task.TASK_NEW_WEIBO_TEXT
    				||result.taskid==Task.TASK_NEW_WEIBO_PIC||result.taskid==Task.TASK_REPLY_WEIBO
    				||result.taskid==Task.TASK_NEW_WEIBO_TEXT2){
    			if(checkResult(result)){
    				toast(R.string.send_sucess);
        			closeActivity(this);
    			}
    		}else if (result.taskid == Task.TASK_UPDATE_LAST_REMAIN) {
    			updateRemain(String.valueOf(result.getObject()));
    		}else if(result.taskid==Task.TASK_LOADING_FACE){
    			if(result.object==null){
    				toast(R.string.str_no_image);
    			}else{
    				// Faces are cached in faceAdapter, so later taps on the face button skip
    				// reloading. The grid opens and the time panel and keyboard close.
    				faceAdapter = new WblogFaceAdapter(BlogInputActivity.this, (ArrayList<WbtoFace>)result.object);
	    			gView.setAdapter(faceAdapter);
	    			gView.setVisibility(View.VISIBLE);
	    			sendTimeLL.setVisibility(View.GONE);
	    			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    			}
    		}
		} catch (Exception e) {
		}
	}
}
