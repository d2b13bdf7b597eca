/*
 * Stand-in for the OTP app's server (the real one can't be had), written from the app's own calls only.
 * It keeps tokens, bound accounts and feedback in memory and answers what the app asks:
 *   GET  /cltsvr/init?dk&ot&ov&rn&ver   makes a token; sdata is the token encrypted with the app's public key
 *   GET  /cltsvr/sync?sn&otp&rn[&ver]   code 0 in the current window (one either side), 2 with svrtm within a day
 *   GET  /pstsvr/binddone?tk&sn&otp     binds the account a ticket "merchant.account" names (https)
 *   GET  /cltsvr/qrypst?sn&otp          the "merchant/account" strings bound to sn
 *   POST /cltsvr/feedback               sn=..&&otp=..&&eml=..&&pn=..&&dtl=<Base64>
 *   GET  /cltsvr/update[?info]          its app version; with info also the apk's address and the news
 *   GET  /cltsvr/apk                    the apk file it offers
 * Codes are checked as the app makes them: HMAC-SHA1 keyed with the session key over the bid and the
 * 30-second window number (8 bytes, big-endian), RFC 4226's truncation, 6 digits.
 *
 * Run alone (root, for ports 80 and 443; after a build made target/otp.p12), from the project folder:
 *   java stubs/otpserver/OtpServer.java
 * Settings (system properties): otp.http.port (80), otp.https.port (443), otp.keystore (target/otp.p12,
 * password changeit), otp.version (default: the app's src/main/res/raw/version), otp.info (the update news,
 * ';' between lines), otp.apk (target/resources.ap_), otp.delay (milliseconds each answer waits, 0).
 */
package otpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OtpServer {

	/** The app's public key (the pair ServiceRSA holds), X.509, Base64. */
	private static final String APP_PUBLIC_KEY =
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiaUz9HA4e6tenaFR1ZkWZmrgFghAwi/a" +
			"3ADPA7r6x13YlwmCeS1vzUtcOk/ma1YmqypJd9Atu6CtvoHcYWTD/cc0XxClP/7tlFiHbvACgoL+" +
			"gIzCjtUspiScB4SB2EVR7CogqYT2EX+00n9eemWqZrzXMoFuDMeUjKpBvhuNV2kr8PBvrGIqVXR6" +
			"0mB3btY03vS2iL4GcZTK3xSoEeXeBQryV/6EZWTgddr29aPcALSJbdIpUCJGlaqqo4RB98RWwNbt" +
			"y8rT0H0yw90kIogaMud1oqzRs3rzVkiPl1cbUrXXSakMgF8ntPSbl47yoAJcWf26M/NIUFEPF0fz" +
			"KNrWuQIDAQAB";
	private static final int WINDOW_SECONDS = 30;
	/** Windows either side of now that a sync still recognises and answers with code 2: a day. */
	private static final int SYNC_WINDOWS = 24 * 3600 / WINDOW_SECONDS;

	public static class Token {
		public final String sn;
		public final String sessionKey;
		public final String bid;
		public final List<String> bound = new ArrayList<>();

		Token(String sn, String sessionKey, String bid) {
			this.sn = sn;
			this.sessionKey = sessionKey;
			this.bid = bid;
		}
	}

	public final Map<String, Token> tokens = new ConcurrentHashMap<>();
	/** The decoded text of each feedback received. */
	public final List<String> feedback = new CopyOnWriteArrayList<>();
	public volatile String version = System.getProperty("otp.version", localAppVersion());
	/** Milliseconds each answer waits first, as over a slow network (setting otp.delay, default 0). */
	public volatile long delay = Long.getLong("otp.delay", 0);
	private final SecureRandom random = new SecureRandom();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private HttpServer http;
	private HttpsServer https;

	public static void main(String[] args) throws Exception {
		new OtpServer().start();
		System.out.println("OTP server replacement: http on 127.0.0.1:" + port("otp.http.port", 80)
				+ ", https on 127.0.0.1:" + port("otp.https.port", 443));
	}

	private static int port(String name, int standard) {
		return Integer.getInteger(name, standard);
	}

	/** The version the app ships: the first field of raw/version's last line. */
	private static String localAppVersion() {
		try {
			List<String> lines = Files.readAllLines(Paths.get("src/main/res/raw/version"));
			return lines.get(lines.size() - 1).split(";")[0];
		} catch (IOException e) {
			throw new IllegalStateException("no raw/version; set otp.version", e);
		}
	}

	public OtpServer start() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		char[] password = "changeit".toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("otp.keystore", "target/otp.p12"))) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port("otp.http.port", 80)), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port("otp.https.port", 443)), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::handle);
			server.setExecutor(executor);
			server.start();
		}
		return this;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Thread.sleep(delay);
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = params(exchange.getRequestURI().getRawQuery(), "&");
			String answer;
			if (path.equals("/cltsvr/init")) {
				answer = init(query);
			} else if (path.equals("/cltsvr/sync")) {
				answer = sync(query);
			} else if (path.equals("/pstsvr/binddone")) {
				answer = bind(query);
			} else if (path.equals("/cltsvr/qrypst")) {
				answer = bound(query);
			} else if (path.equals("/cltsvr/feedback")) {
				answer = feedback(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} else if (path.equals("/cltsvr/update")) {
				answer = update(query, exchange.getRequestHeaders().getFirst("Host"));
			} else if (path.equals("/cltsvr/apk")) {
				send(exchange, 200, Files.readAllBytes(Paths.get(System.getProperty("otp.apk", "target/resources.ap_"))));
				return;
			} else {
				send(exchange, 404, new byte[0]);
				return;
			}
			send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, new byte[0]);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** name=value pairs as the app writes them (not URL-encoded); a bare name maps to "". */
	private static Map<String, String> params(String text, String separator) {
		Map<String, String> params = new HashMap<>();
		if (text != null) {
			for (String pair : text.split(separator)) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty()) {
					params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
				}
			}
		}
		return params;
	}

	/** A JSON object of names and values; a value is a string or a list of strings. */
	private static String json(Object... namesAndValues) {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			json.append(i == 0 ? "" : ",").append(quote((String) namesAndValues[i])).append(':');
			if (namesAndValues[i + 1] instanceof List) {
				List<String> quoted = new ArrayList<>();
				for (Object item : (List<?>) namesAndValues[i + 1]) {
					quoted.add(quote((String) item));
				}
				json.append('[').append(String.join(",", quoted)).append(']');
			} else {
				json.append(quote((String) namesAndValues[i + 1]));
			}
		}
		return json.append('}').toString();
	}

	private static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private String hex(int bytes) {
		byte[] data = new byte[bytes];
		random.nextBytes(data);
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private String init(Map<String, String> query) throws Exception {
		String sn;
		do {
			sn = String.valueOf(1 + random.nextInt(9)) + String.format("%015d", Math.floorMod(random.nextLong(), 1000000000000000L));
		} while (tokens.containsKey(sn));
		Token token = new Token(sn, hex(16), hex(8));
		tokens.put(sn, token);
		return tokenAnswer(token, query.get("rn"));
	}

	/** Code 0 with the token, encrypted with the app's public key; the token's time is the server's. */
	private String tokenAnswer(Token token, String rn) throws Exception {
		long now = now();
		String sdata = json("ssnkey", token.sessionKey, "bid", token.bid, "tmkey", Long.toString(now), "sn", token.sn,
				"rn", String.valueOf(rn));
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.getDecoder().decode(APP_PUBLIC_KEY)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(sdata.getBytes(StandardCharsets.UTF_8)));
		return json("code", "0", "svrtm", Long.toString(now), "sdata", encrypted);
	}

	/** The token's code of a window, as the app computes it. */
	public static String code(Token token, long window) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(token.sessionKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		mac.update(token.bid.getBytes(StandardCharsets.UTF_8));
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(window).array());
		int offset = hash[hash.length - 1] & 0xf;
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		return String.format("%06d", binary % 1000000);
	}

	/** The window offset from now, within reach windows either side, whose code otp is; null if none. */
	private static Long windowOf(Token token, String otp, int reach) throws Exception {
		long now = now() / WINDOW_SECONDS;
		for (long distance = 0; distance <= reach; distance++) {
			if (code(token, now + distance).equals(otp)) {
				return distance;
			}
			if (code(token, now - distance).equals(otp)) {
				return -distance;
			}
		}
		return null;
	}

	private static boolean current(Token token, String otp) throws Exception {
		return windowOf(token, otp, 1) != null;
	}

	private String sync(Map<String, String> query) throws Exception {
		Token token = tokens.get(String.valueOf(query.get("sn")));
		if (token == null) {
			return json("code", "-1");
		}
		Long window = windowOf(token, query.get("otp"), SYNC_WINDOWS);
		if (window == null) {
			return json("code", "1");
		}
		if (Math.abs(window) <= 1) {
			return tokenAnswer(token, query.get("rn"));
		}
		return json("code", "2", "svrtm", Long.toString(now()), "desc", "clock out of step by " + window * WINDOW_SECONDS + " s");
	}

	private String bind(Map<String, String> query) throws Exception {
		String[] ticket = String.valueOf(query.get("tk")).split("\\.", -1);
		if (ticket.length != 2 || ticket[0].isEmpty() || ticket[1].isEmpty()) {
			return json("code", "-2");
		}
		Token token = tokens.get(String.valueOf(query.get("sn")));
		if (token == null) {
			return json("code", "-1");
		}
		if (!current(token, query.get("otp"))) {
			return json("code", "2", "errordisc", "wrong otp");
		}
		String account = ticket[0] + "/" + ticket[1];
		synchronized (token.bound) {
			if (token.bound.contains(account)) {
				return json("code", "5");
			}
			token.bound.add(account);
		}
		return json("code", "0");
	}

	private String bound(Map<String, String> query) throws Exception {
		Token token = tokens.get(String.valueOf(query.get("sn")));
		if (token == null || !current(token, query.get("otp"))) {
			return json("code", "1");
		}
		synchronized (token.bound) {
			return json("code", "0", "list", token.bound);
		}
	}

	private String feedback(String body) {
		Map<String, String> form = params(body, "&");
		String detail = "";
		try {
			detail = new String(Base64.getMimeDecoder().decode(form.getOrDefault("dtl", "")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// not Base64: no detail
		}
		if (!tokens.containsKey(String.valueOf(form.get("sn"))) || detail.isEmpty()) {
			return json("code", "1");
		}
		feedback.add(detail);
		return json("code", "0");
	}

	private String update(Map<String, String> query, String host) {
		if (!query.containsKey("info")) {
			return json("code", "0", "ver", version);
		}
		String info = System.getProperty("otp.info", "版本 " + version + ";请下载安装");
		Base64.Encoder base64 = Base64.getEncoder();
		return json("code", "0", "ver", version,
				"url", base64.encodeToString(("https://" + host + "/cltsvr/apk").getBytes(StandardCharsets.UTF_8)),
				"info", base64.encodeToString(info.getBytes(StandardCharsets.UTF_8)));
	}
}
