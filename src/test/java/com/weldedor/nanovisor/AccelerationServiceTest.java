package com.weldedor.nanovisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.weldedor.nanovisor.acceleration.AccelerationService;
import com.weldedor.nanovisor.acceleration.AccelerationState;
import com.weldedor.nanovisor.acceleration.IAccelerationService;
import com.weldedor.nanovisor.acceleration.NanovisorProxy;
import com.weldedor.nanovisor.acceleration.ShadowNanovisorProxy;
import com.weldedor.nanovisor.analytics.client.data.EventLog;
import com.weldedor.nanovisor.analytics.client.data.Store;
import com.weldedor.nanovisor.sin.ConfigurationProvider;
import com.weldedor.nanovisor.sin.Parameter;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The acceleration service on the native core stand-in, from the state an accepted licence leaves
 * (set by the test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNanovisorProxy.class)
public class AccelerationServiceTest {
  private Application app;
  private ConfigurationProvider config;
  private ServiceController<AccelerationService> service;

  @Before
  public void setUp() throws Exception {
    WeldedorTests.resetSingletons();
    ShadowNanovisorProxy.reset();
    app = RuntimeEnvironment.getApplication();
    config = ConfigurationProvider.getInstance(app);
    config.setConfigurationValue(Parameter.AUTHENTICATION_TOKEN, "token-1");
    config.setConfigurationValue(Parameter.ANALYTICS_ENABLED, true);
    config.setConfigurationValue(Parameter.KWICR_ENABLED, true);
    config.setConfigurationValue(Parameter.KWICR_SERVICE_HOST, "127.0.0.1");
  }

  @After
  public void tearDown() throws Exception {
    service.unbind().destroy();
    WeldedorTests.await(() -> NanovisorProxy.getState() == AccelerationState.STOPPED); // stops on its own thread
  }

  private IAccelerationService bind() throws Exception {
    service = Robolectric.buildService(AccelerationService.class).create();
    IAccelerationService binder = IAccelerationService.Stub.asInterface(service.get().onBind(null));
    WeldedorTests.await(() -> ShadowNanovisorProxy.dprHost != null);
    return binder;
  }

  @Test
  public void switchOnStartsTheCoreAcceleratedAndHandsOutTheAcceleratedPort() throws Exception {
    config.setConfigurationValue(Parameter.ACCELERATION_SWITCH, true);
    IAccelerationService binder = bind();

    assertEquals("127.0.0.1", ShadowNanovisorProxy.dprHost);
    assertEquals(AccelerationState.CONNECTED, binder.getClientState());
    int port = ShadowNanovisorProxy.acceleratedPort;
    assertTrue(port >= 10000 && port < 30000);
    assertEquals(port, binder.getClientProxyPort());
    assertEquals(port, (int) config.getConfigurationValue(Parameter.KWICR_CURRENT_ACCELERATED_PORT));
    WeldedorTests.await(() -> Store.getInstance(app).getEventLogDao().getPendingEvents(new Date()).stream()
        .map(EventLog::getType).anyMatch("dpr.start"::equals));
  }

  @Test
  public void switchOffRunsTheCoreForMonitoringOnly() throws Exception {
    config.setConfigurationValue(Parameter.ACCELERATION_SWITCH, false);
    IAccelerationService binder = bind();

    assertEquals("", ShadowNanovisorProxy.dprHost);
    assertEquals(AccelerationState.ACCEPTING_NONDPR, binder.getClientState());
    assertEquals(ShadowNanovisorProxy.monitorPort, binder.getClientProxyPort());
  }
}
