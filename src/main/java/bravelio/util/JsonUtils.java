/*
 * Turns a JSON array string of Sina statuses into small objects. Each holds created_at as Unix
 * seconds, pid, aid, the source link text, and any retweet converted the same way. coverToSina
 * parses the string and calls sinaStatus2wbto for each entry, which recurses into
 * retweeted_status.
 */
package bravelio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * json格式的转换，还有一些操作
 *
 */
public class JsonUtils {
    /**
     * Shared by every call to paser. The pattern reads text such as "Tue May 31 17:46:55 +0800
     * 2011" with English day and month names.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.US);

    public static JSONArray coverToSina(String jsonString, int pid, String aid) throws Exception {
        JSONArray src = new JSONArray(jsonString);
        JSONArray dest = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject data = src.getJSONObject(i);
            if (data != null) {
                dest.put(sinaStatus2wbto(data, pid, aid));
            }
        }
        return dest;
    }

    /**
     * The milliseconds are divided by 1000 to give seconds. Unparseable text prints the trace and
     * returns 0.
     */
    public static long paser(String text) {
        long time = 0;
        try {
            time = dateFormat.parse(text).getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public static JSONObject sinaStatus2wbto(JSONObject data, int pid, String aid) throws Exception {
        JSONObject result = new JSONObject();
        result.put("created_at", paser(data.getString("created_at")));
        result.put("pid", pid);
        result.put("aid", aid);
        // isNull is true both when the key is absent and when it holds JSON null, so only a real
        // object recurses.
        if (!data.isNull("retweeted_status")) {
            result.put("retweeted_status", sinaStatus2wbto(data.getJSONObject("retweeted_status"), pid, aid));
        }
        result.put("source", createSource(data.getString("source")));
        return result;
    }

    public static JSONObject createSource(String soucre) throws Exception {
        JSONObject result = new JSONObject();
        // Takes the text between the first '>' and the last '<', so "<a href=\"x\">Web</a>" gives
        // "Web".
        result.put("text", soucre.substring(soucre.indexOf(">") + 1, soucre.lastIndexOf("<")));
        return result;
    }
}
