/*
 * Receives the result of a connection check, called from its background thread.
 */
package com.weldedor.nanovisor;

interface IDPRConnectionCheckerListener {
  void onDPRConnectionCheckSucceeded();
  void onDPRConnectionCheckFailed(final Throwable throwable);
}
