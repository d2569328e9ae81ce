package bravelio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import android.util.Base64;
import bravelio.http.ImageItem;
import bravelio.http.WbtoUtils;
import bravelio.util.WeiboCanstants;

/**
 * Client of the wbto API. Every call is one form POST to the base URL followed by the method's name,
 * carrying the wbto credentials, the converge flag and the call's arguments under their own names; the
 * JSON answer (object or array) is returned as it came, apart from the Sina and QQ raw forms.
 * The system property wbto.api, when set, replaces the base URL.
 */
public class Weibo {
    private String baseUrl;
    private String username;
    private String password;
    private boolean converge;
    private Proxy proxy;
    private String token;
    private String tokenSecret;
    private String consumerKey;
    private String consumerSecret;

    public Weibo(String username, String password) {
        this("http://microblog.example/api/");
        this.username = username;
        this.password = password;
    }

    public Weibo(String baseUrl) {
        String api = System.getProperty("wbto.api");
        this.baseUrl = api != null && api.length() > 0 ? api : baseUrl;
    }

    public void setConverge(boolean converge) {
        this.converge = converge;
    }

    public void setHttpProxy(String host, int port) {
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

    public void setToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public void setOAuthConsumer(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public JSONObject register(String username, String password, String email, String flag) throws WeiboException {
        return (JSONObject) call("register", "username", username, "password", password, "email", email, "flag", flag);
    }

    public JSONObject verifyCredentials() throws WeiboException {
        return (JSONObject) call("verifyCredentials");
    }

    public JSONObject followWbto() throws WeiboException {
        return (JSONObject) call("followWbto");
    }

    public JSONObject getPath() throws WeiboException {
        return (JSONObject) call("getPath");
    }

    public JSONObject chgIson(String aid, String ison) throws WeiboException {
        return (JSONObject) call("chgIson", "aid", aid, "ison", ison);
    }

    public JSONObject delAccount(String aid) throws WeiboException {
        return (JSONObject) call("delAccount", "aid", aid);
    }

    public JSONObject addAccount(String pid, String username, String password, String ison) throws WeiboException {
        return (JSONObject) call("addAccount", "pid", pid, "username", username, "password", password, "ison", ison);
    }

    public Object getFriendsTimeline(String aid, String params, String cursor, boolean converge, int wb) throws WeiboException {
        return call("getFriendsTimeline", "aid", aid, "params", params, "cursor", cursor, "converge", converge ? "1" : "0", "wb", wb);
    }

    public Object getPublicTimeline(String aid, String params) throws WeiboException {
        return call("getPublicTimeline", "aid", aid, "params", params);
    }

    public Object getUserTimeline(String aid, String params, String cursor) throws WeiboException {
        return call("getUserTimeline", "aid", aid, "params", params, "cursor", cursor);
    }

    public Object getNewComments(String aid, String params, String cursor) throws WeiboException {
        return call("getNewComments", "aid", aid, "params", params, "cursor", cursor);
    }

    public Object getCommentsTimeline(String aid, String params, String cursor) throws WeiboException {
        return call("getCommentsTimeline", "aid", aid, "params", params, "cursor", cursor);
    }

    public Object getStatuComments(String aid, String params) throws WeiboException {
        return call("getStatuComments", "aid", aid, "params", params);
    }

    public Object getFavorites(String aid, String params, String cursor) throws WeiboException {
        return call("getFavorites", "aid", aid, "params", params, "cursor", cursor);
    }

    public Object getSearchStatus(String aid, String params, String cursor) throws WeiboException {
        return call("getSearchStatus", "aid", aid, "params", params, "cursor", cursor);
    }

    public Object getOneWeibo(String aid, String params) throws WeiboException {
        return call("getOneWeibo", "aid", aid, "params", params);
    }

    public JSONArray getStatusCount(String ids) throws WeiboException {
        return (JSONArray) call("getStatusCount", "ids", ids);
    }

    public JSONObject getUserInfo(String aid, String params) throws WeiboException {
        return (JSONObject) call("getUserInfo", "aid", aid, "params", params);
    }

    public JSONObject getFriendShips(String aid, String params) throws WeiboException {
        return (JSONObject) call("getFriendShips", "aid", aid, "params", params);
    }

    public Object getFriends(String aid, String params, String cursor) throws WeiboException {
        return call("getFriends", "aid", aid, "params", params, "cursor", cursor);
    }

    public JSONArray getFriends(String aid, String params) throws WeiboException {
        return (JSONArray) call("getFriends", "aid", aid, "params", params);
    }

    public Object getFollowers(String aid, String params, String cursor) throws WeiboException {
        return call("getFollowers", "aid", aid, "params", params, "cursor", cursor);
    }

    public Object getSearchUser(String aid, String params, String cursor) throws WeiboException {
        return call("getSearchUser", "aid", aid, "params", params, "cursor", cursor);
    }

    public Object createFriendShips(String aid, String params) throws WeiboException {
        return call("createFriendShips", "aid", aid, "params", params);
    }

    public Object destroyFriendShips(String aid, String params) throws WeiboException {
        return call("destroyFriendShips", "aid", aid, "params", params);
    }

    public Object updateStatus(String content, String aid) throws WeiboException {
        return call("updateStatus", "content", content, "aid", aid);
    }

    public Object updateStatus(String content, String aid, long sendTime) throws WeiboException {
        return call("updateStatus", "content", content, "aid", aid, "sendTime", sendTime);
    }

    public Object upload(String content, String imageUrl, String aid) throws WeiboException {
        return call("upload", "content", content, "imageUrl", imageUrl, "aid", aid);
    }

    public Object upload(String content, ImageItem image, String ref, String aid, long sendTime, double lat, double lon) throws WeiboException {
        return call("upload", "content", content, "image", Base64.encodeToString(image.getContent(), Base64.NO_WRAP), "imageName", image.getName(),
                "ref", ref, "aid", aid, "sendTime", sendTime, "lat", lat, "lon", lon);
    }

    public Object repostWeibo(String aid, String params) throws WeiboException {
        return call("repostWeibo", "aid", aid, "params", params);
    }

    public Object commentWeibo(String aid, String params) throws WeiboException {
        return call("commentWeibo", "aid", aid, "params", params);
    }

    public Object replyWeibo(String aid, String params) throws WeiboException {
        return call("replyWeibo", "aid", aid, "params", params);
    }

    public Object privateMsgWeibo(String aid, long sendTime, String params) throws WeiboException {
        return call("privateMsgWeibo", "aid", aid, "sendTime", sendTime, "params", params);
    }

    public Object privateMsgWeibo(String aid, String params) throws WeiboException {
        return call("privateMsgWeibo", "aid", aid, "params", params);
    }

    public Object destroyWeibo(String aid, String params) throws WeiboException {
        return call("destroyWeibo", "aid", aid, "params", params);
    }

    public JSONObject createFavorite(String params, String aid) throws WeiboException {
        return (JSONObject) call("createFavorite", "params", params, "aid", aid);
    }

    public JSONObject destroyFavorite(String params, String aid) throws WeiboException {
        return (JSONObject) call("destroyFavorite", "params", params, "aid", aid);
    }

    public Object getDirectMessages(String aid, String params) throws WeiboException {
        return call("getDirectMessages", "aid", aid, "params", params);
    }

    public Object getDialogs(String aid, String params, String cursor) throws WeiboException {
        return call("getDialogs", "aid", aid, "params", params, "cursor", cursor);
    }

    public JSONArray getDialogsDetail(String aid, String params) throws WeiboException {
        return (JSONArray) call("getDialogsDetail", "aid", aid, "params", params);
    }

    public Object delMsg(String aid, String params) throws WeiboException {
        return call("delMsg", "aid", aid, "params", params);
    }

    public Object delDialog(String aid, String params) throws WeiboException {
        return call("delDialog", "aid", aid, "params", params);
    }

    public byte[] getImage(String url) throws WeiboException {
        return read(url, null);
    }

    public JSONArray getFace() throws WeiboException {
        return (JSONArray) call("getFace");
    }

    public String getVersionCode() throws WeiboException {
        return post("getVersionCode");
    }

    public JSONObject unReadWeibo(int wb, String aid, JSONObject params) throws WeiboException {
        JSONObject unread = (JSONObject) call("unReadWeibo", "wb", wb, "aid", aid, "params", params);
        return wb == WeiboCanstants.qq ? WbtoUtils.getQQunRead(unread) : unread;
    }

    /**
     * The parsed answer of the method (object or array), with a raw Sina list ("sina") replaced by the
     * converted "data".
     */
    private Object call(String method, Object... fields) throws WeiboException {
        try {
            Object answer = new JSONTokener(post(method, fields)).nextValue();
            if (answer instanceof JSONObject && ((JSONObject) answer).has("sina")) {
                JSONObject list = (JSONObject) answer;
                String aid = null;
                for (int i = 0; i < fields.length; i += 2) {
                    if ("aid".equals(fields[i])) {
                        aid = (String) fields[i + 1];
                    }
                }
                list.put("data", WbtoUtils.getSinaJSONArray(this, list.getJSONArray("sina"), 1, aid));
                list.remove("sina");
            }
            return answer;
        } catch (JSONException e) {
            throw new WeiboException(e.getMessage(), e);
        }
    }

    /**
     * Posts the credentials, the converge flag and the given name/value pairs (null values left out) to
     * the method; the answer's text.
     */
    private String post(String method, Object... fields) throws WeiboException {
        try {
            StringBuilder form = new StringBuilder();
            for (Object[] pairs : new Object[][] { { "username", username, "password", password, "converge", converge ? "1" : "0" }, fields }) {
                for (int i = 0; i < pairs.length; i += 2) {
                    if (pairs[i + 1] != null) {
                        form.append(form.length() > 0 ? "&" : "").append(pairs[i]).append('=')
                                .append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
                    }
                }
            }
            return new String(read(baseUrl + method, form.toString()), "UTF-8");
        } catch (IOException e) {
            throw new WeiboException(e.getMessage(), e);
        }
    }

    /**
     * A GET when form is null, else a POST of the form; the body of a 200 answer.
     */
    private byte[] read(String url, String form) throws WeiboException {
        try {
            HttpURLConnection conn = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new WeiboException("HTTP " + conn.getResponseCode() + " " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toByteArray();
        } catch (IOException e) {
            throw new WeiboException(e.getMessage(), e);
        }
    }
}
