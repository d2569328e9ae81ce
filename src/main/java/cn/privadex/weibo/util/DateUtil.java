/*
 * Parses English-locale text of the form weekday, month, day, time, zone, year into epoch seconds;
 * unparseable text yields 0.
 */
package cn.privadex.weibo.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {
	
	
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.US);
	
	
	public static long paser(String source) {
		try {
			return (dateFormat.parse(source).getTime()/1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
