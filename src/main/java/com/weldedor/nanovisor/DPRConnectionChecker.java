/*
 * Sends one probe request through a local HTTP proxy on a background thread and reports the result
 * to an IDPRConnectionCheckerListener. startCheck starts the probe only when the checker is
 * enabled and no probe has been performed yet. The worker reads the whole response and then calls
 * onSuccess or onFailure. reset clears both flags and interrupts the worker, so the next
 * startCheck probes again. The flags are volatile because the worker writes them while other
 * threads read them.
 */
package com.weldedor.nanovisor;

import com.weldedor.common.logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

final class DPRConnectionChecker {

  private static final String TAG = DPRConnectionChecker.class.getSimpleName();

  //DPR Checker thread support
  private static final String DEFAULT_URL = "https://status-collector.example/v1/status";
  private static final boolean COMPRESS = true;

  //DPR Checker thread properties
  private int connectTimeout = 5 * 1000;
  /**
   * Both timeouts are held in milliseconds. The setters take seconds, so the getters return
   * milliseconds, 5000 by default.
   */
  private int readTimeout = 5 * 1000;

  private volatile Thread thread = null;

  private URL url;
  private IDPRConnectionCheckerListener listener;

  /**
   * checkPerformed turns away further probes until reset. checkSuccessful only matters while
   * enabled is true, as isSuccessful shows.
   */
  private volatile boolean checkSuccessful, checkPerformed, enabled;

  public DPRConnectionChecker(IDPRConnectionCheckerListener listener) {
    try {
      url = new URL(DEFAULT_URL);
    } catch (MalformedURLException e) {
      Log.error(TAG, "Default URL is bad");
    }
    checkSuccessful = false;
    checkPerformed = false;
    enabled = false;
    this.listener = listener;
  }

  public void startCheck(final int acceleratedProxyPort) {
    Log.verbose(TAG, "startCheck called");
    // When disabled, no request is sent, but onSuccess still runs on a new thread, marking success
    // and notifying the listener. checkPerformed is not touched, so every call repeats this.
    if (!enabled) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          onSuccess();
        }
      }).start();
      Log.verbose(TAG, "Requested DPR check but checker is disabled");
    } else if (checkPerformed) {
      Log.verbose(TAG, "Requested DPR check but it has already been done before");
    } else {
      // The flag is set before the worker starts, so a second startCheck made while the probe is
      // still running is turned away.
      checkPerformed = true;
      thread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            Log.debug(TAG, "Will send out test request");
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", acceleratedProxyPort));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
            try {
              connection.setReadTimeout(readTimeout);
              connection.setConnectTimeout(connectTimeout);
              connection.setDoInput(true);
              if (COMPRESS) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
              }
              // For 4xx and 5xx statuses, getInputStream throws IOException itself, which goes to
              // the catch below. Other non-200 codes reach the explicit throw.
              InputStream stream = connection.getInputStream();
              if (stream != null) {
                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                  BufferedReader r = new BufferedReader(new InputStreamReader(stream));
                  // The body is read and thrown away, and only reaching its end counts. The check
                  // after each line lets reset stop the worker before it gets to onSuccess.
                  while (true) {
                    String line = r.readLine();
                    if (line == null) {
                      break;
                    }
                    if (Thread.interrupted()) {
                      return;
                    }
                  }
                  if (Thread.interrupted()) {
                    return;
                  }
                  onSuccess();
                } else {
                  throw new IOException("Response is not 200 OK");
                }
              } else {
                throw new IOException("Input stream is null");
              }
            } finally {
              connection.disconnect();
            }
          } catch (IOException e) {
            Log.verbose(TAG, "Failed to perform synthetic DPR check", e);
            // If reset caused the failure by interrupting the worker, onFailure is skipped and the
            // listener hears nothing.
            if (!Thread.interrupted()) {
              onFailure(e);
            }
          }
        }
      });
      thread.start();
    }
  }

  private void cancelCheck() {
    Log.verbose(TAG, "cancelCheck called");
    if (thread != null) {
      thread.interrupt();
    }
  }

  /**
   * Cancels active check (if any) and restores
   * DPR Checker's initial state
   */
  synchronized void reset() {
    Log.verbose(TAG, "reset called");
    checkPerformed = false;
    checkSuccessful = false;
    cancelCheck();
  }

  private void onSuccess() {
    // Only the flag is set under the monitor. reset() is called under the engine's write lock and
    // the listener takes the engine's read lock, so the listener runs outside the monitor.
    synchronized (this) {
      // reset interrupts while it holds this same monitor. A worker that gets here after reset
      // sees its interrupt flag and returns without marking success or notifying the listener.
      if (Thread.currentThread().isInterrupted()) {
        return;
      }
      checkSuccessful = true;
    }
    if (listener != null) {
      Log.verbose(TAG, "onSuccess called. Will notify listener");
      listener.onDPRConnectionCheckSucceeded();
    } else {
      Log.verbose(TAG, "onSuccess called. Listener is not set.");
    }
  }

  private void onFailure(final Throwable throwable) {
    if (listener != null) {
      Log.verbose(TAG, "onFailure called. Will notify listener");
      listener.onDPRConnectionCheckFailed(throwable);
    } else {
      Log.verbose(TAG, "onFailure called. Listener is not set.");
    }
  }

  boolean isSuccessful() {
    // A disabled checker always reports success. While enabled, the result is false until a probe
    // succeeds, and false again after reset.
    return enabled ? checkSuccessful : true;
  }

  void setEnabled(boolean enabled) {
    this.enabled = enabled;
    Log.verbose(TAG, "DPR Checker has been " + ((enabled) ? "enabled" : "disabled"));
  }

  boolean isEnabled() {
    return enabled;
  }

  URL getUrl() {
    return url;
  }

  void setUrl(URL url) {
    this.url = url;
    Log.verbose(TAG, "URL is set to " + url);
  }

  int getConnectTimeout() {
    return connectTimeout;
  }

  void setConnectTimeout(int timeoutSeconds) {
    // Converts seconds to milliseconds, e.g. 10 becomes 10000. Inputs above about 2.1 million
    // seconds overflow int.
    connectTimeout = timeoutSeconds * 1000;
    Log.verbose(TAG, "connectTimeout is set to " + connectTimeout);
  }

  int getReadTimeout() {
    return readTimeout;
  }

  void setReadTimeout(int timeoutSeconds) {
    this.readTimeout = timeoutSeconds * 1000;
    Log.verbose(TAG, "readTimeout is set to " + readTimeout);
  }
}
