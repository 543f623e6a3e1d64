// Stand-in for the app's outside servers: the card service (api.cardservice.example), Qiniu uploads
// (up-z0.qiniup.com, TLS), file downloads (files.cardservice.example), Baidu static maps and the Weibo API
// (api.weibo.com, TLS). State in memory, loaded from stubs/server/data.json and stubs/server/files/.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer implements HttpHandler {
	static final String DIR = System.getProperty("stubserver.dir", "stubs/server");
	static final String FILES = "http://files.cardservice.example/";
	static final String[] LIMITS = { "password_hint_type", "password_hint", "date_allow_open", "destroyed" };
	private static StubServer running;

	private HttpServer http;
	private HttpsServer https;
	private ExecutorService pool;
	private JSONObject cards, user, update;
	private JSONArray places;
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, Boolean> upTokens = new HashMap<>(); // token -> video
	private final Set<String> codes = new HashSet<>(), tokens = new HashSet<>();
	private final List<String> statuses = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();

	public static synchronized StubServer start() {
		if (running == null) {
			StubServer s = new StubServer();
			try {
				s.open();
			} catch (Exception e) {
				s.stop();
				throw new IllegalStateException("stub server did not start", e);
			}
			running = s;
		}
		return running;
	}

	public static void main(String[] args) throws InterruptedException {
		StubServer s = start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("StubServer on 127.0.0.1:80 and :443 (api.weibo.com, up-z0.qiniup.com)");
		Thread.currentThread().join();
	}

	private void open() throws Exception {
		System.setProperty("java.awt.headless", "true");
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "data.json").toPath()), UTF_8));
		cards = data.getJSONObject("cards");
		user = data.getJSONObject("weibo_user");
		places = data.getJSONArray("places");
		update = data.getJSONObject("update");
		for (File f : new File(DIR, "files").listFiles())
			files.put(f.getName(), Files.readAllBytes(f.toPath()));

		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(DIR, "keystore.p12"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
		https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer h : new HttpServer[] { http, https }) {
			h.createContext("/", this);
			h.setExecutor(pool);
			h.start();
		}
	}

	public void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		if (pool != null) pool.shutdownNow();
		synchronized (StubServer.class) {
			if (running == this) running = null;
		}
	}

	/** Statuses posted to Weibo, oldest first. */
	public synchronized List<String> statuses() {
		return new ArrayList<>(statuses);
	}

	/** The stored message of a card (as posted or from the data file), or null. */
	public synchronized JSONObject message(String id) {
		JSONObject c = cards.optJSONObject(id);
		return c == null ? null : c.optJSONObject("message");
	}

	/** Bytes stored under a file key (uploaded or from files/), or null. */
	public synchronized byte[] file(String key) {
		return files.get(key);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		try {
			synchronized (this) {
				if (host.equals("api.cardservice.example") && path.startsWith("/v2/"))
					cardService(ex, path.substring(4), q, body);
				else if (host.equals("up-z0.qiniup.com"))
					upload(ex, body);
				else if (host.equals("files.cardservice.example"))
					send(ex, files.containsKey(path.substring(1)) ? 200 : 404, files.get(path.substring(1)), null);
				else if (host.equals("api.map.baidu.com") && path.equals("/staticimage"))
					staticMap(ex, Integer.parseInt(q.get("width")), Integer.parseInt(q.get("height")));
				else if (host.equals("api.weibo.com")) {
					if (ex.getRequestMethod().equals("POST"))
						q.putAll(params(new String(body, UTF_8)));
					weibo(ex, path, q);
				} else
					send(ex, 404, null, null);
			}
		} catch (Exception e) {
			send(ex, 400, String.valueOf(e).getBytes(UTF_8), "text/plain");
		}
	}

	private void cardService(HttpExchange ex, String p, Map<String, String> q, byte[] body) throws Exception {
		JSONObject r = new JSONObject().put("message", "OK");
		String[] s = p.split("/");
		if (p.equals("weibotoken")) {
			// Cydanix.getWeiboToken undoes this: base64, then xor with its key
			String t = newToken(), key = "XORKEY_XXX";
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < t.length(); i++)
				sb.append((char) (t.charAt(i) ^ key.charAt(i % 10)));
			r.put("weibotoken", Base64.getEncoder().encodeToString(sb.toString().getBytes(UTF_8)));
		} else if (p.equals("uptoken")) {
			String t = "up" + hex(12);
			upTokens.put(t, "video".equals(q.get("type")));
			r.put("uptoken", t);
		} else if (p.equals("android_updates")) {
			r = new JSONObject(update.toString()).put("message", "OK");
		} else if (s[0].equals("c") && s.length > 1) {
			JSONObject card = cards.optJSONObject(s[1]);
			JSONObject msg = card == null ? null : card.optJSONObject("message");
			String op = s.length > 2 ? s[2] : "";
			if (card == null)
				r.put("message", "Not Found");
			else if (op.equals("check")) {
				r.put("used", card.getBoolean("used")).put("type", card.getString("type"));
				r.put("utility_allowed", card.getJSONArray("utility_allowed"));
				if (card.has("url")) r.put("url", card.getString("url"));
				if (card.has("ad")) {
					JSONObject ad = new JSONObject(card.getJSONObject("ad").toString());
					ad.put("download_image", FILES + ad.getString("download_image"));
					ad.put("upload_image", FILES + ad.getString("upload_image"));
					r.put("ad", ad);
				}
				for (String k : LIMITS)
					if (msg != null && msg.has(k)) r.put(k, msg.get(k));
			} else if (op.equals("read")) {
				if (msg != null && msg.has("destroyed")) msg.put("destroyed", true);
			} else if (ex.getRequestMethod().equals("POST")) {
				if (card.getBoolean("used"))
					r.put("message", "Used");
				else
					card.put("message", new JSONObject(new String(body, UTF_8))).put("used", true);
			} else if (msg == null)
				r.put("message", "Not Found");
			else if (msg.optBoolean("destroyed"))
				r.put("message", "Destroyed");
			else if (msg.has("date_allow_open")
					&& Long.parseLong(msg.getString("date_allow_open")) > System.currentTimeMillis() / 1000)
				r.put("message", "Locked");
			else if (msg.has("password") && !msg.getString("password").equals(q.get("password")))
				r.put("message", "Authentication Failed");
			else
				r = reply(msg);
		} else {
			send(ex, 404, null, null);
			return;
		}
		json(ex, 200, r);
	}

	// the stored message without its password, every file key turned into its download URL
	private static JSONObject reply(JSONObject msg) throws Exception {
		JSONObject r = new JSONObject(msg.toString()).put("message", "OK");
		r.remove("password");
		if ("custom".equals(msg.optString("bg_type"))) r.put("bg_url", FILES + msg.getString("bg_url"));
		JSONArray ws = new JSONArray();
		JSONArray in = msg.optJSONArray("widgets");
		for (int i = 0; in != null && i < in.length(); i++) {
			JSONObject w = new JSONObject(in.getJSONObject(i).toString());
			String type = w.getString("type");
			if (type.equals("album") || type.equals("slide")) {
				JSONArray urls = new JSONArray();
				for (int j = 0; j < w.getJSONArray("photo_urls").length(); j++)
					urls.put(FILES + w.getJSONArray("photo_urls").getString(j));
				w.put("photo_urls", urls);
			} else if (type.equals("video"))
				w.put("video_url", FILES + w.getString("video_url").split(";")[0]);
			else if (type.equals("audio"))
				w.put("audio_url", FILES + w.getString("audio_url"));
			else if (type.equals("intro"))
				w.put("logo_url", FILES + w.getString("logo_url"));
			else if (type.equals("ad"))
				w.put("image_url", FILES + w.getString("image_url"));
			ws.put(w);
		}
		return r.put("widgets", ws);
	}

	private void upload(HttpExchange ex, byte[] body) throws Exception {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> parts = new HashMap<>();
		Pattern name = Pattern.compile("name=\"([^\"]*)\"");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + ct.substring(ct.indexOf("boundary=") + 9)))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher m = name.matcher(part);
			if (h > 0 && m.find() && m.start() < h)
				parts.put(m.group(1), part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1));
		}
		Boolean video = upTokens.get(new String(parts.get("token"), UTF_8));
		if (video == null) {
			json(ex, 401, new JSONObject().put("error", "bad token"));
			return;
		}
		// Without a key part this throws and the reply is 400, whereas Qiniu then names the file
		// by its hash.
		String key = new String(parts.get("key"), UTF_8);
		byte[] data = parts.get("file");
		files.put(key, data);
		StringBuilder hash = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
			hash.append(String.format("%02x", b));
		// Qiniu's hash is its own URL-safe Base64 etag, but this stub gives the SHA-1 of the file
		// as hex.
		JSONObject r = new JSONObject().put("key", key).put("hash", hash.toString());
		// Qiniu decides persistent processing from the upload policy. Here a token fetched with
		// type video stands for that, and only such a token gets a persistentId.
		if (video) r.put("persistentId", "p" + hex(8));
		json(ex, 200, r);
	}

	/**
	 * Baidu draws a real map, but this ignores centre, zoom and markers and paints a beige image
	 * with a red dot in the middle. The dot's radius is a tenth of the shorter side but at least
	 * 2, so 400x300 gives 30.
	 */
	private void staticMap(HttpExchange ex, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xE8E2D0));
		g.fillRect(0, 0, w, h);
		int r = Math.max(2, Math.min(w, h) / 10);
		g.setColor(Color.RED);
		g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, out.toByteArray(), "image/png");
	}

	private void weibo(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		// Weibo shows a login and consent page first, but here the code comes back at once in the
		// redirect, without any check of the client.
		if (path.equals("/oauth2/authorize")) {
			String code = hex(8), to = q.get("redirect_uri");
			codes.add(code);
			ex.getResponseHeaders().set("Location", to + (to.contains("?") ? "&" : "?") + "code=" + code);
			send(ex, 302, null, null);
		} else if (path.equals("/oauth2/access_token")) {
			// Only the code is checked, while Weibo also checks client id, secret and redirect
			// URI, and its reply carries expiry fields that this one lacks.
			if (codes.remove(q.get("code")))
				json(ex, 200, new JSONObject().put("access_token", newToken()).put("uid", String.valueOf(user.get("id"))));
			else
				json(ex, 400, new JSONObject().put("error", "invalid_grant"));
		} else if (!tokens.contains(q.get("access_token")))
			json(ex, 403, new JSONObject().put("error", "invalid_access_token"));
		else if (path.equals("/2/users/show.json"))
			json(ex, 200, new JSONObject().put("id", user.get("id")).put("screen_name", user.get("screen_name")));
		else if (path.equals("/2/statuses/update.json")) {
			statuses.add(q.get("status"));
			// Weibo returns the full status object with a large numeric id, but here the id is the
			// count of statuses posted so far.
			json(ex, 200, new JSONObject().put("id", statuses.size()).put("text", q.get("status")));
		} else if (path.equals("/2/place/nearby/pois.json")) {
			double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("long"));
			double c = Math.cos(Math.toRadians(lat));
			List<JSONObject> ps = new ArrayList<>();
			for (int i = 0; i < places.length(); i++)
				ps.add(places.getJSONObject(i));
			// Every stored place is ranked by squared flat-earth distance, with longitude scaled
			// by cos(lat), and with no search radius such as Weibo applies.
			ps.sort((a, b) -> Double.compare(dist(a, lat, lon, c), dist(b, lat, lon, c)));
			int n = q.containsKey("count") ? Math.min(Integer.parseInt(q.get("count")), ps.size()) : ps.size();
			json(ex, 200, new JSONObject().put("pois", new JSONArray(ps.subList(0, n))));
		} else
			send(ex, 404, null, null);
	}

	private static double dist(JSONObject p, double lat, double lon, double c) {
		double dy = p.optDouble("lat") - lat, dx = (p.optDouble("lon") - lon) * c;
		return dx * dx + dy * dy;
	}

	private String newToken() {
		String t = hex(16);
		tokens.add(t);
		return t;
	}

	private String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++)
			sb.append(String.format("%02x", random.nextInt(256)));
		return sb.toString();
	}

	private static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty())
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		return m;
	}

	private static void json(HttpExchange ex, int code, JSONObject r) throws IOException {
		send(ex, code, r.toString().getBytes(UTF_8), "application/json; charset=utf-8");
	}

	private static void send(HttpExchange ex, int code, byte[] b, String type) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b == null || b.length == 0 ? -1 : b.length);
		if (b != null) ex.getResponseBody().write(b);
		ex.close();
	}
}
