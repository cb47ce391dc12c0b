/*
 * Stand-in for OkHttp 3 with the statistics observer (a patched OkHttp that no release has):
 * the members the weldedor SDK calls, doing the HTTP with HttpURLConnection.
 */
package okhttp3;

public final class Address {
  private final HttpUrl url;

  Address(HttpUrl url) {
    this.url = url;
  }

  public HttpUrl url() {
    return url;
  }
}
