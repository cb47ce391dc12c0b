package com.zalreza.gogodroid.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.branch.referral.BranchError;
import io.branch.referral.network.BranchRemoteInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Stand-in for Branch's link service (api.branch.io and its short links), which can't be reached
 * here. It keeps the links that the app creates (v1/url: their data, channel, feature, stage,
 * campaign, tags) and answers each with a short link on this server; a click on that link (GET,
 * as a browser follows it) is kept under a click id and redirects to the app's scheme
 * ("<scheme>://open?link_click_id=<id>"); a session opened with that click id (v1/install,
 * v1/open: link_identifier) gets the link's data, with Branch's "~" fields and
 * "+clicked_branch_link". Identity calls (v1/profile, v1/logout) get an identity id; events
 * (v1/event) and session ends (v1/close) are taken.
 * An HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver); the SDK reaches it through its own
 * network setting, Branch.setBranchRemoteInterface(remote()).
 */
public final class BranchStandIn
{
    private static final String BRANCH_API = "https://api.branch.io/";

    private final String mAppScheme;
    private final Map<String, JsonObject> mLinks = new ConcurrentHashMap<String, JsonObject>();
    private final Map<String, String> mClicks = new ConcurrentHashMap<String, String>();
    private final AtomicInteger mNextId = new AtomicInteger(1000);
    private HttpServer mHttp;

    private BranchStandIn(String strAppScheme)
    {
        mAppScheme = strAppScheme;
    }

    /** Starts on a free port of 127.0.0.1; clicked links open strAppScheme://open. */
    public static BranchStandIn start(String strAppScheme) throws IOException
    {
        BranchStandIn branch = new BranchStandIn(strAppScheme);
        branch.mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        branch.mHttp.createContext("/", branch::serve);
        branch.mHttp.start();
        return branch;
    }

    public String root()
    {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
    }

    public void stop()
    {
        mHttp.stop(0);
    }

    /** The SDK's network layer, sending what it would send to Branch's API to this server. */
    public BranchRemoteInterface remote()
    {
        return new Remote(root());
    }

    /** A browser follows a link: the address it is sent on to (the app's), or null for a link this server doesn't know. */
    public static String follow(String strLink) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(strLink).openConnection();
        connection.setInstanceFollowRedirects(false);
        try
        {
            return connection.getResponseCode() == 302 ? connection.getHeaderField("Location") : null;
        }
        finally
        {
            connection.disconnect();
        }
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        String strPath = exchange.getRequestURI().getPath();
        JsonObject body = new JsonObject();
        try (InputStream in = exchange.getRequestBody())
        {
            String strBody = new String(readAll(in), StandardCharsets.UTF_8);
            if (!strBody.trim().isEmpty())
            {
                body = new JsonParser().parse(strBody).getAsJsonObject();
            }
        }
        int iCode = 200;
        JsonObject reply = new JsonObject();
        if (strPath.startsWith("/l/") && "GET".equals(exchange.getRequestMethod()))
        {
            String strCode = strPath.substring(3);
            if (mLinks.containsKey(strCode))
            {
                String strClickId = String.valueOf(mNextId.incrementAndGet());
                mClicks.put(strClickId, strCode);
                exchange.getResponseHeaders().set("Location", mAppScheme + "://open?link_click_id=" + strClickId);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            iCode = 404;
            reply.addProperty("error", "no such link");
        }
        else if (strPath.equals("/v1/url"))
        {
            reply.addProperty("url", createLink(body));
        }
        else if (strPath.equals("/v1/install") || strPath.equals("/v1/open"))
        {
            reply = session(body, strPath.equals("/v1/install"));
        }
        else if (strPath.equals("/v1/profile"))
        {
            String strIdentityId = identityId(body);
            reply.addProperty("identity_id", strIdentityId);
            reply.addProperty("link", root() + "a/" + strIdentityId);
            reply.addProperty("referring_data", "{}");
        }
        else if (strPath.equals("/v1/logout"))
        {
            reply.addProperty("session_id", String.valueOf(mNextId.incrementAndGet()));
            reply.addProperty("identity_id", String.valueOf(mNextId.incrementAndGet()));
            reply.addProperty("link", root() + "a/" + reply.get("identity_id").getAsString());
        }
        else if (!strPath.equals("/v1/event") && !strPath.equals("/v1/close"))
        {
            iCode = 404;
            reply.addProperty("error", "not served by the stand-in");
        }
        byte[] bytes = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(iCode, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Keeps the link that a v1/url body describes (as the app's SDK or Branch's web invite page
     * sends it) under a new code, its alias when it has one, and answers its short address.
     */
    public String createLink(JsonObject body)
    {
        JsonObject link = new JsonObject();
        JsonElement data = body.get("data");
        if (data != null && data.isJsonPrimitive())
        {
            data = new JsonParser().parse(data.getAsString());
        }
        link.add("data", data != null && data.isJsonObject() ? data : new JsonObject());
        for (String strField : new String[] { "channel", "feature", "stage", "campaign", "tags" })
        {
            if (body.has(strField))
            {
                link.add(strField, body.get(strField));
            }
        }
        String strAlias = str(body, "alias");
        String strCode = strAlias != null && !strAlias.isEmpty() ? strAlias : "k" + mNextId.incrementAndGet();
        String strUrl = root() + "l/" + strCode;
        link.addProperty("url", strUrl);
        mLinks.put(strCode, link);
        return strUrl;
    }

    /** A session: the data of the link whose click opened the app, if any. */
    private JsonObject session(JsonObject body, boolean bInstall)
    {
        String strClickId = str(body, "link_identifier");
        JsonObject link = strClickId == null || !mClicks.containsKey(strClickId) ? null : mLinks.get(mClicks.get(strClickId));
        JsonObject data = new JsonObject();
        if (link != null)
        {
            for (Map.Entry<String, JsonElement> entry : link.getAsJsonObject("data").entrySet())
            {
                data.add(entry.getKey(), entry.getValue());
            }
            for (String strField : new String[] { "channel", "feature", "stage", "campaign", "tags" })
            {
                if (link.has(strField))
                {
                    data.add("~" + strField, link.get(strField));
                }
            }
            data.add("~referring_link", link.get("url"));
        }
        data.addProperty("+clicked_branch_link", link != null);
        data.addProperty("+is_first_session", bInstall);
        JsonObject reply = new JsonObject();
        String strIdentityId = identityId(body);
        reply.addProperty("session_id", String.valueOf(mNextId.incrementAndGet()));
        reply.addProperty("identity_id", strIdentityId);
        reply.addProperty("device_fingerprint_id", body.has("device_fingerprint_id")
                ? str(body, "device_fingerprint_id") : String.valueOf(mNextId.incrementAndGet()));
        reply.addProperty("link", root() + "a/" + strIdentityId);
        reply.addProperty("data", data.toString());
        if (strClickId != null)
        {
            reply.addProperty("link_click_id", strClickId);
        }
        return reply;
    }

    private String identityId(JsonObject body)
    {
        String strId = str(body, "identity_id");
        return strId != null && !strId.startsWith("bnc_") ? strId : String.valueOf(mNextId.incrementAndGet());
    }

    private static String str(JsonObject obj, String strName)
    {
        JsonElement value = obj.get(strName);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The SDK's requests, sent here instead of to Branch's API: same paths, same JSON. */
    private static final class Remote extends BranchRemoteInterface
    {
        private final String mRoot;

        Remote(String strRoot)
        {
            mRoot = strRoot;
        }

        @Override
        public BranchResponse doRestfulGet(String strUrl) throws BranchRemoteException
        {
            return exchange(strUrl, null);
        }

        @Override
        public BranchResponse doRestfulPost(String strUrl, JSONObject payload) throws BranchRemoteException
        {
            return exchange(strUrl, payload.toString());
        }

        private BranchResponse exchange(String strUrl, String strBody) throws BranchRemoteException
        {
            try
            {
                String strLocal = strUrl.startsWith(BRANCH_API) ? mRoot + strUrl.substring(BRANCH_API.length()) : strUrl;
                HttpURLConnection connection = (HttpURLConnection) new URL(strLocal).openConnection();
                try
                {
                    if (strBody != null)
                    {
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream())
                        {
                            out.write(strBody.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int iCode = connection.getResponseCode();
                    InputStream in = iCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                    return new BranchResponse(in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8), iCode);
                }
                finally
                {
                    connection.disconnect();
                }
            }
            catch (IOException e)
            {
                throw new BranchRemoteException(BranchError.ERR_BRANCH_NO_CONNECTIVITY);
            }
        }
    }
}
