/*
 * Stand-in for the remote-support relay server. The real relay pairs a supporter's sockets with a
 * remote device and so commands other machines; this one is a small TCP server on this machine
 * that speaks the relay frames (10-byte little-endian header: version, crc32, size, command,
 * type), pairs the command socket and the data socket that register with one GUID (0xF1), and
 * pipes the data socket to a VNC server on this machine, which stands for the remote device.
 */
package relay;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public class RelayServer implements Closeable {

	/** One support session: the command socket, then the data socket, both under one GUID. */
	public static class Session {
		Socket command;
		Socket data;
		Socket device;
		final List<Integer> received = Collections.synchronizedList(new ArrayList<Integer>());

		/** The commands the app sent on the command socket, in order (0xF1 first). */
		public List<Integer> getReceived() {
			return received;
		}
	}

	private final ServerSocket server;
	private final String deviceHost;
	private final int devicePort;
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private volatile int deviceType;

	/**
	 * Listens on a free port of this machine; each paired session is piped to deviceHost:devicePort.
	 */
	public RelayServer(String deviceHost, int devicePort, int deviceType) throws IOException {
		this.deviceHost = deviceHost;
		this.devicePort = devicePort;
		this.deviceType = deviceType;
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptLoop, "relay-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	/** The session of a control system id ({UUID}), or null before its command socket registers. */
	public Session getSession(String controlSystemId) {
		return sessions.get(guidKey(controlSystemId));
	}

	/**
	 * The remote device has joined the session: the relay sends connect_info (0xF3) on the
	 * command socket, and the app opens the data socket.
	 */
	public void connectDevice(String controlSystemId) throws IOException {
		send(getSession(controlSystemId).command, 0xF3, new byte[0]);
	}

	/** Screen status change (0xBF) from the device. */
	public void sendStatus(String controlSystemId, int status) throws IOException {
		send(getSession(controlSystemId).command, 0xBF, intBytes(status));
	}

	/** Status query (0x95); the app answers with its own 0x95. */
	public void queryStatus(String controlSystemId) throws IOException {
		send(getSession(controlSystemId).command, 0x95, intBytes(0));
	}

	/** Drops the command socket, as a relay does when it loses the session. */
	public void dropCommandSocket(String controlSystemId) throws IOException {
		getSession(controlSystemId).command.close();
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Session session : sessions.values()) {
			closeQuietly(session.command);
			closeQuietly(session.data);
			closeQuietly(session.device);
		}
	}

	/**
	 * The GUID as its 16 registration bytes read in hex: the first three groups of the id are
	 * stored little-endian, the rest as written.
	 */
	static String guidKey(String controlSystemId) {
		String s = controlSystemId.replaceAll("[{}-]", "").toUpperCase();
		return s.substring(6, 8) + s.substring(4, 6) + s.substring(2, 4) + s.substring(0, 2)
				+ s.substring(10, 12) + s.substring(8, 10) + s.substring(14, 16) + s.substring(12, 14)
				+ s.substring(16);
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket), "relay-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			Frame frame = readFrame(in);
			if (frame == null || frame.command != 0xF1 || frame.payload.length < 16) {
				socket.close();
				return;
			}
			StringBuilder key = new StringBuilder();
			for (int i = 0; i < 16; i++) {
				key.append(String.format("%02X", frame.payload[i]));
			}
			Session session = sessions.get(key.toString());
			if (session == null || session.command.isClosed()) {
				session = new Session();
				session.command = socket;
				session.received.add(0xF1);
				sessions.put(key.toString(), session);
				send(socket, 0xF1, Arrays.copyOf(frame.payload, 16));
				readCommands(session, in);
			} else {
				session.data = socket;
				send(socket, 0xF1, Arrays.copyOf(frame.payload, 16));
				session.device = new Socket(deviceHost, devicePort);
				pipe(session.device.getInputStream(), socket.getOutputStream());
				pipe(socket.getInputStream(), session.device.getOutputStream());
			}
		} catch (IOException e) {
			closeQuietly(socket);
		}
	}

	/** Reads the command socket until the app closes it (0x0A) or the connection ends. */
	private void readCommands(Session session, DataInputStream in) throws IOException {
		while (true) {
			Frame frame = readFrame(in);
			if (frame == null) {
				return;
			}
			int command = frame.command;
			session.received.add(command);
			if (command == 0xF3) {
				// connect_info back from the app: the module on the device is created.
				byte[] module = new byte[20];
				System.arraycopy(intBytes(deviceType), 0, module, 16, 4);
				send(session.command, 0xF6, module);
			} else if (command == 0x0A) {
				closeQuietly(session.command);
				closeQuietly(session.data);
				closeQuietly(session.device);
				return;
			}
		}
	}

	private static class Frame {
		int command;
		byte[] payload;
	}

	private static Frame readFrame(DataInputStream in) throws IOException {
		byte[] header = new byte[10];
		try {
			in.readFully(header);
		} catch (IOException e) {
			return null;
		}
		ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		Frame frame = new Frame();
		frame.command = header[8] & 0xFF;
		frame.payload = new byte[Math.max(h.getShort(6), 0)];
		in.readFully(frame.payload);
		return frame;
	}

	private static void send(Socket socket, int command, byte[] payload) throws IOException {
		ByteBuffer frame = ByteBuffer.allocate(10 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		frame.putShort((short) 0x0101).putInt(0).putShort((short) payload.length)
				.put((byte) command).put((byte) 0).put(payload);
		CRC32 crc = new CRC32();
		crc.update(frame.array());
		frame.putInt(2, (int) crc.getValue());
		OutputStream out = socket.getOutputStream();
		synchronized (socket) {
			out.write(frame.array());
			out.flush();
		}
	}

	private static byte[] intBytes(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	private static void pipe(final InputStream in, final OutputStream out) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[8192];
			try {
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
					out.flush();
				}
			} catch (IOException e) {
				// the other side closed
			}
		}, "relay-pipe");
		t.setDaemon(true);
		t.start();
	}

	private static void closeQuietly(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
