/*
 * Runs one TCP client as a thread: run opens the socket from a ConnectionConfig and then hands
 * control to the subclass's execute. The socket streams, a pair of byte arrays and a ByteBuffer
 * are shared by every frame written or read on this connection. Outgoing frames are built in the
 * ByteBuffer's backing array, and CommandCodec fills in the header. Clients can form a tree
 * through parent and commands, and disconnect tears down a node together with all of its children.
 */
package relay.command;

import app.util.KeyPadding;

import com.lanravex.android.remote.RemoteSession;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A thread that opens the socket and then hands over to execute; execute does not run if opening
 * fails.
 */
public abstract class BaseSocketClient extends Thread {

	private static final Logger logger = Logger.getLogger(BaseSocketClient.class);

	protected Socket socket;

	protected DataInputStream input;
	protected OutputStream output;
	protected ByteBuffer buffer;
	protected byte[] readBuffer, writeBuffer;

	/**
	 * Read by openSocket for host, port, timeout and bufferSize, and by allocateBuffer for the
	 * byte order.
	 */
	protected ConnectionConfig config;

	/**
	 * Set only by disconnect; CommandSocketClient.disconnect reads it to decide whether a close
	 * frame still has to be sent.
	 */
	protected boolean closed;
	/**
	 * Child clients. Each child removes itself from this list through disconnect.
	 */
	protected List<BaseSocketClient> commands = new ArrayList<>();
	protected boolean running = true;
	protected RemoteSession context;
	protected BaseSocketClient parent;
	protected String guid;

	public BaseSocketClient(RemoteSession context, BaseSocketClient parent, String guid, ConnectionConfig config) {
		this.context = context;
		this.parent = parent;
		this.guid = guid;
		this.config = config;
	}

	/**
	 * Absolute putShort and putInt calls in CommandCodec.writePacket use this order, so the
	 * header's byte order on the wire comes from config.byteOrder, which defaults to native order.
	 */
	protected ByteBuffer allocateBuffer(int size) {
		ByteBuffer b = ByteBuffer.allocate(size);
		b.order(config.byteOrder);
		return b;
	}

	/**
	 * Works in a fixed order: detach from the parent, stop and close each child, mark this client
	 * closed, then release the socket, the streams and the buffer.
	 */
	public void disconnect() {
		if (this.parent != null) {
			List<BaseSocketClient> subList = new ArrayList<>();

			// The parent's list is walked through a copy, and matches are removed in a second
			// pass, so the list is never changed while it is being iterated.
			for (Object temp : this.parent.getCommands().toArray()) {
				BaseSocketClient sub = (BaseSocketClient) temp;
				if (sub.equals(this)) {
					subList.add(sub);
					logger.debug("--------------------- parent command remove >> " + sub + " ----------------------");
				}
			}

			for (BaseSocketClient sub : subList) {
				this.parent.getCommands().remove(sub);
			}

			subList.clear();
		}

		logger.debug(">>>>>>>>> socket commandList size:  " + this.commands.size());

		// Each child removes itself from commands as it closes, so the loop runs over a copy.
		Object[] children = this.commands.toArray();
		for (int i = 0; i < children.length; i++) {
			BaseSocketClient child = (BaseSocketClient) children[i];
			logger.debug(">>>>>>>>> socket commandList " + i + ", command: " + child);
			// Clearing running first makes the child's execute loop stop at its next check.
			// disconnect dispatches to the child's own override.
			child.running = false;
			child.disconnect();
		}

		commands.clear();

		// After this, a subclass disconnect that checks closed skips sending a close frame again.
		closed = true;
		running = false;

		// Each close sits in its own try block, so a failure on one does not skip the others. The
		// exceptions are dropped.
		try {

			if (socket != null) {
				socket.close();
			}

		} catch (IOException e) {
		}
		try {

			if (output != null) {
				output.close();
			}

		} catch (IOException e) {
		}
		try {

			if (input != null) {
				input.close();
			}

		} catch (IOException e) {
		}
		// With the fields null, a repeated disconnect skips the closes, and a later openSocket
		// creates a new socket because of its null check.
		socket = null;
		output = null;
		input = null;

		if (buffer != null) {
			buffer.clear();
			buffer = null;
		}

		logger.debug("--------------------- FINISH ----------------------");
	}

	public List<BaseSocketClient> getCommands() {
		return this.commands;
	}

	public Socket getSocket() {
		return socket;
	}

	/**
	 * The buffers are reallocated on every call, even when a socket already exists. All three
	 * buffers have config.bufferSize bytes (8192 by default), and resetBuffers relies on that.
	 */
	protected void openSocket() throws IOException {
		logger.debug(">>>  Socket initialize()");

		int bufferSize = config.bufferSize;

		readBuffer = new byte[bufferSize];
		writeBuffer = new byte[bufferSize];
		buffer = allocateBuffer(bufferSize);

		if (socket == null) {
			logger.debug("relay socket >> " + config.host + ":" + config.port);
			socket = new Socket(config.host, config.port);
			input = new DataInputStream(socket.getInputStream());
			output = socket.getOutputStream();

			int timeout = config.timeout;
			// A timeout of -1 leaves the socket's default in place. Any other value makes a
			// blocked read throw SocketTimeoutException after that many milliseconds.
			if (timeout != -1) {
				socket.setSoTimeout(timeout);
			}
		}
	}

	/**
	 * Copies writeBuffer over the whole of buffer and leaves the position at 0, so each frame
	 * starts from writeBuffer's contents and not from the previous frame's bytes. openSocket must
	 * run first.
	 */
	protected void resetBuffers() {
		buffer.rewind();
		buffer.put(writeBuffer);
		buffer.rewind();
	}

	protected abstract void execute();

	/**
	 * Reads the 10-byte header, then reads header.size body bytes into the array just after it.
	 * The body is turned to hex only for the log.
	 */
	protected void readRegRelay() throws IOException {
		input.readFully(readBuffer, 0, 10);

		CommandCodec.CommandHeader header = CommandCodec.parseHeader(readBuffer);
		if (header.size > 0) {
			input.readFully(readBuffer, 10, header.size);
		}

		String guid = KeyPadding.toHex(KeyPadding.copyRange(readBuffer, 10, header.size));
		logger.debug("[cmd-sock] ReadRegRelay >> " + header.toString() + " guid:" + guid);
	}

	protected void readGuid(CommandCodec.CommandHeader header) {
		String guid = KeyPadding.toHex(KeyPadding.copyRange(readBuffer, 10, header.size));
		logger.debug("[cmd-sock] guid:" + guid);
	}

	protected void sendRegRelay() throws IOException {
		resetBuffers();

		// A GUID written as 8-4-4-4-12 hex characters becomes 32 characters once the dashes are
		// removed.
		String guid = this.guid.toUpperCase().replaceAll("-", "");

		byte[] unshuffledGuid = CommandCodec.unshuffleBytes(guid.getBytes());
		buffer.position(10);
		buffer.put(unshuffledGuid);

		byte[] frame = buffer.array();
		// frame is buffer's own backing array, so the header writes land in it before the CRC is
		// computed. That makes 26 bytes in all: a 10-byte header plus 16 payload bytes, giving a
		// size field of 16.
		CommandCodec.writeCommand(buffer, frame, 26, (byte)0xf1);

		logger.debug("[cmd-sock] SendRegRelay >> guid=" + guid);

		output.write(frame, 0, 26);
	}

	public static class ConnectionConfig {

		public String host;
		public int port;
		public int timeout = -1;
		public int bufferSize = 8192;
		public ByteOrder byteOrder = ByteOrder.nativeOrder();

		public static ConnectionConfig create(String host, int port) {
			ConnectionConfig config = new ConnectionConfig();
			config.host = host;
			config.port = port;
			return config;
		}
	}

	/**
	 * When opening fails, the error is only logged; no listener callback or disconnect happens
	 * here.
	 */
	@Override
	public void run() {
		try {

			openSocket();

		} catch (Exception e) {
			logger.error(">>>> Socket error ", e);
			return;
		}

		execute();
	}
}
