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
import java.util.Date;
import java.util.List;

/**
 * Contract for the Nanovisor engine. DummyEngine implements it with neutral answers: no proxy, no
 * acceleration, no analytics, and addresses passed through unchanged.
 */
public interface INanovisorEngine {

  static final String ACCELERATE_ALL = "all";

  /**
   * Indicates that acceleration on mobile access types
   * (e.g. GSM, CDMA etc) will be enabled
   */
  static final String ACCELERATE_MOBILE = "cell";

  /**
   * Indicates that acceleration on WiFi Access type
   * should be enabled
   */
  static final String ACCELERATE_WIFI = "wifi";

  /**
   * Indicate that acceleration on other access types
   * (e.g. Ethernet, Bluetooth etc) should be enabled
   */
  static final String ACCELERATE_OTHER = "other";

  void startNanovisor(Nanovisor.Options opt, String sdkId);
  void setStatusListener(NanovisorStatusListener listener);
  void setAuxiliaryInterceptor();
  /**
   * DummyEngine returns 0 here.
   */
  int getClientProxyPort();

  /**
   * Indicates that at least one of Interceptor modules
   * is capable of intercepting requests
   * @return true If at least one request interceptor has been successfully loaded
   */
  boolean interceptorsAreSet();
  boolean isAcceleratable(URI uri);
  String getName();
  String getVersion();
  int getBuildNumber();
  String getReleaseLevel();
  Date getBuildDate();
  <T extends Application> T getApplication();
  boolean isAnalyticsEnabled();
  boolean isAccelerationServiceEnabled();
  boolean isAccelerationServiceRunning();
  /**
   * Implementations may return null, as DummyEngine does for both proxy configurations.
   */
  List<Proxy> getAcceleratedProxyConfiguration();
  List<Proxy> getMonitorProxyConfiguration();
  void stopNanovisor();
  void setSimulationMode(boolean enabled);
  boolean isSimulationMode();

  /**
   * Event reporting comes in four groups: a list of metrics, an array, a single metric, or none.
   * Each group has forms with and without a timestamp, plus a custom-key form.
   */
  void reportEvent(Date timestamp, EventType eventType, Serializable value, List<Metric> metrics);
  void reportEvent(EventType eventType, Serializable value, List<Metric> metrics);
  void reportCustomEvent(String eventKey, Serializable value, List<Metric> metrics);

  /**
   * This is the only reporting call that returns a result and may throw EventException.
   */
  boolean reportEvent(Event event) throws EventException;
  void reportEvent(Date timestamp, EventType eventType, Serializable value, Metric[] metrics);
  void reportEvent(EventType eventType, Serializable value, Metric[] metricArr);
  void reportCustomEvent(String eventKey, Serializable value, Metric[] metricArr);

  void reportEvent(Date timestamp, EventType eventType, Serializable value, Metric metric);
  void reportEvent(EventType eventType, Serializable value, Metric metric);
  void reportCustomEvent(String eventKey, Serializable value, Metric metric);

  void reportEvent(Date timestamp, EventType eventType, Serializable value);
  void reportEvent(EventType eventType, Serializable value);
  void reportCustomEvent(String eventKey, Serializable value);

  IConfigurationProvider getConfigurationProvider();
  boolean isCurrentNetworkAccelerable();
  boolean isAccelarationSwitchOn();
  NanovisorStatus getStatus();
  /**
   * Implementations may return the argument unchanged, as DummyEngine does.
   */
  Uri getNanovisorUri(Uri uri);
  URL getNanovisorUrl(URL url);
  int getAccelerationServiceEnabledErrCode();
  int getAnalyticsEnabledErrCode();

  /**
   * @see Nanovisor
   */
  boolean sdk_http_monitoring();

  /**
   * @see Nanovisor
   */
  boolean addXForwardedForHeader();

  /**
   * @see Nanovisor
   */
  boolean addViaHeader();

  String getSessionId();

  /**
   * Returns the proxies to use for the URI. DummyEngine returns a single NO_PROXY entry.
   */
  List<Proxy> selectFn(URI uri, boolean debugOn, NanovisorProxySelector.SelectRVs rvs);

  void logIntegrationStatus();
}
