package mqtt;

import android.content.Context;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class MqttConnection
{
    public enum State {
        CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, ERROR, NONE
    }

    private String host;
    private int port;
    private String clientId;
    private boolean secure;
    private MqttConnectOptions connectOptions;

    /**
     * Stays NONE until a caller uses setState.
     */
    private State state = State.NONE;

    private Context context;
    private MqttAndroidClient client;
    private long lastAttemptTime = -1;


    public MqttConnection(Context context, String host, int port, String clientId, MqttAndroidClient client, boolean secure)
    {
        this.context = context;
        this.host = host;
        this.port = port;
        this.clientId = clientId;
        this.client = client;
        this.secure = secure;
    }

    public static MqttConnection create(Context context, String host, int port, String clientId, boolean secure)
    {
        String uri = secure ? "ssl://" + host + ":" + port : "tcp://" + host + ":" + port;

        // getDir opens, or creates, an app-private directory named mqtt, so the client's
        // persistence files live in private storage.
        String dataDir = context.getDir("mqtt", Context.MODE_PRIVATE).getAbsolutePath();
        MqttDefaultFilePersistence persistence = new MqttDefaultFilePersistence(dataDir);

        MqttAndroidClient client = new MqttAndroidClient(context, uri, clientId, persistence);

        return new MqttConnection(context, host, port, clientId, client, secure);
    }

    public MqttAndroidClient getClient() {
        return client;
    }

    public MqttConnectOptions getConnectOptions()
    {
        return connectOptions;
    }

    public String getHost() {
        return host;
    }

    public String getClientId() {
        return clientId;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setConnectOptions(MqttConnectOptions connectOptions) {
        this.connectOptions = connectOptions;
    }

    public void setState(State state)
    {
        this.state = state;
    }

    @Override
    public String toString()
    {
        // With client id c1, state CONNECTED and address h:1883, this builds c1[CONNECTED] h:1883.
        StringBuffer buffer = new StringBuffer();
        buffer.append(clientId).append("[");
        switch (state) {
            case CONNECTED :        buffer.append("CONNECTED");     break;
            case CONNECTING :       buffer.append("CONNECTING");    break;
            case DISCONNECTED :     buffer.append("DISCONNECTED");    break;
            case DISCONNECTING :    buffer.append("DISCONNECTING");    break;
            case ERROR :            buffer.append("ERROR");    break;
            case NONE :             buffer.append("NONE");    break;
        }
        buffer.append("] ").append(host+":"+port);

        return buffer.toString();
    }
}
