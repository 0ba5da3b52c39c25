/*
 * Routes Paho's asynchronous success and failure notices for one kind of action to the matching
 * methods of a Callbacks object. Each listener is built with a fixed ActionType, so a separate
 * instance is passed for each connect, disconnect, subscribe or publish call. onSuccess and
 * onFailure then pick the Callbacks method by that type.
 */
package mqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * MQTT Connection asynchronous callback listener
 */
public class MqttActionListener implements IMqttActionListener
{
    private Callbacks callbacks;
    private ActionType actionType;

    public MqttActionListener(Callbacks callbacks, ActionType actionType) {
        this.callbacks = callbacks;
        this.actionType = actionType;
    }

    @Override
    public void onFailure(IMqttToken token, Throwable exception)
    {
        // The token is ignored; the action type alone picks the method, and a null type would
        // throw a NullPointerException from the switch.
        switch (this.actionType) {
            case SUBSCRIBE :    callbacks.onSubscribeFailure(exception);  break;
            case PUBLISH :      callbacks.onPublishFailure(exception);  break;
            case CONNECT :      callbacks.onConnectFailure(exception);  break;
            case DISCONNECT :   callbacks.onDisconnectFailure(exception); break;
        }
    }

    @Override
    public void onSuccess(IMqttToken token)
    {
        switch (this.actionType) {
            case SUBSCRIBE :    callbacks.onSubscribeSuccess();    break;
            case PUBLISH :      callbacks.onPublishSuccess();   break;
            case CONNECT :      callbacks.onConnectSuccess();      break;
            case DISCONNECT :   callbacks.onDisconnectSuccess(); break;
        }
    }

    public enum ActionType {
        CONNECT, DISCONNECT, SUBSCRIBE, PUBLISH
    }

    /**
     * MqttManager implements this and passes itself as the target.
     */
    public interface Callbacks {
        void onConnectSuccess();
        void onConnectFailure(Throwable throwable);

        void onSubscribeSuccess();
        void onSubscribeFailure(Throwable throwable);

        void onDisconnectSuccess();
        void onDisconnectFailure(Throwable throwable);

        void onPublishSuccess();
        void onPublishFailure(Throwable throwable);
    }
}
