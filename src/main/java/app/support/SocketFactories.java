package app.support;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factories for connections the app opens itself (MQTT over ssl://).
 */
public abstract class SocketFactories {
	/**
	 * TLS sockets checked against the platform's trusted root certificate authorities.
	 */
	public static SocketFactory SecSocketFactory() throws Exception {
		final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore)null);
		final SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, factory.getTrustManagers(), new SecureRandom());
		return sslContext.getSocketFactory();
	}
}
