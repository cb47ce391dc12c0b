/*
 * Stand-in for the native acceleration core (libnanovisor, not in the tree): a Robolectric shadow
 * of NanovisorProxy's native methods. It keeps the settings it is given, and on startDpr reports
 * the core's state change back through NanovisorProxy.onNanovisorProxyStateChanged: CONNECTED
 * with a DPR host, ACCEPTING_NONDPR (monitor only) without. It runs no proxy and no tunnel.
 * Used with @Config(shadows = ShadowNanovisorProxy.class).
 */
package com.weldedor.nanovisor.acceleration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(NanovisorProxy.class)
public class ShadowNanovisorProxy {
  public static volatile String dprHost;
  public static volatile int acceleratedPort;
  public static volatile int monitorPort;
  public static volatile String sinProfile;
  public static volatile String publicIp;
  private static volatile boolean running;

  @Resetter
  public static void reset() {
    dprHost = sinProfile = publicIp = null;
    acceleratedPort = monitorPort = 0;
    running = false;
  }

  @Implementation
  protected static void startDpr(String host, int dprPort, int acceleratedProxyPort, int monitorProxyPort,
      byte[] authToken, byte[] clientSessionId, DeviceInfo deviceInfo, String deviceIpAddress, int level) {
    acceleratedPort = acceleratedProxyPort;
    monitorPort = monitorProxyPort;
    running = true;
    AccelerationState state = host.isEmpty() ? AccelerationState.ACCEPTING_NONDPR : AccelerationState.CONNECTED;
    NanovisorProxy.onNanovisorProxyStateChanged(new String(clientSessionId), AccelerationState.STOPPED.code,
        state.code, host);
    dprHost = host; // last, so that a caller who sees the host also sees the state
  }

  @Implementation
  protected static void stopDpr() {
    if (running) {
      running = false;
      NanovisorProxy.onNanovisorProxyStateChanged(null, AccelerationState.CONNECTED.code,
          AccelerationState.STOPPED.code, null);
    }
  }

  @Implementation
  protected static int dprStatus() {
    return running ? 1 : 0;
  }

  @Implementation
  protected static AccelerationStatistics getClientStatistics() {
    return AccelerationStatistics.EMPTY;
  }

  @Implementation
  protected static int reconnect(String host, String ip) {
    return 0;
  }

  @Implementation
  protected static int getProxyMajorVersion() {
    return 3;
  }

  @Implementation
  protected static int getProxyMinorVersion() {
    return 2;
  }

  @Implementation
  protected static int hasNetworkActivity() {
    return 0;
  }

  @Implementation
  protected static int setClientSinProfile(String profile) {
    sinProfile = profile;
    return 0;
  }

  @Implementation
  protected static int publicIpAddressChanged(String ip) {
    publicIp = ip;
    return 0;
  }
}
