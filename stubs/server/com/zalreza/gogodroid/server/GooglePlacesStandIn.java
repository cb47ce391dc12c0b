package com.zalreza.gogodroid.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Google Places web service that GoogleAPI calls when the user adds a missing
 * place: nearbysearch/json (the "did you mean" list) and details/json (the chosen place's address
 * parts), answered from seed.json's "google_places" in the service's JSON shape. An HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver); the app takes root() through the system property
 * google.places.root. It runs in the test JVM or from main(), never in the app.
 */
public final class GooglePlacesStandIn
{
    private final JsonArray mPlaces;
    private HttpServer mHttp;

    private GooglePlacesStandIn(String seedJson)
    {
        mPlaces = new JsonParser().parse(seedJson).getAsJsonObject().getAsJsonArray("google_places");
    }

    /** Starts on a free port of 127.0.0.1 with the seed data that StandInServer reads. */
    public static GooglePlacesStandIn start() throws IOException
    {
        GooglePlacesStandIn places = new GooglePlacesStandIn(StandInServer.readSeed());
        places.mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        places.mHttp.createContext("/maps/api/place/", places::serve);
        places.mHttp.start();
        return places;
    }

    /** The root that GoogleAPI's google.places.root takes, ending in "/". */
    public String root()
    {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/maps/api/place/";
    }

    public void stop()
    {
        mHttp.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        System.out.println("-Dgoogle.places.root=" + start().root());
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
        String strPath = exchange.getRequestURI().getPath();
        JsonObject reply;
        int iCode = 200;
        if (params.get("key") == null || params.get("key").isEmpty())
        {
            reply = status("REQUEST_DENIED");
        }
        else if (strPath.endsWith("/nearbysearch/json"))
        {
            reply = nearby(params);
        }
        else if (strPath.endsWith("/details/json"))
        {
            reply = details(params.get("reference"));
        }
        else
        {
            iCode = 404;
            reply = status("NOT_FOUND");
        }
        byte[] bytes = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(iCode, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JsonObject status(String status)
    {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply;
    }

    private static String str(JsonObject obj, String name)
    {
        return obj.get(name).getAsString();
    }

    private static JsonObject geometry(JsonObject place)
    {
        JsonObject location = new JsonObject();
        location.addProperty("lat", place.get("lat").getAsDouble());
        location.addProperty("lng", place.get("lng").getAsDouble());
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        return geometry;
    }

    private static String street(JsonObject place)
    {
        return (str(place, "street_number") + " " + str(place, "route")).trim();
    }

    /**
     * Places within radius metres of location whose name holds a word (3 letters or more) of
     * name; ZERO_RESULTS when none, INVALID_REQUEST without a location.
     */
    private JsonObject nearby(Map<String, String> params)
    {
        String[] latLng = params.get("location") == null ? new String[0] : params.get("location").split(",");
        if (latLng.length != 2)
        {
            return status("INVALID_REQUEST");
        }
        double lat = Double.parseDouble(latLng[0]);
        double lng = Double.parseDouble(latLng[1]);
        double radiusKm = params.get("radius") == null ? 50 : Double.parseDouble(params.get("radius")) / 1000;
        String[] words = params.get("name") == null ? new String[0]
                : params.get("name").toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+");
        JsonArray results = new JsonArray();
        for (JsonElement e : mPlaces)
        {
            JsonObject place = e.getAsJsonObject();
            String strName = str(place, "name").toLowerCase(Locale.US);
            boolean bNamed = false;
            for (String word : words)
            {
                bNamed |= word.length() >= 3 && strName.contains(word);
            }
            if (bNamed && Api.distanceKm(lat, lng, place.get("lat").getAsDouble(), place.get("lng").getAsDouble()) <= radiusKm)
            {
                JsonObject result = new JsonObject();
                result.addProperty("name", str(place, "name"));
                result.addProperty("vicinity", street(place) + ", " + str(place, "city"));
                result.add("geometry", geometry(place));
                result.addProperty("reference", str(place, "reference"));
                result.addProperty("place_id", str(place, "reference"));
                result.add("types", place.get("types").deepCopy());
                results.add(result);
            }
        }
        JsonObject reply = status(results.size() > 0 ? "OK" : "ZERO_RESULTS");
        reply.add("results", results);
        return reply;
    }

    private static JsonObject component(String value, String type)
    {
        JsonObject component = new JsonObject();
        component.addProperty("long_name", value);
        component.addProperty("short_name", value);
        JsonArray types = new JsonArray();
        types.add(type);
        component.add("types", types);
        return component;
    }

    /** The place with its address parts and phone; NOT_FOUND for an unknown reference. */
    private JsonObject details(String reference)
    {
        for (JsonElement e : mPlaces)
        {
            JsonObject place = e.getAsJsonObject();
            if (str(place, "reference").equals(reference))
            {
                JsonArray components = new JsonArray();
                String[][] parts = {{"street_number", "street_number"}, {"route", "route"}, {"city", "locality"},
                        {"state", "administrative_area_level_1"}, {"country", "country"}, {"zip", "postal_code"}};
                for (String[] part : parts)
                {
                    if (!str(place, part[0]).isEmpty())
                    {
                        components.add(component(str(place, part[0]), part[1]));
                    }
                }
                JsonObject result = new JsonObject();
                result.addProperty("name", str(place, "name"));
                result.addProperty("reference", reference);
                result.add("geometry", geometry(place));
                result.add("address_components", components);
                result.addProperty("formatted_address", street(place) + ", " + str(place, "city") + ", "
                        + str(place, "state") + " " + str(place, "zip") + ", " + str(place, "country"));
                result.addProperty("formatted_phone_number", str(place, "phone"));
                result.add("types", place.get("types").deepCopy());
                JsonObject reply = status("OK");
                reply.add("result", result);
                return reply;
            }
        }
        return status("NOT_FOUND");
    }
}
