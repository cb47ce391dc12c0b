/*
 * Stand-in for OkHttp 3 with the statistics observer (a patched OkHttp that no release has):
 * the members the weldedor SDK calls, doing the HTTP with HttpURLConnection.
 */
package okhttp3;

/** Byte counts and phase times (epoch ms, 0 when not reached) of one stream. */
public class StatisticsData {
  public int connectionID;
  public boolean isNewConnection;
  public long byteCountHeadersSent;
  public long byteCountBodySent;
  public long byteCountHeadersReceived;
  public long byteCountBodyReceived;
  public long initiateDNSQueryAtMillis;
  public long finishDNSQueryAtMillis;
  public long initiateConnectAtMillis;
  public long finishConnectAtMillis;
  public long initiateSendAtMillis;
  public long finishSendAtMillis;
  public long receivedHeadersAtMillis;
  public long receivedBodyAtMillis;
  public long abortAtMillis;
  public Route route;
  public HttpUrl url;
  public Request request;
  public Response response;
}
