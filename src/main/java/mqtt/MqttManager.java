/*
 * Keeps one MQTT client connected for a device. It reads the broker address from the service info
 * at construction, connects on connect(), subscribes to the device's inbound topic once connected,
 * and logs arriving JSON commands. A connect failure or a lost connection, unless stop() was
 * called, tears down the current connection and posts a delayed message to a Handler that calls
 * connect() again five seconds later. The stopped flag and the pending message with what 1 gate
 * this loop. A ManagerListener must be set before the first connect or close, because it is called
 * without a null check.
 */
package mqtt;

import app.support.SocketFactories;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.lanravex.android.wizhelper.MainBean;
import com.lanravex.android.wizhelper.WizHelperApplication;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

import model.JsonMessage;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * MQTT client management class.
 *
 * <p> included subscriptions, reconnecting and error handling.
 */
public class MqttManager extends BaseMqttCallback implements MqttCallback, MqttActionListener.Callbacks {

    public interface ManagerListener {
        void onConnected();
        void onDisconnected();
    }

    private final static Logger logger = Logger.getLogger(MqttManager.class);
    /**
     * Five seconds converted to 5000 ms; the log in scheduleReconnect divides by 1000 to print 5s.
     */
    private static final long reconnectDelayMs = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);
    private MainBean mainBean;
    private WizHelperApplication app;
    /**
     * Set only by stop() and never reset here; it blocks the automatic reconnects, though
     * connect() itself does not check it.
     */
    private boolean stopped;
    private MqttConnection connection;
    private ManagerListener listener;

    private ServiceConfig config;
    @Getter @Setter
    private MqttConnectOptions connectOptions;
    private Context ctx;
    protected String clientId;
    private String deviceId;

    public MqttManager(Context context, ServiceConfig config, String clientId, String deviceId, MainBean mainBean) {
        super(context);
        this.ctx = context;
        this.config = config;
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.mainBean = mainBean;

        // This must run after mainBean is assigned, since it reads the broker URI from it.
        readServiceInfo();
    }

    private void closeConnection()
    {
        if (connection != null)
        {
            logger.debug("mqtt connection close ..");
            // Each teardown step swallows its own exception so the later steps still run on a
            // half-broken client; the disconnect is asynchronous and reports through
            // onDisconnectSuccess or onDisconnectFailure.
            try { connection.getClient().disconnect(null, new MqttActionListener(this, MqttActionListener.ActionType.DISCONNECT)); } catch (Exception e) {}
            try { connection.getClient().unregisterResources(); } catch (Exception e) {}
            try { connection.getClient().close(); } catch (Exception e) {}

            // The state is marked DISCONNECTING and the reference is dropped at once, without
            // waiting for the disconnect result; a second call does nothing because connection is
            // then null.
            connection.setState(MqttConnection.State.DISCONNECTING);
            listener.onDisconnected();
            connection = null;
            logger.debug("mqtt connection closed.");
        }
    }

    private void readServiceInfo() {
        app = (WizHelperApplication)ctx.getApplicationContext();
        String mqttUri = mainBean.getServiceInfo().getMqttUri();
        Uri uri = Uri.parse(mqttUri);
        host = uri.getHost();
        port = uri.getPort();
        useSsl = uri.getScheme().equals("ssl");
    }

    /**
     * Static and holding only a weak reference, so a queued reconnect message does not keep the
     * manager alive; if the manager has been collected, the message is dropped. Its no-argument
     * Handler constructor binds it to the Looper of the thread that creates the manager.
     */
    private static class ReconnectHandler extends Handler {
        private WeakReference<MqttManager> managerRef;
        private ReconnectHandler(MqttManager manager)
        {
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            MqttManager manager = managerRef.get();
            if (manager == null) {
                return;
            }
            // Only what 1 means reconnect; stopped is checked again at delivery because stop() may
            // run after the message was posted.
            if (msg.what == 1)
            {
                if (!manager.stopped) {
                    manager.connect();
                }
            }
        }
    }

    protected Handler reconnectHandler = new ReconnectHandler(this);

    private void scheduleReconnect() {
        logger.info("#################################################################################");
        logger.info("## reconnecting ... after " + reconnectDelayMs/1000 + "s");
        logger.info("#################################################################################");
        // The old client is closed first so that connect() starts from a fresh MqttConnection.
        closeConnection();
        // reschedule to disconnect & reconnect
        reconnectHandler.removeMessages(1);
        // Because any pending message is removed first, repeated failures collapse into a single
        // retry five seconds after the latest one.
        reconnectHandler.sendEmptyMessageDelayed(1, reconnectDelayMs);
    }

    @Override
    public void onConnectSuccess() {
        logger.info("mqtt connected.");
        // The listener hears of the connection before the subscription is requested; subscribe
        // uses the live connection field.
        listener.onConnected();
        subscribe();
    }

    @Override
    public void onConnectFailure(Throwable throwable) {
        logger.error("mqtt connect failed.", throwable);
        // connect() also calls this from its catch block, so an exception thrown while setting up
        // leads to a retry as well.
        if (!stopped) {
            scheduleReconnect();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        logger.error("mqtt connection lost.", cause);
        if (!stopped) {
            scheduleReconnect();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        logger.debug("mqtt message delivery completed. topic:" + token);
    }

    @Override
    public void onPublishSuccess() {
        logger.debug("mqtt publish.");
    }

    @Override
    public void onPublishFailure(Throwable throwable) {
        logger.error("mqtt publish failed.", throwable);
    }

    @Override
    public void onDisconnectSuccess() {
        logger.info("mqtt disconnected.");
    }

    @Override
    public void onDisconnectFailure(Throwable throwable) {
        logger.error("mqtt disconnected failed.", throwable);
    }

    @Override
    public void onSubscribeFailure(Throwable throwable) {
        logger.error("mqtt subscribe failed.", throwable);
    }

    @Override
    public void onSubscribeSuccess() {
        logger.debug("mqtt subscribe.");
    }

    @Override
    protected void onMessage(String topic, JsonMessage jsonMsg, String message) {
        // Both the broadcast prefix and this device's inbound prefix are accepted; these messages
        // are only logged and no command is dispatched here.
        if (topic.startsWith("/device/common")
                || topic.startsWith("/device/p/inbound/")
        ) {

            logger.debug("cmd >> " + jsonMsg.getCmd() + " " + message);

        } else {
            logger.warn("unknown message topic !!");
        }
    }


    public void connect() {
        try {
            MqttConnectOptions options;
            // Options set through setConnectOptions are reused on every reconnect, so the settings
            // made below land on that same object.
            if (getConnectOptions() == null) {
                options = new MqttConnectOptions();
            } else {
                options = getConnectOptions();
            }

            // A new client is built on each call; on the reconnect path, scheduleReconnect has
            // already closed and cleared the old one.
            connection = MqttConnection.create(ctx, host, port, clientId, useSsl);
            // 65535 raises the cap on QoS 1 and 2 messages awaiting acknowledgement.
            options.setMaxInflight(65535);
            if (useSsl) {
                options.setSocketFactory(SocketFactories.SecSocketFactory());
            }
            connection.setConnectOptions(options);
            // Setting the callback before connecting routes connectionLost and messageArrived back
            // to this manager from the start.
            connection.getClient().setCallback(this);
            connection.setState(MqttConnection.State.CONNECTING);

            logger.debug("mqtt connecting ... host:" + connection.getHost() + ":" + connection.getPort()
                    + " id:" + connection.getClientId() + " ssl:" + connection.isSecure());

            // connect returns at once; the outcome arrives through MqttActionListener as
            // onConnectSuccess or onConnectFailure.
            connection.getClient().connect(connection.getConnectOptions(), null, new MqttActionListener(this, MqttActionListener.ActionType.CONNECT));

            logger.debug("mqtt connecting exit.");
        } catch (Exception e) {
            logger.error("", e);
            onConnectFailure(e);
        }
    }

    public void setListener(ManagerListener listener) {
        this.listener = listener;
    }

    public void stop() {
        // Setting stopped first means failure callbacks that arrive during or after the close skip
        // scheduleReconnect.
        stopped = true;
        reconnectHandler.removeMessages(1);
        closeConnection();
    }


    protected void subscribe() {
        try {
            // QoS 0 subscription to the inbound topic for this device id; the anonymous listener
            // logs the outcome itself, so onSubscribeSuccess and onSubscribeFailure are not
            // reached from here.
            connection.getClient().subscribe("/device/p/inbound/" + deviceId, 0, null, new IMqttActionListener(){
                @Override
                public void onFailure(IMqttToken token, Throwable throwable) {
                    logger.error("subscribe failure. "  + token.getTopics()[0]);
                }

                @Override
                public void onSuccess(IMqttToken token) {
                    logger.debug("subscribe success. " + token.getTopics()[0]);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
