/*
 * Keeps a Tyrus WebSocket connection to one endpoint alive and passes its events to a
 * WebSocketListener. connect queues an immediate attempt on a single-thread executor. A failed
 * attempt, or a close of the current connection, queues another attempt after the reconnect
 * interval, until close sets the shutdown flag. onOpen stores the live session, which the send
 * methods write to asynchronously.
 */
package com.lanravex.android.wizhelper.socket;

import websocket.WebSocketClient;
import websocket.WebSocketClient.WebSocketListener;

import java.io.IOException;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

import org.apache.log4j.Logger;
import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslContextConfigurator;
import org.glassfish.tyrus.client.SslEngineConfigurator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket client that reconnects after its session closes or a connection attempt fails.
 */
@ClientEndpoint
public class WsClient implements WebSocketClient {
	private static final Logger log = Logger.getLogger(WsClient.class);
	
	/**
	 * reconnect(long) multiplies this by 1000 for Thread.sleep, so the default waits 30000 ms.
	 */
	private static final int DEFAULT_RECONNECT_INTERVAL = 30; // (seconds)
	
	/**
	 * Shared by every instance and built once, with only "cmd" set to 2.
	 */
	public static JSONObject pongJson = new JSONObject();			
	static {
		try {
			pongJson.put("cmd", 2);			
		} catch (JSONException e) {
			log.error("", e);
		}		
	}	

	private String wsEndPoint;
	private WebSocketListener listener;
	private int reconnectInterval;

    /**
     * Holds the session returned by the latest connect attempt, so onClose can ignore closes of
     * older sessions; sends and close use session, set in onOpen.
     */
    private Session connSession;
	private Session session;
	private ClientManager client;
	
	/**
	 * volatile because close runs on the caller's thread while the executor thread reads the flag.
	 */
	private volatile boolean shutdown;
	
	/**
	 * One thread runs connect attempts in order, so only one attempt sleeps or connects at a time.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public WsClient(String wsEndPoint, WebSocketListener listener) {
		this(wsEndPoint, listener, DEFAULT_RECONNECT_INTERVAL);
	}
	
	public WsClient(String wsEndPoint, WebSocketListener listener, int reconnectInterval) {
		this.wsEndPoint = wsEndPoint;
		this.listener = listener;
		this.reconnectInterval = reconnectInterval;
		client = ClientManager.createClient();
	}

	private boolean connectToServer() {
		if (shutdown) {
			return false;
		}
		
		// The property check installs the SSL configurator on the first wss attempt only; later
		// reconnects reuse it on the same ClientManager.
		if (wsEndPoint.startsWith("wss:") && !client.getProperties().containsKey("org.glassfish.tyrus.client.sslEngineConfigurator")) {
			SslEngineConfigurator sec = new SslEngineConfigurator(new SslContextConfigurator());
			sec.setHostVerificationEnabled(true);
			client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sec);
			
			log.info("=> default host name verification.");
		}
		
		try {
			URI uri = new URI(wsEndPoint);
			log.info("[ws-client] connecting ... uri=" + wsEndPoint);
			connSession = client.connectToServer(this, uri);
			
			return true;
		} catch (Exception e) {
			log.error("connect error >> " + e);
			listener.onError(e);
			
			// A failed attempt schedules the next one itself, so retries continue every
			// reconnectInterval seconds until close.
			reconnect();
			
			return false;
		}
	}
	
	public synchronized void close() {
		// Set first so an attempt still queued finds shutdown true and returns without connecting.
		shutdown = true;
		// Each reconnect of the device list makes a new client, so its connection thread ends here.
		executor.shutdown();
		
		try {
			if (this.session != null) {
				this.session.close();
				this.session = null;
			}
		} catch (IOException e) {
			log.error("", e);
		}		
	}

	public void connect() {
		reconnect(0);
	}
	
	@OnClose
	public void onClose(Session session, CloseReason reason) {
        log.error("closed >> " + session.getId());
		// Only the most recent connection triggers onDisconnected and a reconnect.
		if (connSession.getId().equals(session.getId())) {
			log.error("[ws-client] session closed. [id=" + session.getId() + "] reaseon=" + reason);
			
            listener.onDisconnected(reason.getCloseCode().getCode(), reason.getReasonPhrase());
			
			reconnect();
		}
	}

	@OnError
	public void onError(Session session, Throwable t) {
		log.error("error >> session[" + session + "] >> ", t);
		listener.onError(t instanceof Exception ? (Exception) t : new Exception(t));

	}

	@OnMessage
	public String onMessage(String message, Session session) {
		listener.onTextMessage(message);
		
		return null;
	}
	
	@OnMessage
	public void onMessage(ByteBuffer bbuf) {
		if (log.isTraceEnabled()) {
			log.trace("[ws-client] receive binary >> readable=" + bbuf.capacity());
		}

		listener.onBinaryMessage(bbuf.array());
	}
	
	@OnOpen
	public void onOpen(Session session) {
		log.info("[ws-client] client open >> " + session.getId() + " >> " + session.getRequestURI());

		this.session = session;

        listener.onConnected();
	}
	
	public void reconnect() {
		reconnect(reconnectInterval);
	}
	
	public void reconnect(final long interval) {
		if (shutdown) {
			return;
		}
		
		if (interval > 0) {
			log.error("reconenct >>> internval=" + interval + "s.");
		}
		
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					// connect passes 0, so its first attempt runs at once; an interrupted sleep is
					// printed and the attempt still runs.
					if (interval > 0) {
						Thread.sleep(interval * 1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				connectToServer();
			}
		});
	}
	
	public void send(JSONObject jsonObject) {
		try {
            // Any exception, including one raised while session is still null before onOpen, is
            // logged and not rethrown.
            session.getAsyncRemote().sendText(jsonObject.toString());            
		} catch (Exception e) {
			log.error("", e);
		}
	}
	
	public void send(String text) {
		try {
			session.getAsyncRemote().sendText(text);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	public void sendBinary(ByteBuffer bbuf) {
		try {
			// Resetting position to zero sends the buffer from its start up to its limit, even if
			// it was read before.
			bbuf.rewind();
			
			session.getAsyncRemote().sendBinary(bbuf);
		} catch (Exception e) {
			log.error("", e);
		}
	}
}
