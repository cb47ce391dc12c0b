package com.zalreza.gogodroid.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonParser;

import com.zalreza.gogodroid.server.StandInServer.Call;
import com.zalreza.gogodroid.server.StandInServer.Failure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The endpoints of the server stand-in (see StandInServer) and the data they keep: users and
 * their tokens, devices, active-user days, notifications, default lists and trips. Catalogues,
 * regions, places and weather start from seed.json. To add an endpoint, register it in the
 * constructor and write its handler below.
 */
final class Api
{
    static final long TOKEN_LIFETIME_SECONDS = 14L * 24 * 3600;
    private static final double NEARBY_KM = 50;
    private static final String[] MODULE_TYPES = {"Restaurant", "Attraction", "Hotel"};

    final JsonObject mSeed;
    final List<JsonObject> mRegions = new ArrayList<JsonObject>();
    final Map<String, JsonObject> mPlaces = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> mTribes = new LinkedHashMap<String, JsonObject>();

    final Map<String, JsonObject> mUsers = new LinkedHashMap<String, JsonObject>();
    final Map<String, String> mUserIdsByEmail = new HashMap<String, String>();
    final Map<String, Session> mSessions = new HashMap<String, Session>();
    private final Map<String, JsonObject> mDevices = new HashMap<String, JsonObject>();
    private final Set<String> mActiveUserDays = new HashSet<String>();
    final Map<String, List<JsonObject>> mNotifications = new HashMap<String, List<JsonObject>>();
    private final Map<String, List<String>> mDefaultLists = new HashMap<String, List<String>>();
    final Map<String, JsonObject> mTrips = new LinkedHashMap<String, JsonObject>();
    final Map<String, List<String>> mTripPlaces = new HashMap<String, List<String>>();
    final Map<String, Set<String>> mFollowing = new HashMap<String, Set<String>>();

    /** Reviews, postcards, feed, leaderboards, achievements and trip editing. */
    final SocialAndTripsApi social;

    private final AccountAndPlacesApi mAccountsAndPlaces;
    private final SecureRandom mRandom = new SecureRandom();
    private long mNextId = 1000;

    static final class Session
    {
        final String userId;
        final long expiresAt;

        Session(String userId, long expiresAt)
        {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    Api(StandInServer server, String seedJson)
    {
        mSeed = new JsonParser().parse(seedJson).getAsJsonObject();
        for (JsonElement e : mSeed.getAsJsonArray("regions"))
        {
            mRegions.add(e.getAsJsonObject());
        }
        for (JsonElement e : mSeed.getAsJsonArray("places"))
        {
            mPlaces.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (JsonElement e : mSeed.getAsJsonArray("tribes"))
        {
            mTribes.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }

        mAccountsAndPlaces = new AccountAndPlacesApi(this, server); // first: its routes wrap some below
        // catalogues
        server.route("GET", "categories.json", c -> result(mSeed.get("categories")));
        server.route("GET", "currencies.json", c -> result(mSeed.get("currencies")));
        server.route("GET", "tribes.json", this::tribes);
        // accounts and tokens
        server.route("POST", "users.json", this::signUp);
        server.route("POST", "oauth/token.json", this::token);
        server.route("POST", "oauth/revoke.json", this::revoke);
        server.route("GET", "me.json", this::me);
        // device, telemetry, version
        server.route("PUT", "devices/{id}.json", this::device);
        server.route("POST", "active_users.json", this::activeUser);
        server.route("GET", "app_versions/latest.json", this::latestVersion);
        server.route("POST", "me/dismisses.json", this::dismiss);
        server.route("POST", "me/locations.json", this::reportLocation);
        // home
        server.route("GET", "for_you.json", this::forYou);
        server.route("GET", "for_you/places.json", this::forYouPlaces);
        server.route("GET", "weather.json", this::weather);
        server.route("GET", "dashboard.json", this::dashboard);
        // notifications, lists
        server.route("GET", "me/notifications.json", this::notifications);
        server.route("POST", "me/notifications/clear.json", this::clearNotifications);
        server.route("GET", "me/list_screen.json", this::listScreen);
        server.route("POST", "trips/{trip}/places.json", this::addToTrip);
        server.route("DELETE", "trips/{trip}/places/{place}.json", this::removeFromTrip);
        // profile set-up after sign-up
        server.route("GET", "cities/search.json", this::searchCities);
        server.route("GET", "cities/nearest.json", this::nearestCity);
        server.route("PUT", "me/hometown.json", this::setHometown);
        server.route("PUT", "me/tribes.json", this::setTribes);
        // follows
        server.route("GET", "users/{id}/follow.json", c -> result(new com.google.gson.JsonPrimitive(
                following(str(user(c), "id")).contains(c.path.get("id")))));
        server.route("POST", "users/{id}/follow.json", c -> follow(c, true));
        server.route("DELETE", "users/{id}/follow.json", c -> follow(c, false));
        // hotel prices for hotel cards
        server.route("GET", "metasearch/hotel_prices.json", this::hotelPrices);
        social = new SocialAndTripsApi(this, server);
    }

    // _______________________________________________________________________________________
    // envelopes and helpers
    // _______________________________________________________________________________________

    static JsonObject result(JsonElement result)
    {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 200);
        reply.add("result", result);
        return reply;
    }

    static JsonObject results(JsonArray results)
    {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 200);
        reply.add("results", results);
        return reply;
    }

    static String str(JsonObject obj, String name)
    {
        JsonElement e = obj.get(name);
        return (e == null || e.isJsonNull()) ? null : e.getAsString();
    }

    static double num(JsonObject obj, String name)
    {
        JsonElement e = obj.get(name);
        return (e == null || e.isJsonNull()) ? 0 : e.getAsDouble();
    }

    String newId()
    {
        return String.valueOf(++mNextId);
    }

    String newToken()
    {
        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String hash(String salt, String password)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
            {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The caller's user, from a bearer token that is known and not expired; else 401. */
    JsonObject user(Call call) throws Failure
    {
        JsonObject user = optionalUser(call);
        if (user == null)
        {
            throw new Failure(401, "invalid_token");
        }
        return user;
    }

    JsonObject optionalUser(Call call)
    {
        Session session = call.bearer == null ? null : mSessions.get(call.bearer);
        if (session == null || session.expiresAt <= System.currentTimeMillis())
        {
            return null;
        }
        return mUsers.get(session.userId);
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The region named by place_id, else the one nearest lat/lng; null when neither is given. */
    JsonObject region(Call call) throws Failure
    {
        String strPlaceId = call.param("place_id");
        if (strPlaceId == null)
        {
            strPlaceId = call.param("region_id");
        }
        if (strPlaceId != null)
        {
            for (JsonObject region : mRegions)
            {
                if (strPlaceId.equals(str(region, "id")))
                {
                    return region;
                }
            }
            JsonObject place = mPlaces.get(strPlaceId);
            if (place != null)
            {
                return regionById(str(place, "region_id"));
            }
            throw new Failure(404, "unknown place " + strPlaceId);
        }
        double lat = call.number("lat", 0);
        double lng = call.number("lng", 0);
        if (lat == 0 && lng == 0)
        {
            throw new Failure(400, "place_id or lat/lng required");
        }
        JsonObject nearest = null;
        for (JsonObject region : mRegions)
        {
            if (nearest == null || distanceKm(lat, lng, num(region, "lat"), num(region, "lng"))
                    < distanceKm(lat, lng, num(nearest, "lat"), num(nearest, "lng")))
            {
                nearest = region;
            }
        }
        return nearest;
    }

    JsonObject regionById(String id)
    {
        for (JsonObject region : mRegions)
        {
            if (region.get("id").getAsString().equals(id))
            {
                return region;
            }
        }
        return null;
    }

    JsonArray tribeList(JsonArray tribeIds)
    {
        JsonArray tribes = new JsonArray();
        for (JsonElement id : tribeIds)
        {
            JsonObject tribe = mTribes.get(id.getAsString());
            if (tribe != null)
            {
                tribes.add(tribe.deepCopy());
            }
        }
        return tribes;
    }

    /** The region as the splashboard: its fields, less weather, with the tribes most common among its places. */
    JsonObject splashboard(JsonObject region)
    {
        JsonObject board = region.deepCopy();
        board.remove("weather");
        final Map<String, Integer> counts = new HashMap<String, Integer>();
        for (JsonObject place : mPlaces.values())
        {
            if (str(region, "id").equals(str(place, "region_id")))
            {
                for (JsonElement id : place.getAsJsonArray("tribes"))
                {
                    Integer n = counts.get(id.getAsString());
                    counts.put(id.getAsString(), n == null ? 1 : n + 1);
                }
            }
        }
        List<String> ids = new ArrayList<String>(counts.keySet());
        Collections.sort(ids, (a, b) -> counts.get(b) - counts.get(a));
        JsonArray top = new JsonArray();
        for (String id : ids.subList(0, Math.min(3, ids.size())))
        {
            top.add(id);
        }
        board.add("top_tribes", tribeList(top));
        return board;
    }

    /** A place as the app's cards, topics and lists read it. */
    JsonObject placeJson(JsonObject place)
    {
        JsonObject json = new JsonObject();
        json.addProperty("id", str(place, "id"));
        json.addProperty("name", str(place, "name"));
        json.addProperty("type", str(place, "type"));
        json.addProperty("display_type", str(place, "type"));
        JsonObject region = regionById(str(place, "region_id"));
        JsonObject address = new JsonObject();
        address.addProperty("street", str(place, "street"));
        address.addProperty("city", str(region, "name"));
        address.addProperty("lat", num(place, "lat"));
        address.addProperty("lng", num(place, "lng"));
        json.add("address", address);
        json.addProperty("lat", num(place, "lat"));
        json.addProperty("lng", num(place, "lng"));
        JsonObject media = new JsonObject();
        media.addProperty("topic", "");
        json.add("media", media);
        json.addProperty("user_avg_rating", num(place, "rating"));
        social.reviewSummary(str(place, "id"), json);
        json.addProperty("price", (int) num(place, "price"));
        if (place.has("hotel_class"))
        {
            json.addProperty("hotel_class", (int) num(place, "hotel_class"));
        }
        json.add("categories", place.getAsJsonArray("categories").deepCopy());
        json.add("top_tribes", tribeList(place.getAsJsonArray("tribes")));
        json.addProperty("region_id", str(region, "id"));
        json.addProperty("travel_unit", str(region, "travel_unit"));
        json.addProperty("travel_unit_id", str(region, "travel_unit_id"));
        return json;
    }

    /** Places of a type within NEARBY_KM of a point, nearest first. */
    List<JsonObject> placesNear(final double lat, final double lng, String type)
    {
        List<JsonObject> near = new ArrayList<JsonObject>();
        for (JsonObject place : mPlaces.values())
        {
            if (type.equals(str(place, "type"))
                    && distanceKm(lat, lng, num(place, "lat"), num(place, "lng")) <= NEARBY_KM)
            {
                near.add(place);
            }
        }
        Collections.sort(near, Comparator.comparingDouble(
                (JsonObject p) -> distanceKm(lat, lng, num(p, "lat"), num(p, "lng"))));
        return near;
    }

    void addNotification(String userId, String type, String itemId, String text)
    {
        JsonObject note = new JsonObject();
        note.addProperty("id", newId());
        note.addProperty("type", type);
        note.addProperty("item_id", itemId);
        note.addProperty("text", text);
        note.addProperty("unread", true);
        note.addProperty("timestamp", SocialAndTripsApi.timestamp(System.currentTimeMillis()));
        List<JsonObject> notes = mNotifications.get(userId);
        if (notes == null)
        {
            notes = new ArrayList<JsonObject>();
            mNotifications.put(userId, notes);
        }
        notes.add(0, note);
    }

    // _______________________________________________________________________________________
    // catalogues
    // _______________________________________________________________________________________

    /** All tribes; "member" marks the caller's own. */
    private Object tribes(Call call)
    {
        JsonObject user = optionalUser(call);
        Set<String> mine = new HashSet<String>();
        if (user != null)
        {
            for (JsonElement id : user.getAsJsonArray("tribe_ids"))
            {
                mine.add(id.getAsString());
            }
        }
        JsonArray tribes = new JsonArray();
        for (JsonObject tribe : mTribes.values())
        {
            JsonObject json = tribe.deepCopy();
            json.addProperty("member", mine.contains(str(tribe, "id")));
            tribes.add(json);
        }
        return result(tribes);
    }

    // _______________________________________________________________________________________
    // accounts and tokens
    // _______________________________________________________________________________________

    private Object signUp(Call call) throws Failure
    {
        String strEmail = call.param("email");
        String strPassword = call.param("password");
        JsonArray errors = new JsonArray();
        if (strEmail == null || !strEmail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
        {
            errors.add("Email: is invalid");
        }
        else if (mUserIdsByEmail.containsKey(strEmail.toLowerCase(Locale.US)))
        {
            errors.add("Email: has already been taken");
        }
        if (strPassword == null || strPassword.length() < 6)
        {
            errors.add("Password: is too short (minimum is 6 characters)");
        }
        if (call.param("first_name") == null || call.param("last_name") == null)
        {
            errors.add("Name: can't be blank");
        }
        if (errors.size() > 0)
        {
            JsonObject body = new JsonObject();
            body.addProperty("status", 422);
            body.add("errors", errors);
            throw new Failure(422, body);
        }
        String strId = newId();
        JsonObject user = new JsonObject();
        user.addProperty("id", strId);
        user.addProperty("email", strEmail);
        user.addProperty("salt", newToken());
        user.addProperty("password_hash", hash(str(user, "salt"), strPassword));
        user.addProperty("full_name", call.param("first_name") + " " + call.param("last_name"));
        user.addProperty("display_name", call.param("first_name") + " " + call.param("last_name").charAt(0) + ".");
        user.addProperty("mixpanel_token", newToken());
        user.addProperty("logins", 0);
        user.add("tribe_ids", new JsonArray());
        user.add("dismisses", new JsonArray());
        JsonArray prefs = new JsonArray();
        prefs.add("push_social");
        prefs.add("push_marketing");
        user.add("mobile_prefs", prefs);
        mUsers.put(strId, user);
        mUserIdsByEmail.put(strEmail.toLowerCase(Locale.US), strId);
        return result(userJson(user, true));
    }

    /** OAuth password grant: 400 for an unknown email or a wrong password. */
    Object token(Call call) throws Failure
    {
        if (!"password".equals(call.param("grant_type")))
        {
            throw new Failure(400, "unsupported_grant_type");
        }
        String strEmail = call.require("email").toLowerCase(Locale.US);
        JsonObject user = mUsers.get(mUserIdsByEmail.get(strEmail));
        if (user == null || !hash(str(user, "salt"), call.require("password")).equals(str(user, "password_hash")))
        {
            throw new Failure(400, "invalid_grant");
        }
        user.addProperty("logins", user.get("logins").getAsInt() + 1);
        String strAccess = newToken();
        mSessions.put(strAccess, new Session(str(user, "id"),
                System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", strAccess);
        reply.addProperty("refresh_token", newToken());
        reply.addProperty("token_type", "bearer");
        reply.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        reply.addProperty("mixpanel_token", str(user, "mixpanel_token"));
        return reply;
    }

    private Object revoke(Call call) throws Failure
    {
        user(call);
        mSessions.remove(call.require("token"));
        return result(new JsonObject());
    }

    /** The signed-in user, with the counts that the own profile's tiles show. */
    private Object me(Call call) throws Failure
    {
        JsonObject me = userJson(user(call), true);
        social.profileCounts(str(me, "id"), me);
        return result(me);
    }

    /** The user as UserItem reads it; counts come from what the server keeps. */
    JsonObject userJson(JsonObject user, boolean isMe)
    {
        String strId = str(user, "id");
        JsonObject json = new JsonObject();
        for (String name : new String[]{"id", "full_name", "display_name", "hometown_id", "hometown_name"})
        {
            json.add(name, user.get(name));
        }
        Set<String> following = mFollowing.get(strId);
        int iFollowers = 0;
        for (Set<String> set : mFollowing.values())
        {
            iFollowers += set.contains(strId) ? 1 : 0;
        }
        int iTrips = 0;
        for (JsonObject trip : mTrips.values())
        {
            iTrips += social.canEdit(trip, strId) ? 1 : 0;
        }
        json.addProperty("followers_count", iFollowers);
        json.addProperty("following_count", following == null ? 0 : following.size());
        json.addProperty("trips_count", iTrips);
        json.addProperty("postcards_count", social.postcardsCount(strId));
        json.addProperty("reviews_count", social.reviewsCount(strId));
        json.add("tribes", tribeList(user.getAsJsonArray("tribe_ids")));
        json.addProperty("is_pro", false);
        json.addProperty("is_admin", false);
        if (isMe)
        {
            json.addProperty("mixpanel_token", str(user, "mixpanel_token"));
            json.addProperty("is_new", user.get("logins").getAsInt() <= 1);
            json.add("mobile_prefs", user.get("mobile_prefs").deepCopy());
            json.add("dismisses", user.get("dismisses").deepCopy());
        }
        mAccountsAndPlaces.userFields(user, json, isMe);
        return json;
    }

    // _______________________________________________________________________________________
    // device, telemetry, version
    // _______________________________________________________________________________________

    private Object device(Call call)
    {
        JsonObject device = new JsonObject();
        device.addProperty("id", call.path.get("id"));
        for (Map.Entry<String, String> param : call.params.entrySet())
        {
            device.addProperty(param.getKey(), param.getValue());
        }
        JsonObject user = optionalUser(call);
        if (user != null)
        {
            device.addProperty("user_id", str(user, "id"));
        }
        mDevices.put(call.path.get("id"), device);
        return result(device);
    }

    /** One active-user record per id and day; "recorded" is false for a repeat. */
    private Object activeUser(Call call) throws Failure
    {
        String strDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
        boolean bNew = mActiveUserDays.add(call.require("mixpanel_id") + "/" + strDay);
        JsonObject reply = new JsonObject();
        reply.addProperty("recorded", bNew);
        return result(reply);
    }

    /** Keeps the user's last reported position and the region it falls in. */
    Object reportLocation(Call call) throws Failure
    {
        JsonObject user = user(call);
        JsonObject location = new JsonObject();
        location.addProperty("lat", call.number("lat", 0));
        location.addProperty("lng", call.number("lng", 0));
        location.addProperty("region_id", str(region(call), "id"));
        location.addProperty("background", call.flag("background"));
        user.add("last_location", location);
        return result(location);
    }

    /** Records a dismissed modal once; me.json lists them under "dismisses". */
    private Object dismiss(Call call) throws Failure
    {
        JsonObject user = user(call);
        String strEvent = call.require("event");
        JsonArray dismisses = user.getAsJsonArray("dismisses");
        for (JsonElement e : dismisses)
        {
            if (strEvent.equals(str(e.getAsJsonObject(), "event")))
            {
                return result(new JsonObject());
            }
        }
        JsonObject dismiss = new JsonObject();
        dismiss.addProperty("event", strEvent);
        dismisses.add(dismiss);
        return result(new JsonObject());
    }

    /** Latest unless the app is older than the current version and that version was not dismissed. */
    private Object latestVersion(Call call)
    {
        JsonObject current = mSeed.getAsJsonObject("app_version");
        int iCurrent = current.get("current_version").getAsInt();
        boolean bLatest = call.integer("version", 0) >= iCurrent || call.integer("last_dismissed", 0) >= iCurrent;
        JsonObject reply = new JsonObject();
        reply.addProperty("is_latest", bLatest);
        reply.addProperty("current_version", iCurrent);
        reply.addProperty("message", str(current, "message"));
        return result(reply);
    }

    // _______________________________________________________________________________________
    // home: For You modules, weather, dashboard
    // _______________________________________________________________________________________

    /**
     * The splashboard region, and one list module per place type that has places near the point
     * (lat/lng, else the region's centre).
     */
    Object forYou(Call call) throws Failure
    {
        JsonObject region = region(call);
        boolean bHere = call.number("lat", 0) != 0 || call.number("lng", 0) != 0;
        double lat = bHere ? call.number("lat", 0) : num(region, "lat");
        double lng = bHere ? call.number("lng", 0) : num(region, "lng");
        boolean bNearYou = bHere && !call.flag("visitor") && !call.flag("getaway");
        JsonArray modules = new JsonArray();
        for (String type : MODULE_TYPES)
        {
            if (placesNear(lat, lng, type).isEmpty())
            {
                continue;
            }
            String strPlural = type.equals("Restaurant") ? "restaurants" : type.equals("Hotel") ? "hotels" : "attractions";
            JsonObject params = new JsonObject();
            params.addProperty("module_id", strPlural + "_" + str(region, "id"));
            params.addProperty("object_type", type);
            params.addProperty("lat", String.valueOf(lat));
            params.addProperty("lng", String.valueOf(lng));
            JsonObject request = new JsonObject();
            request.addProperty("endpoint", "for_you/places");
            request.add("params", params);
            request.addProperty("per_page", 10);
            JsonObject data = new JsonObject();
            data.addProperty("object_type", type);
            data.add("request", request);
            JsonObject module = new JsonObject();
            module.addProperty("type", "list");
            module.addProperty("title", bNearYou
                    ? Character.toUpperCase(strPlural.charAt(0)) + strPlural.substring(1) + " near you"
                    : "Top " + strPlural + " in " + str(region, "name"));
            module.addProperty("icon", "default_" + strPlural);
            module.addProperty("skinny", false);
            module.add("data", data);
            modules.add(module);
        }
        JsonObject reply = new JsonObject();
        reply.add("splashboard", splashboard(region));
        reply.add("modules", modules);
        return result(reply);
    }

    /** Module data: places of object_type near lat/lng, nearest first, paged. */
    private Object forYouPlaces(Call call) throws Failure
    {
        List<JsonObject> near = placesNear(call.number("lat", 0), call.number("lng", 0), call.require("object_type"));
        int iPerPage = call.integer("per_page", 10);
        int iFrom = (call.integer("page", 1) - 1) * iPerPage;
        JsonArray cards = new JsonArray();
        for (int i = Math.max(0, iFrom); i < Math.min(near.size(), iFrom + iPerPage); i++)
        {
            cards.add(placeJson(near.get(i)));
        }
        JsonObject reply = results(cards);
        JsonObject filters = new JsonObject();
        filters.add("filters", new JsonArray());
        reply.add("module_filters", filters);
        return reply;
    }

    /** Today's conditions and a forecast from today, in both units. */
    private Object weather(Call call) throws Failure
    {
        JsonObject weather = region(call).getAsJsonObject("weather");
        JsonObject current = new JsonObject();
        int iTempF = weather.get("temp_f").getAsInt();
        current.addProperty("temp_f", iTempF);
        current.addProperty("temp_c", celsius(iTempF));
        current.addProperty("weather_code", weather.get("weather_code").getAsInt());
        current.addProperty("weather_description", str(weather, "weather_description"));
        JsonArray forecast = new JsonArray();
        Calendar day = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (JsonElement e : weather.getAsJsonArray("forecast"))
        {
            JsonObject seedDay = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("date", format.format(day.getTime()));
            item.addProperty("max_temp_f", seedDay.get("max_f").getAsInt());
            item.addProperty("max_temp_c", celsius(seedDay.get("max_f").getAsInt()));
            item.addProperty("min_temp_f", seedDay.get("min_f").getAsInt());
            item.addProperty("min_temp_c", celsius(seedDay.get("min_f").getAsInt()));
            item.addProperty("weather_code", seedDay.get("weather_code").getAsInt());
            forecast.add(item);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        JsonObject reply = new JsonObject();
        reply.add("current_conditions", current);
        reply.add("forecast", forecast);
        return result(reply);
    }

    private static int celsius(int fahrenheit)
    {
        return (int) Math.round((fahrenheit - 32) * 5 / 9.0);
    }

    private Object dashboard(Call call) throws Failure
    {
        JsonObject reply = new JsonObject();
        reply.add("splashboard", splashboard(region(call)));
        return result(reply);
    }

    // _______________________________________________________________________________________
    // profile set-up: cities, hometown, tribes
    // _______________________________________________________________________________________

    static JsonObject cityJson(JsonObject region)
    {
        JsonObject city = new JsonObject();
        city.addProperty("id", str(region, "id"));
        city.addProperty("name", str(region, "name"));
        city.addProperty("long_name", str(region, "long_name"));
        city.addProperty("type", str(region, "type"));
        city.addProperty("lat", num(region, "lat"));
        city.addProperty("lng", num(region, "lng"));
        return city;
    }

    /** Regions whose name or long name contains the term, ignoring case. */
    private Object searchCities(Call call)
    {
        String strTerm = call.param("term") == null ? "" : call.param("term").toLowerCase(Locale.US);
        JsonArray cities = new JsonArray();
        for (JsonObject region : mRegions)
        {
            if (str(region, "long_name").toLowerCase(Locale.US).contains(strTerm))
            {
                cities.add(cityJson(region));
            }
        }
        return results(cities);
    }

    private Object nearestCity(Call call) throws Failure
    {
        JsonObject region = region(call);
        JsonObject city = new JsonObject();
        city.addProperty("city_id", str(region, "id"));
        city.addProperty("city", str(region, "long_name"));
        return result(city);
    }

    private Object setHometown(Call call) throws Failure
    {
        JsonObject user = user(call);
        JsonObject region = regionById(call.require("place_id"));
        if (region == null)
        {
            throw new Failure(404, "unknown city " + call.param("place_id"));
        }
        user.addProperty("hometown_id", str(region, "id"));
        user.addProperty("hometown_name", str(region, "long_name"));
        user.addProperty("hometown_lat", num(region, "lat"));
        user.addProperty("hometown_lng", num(region, "lng"));
        return result(userJson(user, true));
    }

    /** Toggles the user's membership of each comma-separated tribe_id (the app sends the changed ones); unknown ids are left out. */
    private Object setTribes(Call call) throws Failure
    {
        JsonObject user = user(call);
        JsonArray ids = user.getAsJsonArray("tribe_ids");
        String strIds = call.param("tribe_ids");
        for (String id : strIds == null ? new String[0] : strIds.split(","))
        {
            JsonPrimitive tribeId = new JsonPrimitive(id.trim());
            if (mTribes.containsKey(id.trim()) && !ids.remove(tribeId))
            {
                ids.add(tribeId);
            }
        }
        return result(userJson(user, true));
    }

    // _______________________________________________________________________________________
    // follows
    // _______________________________________________________________________________________

    Set<String> following(String userId)
    {
        Set<String> set = mFollowing.get(userId);
        if (set == null)
        {
            set = new HashSet<String>();
            mFollowing.put(userId, set);
        }
        return set;
    }

    /** Follows or unfollows; a new follow tells the followed user. The result is the new state. */
    private Object follow(Call call, boolean bFollow) throws Failure
    {
        JsonObject me = user(call);
        String strOtherId = call.path.get("id");
        if (!mUsers.containsKey(strOtherId) || strOtherId.equals(str(me, "id")))
        {
            throw new Failure(404, "unknown user " + strOtherId);
        }
        Set<String> set = following(str(me, "id"));
        if (bFollow && set.add(strOtherId))
        {
            addNotification(strOtherId, "User", str(me, "id"), str(me, "display_name") + " is now following you");
        }
        else if (!bFollow)
        {
            set.remove(strOtherId);
        }
        return result(new com.google.gson.JsonPrimitive(bFollow));
    }

    // _______________________________________________________________________________________
    // hotel prices
    // _______________________________________________________________________________________

    /** WEEKEND_RATE: Friday and Saturday nights cost a quarter more than the seed's weekday rate. */
    private static final double WEEKEND_RATE = 1.25;

    /**
     * A stay's date as the app sends it: epoch seconds (the map search's hotel filter), MM/dd/yyyy
     * or yyyy-MM-dd; null when there is none or it can't be read.
     */
    private static java.time.LocalDate stayDate(String date)
    {
        try
        {
            if (date == null || date.isEmpty())
            {
                return null;
            }
            if (date.matches("\\d+"))
            {
                return java.time.Instant.ofEpochSecond(Long.parseLong(date)).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
            }
            return java.time.LocalDate.parse(date, java.time.format.DateTimeFormatter.ofPattern(
                    date.contains("/") ? "MM/dd/yyyy" : "yyyy-MM-dd", Locale.US));
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    /** The mean night of the stay against a weekday night: 1 without a stay of one night or more. */
    private static double stayFactor(String checkin, String checkout)
    {
        java.time.LocalDate in = stayDate(checkin);
        java.time.LocalDate out = stayDate(checkout);
        if (in == null || out == null || !out.isAfter(in))
        {
            return 1;
        }
        double total = 0;
        int nights = 0;
        for (java.time.LocalDate night = in; night.isBefore(out); night = night.plusDays(1), nights++)
        {
            java.time.DayOfWeek day = night.getDayOfWeek();
            total += day == java.time.DayOfWeek.FRIDAY || day == java.time.DayOfWeek.SATURDAY ? WEEKEND_RATE : 1;
        }
        return total / nights;
    }

    /**
     * The seed's offers for each hotel id, cheapest first, in the asked currency; hotels without
     * offers are left out. The seed's rates are weekday nights; a rate is the mean
     * night of the stay from checkin to checkout; savings is the percentage that the cheapest
     * saves against the highest.
     */
    Object hotelPrices(Call call) throws Failure
    {
        JsonObject currency = null;
        for (JsonElement e : mSeed.getAsJsonArray("currencies"))
        {
            if (str(e.getAsJsonObject(), "code").equals(call.param("currency")))
            {
                currency = e.getAsJsonObject();
            }
        }
        if (currency == null)
        {
            currency = mSeed.getAsJsonArray("currencies").get(0).getAsJsonObject();
        }
        double dPerUsd = num(currency, "per_usd");
        double dStay = stayFactor(call.param("checkin"), call.param("checkout"));
        JsonObject offers = mSeed.getAsJsonObject("hotel_offers");
        JsonArray prices = new JsonArray();
        for (String id : call.require("hotel_ids").split(","))
        {
            if (!offers.has(id))
            {
                continue;
            }
            List<JsonObject> rates = new ArrayList<JsonObject>();
            for (JsonElement e : offers.getAsJsonArray(id))
            {
                JsonObject offer = e.getAsJsonObject();
                JsonObject rate = new JsonObject();
                rate.addProperty("provider_name", str(offer, "provider_name"));
                rate.addProperty("provider_logo", "");
                rate.addProperty("nightly_rate", String.valueOf(Math.round(num(offer, "nightly_rate") * dPerUsd * dStay)));
                rate.addProperty("proxy_booking_url", "/api/v5/hotels/" + id + "/book.json?provider="
                        + str(offer, "provider_name").replace(' ', '+') + "&checkin=" + call.param("checkin")
                        + "&checkout=" + call.param("checkout"));
                rates.add(rate);
            }
            Collections.sort(rates, Comparator.comparingLong((JsonObject r) -> Long.parseLong(str(r, "nightly_rate"))));
            JsonArray top = new JsonArray();
            for (JsonObject rate : rates)
            {
                top.add(rate);
            }
            long lLowest = Long.parseLong(str(rates.get(0), "nightly_rate"));
            long lHighest = Long.parseLong(str(rates.get(rates.size() - 1), "nightly_rate"));
            JsonObject price = new JsonObject();
            price.addProperty("hotel_id", id);
            price.addProperty("currency_symbol", str(currency, "symbol"));
            price.add("top_rates", top);
            price.addProperty("highest_rate", String.valueOf(lHighest));
            price.addProperty("savings", String.valueOf(Math.round(100.0 * (lHighest - lLowest) / lHighest)));
            prices.add(price);
        }
        return results(prices);
    }

    // _______________________________________________________________________________________
    // notifications, lists
    // _______________________________________________________________________________________

    private Object notifications(Call call) throws Failure
    {
        List<JsonObject> notes = mNotifications.get(str(user(call), "id"));
        JsonArray list = new JsonArray();
        int iUnread = 0;
        if (notes != null)
        {
            for (JsonObject note : notes)
            {
                list.add(note.deepCopy());
                iUnread += note.get("unread").getAsBoolean() ? 1 : 0;
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("notifications", list);
        reply.addProperty("unread_count", iUnread);
        return result(reply);
    }

    /** Marks read the notification top_id and all older ones. */
    private Object clearNotifications(Call call) throws Failure
    {
        List<JsonObject> notes = mNotifications.get(str(user(call), "id"));
        String strTopId = call.require("top_id");
        boolean bReached = false;
        if (notes != null)
        {
            for (JsonObject note : notes)
            {
                bReached |= strTopId.equals(str(note, "id"));
                if (bReached)
                {
                    note.addProperty("unread", false);
                }
            }
        }
        return result(new JsonObject());
    }

    /**
     * Adds a place to the default list ("default") or to a trip of the caller's; adding it again
     * changes nothing.
     */
    private Object addToTrip(Call call) throws Failure
    {
        String strPlaceId = call.require("place_id");
        JsonObject place = mPlaces.get(strPlaceId);
        if (place == null)
        {
            throw new Failure(404, "unknown place " + strPlaceId);
        }
        List<String> ids = tripPlaceIds(user(call), call.path.get("trip"));
        if (!ids.contains(strPlaceId))
        {
            ids.add(0, strPlaceId);
        }
        return result(placeJson(place));
    }

    /** 404 when the place is not in the list. */
    private Object removeFromTrip(Call call) throws Failure
    {
        if (!tripPlaceIds(user(call), call.path.get("trip")).remove(call.path.get("place")))
        {
            throw new Failure(404, "not in the list");
        }
        return result(new JsonObject());
    }

    /** The place ids of the user's default list, or of a trip the user owns. */
    private List<String> tripPlaceIds(JsonObject user, String strTripId) throws Failure
    {
        String strUserId = str(user, "id");
        if ("default".equals(strTripId))
        {
            List<String> ids = mDefaultLists.get(strUserId);
            if (ids == null)
            {
                ids = new ArrayList<String>();
                mDefaultLists.put(strUserId, ids);
            }
            return ids;
        }
        JsonObject trip = mTrips.get(strTripId);
        if (trip == null || !social.canEdit(trip, strUserId))
        {
            throw new Failure(404, "unknown trip " + strTripId);
        }
        return mTripPlaces.get(strTripId);
    }

    /** The default list's places, newest first, and the user's trips, latest first. */
    private Object listScreen(Call call) throws Failure
    {
        String strUserId = str(user(call), "id");
        JsonArray defaults = new JsonArray();
        List<String> ids = mDefaultLists.get(strUserId);
        if (ids != null)
        {
            for (String id : ids)
            {
                defaults.add(placeJson(mPlaces.get(id)));
            }
        }
        List<JsonObject> trips = new ArrayList<JsonObject>();
        for (JsonObject trip : mTrips.values())
        {
            if (social.canEdit(trip, strUserId))
            {
                trips.add(0, trip);
            }
        }
        JsonArray recent = new JsonArray();
        for (JsonObject trip : trips)
        {
            JsonObject wrapper = new JsonObject();
            JsonObject json = new JsonObject();
            json.addProperty("id", str(trip, "id"));
            json.addProperty("name", str(trip, "name"));
            json.addProperty("media_url", "");
            json.addProperty("places_count", social.placesCount(str(trip, "id")));
            wrapper.add("trip", json);
            recent.add(wrapper);
        }
        JsonObject reply = new JsonObject();
        reply.add("default_list", defaults);
        reply.add("recent_lists", recent);
        return result(reply);
    }
}
