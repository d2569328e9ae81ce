/*
 * Stand-in for the aggregator's web API server behind bravelio.Weibo, which can't be had here.
 * An HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that keeps everything in memory:
 * wbto users, the platforms ("paths") and the platform accounts bound to a user, and per platform
 * its users, statuses, reposts, comments, replies, favourites, friendships and private messages.
 * Every answer is computed from what was sent before.
 *
 * Wire format (the client's): each API method is one POST to <base><methodName> with form fields
 * (username, password, converge, the method's arguments, params = JSON text); the answer is JSON.
 * Status lists of a Sina account (pid 1) come in Sina's raw form under "sina", and unReadWeibo for
 * QQ (wb 8) in QQ's raw form; the client converts both (bravelio.http.WbtoUtils).
 * GET <base>img/<name> serves stored pictures (uploads, avatars, faces, the update package);
 * GET <base>oauth?pid=..&u=<Base64 wbto user>&verify=<md5 hex of the password + 8 chars> binds an
 * account on that platform and redirects to <base>oauth?m=ok (or ?m=fail), the address
 * OauthActivity waits for.
 *
 * Tests: ApiStandIn server = ApiStandIn.start(); server.baseUrl(); server.stop();
 * server.version is the version the update check reports ("1.0" unless a test sets it).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiStandIn {
	/** The version getVersionCode reports. */
	public String version = "1.0";

	/** Platforms: id, name, oauth, api, basic. */
	private static final String[] PATHS = { "1\t新浪微博\t0\t1\t1", "5\t网易微博\t0\t1\t1",
			"8\t腾讯微博\t1\t1\t0", "19\t搜狐微博\t0\t1\t1", "3\t做啥\t0\t1\t1" };
	/** Faces: drawable name of the app, face name (the composer puts it in brackets). */
	private static final String[] FACES = { "smile\t微笑", "laugh\t哈哈", "cry\t泪", "angry\t怒",
			"cool_org\t酷", "geili_org\t给力", "cake\t蛋糕", "heart\t心" };
	/** Screen name of the official wbto account on every platform. */
	private static final String OFFICIAL = "官方微博";
	private static final Pattern MENTION = Pattern.compile("@([\\w\\u4e00-\\u9fa5\\-]+)");

	static class Item {
		long id, time;
	}

	static class Member {
		String name, password, email;
		boolean followWbto;
		List<Account> accounts = new ArrayList<Account>();
	}

	static class Person extends Item {
		int pid;
		String name, avatar;
	}

	static class Account {
		long id;
		Person user;
		int ison;
		boolean oauth;
		String token = "", secret = "";
		long readHome, readMentions, readComments, readDm, readFans;
	}

	static class Post extends Item {
		int pid;
		Person user;
		String text, pic;
		Post rt, via, reply;   // rt: the original (for a comment: the commented status)
		boolean comment, deleted;
		Set<Person> favs = new HashSet<Person>();
	}

	static class Msg extends Item {
		int pid;
		Person from, to;
		String text;
		Set<Person> hidden = new HashSet<Person>();
	}

	static class Follow extends Item {
		Person from, to;
	}

	static class Entry {
		Account a;
		Item it;

		Entry(Account a, Item it) {
			this.a = a;
			this.it = it;
		}
	}

	static class Later {
		long due;
		Runnable run;
	}

	static class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		JSONObject answer;

		Fail(JSONObject answer) {
			this.answer = answer;
		}
	}

	private HttpServer server;
	private String base;
	private long seq = 10000000000L, lastTime, lastAid;
	private final Map<String, Member> members = new HashMap<String, Member>();
	private final List<Person> people = new ArrayList<Person>();
	private final List<Post> posts = new ArrayList<Post>();
	private final List<Msg> msgs = new ArrayList<Msg>();
	private final List<Follow> follows = new ArrayList<Follow>();
	private final List<Later> later = new ArrayList<Later>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private Map<String, List<String>> form;
	private Member me;

	public static ApiStandIn start() throws IOException {
		ApiStandIn s = new ApiStandIn();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.base = "http://127.0.0.1:" + s.server.getAddress().getPort() + "/api/";
		for (String face : FACES)
			s.images.put(face.split("\t")[0] + ".gif", picture("gif", face.hashCode(), 22));
		s.images.put("wbto.apk", apk());
		s.server.createContext("/api/", ex -> s.exchange(ex));
		s.server.start();
		return s;
	}

	public String baseUrl() {
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void exchange(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/api/".length());
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			if (name.startsWith("img/")) {
				body = images.get(name.substring(4));
				type = name.endsWith(".gif") ? "image/gif" : name.endsWith(".png") ? "image/png"
						: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg";
				if (body == null) {
					code = 404;
					body = new byte[0];
				}
			} else if (name.equals("oauth")) {
				form = parse(ex.getRequestURI().getRawQuery());
				type = "text/html; charset=utf-8";
				if (f("u") == null) {
					body = ("<html><body>" + ("ok".equals(f("m")) ? "授权成功" : "授权失败") + "</body></html>")
							.getBytes(StandardCharsets.UTF_8);
				} else {
					ex.getResponseHeaders().set("Location", base + "oauth?m=" + (oauth() ? "ok" : "fail"));
					code = 302;
					body = new byte[0];
				}
			} else {
				form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				Object answer;
				try {
					answer = call(name);
				} catch (Fail e) {
					answer = e.answer;
				}
				if (answer == null) {
					code = 404;
					answer = err(404, "接口不存在");
				}
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			type = "text/plain; charset=utf-8";
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private Object call(String m) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		later.sort((x, y) -> Long.compare(x.due, y.due));
		while (!later.isEmpty() && later.get(0).due <= now)
			later.remove(0).run.run();
		if (!m.equals("register") && !m.equals("getFace") && !m.equals("getVersionCode")) {
			me = members.get(first("username"));
			if (me == null || !me.password.equals(first("password")))
				return err(1, "用户名或密码错误");
		}
		JSONObject p = new JSONObject(f("params") == null ? "{}" : f("params"));
		String aid = f("aid");
		switch (m) {
		case "register":
			if (members.containsKey(f("username")))
				return err(2, "该用户名已被注册");
			Member nm = new Member();
			nm.name = f("username");
			nm.password = f("password");
			nm.email = f("email");
			members.put(nm.name, nm);
			return new JSONObject().put("retcode", "").put("msg", "注册成功");
		case "verifyCredentials":
		case "getPath":
			return tree();
		case "followWbto":
			me.followWbto = true;
			for (Account a : me.accounts)
				followOfficial(a.user);
			return ok("关注成功");
		case "chgIson":
			account(aid).ison = Integer.parseInt(f("ison"));
			return tree();
		case "delAccount":
			me.accounts.remove(account(aid));
			return tree();
		case "addAccount":
			int pid = Integer.parseInt(f("pid"));
			if (path(pid) == null)
				return err(4, "不支持该微博");
			bind(pid, f("username"), !"0".equals(f("ison")), false);
			return tree();
		case "getFriendsTimeline":
		case "getPublicTimeline":
		case "getUserTimeline":
		case "getNewComments":
		case "getCommentsTimeline":
		case "getStatuComments":
		case "getFavorites":
		case "getSearchStatus":
		case "getDirectMessages":
		case "getDialogs":
		case "getDialogsDetail":
		case "getFriends":
		case "getFollowers":
		case "getSearchUser":
			return list(m, aid, p);
		case "getOneWeibo": {
			Post s = post(p.optString("id"));
			return status(s, accFor(aid, s.pid)).put("retcode", 0).put("msg", "");
		}
		case "getStatusCount": {
			JSONArray r = new JSONArray();
			for (String id : f("ids").split(","))
				for (Post s : posts)
					if (id.equals("" + s.id))
						r.put(new JSONObject().put("id", id).put("comments", "" + comments(s)).put("rt", "" + reposts(s)));
			return r;
		}
		case "getUserInfo": {
			String key = p.optString("user_id", p.optString("screen_name", ""));
			Account a = accForPerson(aid, key);
			return user(person(a.user.pid, key), a);
		}
		case "getFriendShips": {
			Account a = accForPerson(aid, p.optString("target_id"));
			Person t = person(a.user.pid, p.optString("target_id"));
			Person s = p.has("source_id") ? person(a.user.pid, p.optString("source_id")) : a.user;
			boolean following = follow(s, t) != null, followed = follow(t, s) != null;
			return new JSONObject()
					.put("source", new JSONObject().put("id", "" + s.id).put("following", following).put("followed_by", followed))
					.put("target", new JSONObject().put("id", "" + t.id).put("following", followed).put("followed_by", following));
		}
		case "createFriendShips":
		case "destroyFriendShips": {
			// an aggregate follow names the account that follows; without one the server cannot tell
			Account a = aid == null ? account(aid) : accForPerson(aid, p.optString("user_id"));
			Person t = person(a.user.pid, p.optString("user_id"));
			Follow fo = follow(a.user, t);
			if (m.startsWith("create")) {
				if (t == a.user)
					return err(8, "不能关注自己");
				if (fo != null)
					return err(9, "已经关注过该用户");
				addFollow(a.user, t);
				return ok("关注成功");
			}
			if (fo == null)
				return err(10, "尚未关注该用户");
			follows.remove(fo);
			return ok("已取消关注");
		}
		case "updateStatus":
		case "upload": {
			String text = f("content"), pic = null;
			if (m.equals("upload")) {
				text = URLDecoder.decode(text, StandardCharsets.UTF_8);
				if (f("image") != null) {
					String name = "p" + (++seq) + "_" + f("imageName");
					images.put(name, Base64.getDecoder().decode(f("image")));
					pic = base + "img/" + name;
				} else if (f("imageUrl") != null && !"".equals(f("imageUrl"))) {
					pic = f("imageUrl");
				}
			}
			if (pic == null)
				need(text);
			long sendTime = f("sendTime") == null ? 0 : Long.parseLong(f("sendTime"));
			List<Account> to = new ArrayList<Account>();
			if ("0".equals(aid))
				to = ison();
			else
				for (String one : aid.split(","))
					if (!"".equals(one.trim()))
						to.add(account(one.trim()));
			if (to.isEmpty())
				return err(3, "请先绑定微博帐号");
			for (Account a : to) {
				String t = text, pc = pic;
				if (sendTime > now)
					later(sendTime, () -> post(a.user, t, pc, null, null, false, null));
				else
					post(a.user, t, pc, null, null, false, null);
			}
			return ok(sendTime > now ? "定时发送设置成功" : "发送成功");
		}
		case "repostWeibo":
		case "commentWeibo":
		case "replyWeibo": {
			Post s = post(p.optString("id"));
			Account a = accFor(aid, s.pid);
			String text = p.optString("content");
			if (!m.equals("repostWeibo"))
				need(text);
			boolean both = !"0".equals(p.optString(m.equals("repostWeibo") ? "is_comment" : "is_repost", "0"));
			if (m.equals("repostWeibo") || both)
				post(a.user, "".equals(text) ? "转发微博" : text, null, s.rt != null ? s.rt : s, s, false, null);
			if (!m.equals("repostWeibo") || both) {
				Post reply = null;
				if (!"".equals(p.optString("cid")) && !p.optString("cid").equals(s.id + "")) {
					reply = post(p.optString("cid"));
				}
				post(a.user, text, null, s, null, true, reply);
			}
			return ok(m.equals("repostWeibo") ? "转发成功" : "评论成功");
		}
		case "privateMsgWeibo": {
			Account a = accFor(aid, 0);
			String key = p.optString("user_id", p.optString("screen_name"));
			Person t = person(a.user.pid, key);
			String text = p.optString("content");
			need(text);
			long sendTime = f("sendTime") == null ? p.optLong("sendTime") : Long.parseLong(f("sendTime"));
			if (sendTime > now)
				later(sendTime, () -> msg(a.user, t, text));
			else
				msg(a.user, t, text);
			return ok(sendTime > now ? "定时发送设置成功" : "发送成功");
		}
		case "destroyWeibo": {
			Post s = post(p.optString("id"));
			Account a = null;
			if (aid == null || "0".equals(aid)) {
				for (Account one : me.accounts)
					if (one.user == s.user)
						a = one;
			} else {
				a = account(aid);
			}
			if (a == null || a.user != s.user)
				return err(8, "没有权限删除该微博");
			s.deleted = true;
			return ok("删除成功");
		}
		case "createFavorite":
		case "destroyFavorite": {
			Post s = post(p.optString("id"));
			Account a = accFor(aid, s.pid);
			if (m.startsWith("create"))
				s.favs.add(a.user);
			else
				s.favs.remove(a.user);
			return ok(m.startsWith("create") ? "收藏成功" : "已取消收藏");
		}
		case "delMsg": {
			Account a = accFor(aid, 0);
			for (Msg one : msgs)
				if (p.optString("id").equals(one.id + "") && (one.from == a.user || one.to == a.user)) {
					one.hidden.add(a.user);
					return ok("删除成功");
				}
			return err(12, "私信不存在");
		}
		case "delDialog": {
			Account a = accFor(aid, 0);
			Person t = person(a.user.pid, p.optString("user_id"));
			for (Msg one : msgs)
				if (one.from == a.user && one.to == t || one.from == t && one.to == a.user)
					one.hidden.add(a.user);
			return ok("删除成功");
		}
		case "getFace": {
			JSONArray r = new JSONArray();
			for (String face : FACES)
				r.put(new JSONObject().put("name", face.split("\t")[1]).put("url", base + "img/" + face.split("\t")[0] + ".gif"));
			return r;
		}
		case "getVersionCode":
			return new JSONObject().put("version", version).put("msg", "新版本 " + version)
					.put("apkSize", String.format(Locale.US, "%.2f", images.get("wbto.apk").length / 1048576.0))
					.put("apkUrl", base + "img/wbto.apk");
		case "unReadWeibo": {
			List<Account> accs = "0".equals(aid) ? ison() : List.of(account(aid));
			long home = 0, mentions = 0, comments = 0, dm = 0, fans = 0;
			for (Account a : accs) {
				long since = Math.max(a.readHome, p.optLong("since_id"));
				for (Item it : source("getFriendsTimeline", a, p, false))
					if (it.id > since && ((Post) it).user != a.user)
						home++;
				for (Item it : source("getNewComments", a, p, false))
					if (it.id > a.readMentions)
						mentions++;
				for (Item it : source("getCommentsTimeline", a, p, false))
					if (it.id > a.readComments)
						comments++;
				for (Item it : source("getDirectMessages", a, p, false))
					if (it.id > a.readDm)
						dm++;
				for (Follow fo : follows)
					if (fo.to == a.user && fo.id > a.readFans)
						fans++;
			}
			if ("8".equals(f("wb")))
				return new JSONObject().put("ret", 0).put("data", new JSONObject().put("home", home)
						.put("private", dm).put("fans", fans).put("mentions", mentions));
			return new JSONObject().put("new_status", home).put("mentions", mentions)
					.put("comments", comments).put("dm", dm).put("followers", fans);
		}
		}
		return null;
	}

	/** Every list method: one account's items, or in converge (aid "0") those of all accounts with ison 1. */
	private Object list(String m, String aid, JSONObject p) throws Exception {
		boolean conv = "0".equals(aid);
		List<Account> accs = conv ? ison() : List.of(account(aid));
		List<Entry> all = new ArrayList<Entry>();
		Set<Long> seen = new HashSet<Long>();
		for (Account a : accs) {
			List<Item> items;
			try {
				items = source(m, a, p, true);
			} catch (Fail e) {
				// in converge a user or status named in params belongs to one platform only
				if (!conv)
					throw e;
				continue;
			}
			for (Item it : items)
				if (seen.add(it.id))
					all.add(new Entry(a, it));
		}
		all.sort((x, y) -> Long.compare(y.it.id, x.it.id));
		JSONArray data = new JSONArray();
		if (m.equals("getFriends") || m.equals("getFollowers") || m.equals("getSearchUser")) {
			int count = p.optInt("count", 20), from = (Math.max(1, p.optInt("page", 1)) - 1) * count;
			if (f("cursor") != null && f("cursor").matches("\\d+"))
				from = Integer.parseInt(f("cursor"));
			else if (p.has("cursor"))
				from = Math.max(0, p.optInt("cursor") - count);
			for (int i = from; i < all.size() && i < from + count; i++) {
				Item it = all.get(i).it;
				Person u = it instanceof Person ? (Person) it : m.equals("getFriends") ? ((Follow) it).to : ((Follow) it).from;
				data.put(user(u, all.get(i).a));
			}
			if (!m.equals("getSearchUser"))
				return data;
			return envelope("data", data, data.length() > 0 ? "" + (from + data.length()) : "");
		}
		boolean detail = m.equals("getDialogsDetail") || m.equals("getDialogs");
		List<Entry> page = page(all, p, f("cursor"), conv ? 0 : accs.get(0).user.pid,
				detail && !p.has("count") ? Integer.MAX_VALUE : 20);
		boolean sina = !conv && accs.get(0).user.pid == 1 && !m.equals("getCommentsTimeline")
				&& !m.equals("getStatuComments") && !m.startsWith("getDi");
		for (Entry e : page) {
			if (e.it instanceof Msg) {
				Msg one = (Msg) e.it;
				data.put(msg(one, e.a, m.equals("getDialogs") ? convo(e.a, one.from == e.a.user ? one.to : one.from).size() : 0));
			} else {
				data.put(sina ? sina((Post) e.it, e.a) : status((Post) e.it, e.a));
			}
		}
		if (m.equals("getDirectMessages") || m.equals("getDialogsDetail"))
			return data;
		return envelope(sina ? "sina" : "data", data, page.isEmpty() ? "" : "" + page.get(page.size() - 1).it.id);
	}

	/** One account's items of a list, newest first; reading a list marks its counter read. */
	private List<Item> source(String m, Account a, JSONObject p, boolean read) throws Exception {
		List<Item> r = new ArrayList<Item>();
		Person u = a.user;
		int pid = u.pid;
		switch (m) {
		case "getFriends":
		case "getFollowers": {
			Person t = p.has("user_id") ? person(pid, p.optString("user_id")) : u;
			for (int i = follows.size() - 1; i >= 0; i--)
				if (m.equals("getFriends") ? follows.get(i).from == t : follows.get(i).to == t)
					r.add(follows.get(i));
			if (read && m.equals("getFollowers") && t == u)
				a.readFans = seq;
			return r;
		}
		case "getSearchUser":
			for (int i = people.size() - 1; i >= 0; i--)
				if (people.get(i).pid == pid && people.get(i).name.contains(p.optString("q")))
					r.add(people.get(i));
			return r;
		case "getDirectMessages":
		case "getDialogs":
		case "getDialogsDetail": {
			Person t = m.equals("getDialogsDetail") ? person(pid, p.optString("user_id")) : null;
			Set<Person> done = new HashSet<Person>();
			for (int i = msgs.size() - 1; i >= 0; i--) {
				Msg one = msgs.get(i);
				Person other = one.from == u ? one.to : one.from;
				if (one.pid != pid || one.from != u && one.to != u || one.hidden.contains(u))
					continue;
				if (m.equals("getDirectMessages") ? one.to == u && one.from != u
						: m.equals("getDialogs") ? done.add(other) : other == t)
					r.add(one);
			}
			if (read)
				a.readDm = seq;
			return r;
		}
		}
		Post target = m.equals("getStatuComments") ? post(p.optString("id")) : null;
		Person who = m.equals("getUserTimeline") && p.has("user_id") ? person(pid, p.optString("user_id")) : u;
		for (int i = posts.size() - 1; i >= 0; i--) {
			Post s = posts.get(i);
			if (s.deleted || s.pid != pid)
				continue;
			boolean in = false;
			switch (m) {
			case "getFriendsTimeline":
				in = !s.comment && (s.user == u || follow(u, s.user) != null);
				break;
			case "getPublicTimeline":
				in = !s.comment;
				break;
			case "getUserTimeline":
				in = !s.comment && s.user == who;
				break;
			case "getNewComments":
				in = !s.comment && s.user != u && mentions(s.text, u.name);
				break;
			case "getCommentsTimeline":
				in = s.comment && s.user != u && (s.rt.user == u || s.reply != null && s.reply.user == u);
				break;
			case "getStatuComments":
				in = s.comment && s.rt == target;
				break;
			case "getFavorites":
				in = s.favs.contains(u);
				break;
			case "getSearchStatus":
				in = !s.comment && s.text.contains(p.optString("q"));
				break;
			}
			if (in)
				r.add(s);
		}
		if (read && m.equals("getFriendsTimeline"))
			a.readHome = seq;
		if (read && m.equals("getNewComments"))
			a.readMentions = seq;
		if (read && m.equals("getCommentsTimeline"))
			a.readComments = seq;
		return r;
	}

	/**
	 * Paging of a newest-first list: since_id (newer than), max_id and cursor (older than, the
	 * item itself excluded), QQ pageflag 1/2 with pagetime (older/newer than that time), else page;
	 * 163 (pid 5) sends since_id and max_id the other way round; Sina (pid 1) keeps the max_id or
	 * cursor item itself at the top, as its API does (WbtoListAdapter.addList drops it for wb 1).
	 */
	private List<Entry> page(List<Entry> all, JSONObject p, String cursor, int pid, int defCount) {
		long since = p.optLong(pid == 5 ? "max_id" : "since_id"), max = p.optLong(pid == 5 ? "since_id" : "max_id");
		long cur = cursor != null && cursor.matches("\\d+") ? Long.parseLong(cursor) : 0;
		long edge = pid == 1 ? 1 : 0;
		String flag = pid == 8 ? p.optString("pageflag") : "";
		long time = p.optLong("pagetime");
		boolean byTime = ("1".equals(flag) || "2".equals(flag)) && time > 0;
		int count = p.optInt("count", defCount);
		int skip = since > 0 || max > 0 || cur > 0 || byTime ? 0 : (Math.max(1, p.optInt("page", 1)) - 1) * count;
		List<Entry> r = new ArrayList<Entry>();
		for (Entry e : all) {
			if (r.size() == count)
				break;
			if (since > 0 && e.it.id <= since || max > 0 && e.it.id >= max + edge || cur > 0 && e.it.id >= cur + edge)
				continue;
			if (byTime && ("1".equals(flag) ? e.it.time >= time : e.it.time <= time))
				continue;
			if (skip > 0) {
				skip--;
				continue;
			}
			r.add(e);
		}
		return r;
	}

	private boolean oauth() throws Exception {
		Member m = members.get(new String(Base64.getDecoder().decode(f("u").replace(' ', '+')), StandardCharsets.UTF_8));
		String verify = f("verify");
		if (m == null || verify == null || !verify.toLowerCase(Locale.US).startsWith(md5(m.password)) || path(Integer.parseInt(f("pid"))) == null)
			return false;
		me = m;
		try {
			Account a = bind(Integer.parseInt(f("pid")), m.name, true, true);
			if ("1".equals(f("isfollow")))
				followOfficial(a.user);
			return true;
		} catch (Fail e) {
			return false;
		}
	}

	private Account bind(int pid, String login, boolean on, boolean oauth) throws Fail {
		Person u = null;
		for (Person one : people)
			if (one.pid == pid && one.name.equals(login))
				u = one;
		if (u == null)
			u = newPerson(pid, login);
		for (Account a : me.accounts)
			if (a.user == u)
				throw new Fail(err(5, "该帐号已绑定"));
		Account a = new Account();
		a.id = ++lastAid;
		a.user = u;
		a.ison = on ? 1 : 0;
		a.oauth = oauth;
		if (oauth) {
			a.token = UUID.randomUUID().toString().replace("-", "");
			a.secret = UUID.randomUUID().toString().replace("-", "");
		}
		a.readHome = a.readMentions = a.readComments = a.readDm = a.readFans = seq;
		me.accounts.add(a);
		if (me.followWbto)
			followOfficial(u);
		return a;
	}

	private JSONObject tree() throws Exception {
		JSONArray paths = new JSONArray();
		for (String line : PATHS) {
			String[] v = line.split("\t");
			JSONArray accs = new JSONArray();
			for (Account a : me.accounts)
				if (a.user.pid == Integer.parseInt(v[0]))
					accs.put(new JSONObject().put("id", a.id).put("user_id", "" + a.user.id).put("username", a.user.name)
							.put("ison", a.ison).put("isoauth", a.oauth ? "1" : "0").put("profile_image_url", a.user.avatar)
							.put("remark1", a.token).put("remark2", a.secret));
			paths.put(new JSONObject().put("id", Integer.parseInt(v[0])).put("name", v[1])
					.put("url", "1".equals(v[2]) ? base + "oauth" : "").put("status", "1")
					.put("oauth", v[2]).put("api", v[3]).put("basic", v[4]).put("accounts", accs));
		}
		return new JSONObject().put("retcode", "").put("msg", "").put("paths", paths);
	}

	private JSONObject status(Post s, Account a) throws Exception {
		String pic = s.pic == null ? "" : s.pic;
		return new JSONObject().put("id", "" + s.id).put("mid", "" + s.id).put("cursor_id", "" + s.id)
				.put("text", s.text).put("created_at", s.time)
				.put("source", new JSONObject().put("text", OFFICIAL).put("url", root()).toString())
				.put("thumbnail_pic", size(pic, "thumbnail")).put("bmiddle_pic", size(pic, "bmiddle")).put("original_pic", pic)
				.put("comments_count", comments(s)).put("reposts_count", reposts(s))
				.put("favorited", s.favs.contains(a.user)).put("user", user(s.user, a))
				.put("aid", "" + a.id).put("pid", s.pid)
				.put("retweeted_status", s.rt == null ? "null" : status(s.rt, a));
	}

	/** A status in Sina's own form: no aid/pid/counts, source an anchor, no retweet as "null". */
	private JSONObject sina(Post s, Account a) throws Exception {
		String pic = s.pic == null ? "" : s.pic;
		return new JSONObject().put("id", "" + s.id).put("mid", "" + s.id).put("text", s.text)
				.put("created_at", s.time).put("source", "<a href=\"" + root() + "\">" + OFFICIAL + "</a>")
				.put("favorited", s.favs.contains(a.user))
				.put("thumbnail_pic", size(pic, "thumbnail")).put("bmiddle_pic", size(pic, "bmiddle")).put("original_pic", pic)
				.put("user", user(s.user, null))
				.put("retweeted_status", s.rt == null ? "null" : sina(s.rt, a));
	}

	/** A stored picture's smaller size at its own address, as the platforms give it (the same bytes here). */
	private String size(String pic, String size) {
		return pic.startsWith(base) ? pic + "?size=" + size : pic;
	}

	private JSONObject user(Person u, Account a) throws Exception {
		int statuses = 0, favourites = 0, friends = 0, fans = 0;
		for (Post s : posts) {
			if (!s.deleted && !s.comment && s.user == u)
				statuses++;
			if (!s.deleted && s.favs.contains(u))
				favourites++;
		}
		for (Follow fo : follows) {
			if (fo.from == u)
				friends++;
			if (fo.to == u)
				fans++;
		}
		JSONObject j = new JSONObject().put("id", "" + u.id).put("screen_name", u.name).put("name", u.name)
				.put("profile_image_url", u.avatar).put("verified", OFFICIAL.equals(u.name)).put("gender", "m")
				.put("description", "").put("location", "")
				.put("statuses_count", statuses).put("favourites_count", favourites)
				.put("followers_count", fans).put("friends_count", friends);
		if (a != null)
			j.put("aid", "" + a.id).put("pid", u.pid);
		return j;
	}

	private JSONObject msg(Msg one, Account a, long count) throws Exception {
		return new JSONObject().put("aid", "" + a.id).put("id", "" + one.id).put("pid", one.pid)
				.put("text", one.text).put("dialogs_count", count).put("created_at", one.time)
				.put("sender", user(one.from, a)).put("recipient", user(one.to, a));
	}

	private Post post(Person u, String text, String pic, Post rt, Post via, boolean comment, Post reply) {
		Post s = new Post();
		s.id = ++seq;
		s.time = time();
		s.pid = u.pid;
		s.user = u;
		s.text = text;
		s.pic = pic;
		s.rt = rt;
		s.via = via;
		s.comment = comment;
		s.reply = reply;
		posts.add(s);
		return s;
	}

	private void msg(Person from, Person to, String text) {
		Msg one = new Msg();
		one.id = ++seq;
		one.time = time();
		one.pid = from.pid;
		one.from = from;
		one.to = to;
		one.text = text;
		msgs.add(one);
	}

	private Person newPerson(int pid, String name) {
		Person u = new Person();
		u.id = ++seq;
		u.pid = pid;
		u.name = name;
		images.put("u" + u.id + ".png", picture("png", name.hashCode(), 50));
		u.avatar = base + "img/u" + u.id + ".png";
		people.add(u);
		return u;
	}

	/** A platform user by id or screen name. */
	private Person person(int pid, String key) throws Fail {
		for (Person u : people)
			if (u.pid == pid && (key.equals("" + u.id) || key.equals(u.name)))
				return u;
		throw new Fail(err(7, "用户不存在"));
	}

	private Follow follow(Person from, Person to) {
		for (Follow fo : follows)
			if (fo.from == from && fo.to == to)
				return fo;
		return null;
	}

	private void addFollow(Person from, Person to) {
		Follow fo = new Follow();
		fo.id = ++seq;
		fo.from = from;
		fo.to = to;
		follows.add(fo);
	}

	private void followOfficial(Person u) {
		Person o = null;
		for (Person one : people)
			if (one.pid == u.pid && one.name.equals(OFFICIAL))
				o = one;
		if (o == null)
			o = newPerson(u.pid, OFFICIAL);
		if (follow(u, o) == null)
			addFollow(u, o);
	}

	private Post find(String id) {
		for (Post s : posts)
			if (!s.deleted && id.equals("" + s.id))
				return s;
		return null;
	}

	private Post post(String id) throws Fail {
		Post s = find(id);
		if (s == null)
			throw new Fail(err(6, "该微博不存在或已被删除"));
		return s;
	}

	private int comments(Post s) {
		int n = 0;
		for (Post one : posts)
			if (!one.deleted && one.comment && one.rt == s)
				n++;
		return n;
	}

	private int reposts(Post s) {
		int n = 0;
		for (Post one : posts)
			if (!one.deleted && !one.comment && (one.rt == s || one.via == s))
				n++;
		return n;
	}

	private List<Msg> convo(Account a, Person other) {
		List<Msg> r = new ArrayList<Msg>();
		for (Msg one : msgs)
			if (!one.hidden.contains(a.user) && (one.from == a.user && one.to == other || one.from == other && one.to == a.user))
				r.add(one);
		return r;
	}

	private boolean mentions(String text, String name) {
		Matcher mt = MENTION.matcher(text);
		while (mt.find())
			if (mt.group(1).equals(name))
				return true;
		return false;
	}

	private Account account(String aid) throws Fail {
		for (Account a : me.accounts)
			if (("" + a.id).equals(aid))
				return a;
		throw new Fail(err(3, "帐号不存在，请先绑定微博帐号"));
	}

	/** The account for aid, or without one (converge) the user's first account on the platform. */
	private Account accFor(String aid, int pid) throws Fail {
		if (aid != null && !"".equals(aid) && !"0".equals(aid))
			return account(aid);
		for (Account a : me.accounts)
			if (pid == 0 || a.user.pid == pid)
				return a;
		throw new Fail(err(3, "帐号不存在，请先绑定微博帐号"));
	}

	/** As accFor, choosing in converge the first account whose platform knows that user. */
	private Account accForPerson(String aid, String key) throws Fail {
		if (aid != null && !"".equals(aid) && !"0".equals(aid))
			return account(aid);
		for (Account a : me.accounts)
			for (Person u : people)
				if (u.pid == a.user.pid && (key.equals("" + u.id) || key.equals(u.name)))
					return a;
		return accFor(aid, 0);
	}

	private List<Account> ison() {
		List<Account> r = new ArrayList<Account>();
		for (Account a : me.accounts)
			if (a.ison == 1)
				r.add(a);
		return r;
	}

	private static String[] path(int pid) {
		for (String line : PATHS)
			if (line.startsWith(pid + "\t"))
				return line.split("\t");
		return null;
	}

	private void later(long due, Runnable run) {
		Later l = new Later();
		l.due = due;
		l.run = run;
		later.add(l);
	}

	/** Creation times in epoch seconds, distinct and increasing so QQ's pagetime paging is exact. */
	private long time() {
		lastTime = Math.max(System.currentTimeMillis() / 1000, lastTime + 1);
		return lastTime;
	}

	private String root() {
		return base.substring(0, base.length() - "api/".length());
	}

	private String f(String name) {
		List<String> v = form.get(name);
		return v == null ? null : v.get(v.size() - 1);
	}

	/** The wbto credentials come first when a method has its own username/password (addAccount). */
	private String first(String name) {
		List<String> v = form.get(name);
		return v == null ? null : v.get(0);
	}

	private static Map<String, List<String>> parse(String s) {
		Map<String, List<String>> r = new HashMap<String, List<String>>();
		if (s != null)
			for (String pair : s.split("&")) {
				if (pair.isEmpty())
					continue;
				int i = pair.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
				String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
				r.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
			}
		return r;
	}

	private static JSONObject envelope(String key, JSONArray data, String next) throws Exception {
		return new JSONObject().put("retcode", 0).put("msg", "").put(key, data).put("next_cursor", next);
	}

	private static JSONObject ok(String msg) throws Exception {
		return new JSONObject().put("retcode", 0).put("msg", msg);
	}

	/** A status, comment, reply or message with no text is refused. */
	private static void need(String text) throws Fail {
		if (text == null || text.trim().isEmpty())
			throw new Fail(err(13, "内容不能为空"));
	}

	private static JSONObject err(int code, String msg) {
		try {
			return new JSONObject().put("retcode", code).put("msg", msg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** A square of one colour as PNG or GIF bytes. */
	private static byte[] picture(String format, int rgb, int size) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++)
			for (int y = 0; y < size; y++)
				img.setRGB(x, y, rgb & 0xffffff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	/** The update package: a small zip standing for the apk. */
	private static byte[] apk() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		zip.write("<manifest package=\"cn.privadex.weibo\"/>".getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}
}
