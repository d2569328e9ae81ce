package cn.privadex.weibo.util;

import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import cn.privadex.weibo.service.StaticInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sets status text on a TextView in the chosen word size, with URLs, @names and #topics# as links:
 * a URL opens the browser, @name the user's profile and #topic# a search for it.
 */
public class TextViewLink {
	/**
	 * The URL alternative comes first, so an @ or # inside an address stays part of that link; a
	 * topic holds 1 to 20 characters, none of them #.
	 */
	private static final Pattern LINK = Pattern.compile(
			"(https?://[\\w\\-.~:/?#@!$&'*+,;=%]+)|@([\\w\\u4e00-\\u9fa5\\-]+)|#([^#]{1,20})#");

	/**
	 * The links open only where clickable is true; in list rows a tap goes to the row.
	 */
	public static void rebulidText(String text, TextView tv, boolean clickable) {
		SpannableString ss = new SpannableString(text);
		Matcher m = LINK.matcher(text);
		while (m.find()) {
			String url;
			if (m.group(1) != null) {
				url = m.group(1);
			} else if (m.group(2) != null) {
				url = "weibo://privadex.cn/user?strAcc=" + Uri.encode(m.group(2)) + "&type=use";
			} else {
				url = "weibo://privadex.cn/search?q=" + Uri.encode(m.group(3));
			}
			ss.setSpan(new URLSpan(url), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Read on every call, so a changed word size shows at the next bind.
		tv.setTextSize(StaticInfo.wordSize);
		tv.setText(ss);
		if (clickable) {
			// Without a movement method the URLSpans take no taps.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
