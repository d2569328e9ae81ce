/*
 * Treats null, the empty string and the literal text "null" alike as empty; isNotEmpty is the
 * negation.
 */
package cn.privadex.weibo.util;

public class StringUtils {
	/**
	 * 验证字符串是否为空（null，"","null"）都为true
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		return str == null || "".equals(str) || "null".equals(str);
	}
	
	
	public static boolean isNotEmpty(String str){
		return !isEmpty(str);
	}
}
