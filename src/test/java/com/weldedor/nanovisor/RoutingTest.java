package com.weldedor.nanovisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebResourceResponse;

import com.weldedor.nanovisor.acceleration.IAccelerationServiceObserver;
import com.weldedor.nanovisor.acceleration.NanovisorProxy;
import com.weldedor.nanovisor.acceleration.NanovisorProxySelector;
import com.weldedor.nanovisor.acceleration.ShadowNanovisorProxy;
import com.weldedor.nanovisor.sin.ConfigurationProvider;
import com.weldedor.nanovisor.sin.Parameter;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;
import com.weldedor.nanovisor.analytics.client.data.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.annotation.Config;

/** Steering the app's HTTP into the local proxy, and marking it, switched on and off by the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNanovisorProxy.class)
public class RoutingTest {
  private final ProxySelector original = ProxySelector.getDefault();

  @Before
  public void setUp() throws Exception {
    WeldedorTests.resetSingletons();
    ShadowNanovisorProxy.reset();
  }

  @After
  public void tearDown() {
    ProxySelector.setDefault(original);
  }

  /** The Via header of a request made with the SDK's OkHttp client, as it leaves the SDK's interceptor. */
  private static String sentVia() throws Exception {
    com.squareup.okhttp.OkHttpClient client = Nanovisor.newOkHttpClient();
    final com.squareup.okhttp.Request[] sent = new com.squareup.okhttp.Request[1];
    client.interceptors().add(chain -> {
      sent[0] = chain.request();
      return new com.squareup.okhttp.Response.Builder().request(chain.request())
          .protocol(com.squareup.okhttp.Protocol.HTTP_1_1).code(204).build();
    });
    client.newCall(new com.squareup.okhttp.Request.Builder().url("http://www.vendor.example/a").build()).execute();
    return sent[0].header("Via");
  }

  private IAccelerationServiceObserver acceptedLicenceState() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    // the state an accepted licence would leave: analytics on, monitoring level 1
    INanovisorEngine engine = WeldedorTests.startWithAcceptedLicence(app);
    ConfigurationProvider.getInstance(app).setConfigurationValue(Parameter.ANALYTICS_ENABLED, true);
    IAccelerationServiceObserver observer =
        (IAccelerationServiceObserver) WeldedorTests.get(NanovisorEngine.class, engine, "observer");
    return observer;
  }

  /** The native core (stand-in) started without a DPR host: it accepts monitored traffic. */
  private static void coreAcceptsMonitoredTraffic() throws Exception {
    Method startDpr = NanovisorProxy.class.getDeclaredMethod("startDpr", String.class, int.class, int.class,
        int.class, byte[].class, byte[].class, Class.forName("com.weldedor.nanovisor.acceleration.DeviceInfo"),
        String.class, int.class);
    startDpr.setAccessible(true);
    startDpr.invoke(null, "", 7077, 0, 0, "token-1".getBytes(), Nanovisor.getSessionId().getBytes(), null, "", 1);
  }

  @Test
  public void interceptorsFollowTheCoreAndTheNetwork() throws Exception {
    IAccelerationServiceObserver observer = acceptedLicenceState();

    observer.onConnectivityChanged(false, false, true);
    assertFalse(Nanovisor.interceptorsAreSet());   // the core is not running yet

    coreAcceptsMonitoredTraffic();
    observer.onConnectivityChanged(false, false, true);
    assertTrue(Nanovisor.interceptorsAreSet());
    assertTrue(ProxySelector.getDefault() instanceof NanovisorProxySelector);
    // the HTTP helper marks the app's requests as monitored, not accelerated
    assertEquals("1.1 kwicr_noaccel", sentVia());

    observer.onConnectivityChanged(true, false, false);
    assertFalse(Nanovisor.interceptorsAreSet());
    assertSame(original, ProxySelector.getDefault());
    assertNull(sentVia());
  }

  @Test
  public void okHttp3ClientReportsEachTransactionThroughTheMonitorProxy() throws Exception {
    // the test plays the core's local monitor proxy
    HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    List<String> seen = new CopyOnWriteArrayList<>();
    proxy.createContext("/", exchange -> {
      seen.add(exchange.getRequestURI().toString());
      byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    proxy.start();
    try {
      IAccelerationServiceObserver observer = acceptedLicenceState();
      Method setPort = NanovisorProxy.class.getDeclaredMethod("setMonitorProxyPort", int.class);
      setPort.setAccessible(true);
      setPort.invoke(null, proxy.getAddress().getPort());
      coreAcceptsMonitoredTraffic();
      observer.onConnectivityChanged(false, false, true);
      Store.getInstance(RuntimeEnvironment.getApplication()).getEventLogDao().clearTable();

      okhttp3.Response response = Nanovisor.newOkHttp3Client()
          .newCall(new okhttp3.Request.Builder().url("http://www.vendor.example/a").build()).execute();
      assertEquals("hello", response.body().string());
      assertEquals("http://www.vendor.example/a", seen.get(0));
      // a page that the SDK's web view client loads comes through with its content
      WebResourceResponse page = new NanovisorWebViewClient().shouldInterceptRequest(null, "http://www.vendor.example/b");
      assertEquals("hello", new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));

      WeldedorTests.await(() -> Store.getInstance(RuntimeEnvironment.getApplication()).getEventLogDao()
          .getPendingEvents(new Date()).stream().anyMatch(e -> e.getType().equals("http.transaction")));
    } finally {
      proxy.stop(0);
    }
  }
}
