/*
 * Stand-in for OkHttp 3 with the statistics observer (a patched OkHttp that no release has):
 * the members the weldedor SDK calls, doing the HTTP with HttpURLConnection.
 */
package okhttp3;

import java.net.InetSocketAddress;
import java.net.Proxy;

/** Where a stream went: the target address, and the proxy when there was one (else null). */
public final class Route {
  private final Address address;
  private final Proxy proxy;
  private final InetSocketAddress socketAddress;

  Route(Address address, Proxy proxy, InetSocketAddress socketAddress) {
    this.address = address;
    this.proxy = proxy;
    this.socketAddress = socketAddress;
  }

  public Address address() {
    return address;
  }

  public Proxy proxy() {
    return proxy;
  }

  public InetSocketAddress socketAddress() {
    return socketAddress;
  }
}
