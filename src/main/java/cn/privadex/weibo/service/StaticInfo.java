/*
 * Holds process-wide mutable session state read by the background tasks: credentials, bound
 * account id, platform id and flags, page size and OAuth tokens. An empty cur_aid means no account
 * is bound, so ListAsyncTask answers 998.
 */
package cn.privadex.weibo.service;

public class StaticInfo {
	 public static String username;
	 public static String password;
	 public static String cur_aid = "";
	 public static int wb = 0;
	 public static String wbname = "";
	 public static int pagesize = 20;
	 public static int readMode = 1;
	 public static boolean isQQ = false;
	 public static boolean is163 = false;
	 public static boolean isFeng = false;
	 public static boolean istwitter = false;
	 public static String wbid = "";
	 public static long sleepTime = 360000L;
	 public static float wordSize = 16.0F;
	 public static boolean needNotice = true;
	 public static boolean isConverge = false;
	 public static String token = "";
	 public static String tokenSecret = "";
}
