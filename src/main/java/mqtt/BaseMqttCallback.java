/*
 * Base for Paho MQTT callbacks that screens each arriving payload. A payload framed by braces is
 * parsed into a JsonMessage with Gson and handed to the subclass's onMessage together with the raw
 * text. Any other payload is only logged, with its byte length. The host, port and useSsl fields
 * are left for subclasses to fill in.
 */
package mqtt;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import model.JsonMessage;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public abstract class BaseMqttCallback implements MqttCallback {
    private static final Logger logger = Logger.getLogger(BaseMqttCallback.class);
    protected Gson gson = new Gson();
    protected String host;
    protected int port;
    protected boolean useSsl;
    protected Context context;

    public BaseMqttCallback(Context context) {
        this.context = context;
    }

    @Override
    public final void messageArrived(String topic, MqttMessage message) {
        String bodyStr = message.toString();

        // Fewer than two characters cannot hold both an opening and a closing brace, and this
        // check also keeps the substring calls below in range.
        if (bodyStr.length() < 2) {
            logger.error("mqtt message payload syntax invalid.");
            return;
        }

        // Only the first and last characters are tested, so a payload such as {x} passes here and
        // is then left to Gson to reject.
        if (bodyStr.substring(0,1).equals("{")
                && bodyStr.substring(bodyStr.length() - 1).equals("}")
        ) {
            logger.debug("mqtt arrived message [json] = [topic:" + topic + " retained:" + message.isRetained() + "] " + bodyStr);

            JsonMessage jsonMsg;
            try {
                jsonMsg = gson.fromJson(bodyStr, JsonMessage.class);
            } catch (JsonParseException e) {
                logger.error("mqtt message payload syntax invalid.", e);
                return;
            }
            java.util.Objects.requireNonNull(jsonMsg);
            // The subclass gets both the parsed object and the unparsed text.
            onMessage(topic, jsonMsg, bodyStr);
        } else {
            logger.debug("mqtt arrived message [bytes] = [topic:" + topic
                    + " retained:" + message.isRetained()
                    + "] length:" + message.getPayload().length
            );
        }
    }

    /**
     * Called only for payloads that passed the brace check and parsed without a
     * JsonParseException, with a non-null message.
     */
    protected abstract void onMessage(String topic, JsonMessage message, String payload);

}
