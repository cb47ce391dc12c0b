package com.weldedor.nanovisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.weldedor.nanovisor.analytics.EventType;
import com.weldedor.nanovisor.analytics.client.data.Store;
import com.weldedor.stubs.SinServer;

import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NanovisorStartTest {
  private SinServer sin;
  private final CopyOnWriteArrayList<NanovisorStatus> statuses = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<String> sessionIds = new CopyOnWriteArrayList<>();
  private final NanovisorStatusListener listener = new NanovisorStatusListener() {
    @Override public void onAccelerationStateChanged(boolean ready, boolean accelerating, int code, String message) {
      statuses.add(new NanovisorStatus(ready, accelerating, code, message));
    }

    @Override public void onSessionIdChanged(String id) {
      sessionIds.add(id);
    }
  };

  @Before
  public void setUp() throws Exception {
    WeldedorTests.resetSingletons();
    sin = new SinServer();
    System.setProperty("nanovisor.sin.host", sin.host());
  }

  @After
  public void tearDown() {
    System.clearProperty("nanovisor.sin.host");
    sin.close();
  }

  @Test
  public void startIsRefusedByTheLicenceServerAndReportsIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Nanovisor.configure(app, "some-licence-key").statusListener(listener).waitForForeground(false).start();

    WeldedorTests.await(() -> !statuses.isEmpty());
    assertEquals(1, sin.requests.size());
    assertEquals("some-licence-key", sin.requests.get(0).getAsJsonObject("license").get("key").getAsString());
    assertEquals(app.getPackageName(), sin.requests.get(0).getAsJsonObject("license").get("appstore_id").getAsString());
    assertEquals(Nanovisor.getSessionId(), sin.requests.get(0).get("sessionid").getAsString());

    NanovisorStatus status = statuses.get(statuses.size() - 1);
    assertTrue(status.isReady());
    assertFalse(status.isAccelerating());
    assertEquals(ExternalReason.CONNECT_FAIL.code, status.getReasonCode());
    assertEquals(status, Nanovisor.getStatus());
    assertEquals(Nanovisor.getSessionId(), sessionIds.get(0));
    assertFalse(Nanovisor.isAnalyticsEnabled());
    assertFalse(Nanovisor.isAccelerationServiceEnabled());

    // refused: application events are not taken
    int stored = Store.getInstance(app).getEventLogDao().getPendingEvents(new Date()).size();
    Nanovisor.reportEvent(EventType.PAGE_LOAD, "home");
    assertEquals(stored, Store.getInstance(app).getEventLogDao().getPendingEvents(new Date()).size());
  }

  @Test
  public void stopClosesTheSessionAndTellsTheApp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Nanovisor.configure(app, "some-licence-key").statusListener(listener).waitForForeground(false).start();
    WeldedorTests.await(() -> !statuses.isEmpty());

    Nanovisor.stopNanovisor();
    // closed; the refusal stays the reason given to the app
    WeldedorTests.await(() -> !statuses.get(statuses.size() - 1).isReady());
    assertFalse(Nanovisor.getStatus().isReady());
    assertTrue(Store.getInstance(app).getEventLogDao().getPendingEvents(new Date()).stream()
        .anyMatch(e -> e.getType().equals("session.end")));
  }
}
