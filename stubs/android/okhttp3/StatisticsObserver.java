/*
 * Stand-in for OkHttp 3 with the statistics observer (a patched OkHttp that no release has):
 * the members the weldedor SDK calls, doing the HTTP with HttpURLConnection.
 */
package okhttp3;

/** Told the statistics of each finished (or aborted) stream of a request it was set on. */
public interface StatisticsObserver {
  void streamCompletion(StatisticsData data);
}
