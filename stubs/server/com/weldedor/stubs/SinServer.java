/*
 * Stand-in for the SIN licence server (POST /v1/authenticate): it checks no key and refuses every
 * licence, answering as the SIN service does on a refusal. Runs on 127.0.0.1, on a free port.
 */
package com.weldedor.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SinServer implements AutoCloseable {
  public final List<JsonObject> requests = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public SinServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/v1/authenticate", this::refuse);
    server.start();
  }

  /** host:port, as the SDK's service host setting takes it */
  public String host() {
    return "127.0.0.1:" + server.getAddress().getPort();
  }

  private void refuse(HttpExchange exchange) throws IOException {
    try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
      requests.add(new JsonParser().parse(in).getAsJsonObject());
    }
    JsonObject reply = new JsonObject();
    reply.addProperty("status", 403);
    reply.addProperty("message", "Forbidden");
    reply.addProperty("error_code", 403);
    reply.addProperty("description", "Licence key refused");
    byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(403, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  @Override public void close() {
    server.stop(0);
  }
}
