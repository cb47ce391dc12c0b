/*
 * Stand-in for OkHttp 3 with the statistics observer (a patched OkHttp that no release has):
 * the members the weldedor SDK calls, doing the HTTP with HttpURLConnection.
 */
package okhttp3;

import java.util.List;
import java.util.Map;

public final class Response {
  private final Request request;
  private final int code;
  private final Protocol protocol;
  private final Map<String, List<String>> headers;
  private final ResponseBody body;

  Response(Request request, int code, Protocol protocol, Map<String, List<String>> headers, ResponseBody body) {
    this.request = request;
    this.code = code;
    this.protocol = protocol;
    this.headers = headers;
    this.body = body;
  }

  public Request request() {
    return request;
  }

  public int code() {
    return code;
  }

  public Protocol protocol() {
    return protocol;
  }

  public String header(String name) {
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
        return entry.getValue().get(0);
      }
    }
    return null;
  }

  public ResponseBody body() {
    return body;
  }
}
