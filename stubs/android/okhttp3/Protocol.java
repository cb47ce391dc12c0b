/*
 * Stand-in for OkHttp 3 with the statistics observer (a patched OkHttp that no release has):
 * the members the weldedor SDK calls, doing the HTTP with HttpURLConnection.
 */
package okhttp3;

public enum Protocol { HTTP_1_0, HTTP_1_1, SPDY_3, HTTP_2 }
