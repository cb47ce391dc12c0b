package com.zalreza.gogodroid.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Facebook's Graph API, which can't be reached here: GET {version}/me with an access
 * token answers the fields asked for (id, name) of the account that the token was handed out for.
 * Facebook's login screen is not rebuilt: a test that plays it hands the SDK a token and tells the
 * stand-in whose it is with addAccount. An HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver);
 * the SDK is pointed at it by ShadowGraphRequest (@Config(shadows = ShadowGraphRequest.class)),
 * which start() sets. Other Graph paths answer the Graph API's error shape. The server stand-in
 * names a new Facebook user from it (nameOf), as a server asks Graph.
 */
public final class FacebookGraphStandIn
{
    private static volatile FacebookGraphStandIn sRunning;
    private final Map<String, JsonObject> mAccountsByToken = new ConcurrentHashMap<String, JsonObject>();
    private HttpServer mHttp;

    public static FacebookGraphStandIn start() throws IOException
    {
        FacebookGraphStandIn graph = new FacebookGraphStandIn();
        graph.mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        graph.mHttp.createContext("/", graph::serve);
        graph.mHttp.start();
        ShadowGraphRequest.sGraphRoot = graph.root();
        sRunning = graph;
        return graph;
    }

    public String root()
    {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    public void stop()
    {
        ShadowGraphRequest.sGraphRoot = null;
        sRunning = null;
        mHttp.stop(0);
    }

    /** The name of the account that the running stand-in holds for the token, as a server asks Graph's me; else null. */
    static String nameOf(String strToken)
    {
        FacebookGraphStandIn graph = sRunning;
        JsonObject account = graph == null ? null : graph.mAccountsByToken.get(strToken);
        return account == null ? null : account.get("name").getAsString();
    }

    /** The account that Facebook's login hands the access token for. */
    public void addAccount(String strToken, String strId, String strName)
    {
        JsonObject account = new JsonObject();
        account.addProperty("id", strId);
        account.addProperty("name", strName);
        mAccountsByToken.put(strToken, account);
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new HashMap<String, String>();
        String strQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : strQuery == null ? new String[0] : strQuery.split("&"))
        {
            int iEquals = pair.indexOf('=');
            if (iEquals > 0)
            {
                params.put(pair.substring(0, iEquals), URLDecoder.decode(pair.substring(iEquals + 1), "UTF-8"));
            }
        }
        JsonObject reply;
        int iCode = 200;
        JsonObject account = params.get("access_token") == null ? null : mAccountsByToken.get(params.get("access_token"));
        if (!"GET".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/me"))
        {
            iCode = 400;
            reply = error("Unsupported request.", "GraphMethodException", 100);
        }
        else if (account == null)
        {
            iCode = 400;
            reply = error("Invalid OAuth access token.", "OAuthException", 190);
        }
        else
        {
            reply = new JsonObject();
            String strFields = params.get("fields") == null ? "id,name" : params.get("fields");
            for (String strField : strFields.split(","))
            {
                if (account.has(strField))
                {
                    reply.add(strField, account.get(strField));
                }
            }
        }
        byte[] bytes = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(iCode, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JsonObject error(String strMessage, String strType, int iCode)
    {
        JsonObject error = new JsonObject();
        error.addProperty("message", strMessage);
        error.addProperty("type", strType);
        error.addProperty("code", iCode);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return reply;
    }
}
