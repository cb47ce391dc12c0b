package com.weldedor.nanovisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.HandlerThread;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weldedor.nanovisor.analytics.EventType;
import com.weldedor.nanovisor.analytics.IDataPlatformClient;
import com.weldedor.nanovisor.analytics.IEventLogDao;
import com.weldedor.nanovisor.analytics.ITransmissionService;
import com.weldedor.nanovisor.analytics.client.DataPlatformClient;
import com.weldedor.nanovisor.analytics.client.TransmissionService;
import com.weldedor.nanovisor.analytics.client.data.EventLog;
import com.weldedor.nanovisor.analytics.client.data.Store;
import com.weldedor.nanovisor.analytics.event.EventException;
import com.weldedor.nanovisor.analytics.event.ObjectLoadEvent;
import com.weldedor.nanovisor.sin.ConfigurationProvider;
import com.weldedor.nanovisor.sin.Parameter;
import com.weldedor.stubs.CollectorServer;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/**
 * App analytics and the upload service, from the state an accepted licence leaves: analytics on,
 * a token, the collector host (set by the test; the SIN stand-in refuses every licence).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {
  private Application app;
  private CollectorServer collector;
  private ConfigurationProvider config;
  private ServiceController<TransmissionService> service;

  @Before
  public void setUp() throws Exception {
    WeldedorTests.resetSingletons();
    app = RuntimeEnvironment.getApplication();
    collector = new CollectorServer();
    config = ConfigurationProvider.getInstance(app);
  }

  @After
  public void tearDown() {
    if (service != null) {
      service.unbind().destroy();
    }
    collector.close();
  }

  private void acceptedLicenceState(int flushSeconds) {
    config.setConfigurationValue(Parameter.ANALYTICS_ENABLED, true);
    config.setConfigurationValue(Parameter.AUTHENTICATION_TOKEN, "token-1");
    config.setConfigurationValue(Parameter.ANALYTICS_SERVICE_HOST, collector.host());
    config.setConfigurationValue(Parameter.FLUSH_EVENTS_FREQUENCY, flushSeconds);
  }

  private TransmissionService bindUploadService() {
    service = Robolectric.buildService(TransmissionService.class).create();
    service.bind();
    return service.get();
  }

  /** Lets the listener posts reach the service, then waits until its thread is idle. */
  private void settle(TransmissionService tx) throws Exception {
    Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    HandlerThread thread = (HandlerThread) WeldedorTests.get(TransmissionService.class, tx, "handlerThread");
    Shadows.shadowOf(thread.getLooper()).idle();
  }

  private IEventLogDao events() {
    return Store.getInstance(app).getEventLogDao();
  }

  private static JsonArray eventsOf(JsonObject envelope) {
    return envelope.getAsJsonArray("sessionList").get(0).getAsJsonObject().getAsJsonArray("eventList");
  }

  @Test
  public void reportedEventIsStoredAndUploadedToTheCollector() throws Exception {
    // the state an accepted licence would leave
    INanovisorEngine engine = WeldedorTests.startWithAcceptedLicence(app);
    acceptedLicenceState(0);
    events().clearTable();

    Date start = new Date(System.currentTimeMillis() - 1500);
    Nanovisor.reportEvent(new ObjectLoadEvent().setType(ObjectLoadEvent.LoadType.OBJECT)
        .setStartTime(start).setTag("profile_load").setAborted(false).setEndTime(new Date()));
    assertEquals(1, events().getPendingEvents(new Date()).size());

    bindUploadService();
    WeldedorTests.await(() -> !collector.envelopes.isEmpty() && events().getPendingEvents(new Date()).isEmpty());

    JsonObject envelope = collector.envelopes.get(0);
    assertEquals(Nanovisor.getSessionId(), envelope.getAsJsonArray("sessionList").get(0).getAsJsonObject().get("key").getAsString());
    JsonObject event = eventsOf(envelope).get(0).getAsJsonObject();
    assertEquals("app.object_load", event.get("type").getAsString());
    JsonObject load = event.getAsJsonObject("metrics").getAsJsonObject("object_load");
    assertEquals("profile_load", load.get("tag").getAsString());
    assertEquals("object", load.get("loadType").getAsString());
    assertFalse(load.get("accelerationEnabled").getAsBoolean());
    assertNotNull(event.getAsJsonObject("metrics").getAsJsonObject("sdk").get("date"));
    assertEquals("token-1", collector.tokens.get(0));
    assertEquals("simulate=0", collector.queries.get(0));
    // the collector's view of the client address is kept
    WeldedorTests.await(() -> "127.0.0.1".equals(config.getConfigurationValue(Parameter.CLIENT_IP_ADDRESS)));
  }

  @Test(expected = EventException.class)
  public void unfinishedObjectLoadIsRefused() throws Exception {
    new ObjectLoadEvent().setStartTime(new Date()).getMetricsList();
  }

  @Test
  public void uploadWaitsForTenEventsOrAHighPriorityOne() throws Exception {
    acceptedLicenceState(3600);
    IDataPlatformClient client = DataPlatformClient.getInstance(app);
    TransmissionService tx = bindUploadService();
    settle(tx);
    for (int i = 0; i < 9; i++) {
      client.reportEvent(EventType.PAGE_LOAD, "page" + i);
    }
    settle(tx);
    assertTrue(collector.envelopes.isEmpty());

    client.reportEvent(EventType.PAGE_LOAD, "page9");
    settle(tx);
    assertEquals(1, collector.envelopes.size());
    assertEquals(10, eventsOf(collector.envelopes.get(0)).size());
    assertEquals(1, eventsOf(collector.envelopes.get(0)).get(0).getAsJsonObject().get("seq").getAsInt());
    assertEquals("page0", eventsOf(collector.envelopes.get(0)).get(0).getAsJsonObject().get("value").getAsString());

    client.reportEvent(EventType.SESSION_STARTED, null);
    settle(tx);
    assertEquals(2, collector.envelopes.size());
    assertEquals("session.start", eventsOf(collector.envelopes.get(1)).get(0).getAsJsonObject().get("type").getAsString());
    assertTrue(events().getPendingEvents(new Date()).isEmpty());
  }

  @Test
  public void refusedUploadKeepsTheEventsAndSchedulesOneRetry() throws Exception {
    acceptedLicenceState(3600);
    config.setConfigurationValue(Parameter.AUTHENTICATION_TOKEN, "");
    IDataPlatformClient client = DataPlatformClient.getInstance(app);
    // keep the failure's own error log out of the store, so that one attempt is made
    ((List<?>) WeldedorTests.get(com.weldedor.common.logging.Log.class, null, "handlers")).clear();
    TransmissionService tx = bindUploadService();
    settle(tx);
    Date beforeAttempt = new Date(System.currentTimeMillis() - 1);

    client.reportEvent(EventType.SESSION_STARTED, null);
    settle(tx);

    List<EventLog> pending = events().getPendingEvents(new Date(System.currentTimeMillis() + 1));
    assertEquals(1, pending.size());
    EventLog session = pending.get(0);
    assertEquals(1, (short) session.getTransmissionCount());
    // tried since the cutoff: not pending for a pass that started before the attempt
    assertFalse(events().getPendingEvents(beforeAttempt).stream().anyMatch(e -> e.getId().equals(session.getId())));
    Object retry = WeldedorTests.get(TransmissionService.class, tx, "triggerTask");
    assertEquals(ITransmissionService.TriggerType.RETRY, WeldedorTests.get(retry.getClass(), retry, "triggerType"));
    assertTrue(collector.envelopes.isEmpty());

    // a new session starts its transmission counts afresh
    for (int i = 1; i < 5; i++) {
      events().updateLastTransmissionTime(session);
    }
    assertFalse(events().getPendingEvents(new Date(System.currentTimeMillis() + 1000)).stream()
        .anyMatch(e -> e.getId().equals(session.getId())));
    events().resetTransmissionCount();
    assertTrue(events().getPendingEvents(new Date(System.currentTimeMillis() + 1000)).stream()
        .anyMatch(e -> e.getId().equals(session.getId())));
  }
}
