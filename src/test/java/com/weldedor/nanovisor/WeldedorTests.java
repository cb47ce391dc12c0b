package com.weldedor.nanovisor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.weldedor.common.logging.Log;
import com.weldedor.nanovisor.analytics.client.DataPlatformClient;
import com.weldedor.nanovisor.analytics.client.data.Store;
import com.weldedor.nanovisor.sin.ConfigurationProvider;
import com.weldedor.stubs.SinServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper: fresh SDK singletons per test, waiting on the SDK's threads, engine state. */
final class WeldedorTests {
  private WeldedorTests() {}

  static void set(Class<?> type, Object target, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }

  static Object get(Class<?> type, Object target, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }

  /** The SDK keeps process-wide singletons; each test gets its own. */
  static void resetSingletons() throws Exception {
    set(Nanovisor.class, null, "ENGINE", null);
    set(Nanovisor.class, null, "httpConfigProvider", null);
    set(DataPlatformClient.class, null, "INSTANCE", null);
    set(Store.class, null, "INSTANCE", null);
    set(ConfigurationProvider.class, null, "INSTANCE", null);
    ((List<?>) get(Log.class, null, "handlers")).clear();
  }

  /** Runs the main looper and waits until the condition holds (60 s at most, for a loaded machine). */
  /**
   * Starts the SDK against the SIN stand-in, which refuses every licence, then sets the engine's
   * flags as an accepted licence would leave them; returns the engine.
   */
  static INanovisorEngine startWithAcceptedLicence(Application app) throws Exception {
    try (SinServer sin = new SinServer()) {
      System.setProperty("nanovisor.sin.host", sin.host());
      Nanovisor.startNanovisor(app, "some-licence-key", false);
      await(() -> Nanovisor.getStatus().isReady());
    } finally {
      System.clearProperty("nanovisor.sin.host");
    }
    INanovisorEngine engine = Nanovisor.getEngine();
    set(NanovisorEngine.class, engine, "sinAuthFailed", false);
    set(NanovisorEngine.class, engine, "sinCommunictionError", false);
    return engine;
  }

  static void await(Callable<Boolean> condition) throws Exception {
    long deadline = System.currentTimeMillis() + 60000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("condition not reached in time");
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }
}
