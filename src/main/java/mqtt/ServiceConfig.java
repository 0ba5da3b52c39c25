package mqtt;

/**
 * Service settings handed to MqttManager, which keeps them; the broker address itself comes
 * from the login session (MainBean.ServiceInfo.mqttUri).
 */
public class ServiceConfig {
}
