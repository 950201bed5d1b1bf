package unnamed;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The SSL socket factories of the program: client sockets for https fetches and the server socket
 * of the local SSL server. Keys and trusted certificates come from the JVM's default key and trust
 * stores (javax.net.ssl.keyStore, javax.net.ssl.trustStore and their password and type properties).
 */
public class SslFactories {
  public static SSLSocketFactory socketFactory;
  public static SSLServerSocketFactory serverSocketFactory;

  public SslFactories() {
    socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    serverSocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
  }
}
