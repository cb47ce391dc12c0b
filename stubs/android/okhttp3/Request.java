/*
 * Stand-in for OkHttp 3 with the statistics observer (a patched OkHttp that no release has):
 * the members the weldedor SDK calls, doing the HTTP with HttpURLConnection.
 */
package okhttp3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Request {
  final HttpUrl url;
  final String method;
  final List<String[]> headers;
  final byte[] body;
  final StatisticsObserver observer;

  Request(Builder builder) {
    url = builder.url;
    method = builder.method;
    headers = Collections.unmodifiableList(new ArrayList<String[]>(builder.headers));
    body = builder.body;
    observer = builder.observer;
  }

  public HttpUrl url() {
    return url;
  }

  public String method() {
    return method;
  }

  public String header(String name) {
    List<String> values = headers(name);
    return values.isEmpty() ? null : values.get(values.size() - 1);
  }

  public List<String> headers(String name) {
    List<String> values = new ArrayList<String>();
    for (String[] header : headers) {
      if (header[0].equalsIgnoreCase(name)) {
        values.add(header[1]);
      }
    }
    return values;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static class Builder {
    HttpUrl url;
    String method = "GET";
    List<String[]> headers = new ArrayList<String[]>();
    byte[] body;
    StatisticsObserver observer;

    public Builder() {
    }

    Builder(Request request) {
      url = request.url;
      method = request.method;
      headers.addAll(request.headers);
      body = request.body;
      observer = request.observer;
    }

    public Builder url(String url) {
      HttpUrl parsed = HttpUrl.parse(url);
      if (parsed == null) {
        throw new IllegalArgumentException("unexpected url: " + url);
      }
      this.url = parsed;
      return this;
    }

    public Builder addHeader(String name, String value) {
      headers.add(new String[] {name, value});
      return this;
    }

    public Builder method(String method, byte[] body) {
      this.method = method;
      this.body = body;
      return this;
    }

    /** Sets the observer told the statistics of this request's stream. */
    public Builder observer(StatisticsObserver observer) {
      this.observer = observer;
      return this;
    }

    public Request build() {
      if (url == null) {
        throw new IllegalStateException("url == null");
      }
      return new Request(this);
    }
  }
}
