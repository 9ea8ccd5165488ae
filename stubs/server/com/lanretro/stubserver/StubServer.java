// Stand-in for the servers the app talks to: configuration and settings, sign-in and subscription check,
// receipts, edition statistics and page hits, the editions with their pages, the ads (with the ad server's
// session cookie) and the web pages.
// Files are served from a data folder by path (the query is ignored); sign-in and check answer from the
// data folder's users.properties; receipt, trace and statistics hits are kept in memory.
package com.lanretro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer implements HttpHandler {

	public static final String LOGIN = "/rest/login";
	public static final String CHECK = "/rest/check";
	public static final String EXTEND = "/rest/extend";
	public static final String TRACE = "/rest/trace";
	public static final String STATS = "/stats";
	public static final String PROFILE = "/profile/";
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private final File dataDir;
	private final Properties users = new Properties();
	/** runaid or device id -> expiry given by a receipt */
	private final Map<String, String> extended = new ConcurrentHashMap<String, String>();
	private final List<String> recorded = new CopyOnWriteArrayList<String>();
	private final List<String> advCookies = new CopyOnWriteArrayList<String>();
	private HttpServer http;
	private ExecutorService executor;

	private StubServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		InputStream in = new FileInputStream(new File(dataDir, "users.properties"));
		try {
			users.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}

	public static StubServer start(int port, File dataDir) throws IOException {
		StubServer server = new StubServer(dataDir);
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.http.createContext("/", server);
		server.executor = Executors.newCachedThreadPool();
		server.http.setExecutor(server.executor);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** Receipt and trace POSTs, statistics hits and profile requests, oldest first, each as "path params". */
	public List<String> getRecorded() {
		return new ArrayList<String>(recorded);
	}

	public static void main(String[] args) throws IOException {
		start(8765, new File(args.length > 0 ? args[0] : "stubs/server/data"));
		System.out.println("stub server on http://localhost:8765/");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String params = "POST".equals(ex.getRequestMethod())
					? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1) : query;
			Map<String, String> p = parse(params);
			if (path.startsWith(PROFILE)) {
				recorded.add(path + " " + query);
			}
			if (path.equals(LOGIN)) {
				send(ex, 200, "text/xml", login(p.get("username"), p.get("password")));
			} else if (path.equals(CHECK)) {
				send(ex, 200, "text/xml", check(p));
			} else if (path.equals(EXTEND) || path.equals(TRACE) || path.startsWith(STATS)) {
				recorded.add(path + " " + (params == null ? "" : params));
				if (path.equals(EXTEND)) {
					extended.put(id(p), users.getProperty("receiptExpiry"));
				} else if (path.startsWith(STATS)) {
					ex.getResponseHeaders().add("Set-Cookie", "V5=stub-v5; Path=/");
					ex.getResponseHeaders().add("Set-Cookie", "IMRID=stub-imrid; Path=/");
				}
				send(ex, 200, "text/plain", "OK");
			} else {
				if (path.startsWith("/adv/") && path.endsWith(".txt")) {
					advSession(ex);
				}
				File file = new File(dataDir, path);
				if (path.contains("..") || !file.isFile() || path.endsWith("users.properties")) {
					send(ex, 404, "text/plain", "Not found");
				} else {
					send(ex, 200, type(path), Files.readAllBytes(file.toPath()));
				}
			}
		} finally {
			ex.close();
		}
	}

	/** The ad server's session: a description asked without its cookie sets one. The cookies sent are kept. */
	private void advSession(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		advCookies.add(ex.getRequestURI().getPath() + " " + cookie);
		if (cookie == null || !cookie.contains("ADVSESSION=")) {
			ex.getResponseHeaders().add("Set-Cookie", "ADVSESSION=s" + advCookies.size() + "; Path=/");
		}
	}

	/** Each ad description asked, oldest first, as "path cookies" (cookies "null" when none was sent). */
	public List<String> getAdvCookies() {
		return new ArrayList<String>(advCookies);
	}

	/** Fields of a user: password|runaid|token|name|surname|expiry|error code|error message */
	private String[] user(String email) {
		String line = email == null ? null : users.getProperty(email.trim().toLowerCase());
		return line == null ? null : (line + "|||||||").split("\\|", -1);
	}

	private String login(String email, String password) {
		String[] u = user(email);
		if (u == null || !u[0].equals(password)) {
			return XML + "<root><error><code>401</code><desc>" + (u == null ? "Utente non registrato" : "Password errata")
					+ "</desc></error></root>";
		}
		return XML + "<root><runaid>" + esc(u[1]) + "</runaid><username>" + esc(email.trim()) + "</username><password>"
				+ esc(password) + "</password><name>" + esc(u[3]) + "</name><surname>" + esc(u[4])
				+ "</surname><token expire=\"" + esc(u[5]) + "\">" + esc(u[2]) + "</token></root>";
	}

	private String check(Map<String, String> p) {
		String id = id(p);
		String expiry = extended.get(id);
		if (expiry == null) {
			String[] u = null;
			for (String email : users.stringPropertyNames()) {
				if (email.contains("@") && user(email)[1].equals(id)) {
					u = user(email);
				}
			}
			String token = p.get("token");
			if (u == null || (token != null && token.length() > 0 && !token.equals(u[2]))) {
				return error(u == null ? "404" : "401", u == null ? "Nessun abbonamento per questo utente"
						: "Sessione non valida");
			}
			if (u[6].length() > 0) {
				return error(u[6], u[7]);
			}
			expiry = u[5];
		}
		return XML + "<root><subscription channel=\"" + esc(users.getProperty("channel", "")) + "\" expirationDate=\""
				+ esc(expiry) + "\" startDate=\"" + esc(users.getProperty("startDate", "")) + "\" daysLeft=\"\""
				+ " accessLeft=\"0\"/></root>";
	}

	private static String error(String code, String message) {
		return XML + "<root><error><code>" + esc(code) + "</code><reason>" + esc(code) + "</reason><message>" + esc(message)
				+ "</message></error></root>";
	}

	/** The app names the user runaid or userid: its runaid once signed in, else the device id. */
	private static String id(Map<String, String> p) {
		String id = p.containsKey("runaid") ? p.get("runaid") : p.get("userid");
		return id == null ? "" : id;
	}

	private static Map<String, String> parse(String params) {
		Map<String, String> map = new HashMap<String, String>();
		if (params != null) {
			for (String pair : params.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				}
			}
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String type(String path) {
		String[][] types = { { ".xml", "text/xml" }, { ".html", "text/html" }, { ".pdf", "application/pdf" },
				{ ".png", "image/png" }, { ".jpg", "image/jpeg" }, { ".zip", "application/zip" } };
		for (String[] t : types) {
			if (path.toLowerCase().endsWith(t[0])) {
				return t[1];
			}
		}
		return path.endsWith("/") ? "text/html" : "text/plain";
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
