package com.weldedor.nanovisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DPR check: a GET through the local accelerated port passes only on 200 with the whole body. */
@RunWith(RobolectricTestRunner.class)
public class DPRConnectionCheckerTest {
  private HttpServer acceleratedPort;   // the test plays the core's accelerated proxy
  private volatile int status = 200;
  private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);
  private final DPRConnectionChecker checker = new DPRConnectionChecker(new IDPRConnectionCheckerListener() {
    @Override public void onDPRConnectionCheckSucceeded() {
      results.add("ok");
    }

    @Override public void onDPRConnectionCheckFailed(Throwable t) {
      results.add(t);
    }
  });

  @Before
  public void setUp() throws IOException {
    acceleratedPort = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    acceleratedPort.createContext("/", exchange -> {
      byte[] body = "status".getBytes();
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    acceleratedPort.start();
    checker.setEnabled(true);
    checker.setUrl(new URL("http://check.vendor.example/v1/status"));
  }

  @After
  public void tearDown() {
    acceleratedPort.stop(0);
  }

  @Test
  public void checkPassesOnOkAndFailsOtherwiseOncePerReset() throws Exception {
    checker.startCheck(acceleratedPort.getAddress().getPort());
    assertEquals("ok", results.poll(10, TimeUnit.SECONDS));
    assertTrue(checker.isSuccessful());

    status = 502;
    checker.startCheck(acceleratedPort.getAddress().getPort());   // done already: no second request
    assertEquals(null, results.poll(500, TimeUnit.MILLISECONDS));

    checker.reset();
    assertFalse(checker.isSuccessful());
    checker.startCheck(acceleratedPort.getAddress().getPort());
    assertTrue(results.poll(10, TimeUnit.SECONDS) instanceof IOException);
    assertFalse(checker.isSuccessful());
  }
}
