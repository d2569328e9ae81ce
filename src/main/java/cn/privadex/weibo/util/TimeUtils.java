/*
 * Turns a post time in epoch seconds into a label from string resources: now, or seconds, minutes
 * or hours ago for recent posts, clock time with yesterday or the day before for posts under 72
 * hours old, and a month-day or full date beyond that.
 */
package cn.privadex.weibo.util;

import android.content.Context;

import cn.privadex.weibo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期单元
 * 
 */
public class TimeUtils {

	/**
	 * 将时间戳格式化为正确的描述
	 * 
	 * @param timeStamp
	 * @return
	 */
	public static String getTimeDesc(Context context, long timeStamp) {
		// 时间戳以秒为单位，所以乘于1000
		Date time = new Date(timeStamp * 1000);
		Date now = new Date();
		long postTime = timeStamp * 1000;
		// 今天
		long currentTime = now.getTime();
		// 相差的秒数
		long second = (currentTime - postTime) / 1000;
		String timeStr = "";
		// Anything within 11 seconds, or a timestamp at or after now, shows as now, so a post time
		// ahead of the clock never gives a negative count.
		if (second <= 11 || currentTime <= postTime) {
			timeStr = context.getString(R.string.wblog_now);
		} else if (second < 60) {
			timeStr = String.valueOf(second)
					+ context.getString(R.string.wblog_second)
					+ context.getString(R.string.wblog_timeext_front);
		} else if (second < 60 * 60) {
			timeStr = String.valueOf(second / 60)
					+ context.getString(R.string.wblog_minute)
					+ context.getString(R.string.wblog_timeext_front);
		} else if (second < 60 * 60 * 6) {
			// Covers up to six hours: 7200 seconds becomes 2 plus the hour and suffix strings.
			timeStr = String.valueOf(second / (60 * 60))
					+ context.getString(R.string.wblog_hour)
					+ context.getString(R.string.wblog_timeext_front);
		} else {
			if (second < 60 * 60 * 72) {
				timeStr = new SimpleDateFormat("HH:mm").format(time);
				// 今天的日期
				int nowDay = now.getDate();
				// 发表微博的日期
				int timeDay = time.getDate();
				// A matching day of month shows only HH:mm; otherwise the post date is moved
				// forward one day, then another, and each time its day of month is compared with
				// today's to pick yesterday or the day before.
				if (nowDay != timeDay) {
					// 今天
					Calendar todayDate = Calendar.getInstance();
					todayDate.set(now.getYear(), now.getMonth(), now.getDate());

					// 发表时间
					Calendar timeDate = Calendar.getInstance();
					timeDate.set(time.getYear(), time.getMonth(), time
							.getDate());

					// 发表时间在昨天
					timeDate.add(Calendar.DATE, 1);
					if (timeDate.get(Calendar.DATE) == todayDate
							.get(Calendar.DATE)) {
						timeStr = context.getString(R.string.yesterday) + " "
								+ timeStr;
					} else {// 前天
						timeDate.add(Calendar.DATE, 1);
						if (timeDate.get(Calendar.DATE) == todayDate
								.get(Calendar.DATE)) {
							timeStr = context
									.getString(R.string.yesterday_of_yesterday)
									+ " " + timeStr;
						} else {
							timeStr = new SimpleDateFormat("M月d日")
									.format(time);
						}
					}
				}
			} else {
				// Past 72 hours the label is month and day within the same year, otherwise year,
				// date and time.
				if (time.getYear() == now.getYear()) {
					timeStr = new SimpleDateFormat("M月d日").format(time);
				} else {
					timeStr = new SimpleDateFormat("yyyy-M-d HH:mm")
							.format(time);
				}
			}
		}
		return timeStr;
	}
}
