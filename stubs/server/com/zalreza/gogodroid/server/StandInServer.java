package com.zalreza.gogodroid.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's own server, which can't be had: an HTTP server on 127.0.0.1 (JDK
 * com.sun.net.httpserver) that answers the calls ZalrezaAPI makes from what it keeps in memory
 * (Api), starting from seed.json beside this file. It runs in the test JVM or from main(), never in
 * the app.
 *
 * This class is the plumbing: routes ("GET users/{id}.json" under /api/v5/, "GET /about" for a
 * page of the site), form, multipart and query parameters, the bearer token, and JSON replies (HTML
 * for a page). Api registers the endpoints.
 */
public final class StandInServer
{
    static final String API_PREFIX = "/api/v5/";

    /** A reply with a non-200 HTTP code and a JSON body. */
    static final class Failure extends Exception
    {
        final int code;
        final JsonObject body;

        Failure(int code, String message)
        {
            super(message);
            this.code = code;
            this.body = new JsonObject();
            body.addProperty("status", code);
            body.addProperty("error", message);
        }

        Failure(int code, JsonObject body)
        {
            super(String.valueOf(body));
            this.code = code;
            this.body = body;
        }
    }

    /** A page of the site (text/html), as the app's web view opens it. */
    static final class Page
    {
        final String html;

        Page(String html)
        {
            this.html = html;
        }
    }

    interface Handler
    {
        /** Returns the reply body (a Gson tree or any object Gson writes, image bytes or a Page) for HTTP 200. */
        Object handle(Call call) throws Failure;
    }

    /** One request: the path's {names}, the query and body parameters, and the caller's token. */
    static final class Call
    {
        final String method;
        final Map<String, String> path = new HashMap<String, String>();
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        String bearer;

        Call(String method)
        {
            this.method = method;
        }

        String param(String name)
        {
            String value = params.get(name);
            return (value == null || value.length() == 0) ? null : value;
        }

        String require(String name) throws Failure
        {
            String value = param(name);
            if (value == null)
            {
                throw new Failure(400, "missing " + name);
            }
            return value;
        }

        double number(String name, double dflt)
        {
            String value = param(name);
            try
            {
                return value == null ? dflt : Double.parseDouble(value);
            }
            catch (NumberFormatException e)
            {
                return dflt;
            }
        }

        int integer(String name, int dflt)
        {
            return (int) number(name, dflt);
        }

        boolean flag(String name)
        {
            return "true".equalsIgnoreCase(param(name)) || "1".equals(param(name));
        }
    }

    private static final class Route
    {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler)
        {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    private final List<Route> mRoutes = new ArrayList<Route>();
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer mHttp;
    final Api api;
    /** The visits the location SDK's server holds of a user (by user id); none until visitsFrom. */
    java.util.function.Function<String, List<JsonObject>> mVisits = userId -> new ArrayList<JsonObject>();

    private StandInServer(String seedJson)
    {
        api = new Api(this, seedJson);
    }

    /** Starts on a free port of 127.0.0.1, with the seed data beside this file. */
    public static StandInServer start() throws IOException
    {
        return start(0);
    }

    public static StandInServer start(int port) throws IOException
    {
        StandInServer server = new StandInServer(readSeed());
        server.mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.mHttp.createContext("/", server::serve);
        server.mHttp.start();
        return server;
    }

    /** The stand-in's date for what it is sent (0: the machine's clock), as when it was sent in an earlier month. */
    private volatile long mDate = 0;

    /** What is sent from now on is dated at ms (0: the machine's clock again); points keep that date. */
    public void setDate(long ms)
    {
        mDate = ms;
    }

    long now()
    {
        return mDate != 0 ? mDate : System.currentTimeMillis();
    }

    public int port()
    {
        return mHttp.getAddress().getPort();
    }

    /** The root that ZalrezaAPI's getApiPath() and getWebPath() take, ending in "/". */
    public String root()
    {
        return "http://127.0.0.1:" + port() + "/";
    }

    /**
     * Where rate-it takes the visits of a user from: the location SDK's server, which learns the
     * user id of each device from the SDK (each visit: device_id, visit_id, lat, lng).
     */
    public void visitsFrom(java.util.function.Function<String, List<JsonObject>> visits)
    {
        mVisits = visits;
    }

    /** A newer app version is out: the one latest.json compares the app's version with from now on. */
    public void release(int version, String message)
    {
        api.mSeed.getAsJsonObject("app_version").addProperty("current_version", version);
        api.mSeed.getAsJsonObject("app_version").addProperty("message", message);
    }

    /** The posts it made on its users' Facebook timelines when asked to share: {access_token, message, link}. */
    public List<JsonObject> facebookPosts()
    {
        synchronized (api.social.mFacebookPosts)
        {
            return new ArrayList<JsonObject>(api.social.mFacebookPosts);
        }
    }

        public void stop()
    {
        mHttp.stop(0);
    }

    /**
     * Start command: `main [port]` serves until the process ends. The app takes the printed root
     * through the system properties zalreza.api.root and zalreza.web.root.
     */
    public static void main(String[] args) throws IOException
    {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server on " + server.root() + " (port " + server.port() + ")");
        System.out.println("-Dzalreza.api.root=" + server.root() + " -Dzalreza.web.root=" + server.root());
    }

    /** seed.json: the system property zalreza.seed, else the file beside this class, else the classpath. */
    static String readSeed() throws IOException
    {
        String strPath = System.getProperty("zalreza.seed",
                "stubs/server/com/zalreza/gogodroid/server/seed.json");
        java.io.File file = new java.io.File(strPath);
        InputStream in = file.exists() ? new java.io.FileInputStream(file)
                : StandInServer.class.getResourceAsStream("seed.json");
        if (in == null)
        {
            throw new IOException("seed.json not found at " + file.getAbsolutePath());
        }
        try
        {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Registers an endpoint. The pattern is relative to /api/v5/, or from the root for a page of
     * the site when it starts with "/"; "{name}" matches one path
     * segment and reaches the handler in call.path. Routes are tried in the order registered, so
     * a fixed path such as "users/search.json" goes before "users/{id}.json".
     */
    void route(String method, String pathPattern, Handler handler)
    {
        List<String> names = new ArrayList<String>();
        Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(pathPattern);
        StringBuffer regex = new StringBuffer();
        int last = 0;
        while (m.find())
        {
            regex.append(Pattern.quote(pathPattern.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(pathPattern.substring(last)));
        mRoutes.add(new Route(method, Pattern.compile(regex.toString()), names, handler));
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        int code = 200;
        Object body;
        try
        {
            body = dispatch(exchange);
        }
        catch (Failure f)
        {
            code = f.code;
            body = f.body;
        }
        catch (RuntimeException e)
        {
            code = 500;
            body = new Failure(500, String.valueOf(e)).body;
        }
        // A byte[] reply is an image (postcard photos, profile photos, upsell images), a Page a web page;
        // anything else goes out as JSON.
        boolean bImage = body instanceof byte[];
        boolean bPage = body instanceof Page;
        byte[] bytes = bImage ? (byte[]) body : bPage ? ((Page) body).html.getBytes(StandardCharsets.UTF_8)
                : mGson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", bImage ? "image/jpeg"
                : bPage ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Object dispatch(HttpExchange exchange) throws IOException, Failure
    {
        String strPath = exchange.getRequestURI().getRawPath();
        // a page of the site keeps its leading "/", which no API route has
        String strRelative = strPath.startsWith(API_PREFIX) ? strPath.substring(API_PREFIX.length()) : strPath;
        String strMethod = exchange.getRequestMethod();
        boolean bPathFound = false;
        for (Route route : mRoutes)
        {
            Matcher m = route.pattern.matcher(strRelative);
            if (!m.matches())
            {
                continue;
            }
            bPathFound = true;
            if (!route.method.equals(strMethod))
            {
                continue;
            }
            Call call = new Call(strMethod);
            for (int i = 0; i < route.names.size(); i++)
            {
                call.path.put(route.names.get(i), decode(m.group(i + 1)));
            }
            parseQuery(exchange.getRequestURI().getRawQuery(), call.params);
            readBody(exchange, call);
            String strAuth = exchange.getRequestHeaders().getFirst("Authorization");
            if (strAuth != null && strAuth.startsWith("Bearer "))
            {
                call.bearer = strAuth.substring("Bearer ".length()).trim();
            }
            return route.handler.handle(call);
        }
        throw new Failure(bPathFound ? 405 : 404, bPathFound ? "method not allowed" : "no such endpoint");
    }

    private static void readBody(HttpExchange exchange, Call call) throws IOException
    {
        byte[] body = readAll(exchange.getRequestBody());
        String strType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0 || strType == null)
        {
            return;
        }
        if (strType.startsWith("multipart/form-data"))
        {
            parseMultipart(body, strType.substring(strType.indexOf("boundary=") + "boundary=".length()), call);
        }
        else if (strType.startsWith("application/x-www-form-urlencoded"))
        {
            parseQuery(new String(body, StandardCharsets.UTF_8), call.params);
        }
    }

    /** Text parts become parameters; parts with a filename are kept as bytes in call.files. */
    private static void parseMultipart(byte[] body, String boundary, Call call)
    {
        String strBody = new String(body, StandardCharsets.ISO_8859_1);
        String strDelimiter = "--" + boundary;
        int iPos = strBody.indexOf(strDelimiter);
        while (iPos >= 0)
        {
            int iStart = iPos + strDelimiter.length();
            if (strBody.startsWith("--", iStart))
            {
                break;
            }
            int iHeadersEnd = strBody.indexOf("\r\n\r\n", iStart);
            int iNext = strBody.indexOf("\r\n" + strDelimiter, iHeadersEnd);
            if (iHeadersEnd < 0 || iNext < 0)
            {
                break;
            }
            String strHeaders = strBody.substring(iStart, iHeadersEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(strHeaders);
            if (name.find())
            {
                String strContent = strBody.substring(iHeadersEnd + 4, iNext);
                if (strHeaders.contains("filename="))
                {
                    call.files.put(name.group(1), strContent.getBytes(StandardCharsets.ISO_8859_1));
                }
                else
                {
                    call.params.put(name.group(1), new String(strContent.getBytes(StandardCharsets.ISO_8859_1),
                            StandardCharsets.UTF_8));
                }
            }
            iPos = iNext + 2;
        }
    }

    private static void parseQuery(String query, Map<String, String> into)
    {
        if (query == null)
        {
            return;
        }
        for (String pair : query.split("&"))
        {
            int iEquals = pair.indexOf('=');
            if (iEquals > 0)
            {
                into.put(decode(pair.substring(0, iEquals)), decode(pair.substring(iEquals + 1)));
            }
        }
    }

    private static String decode(String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
