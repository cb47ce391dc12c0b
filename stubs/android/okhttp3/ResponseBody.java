/*
 * Stand-in for OkHttp 3 with the statistics observer (a patched OkHttp that no release has):
 * the members the weldedor SDK calls, doing the HTTP with HttpURLConnection.
 */
package okhttp3;

import java.nio.charset.Charset;

public final class ResponseBody {
  private final byte[] bytes;

  ResponseBody(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] bytes() {
    return bytes;
  }

  public String string() {
    return new String(bytes, Charset.forName("UTF-8"));
  }
}
