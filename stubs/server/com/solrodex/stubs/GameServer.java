// A stand-in for the game's server (the platform's players and the game's API), which can't be had: it answers the app on
// 127.0.0.1:18080 from the sample content that stubs/content/build.sh makes (the build folder's content/, next to test-classes;
// or system property stubs.content) and keeps players, bookmarks, user data, purchases, read-ends, incentives and invitations
// in memory for its run.
package com.solrodex.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スタンドインのゲームサーバー。パスで振り分ける(README: stand-in game server)。
 * JSONの応答は {"status": int, "result": ...}、ただし NetworkUtils 経由の呼び出しはHTTPステータスと本文をそのまま読む。
 */
public final class GameServer {

	public static final int PORT = 18080;
	/** build.sh の作るコンテンツ(ビルドフォルダの content/、test-classes の隣) */
	private static final File CONTENT = System.getProperty("stubs.content") != null ? new File(System.getProperty("stubs.content"))
			: new File(GameServer.class.getResource("GameServer.class").getPath()).getParentFile().toPath().resolve("../../../../content").normalize().toFile();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static HttpServer server;
	/** 認証コード → プレイヤー */
	private static final Map<String, Player> players = new HashMap<>();

	/** プレイヤー */
	static final class Player {
		String termId, authCode, invitationCode, googleId, invitedBy;
		int invites;
		/** r2/user_data/sync/ のユーザデータ(購入・読了・スチル取得・招待もここに反映する) */
		JSONObject data = new JSONObject();
		JSONObject bookmark = new JSONObject();
		final Map<String, String> incentives = new HashMap<>(), status = new HashMap<>();
	}

	/** ターミナルIDごとのコイン残高と購入履歴(新しい順) */
	static final class Account {
		int coins;
		final LinkedList<JSONObject> history = new LinkedList<>();
	}

	private static final Map<String, Account> accounts = new HashMap<>();
	/** 登録ID → device_token_regist/ の回数 */
	private static final Map<String, Integer> tokens = new HashMap<>();

	private GameServer() {
	}

	/** 127.0.0.1:18080 で起動する(起動済みなら何もしない) */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (BindException e) {
			return; // 同じJVMの別クラスローダーで起動済み
		}
		server.createContext("/", GameServer::handle);
		server.start();
	}

	/** 停止し、状態を捨てる */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		players.clear();
		accounts.clear();
		tokens.clear();
	}

	/** テスト用: ターミナルIDのプレイヤーに連携されたGoogle ID */
	public static synchronized String linkedGoogleId(String termId) {
		Player pl = find("termId", termId);
		return pl == null ? null : pl.googleId;
	}

	/** テスト用: 端末トークンが登録された回数 */
	public static synchronized int registrations(String registrationId) {
		return tokens.getOrDefault(registrationId, 0);
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in game server on http://127.0.0.1:" + PORT + "/ serving " + CONTENT.getAbsolutePath());
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new HashMap<>();
			String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.contains("json")) {
				JSONObject json = new JSONObject(body);
				for (Iterator<String> i = json.keys(); i.hasNext();) {
					String k = i.next();
					p.put(k, json.get(k).toString());
				}
			} else {
				form(p, body);
			}
			form(p, ex.getRequestURI().getRawQuery());
			synchronized (GameServer.class) {
				route(ex, ex.getRequestURI().getPath().substring(1), p);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private static void route(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		Player pl = players.get(p.get("authCode"));
		switch (path) {
		// --- プラットフォーム ---
		case "create/":
			pl = find("googleId", p.get("googleId"));
			if (pl != null) { // 連携済みのGoogle IDでの引き継ぎ
				pl.termId = p.get("termId");
				entry(ex, 200, pl);
				return;
			}
			pl = new Player();
			pl.termId = p.get("termId");
			pl.authCode = code(32);
			pl.invitationCode = code(8).toUpperCase();
			pl.googleId = p.get("googleId");
			players.put(pl.authCode, pl);
			entry(ex, 201, pl);
			return;
		case "get/":
			if (pl == null && p.get("googleId") != null) {
				pl = find("googleId", p.get("googleId"));
				if (pl == null) {
					reply(ex, 433, "false");
					return;
				}
			}
			if (pl == null) {
				reply(ex, 404, "false");
				return;
			}
			pl.termId = p.get("termId");
			entry(ex, 200, pl);
			return;
		case "link/": { // 連携済みのGoogle IDならそのプレイヤー、未連携なら termId+authCode のプレイヤーに連携する
			Player linked = find("googleId", p.get("googleId"));
			if (linked != null) {
				entry(ex, 200, linked);
			} else if (pl != null && Objects.equals(pl.termId, p.get("termId")) && p.get("googleId") != null) {
				pl.googleId = p.get("googleId");
				entry(ex, 201, pl);
			} else {
				reply(ex, 404, "false");
			}
			return;
		}
		case "oauth2/v1/tokeninfo": // Googleのトークン情報のスタンドイン(本文に status を入れない)
			// Any non-empty access_token is accepted here: the answer always carries the same
			// audience, scope and one-hour expires_in, with a user_id taken from the token's hash
			// code with its sign bit cleared, so equal tokens give equal ids. Google's tokeninfo
			// endpoint instead checks the token and answers invalid_token for one it did not issue
			// or that has expired. A missing or empty token is the only case that gets the 400
			// error.
			if (p.get("access_token") == null || p.get("access_token").isEmpty()) {
				json(ex, 400, new JSONObject().put("error", "invalid_token"));
			} else {
				json(ex, 200, new JSONObject().put("audience", "smap").put("user_id", Integer.toString(p.get("access_token").hashCode() & 0x7fffffff))
						.put("scope", "https://www.googleapis.com/auth/userinfo.email").put("expires_in", 3600));
			}
			return;
		case "device_token_regist/":
			if (pl == null) {
				reply(ex, 404, "false");
				return;
			}
			tokens.merge(p.get("registrationId"), 1, Integer::sum);
			reply(ex, 200, "true");
			return;
		case "get": // コインショップ(SgpBillingActivity/SgpHistoryActivity, JSON): 商品、残高、購入履歴
		case "set": {
			Account acc = accounts.computeIfAbsent(p.get("termId"), k -> new Account());
			JSONArray products = new JSONArray(new String(Files.readAllBytes(file("products.json").toPath()), UTF_8));
			String key = path + ":" + p.get("key");
			if (key.equals("get:product")) {
				json(ex, 200, new JSONObject().put("status", 200).put("entry", new JSONObject().put("count", products.length()).put("list", products)));
			} else if (key.equals("get:balance")) {
				json(ex, 200, new JSONObject().put("status", 200).put("entry", new JSONObject().put("balance", acc.coins)));
			} else if (key.equals("get:history") && !acc.history.isEmpty()) {
				json(ex, 200, new JSONObject().put("status", 200)
						.put("entry", new JSONObject().put("count", acc.history.size()).put("list", new JSONArray(acc.history))));
			} else if (key.equals("set:purchase")) {
				JSONObject receipt = new JSONObject(p.get("signatureItems"));
				JSONObject product = find(products, "product_id", receipt.optString("productId"));
				if (product == null || ordered(acc, receipt.optString("orderId"))) {
					json(ex, 200, new JSONObject().put("status", product == null ? 404 : 437));
					return;
				}
				acc.coins += product.getInt("coin");
				history(acc, p.get("invitationCode"), receipt, product.getString("item_name"));
				json(ex, 200, new JSONObject().put("status", 200));
			} else {
				json(ex, 200, new JSONObject().put("status", 404));
			}
			return;
		}
		case "scenario/is_common_readend/":
			if (pl == null) {
				reply(ex, 404, "false");
				return;
			}
			reply(ex, 200, String.valueOf(flag(pl.data, "user", "prologue_comp_flg") == 1));
			return;
		// --- ゲーム: NetworkUtils(HTTPステータスと本文) ---
		case "banner/":
			sendFile(ex, file("banner.html"));
			return;
		case "": // ウェブゲーム(APP_TYPE が 1 以外)のページと、ナビゲーションバーのマイページ
		case "mypage/":
			sendFile(ex, file("game.html"));
			return;
		case "r2/meta_data/get/":
			send(ex, 200, "application/json; charset=UTF-8", Files.readAllBytes(file("meta_data_get.json").toPath()));
			return;
		case "news/detail/":
			detail(ex, find(meta().optJSONArray("news"), "id_c", p.get("news_id_c")));
			return;
		case "faq/detail/":
			detail(ex, find(meta().optJSONArray("faq"), "id", p.get("faq_id")));
			return;
		case "startupguide/detail/":
			detail(ex, find(meta().optJSONArray("startupguid"), "id", p.get("startupguide_id")));
			return;
		case "invitation/index":
			invitation(ex, pl, p);
			return;
		case "r2/bookmark_data/get/":
			if (pl == null) {
				send(ex, 403, "text/plain", new byte[0]);
				return;
			}
			json(ex, 200, new JSONObject().put("termId", pl.bookmark.optString("termId"))
					.put("bookmark_date", pl.bookmark.optLong("bookmark_date"))
					.put("bookmarks", pl.bookmark.has("bookmarks") ? pl.bookmark.get("bookmarks") : new JSONArray()));
			return;
		case "r2/user_data/sync/":
			if (pl == null) {
				send(ex, 403, "text/plain", new byte[0]);
				return;
			}
			if (p.get("user_data") != null) {
				merge(pl.data, new JSONObject(p.get("user_data")));
			}
			json(ex, 200, pl.data);
			return;
		case "scenario/download/": { // 購入済みなら完全版、未購入なら体験版
			JSONObject s = item("scenario", p.get("sid"));
			if (pl == null || s == null) {
				send(ex, pl == null ? 403 : 404, "text/plain", new byte[0]);
				return;
			}
			boolean bought = flag(pl.data, "scenario", p.get("sid"), "purchased_flg") == 1;
			sendFile(ex, file("db/" + s.getJSONObject(bought ? "sqlite" : "sqlite_lite").getString("key_name")));
			return;
		}
		case "photo/download/": { // 購入済みのアルバムのみ
			JSONObject a = item("photo", p.get("aid"));
			if (pl == null || a == null || flag(pl.data, "photo", p.get("aid"), "purchased_flg") != 1) {
				send(ex, pl == null || a != null ? 403 : 404, "text/plain", new byte[0]);
				return;
			}
			sendFile(ex, file("db/" + a.getJSONObject("sqlite").getString("key_name")));
			return;
		}
		default:
			break;
		}
		if (path.startsWith("content/") || path.startsWith("invitation/still/")) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (path.startsWith("invitation/") && pl == null) {
				send(ex, 403, "text/plain", new byte[0]);
			} else {
				sendFile(ex, file("files/" + name));
			}
			return;
		}
		// --- ゲーム: SgpHttp(JSONのstatusとresult) ---
		if (pl == null) {
			reply(ex, 403, "false");
			return;
		}
		switch (path) {
		case "scenario/readend/":
			if (item("scenario", p.get("sid")) == null) {
				reply(ex, 404, "false");
				return;
			}
			node(pl.data, "scenario", p.get("sid")).put("readend_flg", 1);
			reply(ex, 200, "true");
			return;
		case "still/get/": {
			String sid = stillOwner(p.get("photo_id"));
			if (sid == null) {
				reply(ex, 404, "false");
				return;
			}
			node(pl.data, "scenario", sid, "still", p.get("photo_id")).put("lock_flg", 1);
			reply(ex, 200, "true");
			return;
		}
		case "purchase/scenario/":
		case "purchase/photo/": {
			String kind = path.equals("purchase/scenario/") ? "scenario" : "photo";
			String id = p.get(kind.equals("scenario") ? "sid" : "aid");
			JSONObject it = item(kind, id);
			if (it == null) {
				reply(ex, 404, "false");
				return;
			}
			JSONObject receipt;
			try {
				receipt = new JSONObject(p.get("signatureItems"));
			} catch (JSONException | NullPointerException e) {
				reply(ex, 400, "false");
				return;
			}
			if (flag(pl.data, kind, id, "purchased_flg") == 1) {
				reply(ex, 437, "true"); // 登録済み
				return;
			}
			node(pl.data, kind, id).put("purchased_flg", 1);
			history(accounts.computeIfAbsent(pl.termId, k -> new Account()), pl.invitationCode, receipt, it.optString("title"));
			reply(ex, 200, "true");
			return;
		}
		case "incentive/index/": {
			boolean first = pl.incentives.put(p.get("eventType"), p.get("checkDate")) == null;
			if ("2".equals(p.get("eventType"))) {
				node(pl.data, "user").put("prologue_comp_flg", 1); // 共通プロローグ読了
			}
			reply(ex, first ? 200 : 404, "true");
			return;
		}
		case "status/post/":
			pl.status.putAll(p);
			pl.status.remove("identifier");
			pl.status.remove("authCode");
			reply(ex, 200, "true");
			return;
		case "r2/bookmark_data/set/":
			pl.bookmark = new JSONObject().put("termId", p.get("termId"))
					.put("bookmark_date", Long.parseLong(p.get("bookmark_date"))).put("bookmarks", new JSONArray(p.get("bookmarks")));
			reply(ex, 200, "true");
			return;
		default:
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** 招待コード登録: 0 解放, 1 連携済み, 2 不正なID, 4 未購入, 9 その他(エラーはHTTP 500で本文のstatus) */
	private static void invitation(HttpExchange ex, Player pl, Map<String, String> p) throws Exception {
		Player inviter = find("invitationCode", p.get("invite_id"));
		Account acc = pl == null ? null : accounts.get(pl.termId);
		int status = pl == null ? 9 : inviter == null || inviter == pl ? 2 : pl.invitedBy != null ? 1 : acc == null || acc.history.isEmpty() ? 4 : 0;
		boolean isNew = false;
		if (status == 0) {
			pl.invitedBy = inviter.invitationCode;
			node(pl.data, "user").put("first_name", p.get("first_name")).put("last_name", p.get("last_name"));
			isNew = unlock(pl, "0", 0);
			node(inviter.data, "invitation").put("invite", ++inviter.invites);
			unlock(inviter, "1", inviter.invites);
		}
		json(ex, status == 0 ? 200 : 500, new JSONObject().put("result", status == 0).put("status", status).put("new", isNew));
	}

	/** 招待スチル("0" 招待された側, "1" 招待した側: persons 人以上の招待で)を解放し、新たに解放したかを返す */
	private static boolean unlock(Player pl, String side, int invites) throws IOException, JSONException {
		boolean any = false;
		JSONArray stills = meta().getJSONObject("invitation").getJSONObject("basic").optJSONArray(side);
		for (int i = 0; stills != null && i < stills.length(); i++) {
			JSONObject still = stills.getJSONObject(i);
			if (still.optInt("persons") <= invites) {
				JSONObject n = node(pl.data, "invitation", "basic", side, still.getString("id"));
				any |= n.optInt("lock_flg") == 0;
				n.put("lock_flg", 1);
			}
		}
		return any;
	}

	/** 送られたユーザデータを保存済みのものに重ねる。_flg は下げない。空のオブジェクトは保存しない(アプリは names() を読む) */
	private static void merge(JSONObject to, JSONObject from) throws JSONException {
		for (Iterator<String> i = from.keys(); i.hasNext();) {
			String k = i.next();
			Object v = from.get(k);
			if (v instanceof JSONObject) {
				merge(node(to, k), (JSONObject) v);
				if (to.getJSONObject(k).length() == 0) {
					to.remove(k);
				}
			} else if (k.endsWith("_flg") && to.has(k)) {
				to.put(k, Math.max(number(to.get(k)), number(v)));
			} else {
				to.put(k, v);
			}
		}
	}

	private static void history(Account acc, String invitationCode, JSONObject receipt, String itemName) throws JSONException {
		SimpleDateFormat tokyo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 履歴の時刻は東京時間(SgpHistoryActivityが読む形)
		tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		acc.history.addFirst(new JSONObject().put("invitation_code", invitationCode).put("order_id", receipt.optString("orderId"))
				.put("item_name", itemName).put("date", tokyo.format(new Date())));
	}

	private static boolean ordered(Account acc, String orderId) {
		for (JSONObject row : acc.history) {
			if (row.optString("order_id").equals(orderId)) {
				return true;
			}
		}
		return false;
	}

	/** news/faq/ガイドの詳細: [html] */
	private static void detail(HttpExchange ex, JSONObject item) throws Exception {
		File html = item == null ? null : file("files/" + item.getString("key_name") + ".html");
		if (html == null || !html.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		json(ex, 200, new JSONArray().put(new String(Files.readAllBytes(html.toPath()), UTF_8)));
	}

	private static void entry(HttpExchange ex, int status, Player pl) throws Exception {
		JSONObject entry = new JSONObject().put("termId", pl.termId).put("authCode", pl.authCode)
				.put("invitationCode", pl.invitationCode).put("status", "1");
		if (pl.googleId != null) {
			entry.put("googleId", pl.googleId);
		}
		json(ex, status, new JSONObject().put("status", status).put("entry", entry));
	}

	private static void reply(HttpExchange ex, int status, Object result) throws Exception {
		json(ex, status, new JSONObject().put("status", status).put("result", result));
	}

	private static void json(HttpExchange ex, int code, Object body) throws IOException {
		send(ex, code, "application/json; charset=UTF-8", body.toString().getBytes(UTF_8));
	}

	private static void sendFile(HttpExchange ex, File f) throws IOException {
		if (f.isFile()) {
			send(ex, 200, f.getName().endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream", Files.readAllBytes(f.toPath()));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static void form(Map<String, String> p, String s) throws IOException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static JSONObject meta() throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(file("meta_data_get.json").toPath()), UTF_8));
	}

	private static File file(String name) {
		return new File(CONTENT, name);
	}

	private static String code(int length) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append(Character.forDigit(RANDOM.nextInt(36), 36));
		}
		return sb.toString();
	}

	private static Player find(String field, String value) {
		for (Player pl : players.values()) {
			String v = field.equals("googleId") ? pl.googleId : field.equals("termId") ? pl.termId : pl.invitationCode;
			if (value != null && value.equals(v)) {
				return pl;
			}
		}
		return null;
	}

	private static JSONObject find(JSONArray items, String key, String id) {
		for (int i = 0; items != null && i < items.length(); i++) {
			if (items.optJSONObject(i).optString(key).equals(id)) {
				return items.optJSONObject(i);
			}
		}
		return null;
	}

	/** メタデータのシナリオ("scenario")またはアルバム("photo")を id_c で探す */
	private static JSONObject item(String kind, String id) throws IOException, JSONException {
		JSONArray characters = meta().optJSONArray("character");
		for (int i = 0; characters != null && i < characters.length(); i++) {
			JSONObject it = find(characters.optJSONObject(i).optJSONArray(kind), "id_c", id);
			if (it != null) {
				return it;
			}
		}
		return null;
	}

	private static String stillOwner(String stillId) throws IOException, JSONException {
		JSONArray characters = meta().optJSONArray("character");
		for (int i = 0; characters != null && i < characters.length(); i++) {
			JSONArray scenarios = characters.optJSONObject(i).optJSONArray("scenario");
			for (int j = 0; scenarios != null && j < scenarios.length(); j++) {
				if (find(scenarios.optJSONObject(j).optJSONArray("still"), "id", stillId) != null) {
					return scenarios.optJSONObject(j).optString("id_c");
				}
			}
		}
		return null;
	}

	/** keys を辿るオブジェクト(無ければ作る) */
	private static JSONObject node(JSONObject o, String... keys) throws JSONException {
		for (String k : keys) {
			JSONObject c = o.optJSONObject(k);
			if (c == null) {
				o.put(k, c = new JSONObject());
			}
			o = c;
		}
		return o;
	}

	/** keys を辿った先の数値フラグ(無ければ0) */
	private static int flag(JSONObject o, String... keys) {
		for (int i = 0; o != null && i < keys.length - 1; i++) {
			o = o.optJSONObject(keys[i]);
		}
		return o == null ? 0 : number(o.opt(keys[keys.length - 1]));
	}

	private static int number(Object v) {
		try {
			return Integer.parseInt(String.valueOf(v));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
