/*
 * Turns a "com.wbto.send.notice" broadcast carrying a serialized NotificationVO into a status-bar
 * notification. onReceive builds the text from a template chosen by the notice type, adds sound,
 * vibration and light from the SetingVO given to the constructor, and posts the notification under
 * a key built from StaticInfo.wb and the type. Tapping it sends a "com.wbto.tab.send.notice"
 * broadcast that carries the type.
 */
package cn.privadex.weibo.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.privadex.weibo.R;
import cn.privadex.weibo.entity.NotificationVO;
import cn.privadex.weibo.entity.SetingVO;
import cn.privadex.weibo.service.StaticInfo;

public class NotifyReceiver extends BroadcastReceiver {

	private static final String TAG = "NotifyReceiver";
	/**
	 * onReceive dereferences this without a check, so it must not be null.
	 */
	private SetingVO setVO;
	
	private NotificationVO notificationVO;
	/**
	 * Indexed by the notice type, so the type must lie in 0..4 or building the notification throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] noticeShowMsg = { "",
			"您有%d条新的微博信息...", 
			"您有%d条新的@提到我的微博消息...",
			"您有%d新的评论...",
			"您有%d新的私信..." };
	
	public NotifyReceiver(SetingVO setVO) {
		this.setVO = setVO;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !("com.wbto.send.notice".equals(intent.getAction()))) {
    		return;
    	}
    	notificationVO = (NotificationVO)intent.getExtras().getSerializable("notice");//获取Bundle里的数据  
    	if (notificationVO == null) {
    		return;
    	}
    	// For example, wb 2 and type 3 give key 203; posting again under the same key replaces the
    	// shown entry.
    	int noticeKey = StaticInfo.wb * 100 + notificationVO.getNotificationType();
    	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	if (notificationVO != null) {
    		//点击通知栏消息后发送的广播
            Intent notificationItent = new Intent();
            notificationItent.putExtra("NotificationType", notificationVO.getNotificationType());
            notificationItent.setAction("com.wbto.tab.send.notice");
            long when = System.currentTimeMillis();
            
            // The count text from getWbNums is swapped in for %d by plain string replacement, not
            // by format.
            Notification notification = new Notification(0, noticeShowMsg[notificationVO.getNotificationType()].replace("%d", notificationVO.getWbNums()), when);
            // The timestamp as request code keeps each PendingIntent distinct, so
            // FLAG_CANCEL_CURRENT leaves earlier notifications' intents intact.
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, (int)when, notificationItent, PendingIntent.FLAG_CANCEL_CURRENT);
            notification.icon = R.drawable.icon_notification;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.when = when;
            
            //喇叭声音提示
            if (this.setVO.notice_music) {
            	notification.defaults |= Notification.DEFAULT_SOUND;
            }
            //震动提示
            if (this.setVO.notice_move) {
            	notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            //闪灯
            if (this.setVO.notice_led) {
            	notification.defaults |= Notification.DEFAULT_LIGHTS;
            }
            
    	    notification.contentIntent = contentIntent;
			notification.setLatestEventInfo(context, notificationVO.getTitle(), notificationVO.getContent(), contentIntent);   //设置任务栏中下拉列表显示的内容

			notificationManager.notify(noticeKey, notification);
    	}
	}

}
