// Stand-in for the remote-support web service, which commands other machines and so is not rebuilt:
// a JDK HTTP server on 127.0.0.1 that answers from its own small table of companies and users.
// Each endpoint is a handler under its path; later endpoints are added with handle(path, handler).
// Its port is a small front that hands each connection to the HTTP server, or, for a websocket
// request (GET /websocket), to the Tyrus server of MainScreenService's status socket.
package webservice;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import relay.RelayServer;

public class SupportWebServer {
	/** Wrong passwords after which a captcha must be answered. */
	static final int CAPTCHA_AFTER = 3;

	static class Company {
		final String state;
		final int maxFailures;
		final int maxSessions;
		/** The devices its licence lets it support remotely ("pc", "android", "ios"). */
		final String remoteLicense;

		Company(String state, int maxFailures, int maxSessions) {
			this(state, maxFailures, maxSessions, "pc,android,ios");
		}

		Company(String state, int maxFailures, int maxSessions, String remoteLicense) {
			this.state = state;
			this.maxFailures = maxFailures;
			this.maxSessions = maxSessions;
			this.remoteLicense = remoteLicense;
		}
	}

	static class User {
		final String cpCode, loginId, password, name, state, ip, mac;
		int failures;
		String token, since, from;

		User(String cpCode, String loginId, String password, String name, String state, String ip, String mac) {
			this.cpCode = cpCode;
			this.loginId = loginId;
			this.password = password;
			this.name = name;
			this.state = state;
			this.ip = ip;
			this.mac = mac;
		}
	}

	final Map<String, Company> companies = new HashMap<>();
	final Map<String, User> users = new HashMap<>();
	final Map<String, String> apiKeys = new HashMap<>();
	final Map<String, String> captchas = new HashMap<>();
	/** Control system ids that wait.do accepted, with their company. */
	final Map<String, String> waiting = new HashMap<>();
	private int acceptNum = 1000;
	private final HttpServer server;
	/** The relay the sessions register on (its address is the one main.do reports). */
	public RelayServer relay;
	private final ServerSocket front;
	private final org.glassfish.tyrus.server.Server sockets;
	/** The device list, remote-control requests, notices and the status websocket. */
	public final MainScreenService mainScreen;
	private final Random random = new Random();
	/** Whether init.do asks for OTP login, and the OTP code every user then needs. */
	public boolean otpLogin;
	public String otpCode = "123456";
	/** The code of the last captcha image made. */
	public volatile String lastCaptcha;

	public SupportWebServer(int port) throws IOException {
		companies.put("demo", new Company(null, 5, 3));
		companies.put("open", new Company(null, 0, 3));
		companies.put("solo", new Company(null, 5, 1));
		companies.put("lapsed", new Company("licenseExpired", 5, 3));
		companies.put("nolicense", new Company("invalidAspSolutionLicense", 5, 3));
		companies.put("pconly", new Company(null, 5, 3, "pc"));
		companies.put("noremote", new Company(null, 5, 3, ""));
		user("demo", "agent", "agent123", "Agent Kim", null, null, null);
		user("demo", "admin", "admin123", "Admin Lee", null, null, null);
		user("demo", "retired", "retired123", "Retired Park", "userExpired", null, null);
		user("demo", "stale", "stale123", "Stale Choi", "passwordExpired", null, null);
		user("demo", "office", "office123", "Office Jung", null, "10.0.0.8", null);
		user("demo", "laptop", "laptop123", "Laptop Kang", null, null, "00:11:22:33:44:55");
		user("open", "guest", "guest123", "Guest Yoon", null, null, null);
		user("solo", "first", "first123", "First Han", null, null, null);
		user("solo", "second", "second123", "Second Oh", null, null, null);
		user("lapsed", "agent", "agent123", "Lapsed Agent", null, null, null);
		user("nolicense", "agent", "agent123", "Unlicensed Agent", null, null, null);
		user("pconly", "agent", "agent123", "PC Agent", null, null, null);
		user("noremote", "agent", "agent123", "Desk Agent", null, null, null);
		apiKeys.put("demo-api-key", "demo");

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		int socketPort;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			socketPort = free.getLocalPort();
		}
		sockets = new org.glassfish.tyrus.server.Server("127.0.0.1", socketPort, "/", null, MainScreenService.StatusSocket.class);
		handle("/external/support/init.do", exchange -> {
			JsonObject json = result("success");
			json.addProperty("otpLoginPermission", otpLogin);
			json(exchange, json);
		});
		handle("/external/support/login.do", exchange -> json(exchange, login(params(exchange), exchange)));
		handle("/external/support/wait.do", exchange -> json(exchange, waitRemote(params(exchange))));
		handle("/external/support/start.do", exchange -> json(exchange, startRemote(params(exchange))));
		handle("/captcha/img", exchange -> {
			lastCaptcha = String.valueOf(10000 + random.nextInt(90000));
			captchas.put(client(exchange), lastCaptcha);
			reply(exchange, "image/png", png(lastCaptcha));
		});
		mainScreen = new MainScreenService(this);
	}

	private void user(String cpCode, String loginId, String password, String name, String state, String ip, String mac) {
		users.put(cpCode + "/" + loginId, new User(cpCode, loginId, password, name, state, ip, mac));
	}

	public void handle(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	public SupportWebServer start() throws IOException {
		server.start();
		try {
			sockets.start();
		} catch (javax.websocket.DeploymentException e) {
			throw new IOException(e);
		}
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket client = front.accept();
					new Thread(() -> pass(client)).start();
				}
			} catch (IOException closed) {
				// stopped
			}
		}, "front");
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	/** Reads the request line and pipes the connection to the server that takes it. */
	private void pass(Socket client) {
		try (Socket c = client; InputStream in = c.getInputStream()) {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1 && b != '\n') {
				head.write(b);
			}
			head.write('\n');
			int port = head.toString(StandardCharsets.ISO_8859_1.name()).startsWith("GET /websocket")
					? sockets.getPort() : server.getAddress().getPort();
			try (Socket backend = new Socket(InetAddress.getLoopbackAddress(), port)) {
				backend.getOutputStream().write(head.toByteArray());
				Thread back = new Thread(() -> pipe(backend, c));
				back.setDaemon(true);
				back.start();
				pipe(c, backend);
				back.join();
			}
		} catch (IOException | InterruptedException e) {
			// connection closed
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// connection closed
		}
	}

	public void stop() {
		server.stop(0);
		sockets.stop();
		try {
			front.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** The login token of a signed-in user, null when signed out; later endpoints check it. */
	public synchronized String tokenOf(String cpCode, String loginId) {
		User user = users.get(cpCode + "/" + loginId);
		return user == null ? null : user.token;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + front.getLocalPort();
	}

	synchronized JsonObject login(Map<String, String> params, HttpExchange exchange) {
		String apiKey = params.get("apiKey");
		String cpCode = apiKey == null ? params.get("cpCode") : apiKeys.get(apiKey);
		if (apiKey != null && cpCode == null) {
			JsonObject json = result("apiFailed");
			json.addProperty("code", "401");
			return json;
		}
		Company company = companies.get(cpCode);
		User user = users.get(cpCode + "/" + params.get("loginId"));
		if (company == null || user == null) {
			JsonObject json = result("failed");
			json.addProperty("count", -1);
			return json;
		}
		if (company.state != null) {
			return result(company.state);
		}
		if (company.maxFailures > 0 && user.failures >= company.maxFailures) {
			return wrongPassword(company, user);
		}
		if (user.failures >= CAPTCHA_AFTER) {
			String captcha = captchas.remove(client(exchange));
			if (captcha == null || !captcha.equals(params.get("captchaValue"))) {
				return result("invalidCaptcha");
			}
		}
		if (apiKey == null && !user.password.equals(params.get("password"))) {
			user.failures++;
			return wrongPassword(company, user);
		}
		if (otpLogin && !otpCode.equals(params.get("otpCode"))) {
			return result("failed");
		}
		user.failures = 0;
		if (user.state != null) {
			return result(user.state);
		}
		String from = exchange.getRemoteAddress().getAddress().getHostAddress();
		if (user.ip != null && !user.ip.equals(from)) {
			return result("userIpAddrNotMatched");
		}
		if (user.mac != null && !user.mac.equals(params.get("macAddr"))) {
			return result("userMacAddrNotMatched");
		}
		if (user.token != null && !"true".equals(params.get("forceLogin"))) {
			JsonObject json = result("duplicate");
			json.addProperty("name", user.name);
			json.addProperty("time", user.since);
			json.addProperty("ip", user.from);
			return json;
		}
		int others = 0;
		for (User other : users.values()) {
			if (other != user && other.token != null && other.cpCode.equals(cpCode)) {
				others++;
			}
		}
		if (others >= company.maxSessions) {
			return result("concurrentCountExceeded");
		}
		user.token = UUID.randomUUID().toString();
		user.since = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		user.from = from;
		JsonObject json = result("success");
		json.addProperty("loginToken", user.token);
		json.addProperty("cpCode", cpCode);
		return json;
	}

	/**
	 * A session that waits for its device: the relay must hold its command socket; the device then
	 * joins (connect_info on that socket) with the accept number given here.
	 */
	synchronized JsonObject waitRemote(Map<String, String> params) {
		String cpCode = params.get("cpCode");
		if (!signedIn(params)) {
			return result("expiredSession");
		}
		if (companies.get(cpCode).remoteLicense.isEmpty()) {
			return result("invalidAspSolutionLicense");
		}
		String id = params.get("controlSystemId");
		if (relay == null || relay.getSession(id) == null) {
			return result("failed");
		}
		try {
			relay.connectDevice(id);
		} catch (IOException e) {
			return result("failed");
		}
		waiting.put(id, cpCode);
		JsonObject json = result("success");
		json.addProperty("acceptNum", String.valueOf(++acceptNum));
		return json;
	}

	/** The device of a waiting session is shown: its kind must be one the company's licence covers. */
	synchronized JsonObject startRemote(Map<String, String> params) {
		if (!signedIn(params)) {
			return result("expiredSession");
		}
		String cpCode = waiting.get(params.get("controlSystemId"));
		int type = relay.getDeviceType();
		String kind = type == 0 ? "pc" : type == 1 || type == 11 ? "android" : type == 2 ? "ios" : null;
		if (cpCode == null || kind == null) {
			return result("failed");
		}
		if (!Arrays.asList(companies.get(cpCode).remoteLicense.split(",")).contains(kind)) {
			return result("invalidAspSolutionLicense");
		}
		return result("success");
	}

	private boolean signedIn(Map<String, String> params) {
		String token = tokenOf(params.get("cpCode"), params.get("loginId"));
		return token != null && token.equals(params.get("loginToken"));
	}

	private static JsonObject wrongPassword(Company company, User user) {
		JsonObject json = result("invalidPassword");
		if (company.maxFailures > 0) {
			json.addProperty("count", user.failures >= company.maxFailures ? -2 : user.failures);
			json.addProperty("maxCount", company.maxFailures);
		}
		if (user.failures >= CAPTCHA_AFTER) {
			json.addProperty("showCaptcha", true);
		}
		return json;
	}

	public static JsonObject result(String result) {
		JsonObject json = new JsonObject();
		json.addProperty("result", result);
		return json;
	}

	/** The form parameters of a POST body or a GET query. */
	public static Map<String, String> params(HttpExchange exchange) throws IOException {
		String form = "POST".equals(exchange.getRequestMethod())
				? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: exchange.getRequestURI().getRawQuery();
		Map<String, String> params = new HashMap<>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** Captchas are kept per client address: the JDK server would spell a Set-Cookie header "Set-cookie". */
	static String client(HttpExchange exchange) {
		return exchange.getRemoteAddress().getAddress().getHostAddress();
	}

	public static void json(HttpExchange exchange, JsonObject json) throws IOException {
		reply(exchange, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Draws the digits as seven-segment figures. */
	static byte[] png(String digits) throws IOException {
		int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
		BufferedImage image = new BufferedImage(digits.length() * 28 + 8, 52, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(new Color(0x0D47A1));
		for (int i = 0; i < digits.length(); i++) {
			int s = segments[digits.charAt(i) - '0'], x = 8 + i * 28, y = 8;
			int[][] bars = {{x, y, 20, 4}, {x + 16, y, 4, 18}, {x + 16, y + 18, 4, 18}, {x, y + 32, 20, 4},
					{x, y + 18, 4, 18}, {x, y, 4, 18}, {x, y + 16, 20, 4}};
			for (int b = 0; b < 7; b++) {
				if ((s & 1 << b) != 0) {
					g.fillRect(bars[b][0], bars[b][1], bars[b][2], bars[b][3]);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
