/*
 * Stand-in for OkHttp 3 with the statistics observer (a patched OkHttp that no release has):
 * the members the weldedor SDK calls, doing the HTTP with HttpURLConnection.
 */
package okhttp3;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class HttpUrl {
  private final URL url;

  private HttpUrl(URL url) {
    this.url = url;
  }

  public static HttpUrl get(URL url) {
    return new HttpUrl(url);
  }

  public static HttpUrl parse(String url) {
    try {
      URL parsed = new URL(url);
      return parsed.getProtocol().startsWith("http") ? new HttpUrl(parsed) : null;
    } catch (java.net.MalformedURLException e) {
      return null;
    }
  }

  public String scheme() {
    return url.getProtocol();
  }

  public String host() {
    return url.getHost();
  }

  public int port() {
    return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
  }

  public URL url() {
    return url;
  }

  public URI uri() {
    try {
      return url.toURI();
    } catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override public String toString() {
    return url.toString();
  }
}
