/*
 * Drives the command channel. execute sends reg relay and then loops, reading framed messages and
 * branching on the command byte. Those messages update the session's status and device type,
 * answer status queries, and report each step to the listener. A create_module_data frame fires
 * onReady and starts a keep-alive every 3 seconds on a scheduler thread. Every writer is
 * synchronized on this instance, so that thread and the caller of sendConnectInfo never build
 * frames in the shared buffer at the same time. disconnect sends one close frame before the base
 * teardown.
 */
package relay.command;

import app.util.ByteOrderUtils;
import app.util.KeyPadding;

import com.lanravex.android.remote.ActivityAction;
import com.lanravex.android.remote.ControlBean;
import com.lanravex.android.remote.RemoteSession;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class CommandSocketClient extends BaseSocketClient {

	private static final Logger commandLogger = Logger.getLogger(CommandSocketClient.class);

	/**
	 * Single-threaded, started by startKeepAlive and shut down in disconnect.
	 */
	protected ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	/**
	 * May be null. Every callback checks for null first.
	 */
	protected CommandListener listener;

	public CommandSocketClient(RemoteSession context, String guid, BaseSocketClient.ConnectionConfig config) {
		this(context, guid, config, null);
	}

	public CommandSocketClient(RemoteSession context, String guid, ConnectionConfig config,
			CommandSocketClient.CommandListener listener) {
		super(context, null, guid, config);
		this.listener = listener;
	}

  /**
   * The host bytes start at 10 and the port int at 90, so the frame is 94 bytes with a size field
   * of 84. A host longer than 80 bytes runs into the port's bytes, which then overwrite it. The
   * port sent is 443 whatever config.port says.
   */
  private synchronized void writeConnectInfo() throws IOException {
    resetBuffers();

    String host = config.host;
    int port = 443;

    // host는 header 바로 뒤(10), port는 90 위치에 기록
    buffer.position(10);
    byte[] hostByte = host.getBytes();
    buffer.put(hostByte);

    buffer.position(90);
    buffer.putInt(port);

    int len = buffer.position();
    byte[] frame = buffer.array();
    CommandCodec.writeCommand(buffer, frame, len, (byte) 0xF3);

    output.write(frame, 0, len);
  }

	/**
	 * A header-only frame, with a size field of 0. The finally block runs the base teardown even
	 * if the write fails, which sets closed, so later disconnect calls do not send the close frame
	 * again.
	 */
	private synchronized void sendClose() {
		try {

			resetBuffers();

			byte[] frame = buffer.array();
			CommandCodec.writeCommand(buffer, frame, 10, (byte) 0x0a);
			output.write(frame, 0, 10);

		} catch (Exception e) {
			commandLogger.error("", e);
		} finally {
			super.disconnect();
		}
	}

	/**
	 * Errors are only logged and not rethrown, so the periodic task keeps being rescheduled.
	 */
	private synchronized void sendKeepAlive() {
		try {

			resetBuffers();

			byte[] frame = buffer.array();
			CommandCodec.writeCommand(buffer, frame, 10, (byte) 0xF7);
			output.write(frame, 0, 10);

		} catch (Exception e) {
			commandLogger.error("", e);
		}
	}

	/**
	 * Writes int 0 at offset 10, giving a 14-byte frame with a size field of 4.
	 */
	private synchronized void sendStatus() {
		try {

			resetBuffers();
			buffer.position(10);
			buffer.putInt(0);

			int len = buffer.position();
			byte[] frame = buffer.array();
			CommandCodec.writeCommand(buffer, frame, len, (byte) 0x95);

			output.write(frame, 0, len);

		} catch (Exception e) {
			commandLogger.error("", e);
		}
	}

	/**
	 * No initial delay, then every 3 seconds until the scheduler is shut down.
	 */
	private void startKeepAlive() {
		scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                sendKeepAlive();
            }
        }, 0, 3, TimeUnit.SECONDS);
	}

	@Override
	public void disconnect() {
		commandLogger.debug(">>>>>>>>>>>>>>>>>>>>> close()");
		// The scheduler is stopped first, so no keep-alive is written while the socket is being
		// closed.
		if (scheduler != null) {
			scheduler.shutdown();
		}

		if (!closed) {
			sendClose();
			return;
		}

		super.disconnect();
	}

	@Override
	public void execute() {

		notifyState(CommandState.Connected);
		// connect_info 수신 후 create_module_data 처리 전까지만 true
		boolean initialized = false;
		try {

			sendRegRelay();
			notifyState(CommandState.SendRegRelay);

			commandLogger.debug(">>>>>>>>> CommandSocketClient execute() running:" + running + ", readBuffer: " + readBuffer.length);
			// readFully blocks until the full header arrives. End of stream, a socket timeout or a
			// closed socket throws, and the exception leaves the loop through the catch block.
			while (running) {
				input.readFully(readBuffer, 0, 10);
				CommandCodec.CommandHeader header = CommandCodec.parseHeader(readBuffer);
				if (header.size > 0) {
					input.readFully(readBuffer, 10, header.size);
				}

				// The constant is cast to byte because command is signed; 0xBF as a byte is -65.
				if (header.command == (byte) 0xBF) {

					// 상태변경 알림 Server -> Device
					int status = ByteOrderUtils.swapIntBytes(KeyPadding.readInt(readBuffer, 10));

					RemoteSession.RemoteCommand msg = new RemoteSession.RemoteCommand();
					msg.setAction(ActivityAction.ChangeScreenStatus);
					msg.putExtra("status", status);
					context.sendCommand(msg);

					// The session's view shows the status too (client actions 1 to 3).
					ControlBean settings = context.getSession(guid);
					if (settings != null) {
						settings.getExtras().putInt("status", status);
					}
					notifyState(CommandState.ReadChangeStatus);

				} else if (header.command == (byte) 0x95) {
					// 현 상태 응답 Device -> Server
					ByteOrderUtils.swapIntBytes(KeyPadding.readInt(readBuffer, 10));
					sendStatus();
				} else if (header.command == (byte) 0xf1) {
					// read reg_relay
					commandLogger.debug("[cmd-sock] ReadRegRelay >> " + header.toString());
					readGuid(header);
					notifyState(CommandState.ReadRegRelay);
				} else if (header.command == (byte) 0xf3) {
					// read connect_info
					initialized = true;
					commandLogger.debug("[cmd-sock] ReadConnectInfo >> " + header.toString());
					notifyState(CommandState.ReadConnectInfo);

					commandLogger.debug("[cmd-sock] starting remote client.");
					notifyState(CommandState.ReadRemoteConnect);

				} else if (header.command == (byte) 0xf6) {
					// 1. read create_module_data
					commandLogger.debug("[cmd-sock] ReadCreateModuleData >> " + header.toString());
					// Device type is read at offset 26, which is 16 bytes into the body.
					int deviceType = ByteOrderUtils.swapIntBytes(KeyPadding.readInt(readBuffer, 10 + 16));

					ControlBean settings = context.getSession(guid);
					if (settings != null) {
						settings.getExtras().putInt("deviceType", deviceType);
					}

					notifyState(CommandState.ReadCreateModuleData);

					// notify this socket open.
					if (listener != null) {
						listener.onReady();
					}

					// 1.1 start keepalive.
					startKeepAlive();

					// From here on a failure no longer fires onFailure, because the connect_info
					// to create_module_data window is closed.
					initialized = false;
				}
			}

		} catch (Exception e) {
			commandLogger.error(">>> execute", e);

			if (initialized) {
				if (listener != null) {
					listener.onFailure();
				}
			}

		} finally {

			// Runs on every exit, including after disconnect was called from elsewhere and the
			// read then failed.
			if (listener != null) {
				listener.onClose();
			}

			disconnect();

		}
	}

	protected void notifyState(CommandState state) {
		if (listener != null) {
			commandLogger.debug(">>>>>>>>>>> notifyReadOrWrite " + state);
			// Any state whose name starts with "Send" goes to onSend; every other state goes to
			// onRead.
			if (state.name().toLowerCase().startsWith("send")) {
				listener.onSend(state);
			} else {
				listener.onRead(state);
			}
		}
	}

	public void setListener(CommandListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs on the caller's thread, so its onSend callback also runs there. On an IOException the
	 * stack trace is printed and no state is reported.
	 */
	public void sendConnectInfo() {
		commandLogger.debug("[cmd-sock] SendConnectInfo");

      try {
        writeConnectInfo();
        notifyState(CommandState.SendConnectInfo);
      } catch (IOException e) {
        e.printStackTrace();
      }
	}

	/**
	 * notifyState routes by name: SendRegRelay and SendConnectInfo go to onSend, and every other
	 * constant goes to onRead.
	 */
	public static enum CommandState {
		Connected,
		SendRegRelay,
		ReadRegRelay,
		ReadRemoteConnect,
		SendConnectInfo,
		ReadConnectInfo,
		ReadCreateModuleData,
		ReadChangeStatus,
	}

	public static interface CommandListener {

		void onReady();

		void onFailure();

		void onClose();

		void onSend(CommandState state);

		void onRead(CommandState state);
	}
}
