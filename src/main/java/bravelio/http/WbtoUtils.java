/*
 * Adds platform, account and count fields to a page of Sina statuses and turns each status's HTML
 * source into a JSON string; it also maps a QQ unread-count reply onto fixed keys.
 * getSinaJSONArray first calls getAllWeiboId, which collects every status id and every retweeted
 * id into one comma list. It then makes a single weibo.getStatusCount call and keys the counts by
 * id. copySina then changes each status in place, and the same status for its retweet, using that
 * map. Any failure reaches the caller as a WeiboException.
 */
package bravelio.http;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import bravelio.Weibo;
import bravelio.WeiboException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import bravelio.util.WeiboCanstants;

/**
 * @labels 主要用于数据的解析拼接 及兼容处理
 */
public class WbtoUtils {

    /**
     * Returns an empty array unless wbid equals WeiboCanstants.sina and the input has items. The
     * returned array holds the same objects as jsonAry, which copySina has changed in place.
     */
    public static JSONArray getSinaJSONArray(Weibo weibo, JSONArray jsonAry, int wbid, String aid) throws WeiboException {
        try {
            JSONArray retAry = new JSONArray();
            if (WeiboCanstants.sina == wbid && jsonAry != null && jsonAry.length() > 0) {
                // Built once before the loop, so the whole page needs one count request rather
                // than one per status.
                HashMap weiboInfoMap = getAllWeiboId(weibo, jsonAry);
                for (int i = 0; i < jsonAry.length(); i++) {
                    JSONObject data = jsonAry.getJSONObject(i);
                    retAry.put(copySina(data, wbid, aid, weiboInfoMap));
                }
                return retAry;
            } else {
                return retAry;
            }
        } catch (Exception jsone) {
            jsone.printStackTrace();
            throw new WeiboException(jsone.getMessage(), jsone);
        }
    }

    private static HashMap getAllWeiboId(Weibo weibo, JSONArray jsonAry) throws Exception {
        HashMap weiboInfoMap = new HashMap();
        // Statuses 11 and 12, where 12 retweets 5, give "11,12,5,". The trailing comma is passed
        // on as is.
        String ids = "";
        for (int i = 0; i < jsonAry.length(); i++) {
            JSONObject obj = jsonAry.getJSONObject(i);
            ids += getWeiboId(obj);
            String retweeted_status = obj.getString("retweeted_status");
            // A retweet is counted only when its string form is neither empty nor "null".
            if (retweeted_status != null && !"".equals(retweeted_status) && !"null".equals(retweeted_status)) {
                JSONObject forwObj = obj.getJSONObject("retweeted_status");
                ids += getWeiboId(forwObj);
            }
        }
        JSONArray statusCount = weibo.getStatusCount(ids);
        for (int i = 0; i < statusCount.length(); i++) {
            JSONObject obj = statusCount.getJSONObject(i);
            String id = obj.getString("id");
            // Suffixes let one map hold both counts, so id 11 stores "11_comments" and "11_rt".
            weiboInfoMap.put(id + "_comments", obj.getString("comments"));
            weiboInfoMap.put(id + "_rt", obj.getString("rt"));
        }
        return weiboInfoMap;
    }

    private static String getWeiboId(JSONObject obj) throws Exception {
        // The comma is appended here, so callers only concatenate.
        return obj != null ? obj.getString("id") + "," : "";
    }

    /**
     * Parses the source fragment as a whole XML document from its UTF-8 bytes and returns the root
     * element, such as an anchor tag.
     */
    private static Element getSourceElement(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // refuse DOCTYPE declarations so external entities cannot be resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser does not support this feature
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        Element element = document.getDocumentElement();
        return element;
    }

    private static JSONObject copySina(JSONObject data, int wbid, String aid, HashMap weiboInfoMap) throws Exception {
        String id = data.getString("id");
        data.put("aid", aid);
        data.put("pid", wbid);
        // The counts come from the map built by getAllWeiboId, so the map must cover this id and
        // any retweet id.
        data.put("comments_count", weiboInfoMap.get(id + "_comments"));
        data.put("reposts_count", weiboInfoMap.get(id + "_rt"));
        JSONObject source = new JSONObject();
        Element element = getSourceElement(data.getString("source"));
        data.remove("source");
        // The root's first child is expected to be its link text node, and the href attribute
        // supplies the url.
        source.put("text", element.getFirstChild().getNodeValue());
        source.put("url", element.getAttribute("href"));
        // It is stored back as a JSON string, not a nested object.
        data.put("source", source.toString());

        JSONObject user = data.getJSONObject("user");
        user.put("aid", aid);
        user.put("pid", wbid);

        String retweeted_status = data.getString("retweeted_status");
        if (retweeted_status != null && !"".equals(retweeted_status) && !"null".equals(retweeted_status)) {
            JSONObject forwObj = data.getJSONObject("retweeted_status");
            // The return value is not needed because forwObj is the same object held inside data.
            // The retweet gets the same aid, pid and count lookup.
            copySina(forwObj, wbid, aid, weiboInfoMap);
        }
        return data;
    }

    /**
     * Returns an empty object when obj is null or ret is not 0. Otherwise home, private and fans
     * become new_status, dm and followers, mentions keeps its name, and comments is always 0.
     */
    public static JSONObject getQQunRead(JSONObject obj) throws WeiboException {
        JSONObject retObj = new JSONObject();
        if (obj != null) {
            try {
                if (obj.getInt("ret") == 0) {
                    JSONObject data = obj.getJSONObject("data");
                    retObj.put("new_status", data.getString("home"));
                    retObj.put("dm", data.getString("private"));
                    retObj.put("followers", data.getString("fans"));
                    retObj.put("mentions", data.getString("mentions"));
                    retObj.put("comments", 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throw new WeiboException(e.getMessage());
            }
        }
        return retObj;
    }
}
