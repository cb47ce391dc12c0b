/*
 * Stand-in for the analytics collector: GET /v1/status and POST /v1/clientdata (gzip JSON
 * envelope, X-QF-Auth token). It keeps every envelope it receives and answers with status 200 and
 * the client's address, as the collector does; without a token it answers 401. Runs on 127.0.0.1, on a free port.
 */
package com.weldedor.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class CollectorServer implements AutoCloseable {
  /** Envelopes received, in order, with the query and token they came with. */
  public final List<JsonObject> envelopes = new CopyOnWriteArrayList<>();
  public final List<String> queries = new CopyOnWriteArrayList<>();
  public final List<String> tokens = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public CollectorServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/v1/clientdata", this::clientData);
    server.createContext("/v1/status", exchange -> reply(exchange, 200, ok(exchange)));
    server.start();
  }

  public String host() {
    return "127.0.0.1:" + server.getAddress().getPort();
  }

  private JsonObject ok(HttpExchange exchange) {
    JsonObject reply = new JsonObject();
    reply.addProperty("status", 200);
    reply.addProperty("message", "OK");
    JsonObject client = new JsonObject();
    client.addProperty("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
    reply.add("client", client);
    return reply;
  }

  private void clientData(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      reply(exchange, 405, error(405, "POST only"));
      return;
    }
    String token = exchange.getRequestHeaders().getFirst("X-QF-Auth");
    if (token == null || token.isEmpty()) {
      reply(exchange, 401, error(401, "Missing auth token"));
      return;
    }
    InputStream body = exchange.getRequestBody();
    if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      body = new GZIPInputStream(body);
    }
    JsonObject envelope;
    try (InputStreamReader in = new InputStreamReader(body, StandardCharsets.UTF_8)) {
      envelope = new JsonParser().parse(in).getAsJsonObject();
    } catch (RuntimeException e) {
      reply(exchange, 400, error(400, "Malformed envelope"));
      return;
    }
    envelopes.add(envelope);
    queries.add(exchange.getRequestURI().getRawQuery());
    tokens.add(String.valueOf(token));
    reply(exchange, 200, ok(exchange));
  }

  private static JsonObject error(int code, String description) {
    JsonObject reply = new JsonObject();
    reply.addProperty("status", code);
    reply.addProperty("error_code", code);
    reply.addProperty("description", description);
    return reply;
  }

  private static void reply(HttpExchange exchange, int code, JsonObject reply) throws IOException {
    byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  @Override public void close() {
    server.stop(0);
  }
}
