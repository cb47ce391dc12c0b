/*
 * Stands in for the engine when nothing can be accelerated. Almost every method is a no-op or
 * returns false, zero, null or its input unchanged. The one piece of state is a fixed status
 * object and an optional listener. startNanovisor keeps the options' listener and sends that
 * status to it once on a separate thread. Version getters still return the real BuildInfo values,
 * and selectFn steers every URI to a direct connection.
 */
package com.weldedor.nanovisor;

import android.app.Application;
import android.net.Uri;

import com.weldedor.nanovisor.acceleration.NanovisorProxySelector;
import com.weldedor.nanovisor.analytics.EventType;
import com.weldedor.nanovisor.analytics.event.Event;
import com.weldedor.nanovisor.analytics.event.EventException;
import com.weldedor.nanovisor.analytics.metrics.Metric;
import com.weldedor.nanovisor.sin.IConfigurationProvider;

import java.io.Serializable;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dummy implementation of the Nanovisor engine that
 * accelerates nothing and reports the SDK as not available
 */
class DummyEngine implements INanovisorEngine {

  private NanovisorStatusListener statusListener;
  /**
   * Fixed when the object is built: ready is true, accelerating is false, the reason code is 0,
   * and the message says the SDK is unavailable. getStatus and the start callback both use this
   * object.
   */
  private volatile NanovisorStatus externalStatus = new NanovisorStatus(true, false, 0, "Nanovisor SDK is not available");

  @Override
  public void startNanovisor(Nanovisor.Options opt, String sdkId) {
    // A null listener in the options keeps any listener set earlier through setStatusListener.
    if (opt.statusListener != null) {
      statusListener = opt.statusListener;
    }
    // The callback runs on a new thread, so startNanovisor returns before the listener is called.
    // If no listener is set by the time the thread runs, nothing is sent.
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (statusListener != null) {
          statusListener.onAccelerationStateChanged(externalStatus.isReady(), externalStatus.isAccelerating(), externalStatus.getReasonCode(), externalStatus.getReasonMessage());
        }
      }
    }).start();
  }

  @Override
  public void setStatusListener(NanovisorStatusListener listener) {
    statusListener = listener;
  }

  @Override
  public void setAuxiliaryInterceptor() {

  }

  @Override
  public int getClientProxyPort() {
    return 0;
  }

  @Override
  public void logIntegrationStatus() {
  }

  @Override
  public boolean interceptorsAreSet() {
    return false;
  }

  @Override
  public boolean isAcceleratable(URI uri) {
    return false;
  }

  @Override
  public String getName() {
    // Name, version, build number, release level and date all come from BuildInfo, not from fixed
    // dummy values.
    return BuildInfo.NAME;
  }

  @Override
  public String getVersion() {
    return BuildInfo.VERSION;
  }

  @Override
  public int getBuildNumber() {
    return BuildInfo.BUILD_NUMBER;
  }

  @Override
  public String getReleaseLevel() {
    return BuildInfo.RELEASE_LEVEL;
  }

  @Override
  public Date getBuildDate() {
    return BuildInfo.BUILD_DATE;
  }

  @Override
  public <T extends Application> T getApplication() {
    // Returns null, as do the proxy-configuration, configuration-provider and session-id getters,
    // rather than empty values.
    return null;
  }

  @Override
  public boolean isAnalyticsEnabled() {
    return false;
  }

  @Override
  public boolean isAccelerationServiceEnabled() {
    return false;
  }

  @Override
  public boolean isAccelerationServiceRunning() {
    return false;
  }

  @Override
  public List<Proxy> getAcceleratedProxyConfiguration() {
    return null;
  }

  @Override
  public List<Proxy> getMonitorProxyConfiguration() {
    return null;
  }

  @Override
  public void stopNanovisor() {
  }

  @Override
  public void setSimulationMode(boolean enabled) {
  }

  @Override
  public boolean isSimulationMode() {
    return false;
  }

  /**
   * Every reporting overload drops its arguments. The Event overload returns false and never
   * throws EventException.
   */
  @Override
  public void reportEvent(Date timestamp, EventType eventType, Serializable value, List<Metric> metrics) {
  }

  @Override
  public void reportEvent(EventType eventType, Serializable value, List<Metric> metrics) {
  }

  @Override
  public void reportCustomEvent(String eventKey, Serializable value, List<Metric> metrics) {
  }

  @Override
  public boolean reportEvent(Event event) throws EventException {
    return false;
  }

  @Override
  public void reportEvent(Date timestamp, EventType eventType, Serializable value, Metric[] metrics) {
  }

  @Override
  public void reportEvent(EventType eventType, Serializable value, Metric[] metrics) {
  }

  @Override
  public void reportCustomEvent(String eventKey, Serializable value, Metric[] metrics) {
  }

  @Override
  public void reportEvent(Date timestamp, EventType eventType, Serializable value, Metric metric) {
  }

  @Override
  public void reportEvent(EventType eventType, Serializable value, Metric metric) {
  }

  @Override
  public void reportCustomEvent(String eventKey, Serializable value, Metric metric) {
  }

  @Override
  public void reportEvent(Date timestamp, EventType eventType, Serializable value) {
  }

  @Override
  public void reportEvent(EventType eventType, Serializable value) {
  }

  @Override
  public void reportCustomEvent(String eventKey, Serializable value) {
  }

  @Override
  public IConfigurationProvider getConfigurationProvider() {
    return null;
  }

  @Override
  public boolean isCurrentNetworkAccelerable() {
    return false;
  }

  @Override
  public boolean isAccelarationSwitchOn() {
    return false;
  }

  @Override
  public NanovisorStatus getStatus() {
    return externalStatus;
  }

  @Override
  public Uri getNanovisorUri(Uri url) {
    // Both URL forms come back unchanged, without being rewritten.
    return url;
  }

  @Override
  public URL getNanovisorUrl(URL url) {
    return url;
  }

  @Override
  public int getAccelerationServiceEnabledErrCode() {
    return 0;
  }

  @Override
  public int getAnalyticsEnabledErrCode() {
    return 0;
  }

  @Override
  public boolean sdk_http_monitoring() {
    return false;
  }

  @Override
  public boolean addXForwardedForHeader() {
    return false;
  }

  @Override
  public boolean addViaHeader() {
    return false;
  }

  @Override
  public String getSessionId() {
    return null;
  }

  /**
   * Each call builds a new list that holds only Proxy.NO_PROXY, whatever the URI, flag or
   * return-value holder passed in, so every request is sent without a proxy.
   */
  @Override
  public List<Proxy> selectFn(URI uri, boolean debugOn, NanovisorProxySelector.SelectRVs selectRVs) {
    ArrayList<Proxy> list = new ArrayList<Proxy>();
    list.add(Proxy.NO_PROXY);
    return list;
  }
}
