/*
 * Performs one reg relay exchange: connect, send reg relay, read a single reply, then fire
 * onReady. onFailure fires only if a step fails before the reply is read, and onClose always
 * fires. The socket stays open after execute returns, until disconnect is called.
 */
package relay.command;

import com.lanravex.android.remote.RemoteSession;

import org.apache.log4j.Logger;

/**
 * RegRelay 요청과 응답만 주고받는 command 클라이언트
 */
public class RegRelayClient extends CommandSocketClient {

	private static final Logger regLogger = Logger.getLogger(RegRelayClient.class);

	public RegRelayClient(RemoteSession context, String guid, ConnectionConfig config) {
		super(context, guid, config);
	}

	@Override
	public void execute() {

		notifyState(CommandState.Connected);

		boolean initialized = false;
		try {

			sendRegRelay();
			notifyState(CommandState.SendRegRelay);

			readRegRelay();
			notifyState(CommandState.ReadRegRelay);

			// This is set before onReady, so an exception thrown by the listener's onReady does
			// not lead to onFailure.
			initialized = true;

			if (listener != null) {
				listener.onReady();
			}

		} catch (Exception e) {

			regLogger.error("", e);

			if (!initialized) {
				if (listener != null) {
					listener.onFailure();
				}
			}

		} finally {

			if (listener != null) {
				listener.onClose();
			}

		}
	}
}
