package model;

/**
 * A JSON message received over MQTT, {"cmd":N,...}; fields other than cmd are ignored.
 */
public class JsonMessage {
    private int cmd;

    public int getCmd() {
        return cmd;
    }
}
