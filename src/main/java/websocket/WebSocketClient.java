package websocket;

/**
 * A websocket client: connects in the background and reports to its listener.
 */
public interface WebSocketClient {

	void connect();

	void send(String text);

	void close();

	interface WebSocketListener {

		void onConnected();

		void onTextMessage(String message);

		void onBinaryMessage(byte[] data);

		void onDisconnected(int code, String reason);

		void onError(Exception error);
	}
}
