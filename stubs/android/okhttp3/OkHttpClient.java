/*
 * Stand-in for OkHttp 3 with the statistics observer (a patched OkHttp that no release has):
 * the members the weldedor SDK calls, doing the HTTP with HttpURLConnection.
 */
package okhttp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the application interceptors, then the exchange on HttpURLConnection. A request with an
 * observer gets its stream's statistics once the body is read or the exchange fails.
 */
public class OkHttpClient {
  private static final AtomicInteger nextConnectionId = new AtomicInteger(1);

  final List<Interceptor> interceptors;

  public OkHttpClient() {
    this(new Builder());
  }

  OkHttpClient(Builder builder) {
    interceptors = Collections.unmodifiableList(new ArrayList<Interceptor>(builder.interceptors));
  }

  public List<Interceptor> interceptors() {
    return interceptors;
  }

  public Call newCall(final Request request) {
    return new Call() {
      @Override public Response execute() throws IOException {
        return new RealChain(0, request).proceed(request);
      }
    };
  }

  private final class RealChain implements Interceptor.Chain {
    private final int index;
    private final Request request;

    RealChain(int index, Request request) {
      this.index = index;
      this.request = request;
    }

    @Override public Request request() {
      return request;
    }

    @Override public Response proceed(Request request) throws IOException {
      if (index < interceptors.size()) {
        return interceptors.get(index).intercept(new RealChain(index + 1, request));
      }
      return exchange(request);
    }
  }

  private static long headerBytes(Map<String, List<String>> headers) {
    long count = 0;
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      for (String value : entry.getValue()) {
        count += (entry.getKey() == null ? 0 : entry.getKey().length() + 2) + value.length() + 2;
      }
    }
    return count;
  }

  static Response exchange(Request request) throws IOException {
    StatisticsData stats = new StatisticsData();
    stats.url = request.url;
    stats.request = request;
    stats.connectionID = nextConnectionId.getAndIncrement();
    stats.isNewConnection = true;
    HttpURLConnection connection = null;
    try {
      URI uri = request.url.uri();
      List<Proxy> proxies = ProxySelector.getDefault() == null ? null : ProxySelector.getDefault().select(uri);
      Proxy proxy = proxies == null || proxies.isEmpty() ? Proxy.NO_PROXY : proxies.get(0);
      InetSocketAddress target;
      if (proxy.type() == Proxy.Type.DIRECT) {
        stats.initiateDNSQueryAtMillis = System.currentTimeMillis();
        target = new InetSocketAddress(InetAddress.getByName(request.url.host()), request.url.port());
        stats.finishDNSQueryAtMillis = System.currentTimeMillis();
        proxy = null;
      } else {
        target = (InetSocketAddress) proxy.address();   // the proxy resolves the host
      }
      stats.route = new Route(new Address(request.url), proxy, target);

      stats.initiateConnectAtMillis = System.currentTimeMillis();
      connection = (HttpURLConnection) request.url.url().openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod(request.method);
      for (String[] header : request.headers) {
        connection.addRequestProperty(header[0], header[1]);
        stats.byteCountHeadersSent += header[0].length() + header[1].length() + 4;
      }
      stats.initiateSendAtMillis = System.currentTimeMillis();
      if (request.body != null) {
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(request.body);
        out.close();
        stats.byteCountBodySent = request.body.length;
      } else {
        connection.connect();
      }
      stats.finishConnectAtMillis = stats.initiateSendAtMillis;
      stats.finishSendAtMillis = System.currentTimeMillis();

      int code = connection.getResponseCode();
      stats.receivedHeadersAtMillis = System.currentTimeMillis();
      Map<String, List<String>> headers = connection.getHeaderFields();
      stats.byteCountHeadersReceived = headerBytes(headers);
      String status = connection.getHeaderField(0);
      Protocol protocol = status != null && status.startsWith("HTTP/1.0") ? Protocol.HTTP_1_0 : Protocol.HTTP_1_1;

      InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (in != null) {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
          body.write(buffer, 0, n);
        }
        in.close();
      }
      stats.byteCountBodyReceived = body.size();
      stats.receivedBodyAtMillis = System.currentTimeMillis();
      Response response = new Response(request, code, protocol, headers, new ResponseBody(body.toByteArray()));
      stats.response = response;
      return response;
    } catch (IOException e) {
      stats.abortAtMillis = System.currentTimeMillis();
      throw e;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
      if (request.observer != null) {
        request.observer.streamCompletion(stats);
      }
    }
  }

  public static class Builder {
    final List<Interceptor> interceptors = new ArrayList<Interceptor>();

    public Builder addInterceptor(Interceptor interceptor) {
      interceptors.add(interceptor);
      return this;
    }

    public OkHttpClient build() {
      return new OkHttpClient(this);
    }
  }
}
