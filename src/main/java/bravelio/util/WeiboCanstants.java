/*
 * Gives each platform an int id, used as pid/wbid in the other files. It also holds three strings
 * that map key names between QQ data and the names used here.
 */
package bravelio.util;

public class WeiboCanstants {
    public final static int wbto = 0;
    /**
     * WbtoUtils.getSinaJSONArray processes input only when wbid equals this value.
     */
    public final static int sina = 1;
    public final static int digu = 2;
    public final static int zuosha = 3;
    public final static int twitter = 4;
    public final static int wb_163 = 5;
    public final static int tongxue = 6;
    public final static int follow5 = 7;
    public final static int qq = 8;
    public final static int renjian = 9;
    public final static int cnfol = 10;
    public final static int kaixin001 = 12;
    public final static int people = 13;
    public final static int douban = 14;
    public final static int xianguo = 15;
    public final static int leihou = 16;
    public final static int buzz = 17;
    public final static int wb_9911 = 18;
    public final static int sohu = 19;
    public final static int baidu = 20;
    public final static int ifeng = 21;
    /**
     * It is listed out of order but fills the gap between 10 and 12. No two ids share a value.
     */
    public final static int renren = 11;
    public final static int facebook = 22;
    public final static int wb_139 = 23;
    public final static int tianya = 24;
    public final static int fanfou = 25;
    public final static int hexun = 26;
    public final static int k = 27;
    public final static int live = 28;
    public final static int foursquare = 29;
    public final static int diandian = 30;
    public final static int plurk = 31;
    public final static int friendfeed = 32;
    public final static int hellotxt = 33;
    public final static int news = 34;
    /**
     * Comma-separated entries of the form name^name, some with a third ^ number. The left names,
     * such as created_at and comments_count, match keys used elsewhere in these files.
     */
    public final static String QQ2Wbto = "created_at^timestamp,id^id," + "text^text,thumbnail_pic^image^60," + "bmiddle_pic^image^120,original_pic^image^240," + "comments_count^mcount,reposts_count^count";
    /**
     * Uses the same entry format for user fields, for example screen_name^nick and
     * profile_image_url^head^50.
     */
    public final static String QQ2WbtoUser = "id^openid,screen_name^nick," + "name^name,province^province_code," + "province_code^city_code,location^location,profile_image_url^head^50," + "verified^isvip";
    /**
     * A bare comma list with no ^ parts. It names source, pid, aid and retweeted_status, which
     * these files fill in themselves.
     */
    public final static String QQ2WbtoExt = "source,user,pid,aid,retweeted_status";
}
