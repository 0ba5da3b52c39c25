// Stand-in for the main-screen part of the remote-support web service: main.do, deviceList.do,
// deviceStartRemoteControl.do, noticeList.do, noticeView.do and end.do answered from its own
// tables of device groups, jobs and notices, and the device-status websocket (/websocket, a Tyrus
// endpoint), which sends a status code to the joined clients when a device's status changes.
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

public class MainScreenService {
	/** Companies whose device control needs an approved job have service type 2. */
	static final int JOB_SERVICE = 2;

	static class Device {
		final int type;
		final String id, os, model, memo;
		String name;
		final boolean pledge, signature;
		String host = "127.0.0.1";

		Device(int type, String id, String name, String os, String model, String memo, boolean pledge, boolean signature) {
			this.type = type;
			this.id = id;
			this.name = name;
			this.os = os;
			this.model = model;
			this.memo = memo;
			this.pledge = pledge;
			this.signature = signature;
		}
	}

	static class Group {
		final long seq;
		final String name, fullName;
		final List<Device> devices;

		Group(long seq, String name, String fullName, Device... devices) {
			this.seq = seq;
			this.name = name;
			this.fullName = fullName;
			this.devices = new ArrayList<>(Arrays.asList(devices));
		}
	}

	/** The websocket endpoint: join (12) is answered with 13, pongs (2) are counted. */
	@ServerEndpoint("/websocket")
	public static class StatusSocket {
		static volatile MainScreenService service;

		@OnMessage
		public void onMessage(String text, Session session) throws IOException {
			JsonObject json = com.google.gson.JsonParser.parseString(text).getAsJsonObject();
			int cmd = json.get("cmd").getAsInt();
			if (cmd == 12) {
				service.joined.add(session);
				session.getBasicRemote().sendText("{\"cmd\":13}");
			} else if (cmd == 2) {
				service.pongs.incrementAndGet();
			}
		}

		@OnClose
		public void onClose(Session session) {
			service.joined.remove(session);
		}
	}

	final SupportWebServer server;
	final Map<String, List<Group>> groups = new HashMap<>();
	final Map<String, Integer> serviceTypes = new HashMap<>();
	/** Job of a user of a job-service company: {type, title}; type 1 approved, 0 restricted, -1 none. */
	final Map<String, Object[]> jobs = new HashMap<>();
	final Set<String> pledged = new HashSet<>();
	final List<Session> joined = new CopyOnWriteArrayList<>();
	public final AtomicInteger pongs = new AtomicInteger();
	/** The control requests the service took: deviceId, acceptNum, senderId, signatureData. */
	public final List<String[]> requests = new CopyOnWriteArrayList<>();
	/** The control system ids end.do was called with. */
	public final List<String> ended = new CopyOnWriteArrayList<>();
	final List<JsonObject> notices = new ArrayList<>();
	/** The relay and MQTT broker that main.do names; without a broker, a closed port of this machine. */
	public String relayHost = "127.0.0.1";
	public int relayPort;
	public String mqttUri;

	MainScreenService(SupportWebServer server) throws IOException {
		this.server = server;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			mqttUri = "tcp://127.0.0.1:" + closed.getLocalPort();
		}
		groups.put("demo", new ArrayList<>(Arrays.asList(
				new Group(1, "Seoul", "HQ / Seoul",
						new Device(0, "pc-seoul", "Reception PC", "Windows 11", null, "front desk", false, false),
						new Device(1, "phone-kim", "Kim's phone", "Android 14", "SM-S911N", null, true, true),
						new Device(0, "pc-archive", "Archive PC", "Windows 10", null, null, false, false)),
				new Group(2, "Busan", "HQ / Busan",
						new Device(0, "pc-busan", "Busan desk", "Windows 11", null, null, true, false),
						new Device(1, "tab-busan", "Busan tablet", "Android 13", "SM-X710", null, false, false)))));
		groups.get("demo").get(0).devices.get(2).host = null;
		groups.put("jobs", new ArrayList<>(Arrays.asList(new Group(3, "Plant", "Plant",
				new Device(0, "pc-plant", "Plant PC", "Windows 11", null, null, false, false)))));
		serviceTypes.put("jobs", JOB_SERVICE);
		server.companies.put("jobs", new SupportWebServer.Company(null, 5, 3));
		jobs.put("jobs/agent", new Object[] {1, "Maintenance"});
		jobs.put("jobs/idle", new Object[] {-1, null});
		jobs.put("jobs/limited", new Object[] {0, "Inventory"});
		for (String id : new String[] {"agent", "idle", "limited"}) {
			server.users.put("jobs/" + id, new SupportWebServer.User("jobs", id, id + "123", "Jobs " + id, null, null, null));
		}
		for (int seq = 1; seq <= 23; seq++) {
			JsonObject notice = new JsonObject();
			notice.addProperty("seq", seq);
			notice.addProperty("index", seq);
			notice.addProperty("title", "Notice " + seq);
			notice.addProperty("lang", "en");
			notice.addProperty("createDate", String.format("2024-01-%02d 09:00:00", seq));
			notice.addProperty("content", "<p>Notice " + seq + " text</p>");
			notices.add(0, notice);
		}

		server.handle("/external/support/main.do", exchange -> SupportWebServer.json(exchange, main(SupportWebServer.params(exchange))));
		server.handle("/external/support/deviceList.do", exchange -> SupportWebServer.json(exchange, deviceList(SupportWebServer.params(exchange))));
		server.handle("/external/support/deviceStartRemoteControl.do", exchange -> SupportWebServer.json(exchange, startRemoteControl(SupportWebServer.params(exchange))));
		server.handle("/external/support/noticeList.do", exchange -> SupportWebServer.json(exchange, noticeList(SupportWebServer.params(exchange))));
		server.handle("/external/support/noticeView.do", this::noticeView);
		server.handle("/external/support/end.do", exchange -> SupportWebServer.json(exchange, end(SupportWebServer.params(exchange))));
		StatusSocket.service = this;
	}

	/** The signed-in user whose login token the request carries, or null. */
	SupportWebServer.User user(Map<String, String> params) {
		synchronized (server) {
			for (SupportWebServer.User user : server.users.values()) {
				if (user.token != null && user.token.equals(params.get("loginToken"))) {
					return user;
				}
			}
		}
		return null;
	}

	JsonObject main(Map<String, String> params) {
		SupportWebServer.User user = user(params);
		if (user == null) {
			return SupportWebServer.result("expiredSession");
		}
		JsonObject json = SupportWebServer.result("success");
		JsonObject service = new JsonObject();
		service.addProperty("mqttUri", mqttUri);
		service.addProperty("relayFirstServerIp", relayHost);
		service.addProperty("relayFirstServerPort", relayPort);
		service.addProperty("serviceType", serviceTypes.getOrDefault(user.cpCode, 1));
		json.add("serviceInfo", service);
		JsonObject info = new JsonObject();
		info.addProperty("level", user.loginId.equals("admin") ? 1 : 6);
		json.add("userInfo", info);
		return json;
	}

	/** Ends a session that wait.do accepted for the token's company; "failed" for one it does not hold. */
	JsonObject end(Map<String, String> params) {
		String id = params.get("controlSystemId");
		ended.add(id);
		SupportWebServer.User user = user(params);
		if (user == null) {
			return SupportWebServer.result("expiredSession");
		}
		synchronized (server) {
			return SupportWebServer.result(server.waiting.remove(id, user.cpCode) ? "success" : "failed");
		}
	}

	/** The user's company's groups; "failed" when the request names another user than the token's. */
	synchronized JsonObject deviceList(Map<String, String> params) {
		SupportWebServer.User user = user(params);
		if (user == null) {
			return SupportWebServer.result("expiredSession");
		}
		if (!user.cpCode.equals(params.get("cpCode")) || !user.loginId.equals(params.get("loginId"))) {
			return SupportWebServer.result("failed");
		}
		JsonObject json = SupportWebServer.result("success");
		JsonArray array = new JsonArray();
		for (Group group : groups.getOrDefault(user.cpCode, new ArrayList<>())) {
			JsonObject g = new JsonObject();
			g.addProperty("seq", group.seq);
			g.addProperty("name", group.name);
			g.addProperty("fullName", group.fullName);
			JsonArray devices = new JsonArray();
			for (Device device : group.devices) {
				JsonObject d = new JsonObject();
				d.addProperty("type", device.type);
				d.addProperty("deviceId", device.id);
				d.addProperty("name", device.name);
				d.addProperty("os", device.os);
				d.addProperty("model", device.model);
				d.addProperty("memo", device.memo);
				d.addProperty("connectedHost", device.host);
				d.addProperty("connectedPort", device.host == null ? null : 5500);
				devices.add(d);
			}
			g.add("devices", devices);
			array.add(g);
		}
		json.add("groups", array);
		Object[] job = jobs.get(user.cpCode + "/" + user.loginId);
		if (job != null) {
			JsonObject j = new JsonObject();
			j.addProperty("type", (Integer) job[0]);
			if (job[1] != null) {
				j.addProperty("title", (String) job[1]);
			}
			json.add("job", j);
		}
		return json;
	}

	Device device(String cpCode, String deviceId) {
		for (Group group : groups.getOrDefault(cpCode, new ArrayList<>())) {
			for (Device device : group.devices) {
				if (device.id.equals(deviceId)) {
					return device;
				}
			}
		}
		return null;
	}

	/**
	 * A device that needs a security pledge takes requests only after one was given for it: "agree",
	 * or, where a signature is needed, a URL-safe Base64 PNG.
	 */
	synchronized JsonObject startRemoteControl(Map<String, String> params) {
		SupportWebServer.User user = user(params);
		if (user == null) {
			return SupportWebServer.result("expiredSession");
		}
		Device device = device(user.cpCode, params.get("deviceId"));
		Object[] job = jobs.get(user.cpCode + "/" + user.loginId);
		String signature = params.get("signatureData");
		if (device == null) {
			return SupportWebServer.result("empty");
		} else if (device.host == null) {
			return SupportWebServer.result("notConnected");
		} else if (params.get("acceptNum") == null || params.get("acceptNum").isEmpty()) {
			return SupportWebServer.result("failed");
		} else if (serviceTypes.getOrDefault(user.cpCode, 1) == JOB_SERVICE && (job == null || !job[0].equals(1))) {
			return SupportWebServer.result("notApprovedJob");
		} else if (device.pledge && !pledged.contains(device.id)) {
			if (!(device.signature ? isPng(signature) : "agree".equals(signature))) {
				JsonObject json = SupportWebServer.result("requiredSecurityPledge");
				json.addProperty("agreementString", "I will keep what I see on " + device.name + " confidential.");
				json.addProperty("requiredSignature", device.signature);
				return json;
			}
			pledged.add(device.id);
		}
		requests.add(new String[] {device.id, params.get("acceptNum"), params.get("senderId"), signature});
		return SupportWebServer.result("success");
	}

	static boolean isPng(String data) {
		try {
			byte[] bytes = Base64.getUrlDecoder().decode(data.replaceAll("\\s", ""));
			return bytes.length > 8 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Page ipage (from 1) of the notices, 10 a page, newest first. */
	JsonObject noticeList(Map<String, String> params) {
		int page = Integer.parseInt(params.getOrDefault("ipage", "1"));
		JsonObject json = SupportWebServer.result("success");
		json.addProperty("totalCount", notices.size());
		JsonArray list = new JsonArray();
		for (int i = (page - 1) * 10; i < Math.min(page * 10, notices.size()); i++) {
			list.add(notices.get(i));
		}
		json.add("list", list);
		return json;
	}

	/** One notice, its HTML content in base64. */
	void noticeView(HttpExchange exchange) throws IOException {
		String seq = SupportWebServer.params(exchange).get("seq");
		for (JsonObject notice : notices) {
			if (notice.get("seq").getAsString().equals(seq)) {
				JsonObject bean = notice.deepCopy();
				bean.addProperty("content", Base64.getEncoder().encodeToString(
						notice.get("content").getAsString().getBytes(StandardCharsets.UTF_8)));
				JsonObject json = SupportWebServer.result("success");
				json.add("bean", bean);
				SupportWebServer.json(exchange, json);
				return;
			}
		}
		exchange.sendResponseHeaders(404, -1);
		exchange.close();
	}

	/** A device's status changed: the joined clients get its status code (cmd 15). */
	public void deviceStatus(int statusCode) throws IOException {
		send("{\"cmd\":15,\"statusCode\":" + statusCode + "}");
	}

	/** Gives a device of a company another name (null: none). */
	public synchronized void rename(String cpCode, String deviceId, String name) {
		device(cpCode, deviceId).name = name;
	}

	/** Sets a device online (on this machine) or offline. */
	public synchronized void setOnline(String deviceId, boolean online) {
		for (List<Group> list : groups.values()) {
			for (Group group : list) {
				for (Device device : group.devices) {
					if (device.id.equals(deviceId)) {
						device.host = online ? "127.0.0.1" : null;
					}
				}
			}
		}
	}

	public void ping() throws IOException {
		send("{\"cmd\":1}");
	}

	public int joinedCount() {
		return joined.size();
	}

	/** Closes every websocket, as a server restart would. */
	public void dropSockets() throws IOException {
		for (Session session : joined) {
			session.close();
		}
	}

	private void send(String text) throws IOException {
		for (Session session : joined) {
			session.getBasicRemote().sendText(text);
		}
	}
}
