package com.zalreza.gogodroid.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import com.zalreza.gogodroid.server.StandInServer.Call;
import com.zalreza.gogodroid.server.StandInServer.Failure;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Endpoints of the server stand-in (see StandInServer) for accounts (Facebook and Google sign-in,
 * forgotten and changed passwords, profile and photo, e-mail and mobile preferences, the Facebook
 * link), discovery (the For You modules beyond the place lists: events, rate-it, destinations and
 * upsells, or the one an admin forces; weekly recommendations), search and place pages (global
 * search, metasearch lists and more hotels, place details, new places, places nearby), the site's
 * pages that the app opens in its web view and the notifications that a location report raises.
 * It keeps what it is sent here, and reads Api's users, places and regions and SocialAndTripsApi's
 * reviews.
 *
 * Api's constructor makes it before registering its own routes, so the three routes here that wrap
 * one of Api's (oauth/token, for_you, me/locations) answer first and hand on to Api.
 */
final class AccountAndPlacesApi
{
    private static final double NEARBY_KM = 50;
    private static final double VISIT_KM = 0.15;
    private static final double KM_PER_MILE = 1.609344;
    private static final long DAY_MS = 24L * 3600 * 1000;
    private static final long WEEK_MS = 7 * DAY_MS;
    private static final int PER_PAGE = 20;
    private static final List<String> PLACE_TYPES = Arrays.asList("Restaurant", "Attraction", "Hotel");
    private static final Pattern MOBILE_PREF = Pattern.compile("mobile_prefs\\[(\\w+)\\]");
    /** The upsell actions that the admin screens can force (upsell_test). */
    private static final List<String> UPSELL_ACTIONS = Arrays.asList("write_review", "create_postcard", "topic_page",
            "review_poi", "user_profile", "open_leaderboard", "change_region", "webview_url");
    /** The site's pages that the app opens by path (ZalrezaAPI's site paths): path, title, what it is. */
    private static final String[][] SITE_PAGES = {
            {"about", "About the app", "A city guide: places to eat, stay and see, reviewed by the people who live there."},
            {"privacy", "Privacy policy", "What the app keeps about you, and what it shares."},
            {"about/levels", "Levels", "How the points you earn make your level."},
            {"about/badges", "Badges", "The badges there are and how to earn them."},
            {"about/trophies", "Trophies", "The trophies that a city's best contributors win."},
            {"about/leaderboard", "Leaderboards", "How the leaderboards rank a city's people by their points."},
            {"pro", "What is Pro", "Pro members are the guide's trusted reviewers."}};

    private final Api api;
    private final StandInServer server;
    private final Map<String, byte[]> mMedia = new HashMap<String, byte[]>();
    private final Map<String, Set<String>> mUpsellsDismissed = new HashMap<String, Set<String>>();
    /** The upsells made for an admin's upsell_test, by id. */
    private final Map<String, JsonObject> mForcedUpsells = new HashMap<String, JsonObject>();
    private final Map<String, Set<String>> mEmailPrefsOff = new HashMap<String, Set<String>>();
    /** user id to the keys of location notifications already sent, so each is sent once */
    private final Map<String, Set<String>> mNotified = new HashMap<String, Set<String>>();
    private final Map<String, List<String>> mCategoryChildren = new HashMap<String, List<String>>();

    AccountAndPlacesApi(Api api, StandInServer server)
    {
        this.api = api;
        this.server = server;
        for (Map.Entry<String, JsonElement> type : api.mSeed.getAsJsonObject("categories").entrySet())
        {
            for (JsonElement e : type.getValue().getAsJsonArray())
            {
                List<String> children = new ArrayList<String>();
                for (JsonElement child : e.getAsJsonObject().getAsJsonArray("children"))
                {
                    children.add(Api.str(child.getAsJsonObject(), "id"));
                }
                mCategoryChildren.put(Api.str(e.getAsJsonObject(), "id"), children);
            }
        }

        // wrapping Api's routes
        server.route("POST", "oauth/token.json", this::token);
        server.route("GET", "for_you.json", this::forYou);
        server.route("POST", "me/locations.json", this::reportLocation);
        // accounts
        server.route("POST", "users/password.json", this::forgotPassword);
        server.route("PUT", "me/password.json", this::changePassword);
        server.route("GET", "me/private.json", c -> Api.result(privateJson(api.user(c))));
        server.route("POST", "me.json", this::updateProfile);
        server.route("DELETE", "me/providers/{provider}.json", this::unlinkProvider);
        server.route("GET", "me/email_prefs.json", this::emailPrefs);
        server.route("PUT", "me/email_prefs/{pref}.json", this::toggleEmailPref);
        server.route("PUT", "me/mobile_prefs.json", this::mobilePrefs);
        server.route("GET", "media/{name}", this::media);
        // discovery
        server.route("GET", "recos.json", this::recos);
        server.route("GET", "destinations.json", this::destinations);
        server.route("GET", "upsells.json", this::upsells);
        server.route("POST", "upsells/dismiss.json", this::dismissUpsell);
        // search and places
        server.route("GET", "search/global.json", this::searchGlobal);
        server.route("GET", "search/local_toggle.json", this::localToggle);
        server.route("GET", "metasearch/list.json", this::metasearchList);
        server.route("GET", "metasearch/more_hotels.json", this::moreHotels);
        server.route("GET", "places/nearby.json", this::placesNearby);
        server.route("POST", "places.json", this::createPlace);
        server.route("GET", "places/{id}.json", this::place);
        server.route("GET", "places/{id}/extended.json", this::extended);
        // the site's pages
        for (String[] page : SITE_PAGES)
        {
            server.route("GET", "/" + page[0], c -> page(c, page[1], page[2]));
        }
        server.route("GET", "/places/{id}/edit", this::editPage);
        server.route("GET", "/recommendations/{id}", this::recoPage);
    }

    // _______________________________________________________________________________________
    // helpers
    // _______________________________________________________________________________________

    private static <T> Set<T> setOf(Map<String, Set<T>> map, String key)
    {
        Set<T> set = map.get(key);
        if (set == null)
        {
            set = new HashSet<T>();
            map.put(key, set);
        }
        return set;
    }

    private static Failure unprocessable(String error)
    {
        JsonObject body = new JsonObject();
        body.addProperty("status", 422);
        JsonArray errors = new JsonArray();
        errors.add(error);
        body.add("errors", errors);
        return new Failure(422, body);
    }

    private JsonObject knownPlace(String placeId) throws Failure
    {
        JsonObject place = placeId == null ? null : api.mPlaces.get(placeId);
        if (place == null)
        {
            throw new Failure(404, "unknown place " + placeId);
        }
        return place;
    }

    private double distanceTo(JsonObject obj, double lat, double lng)
    {
        return Api.distanceKm(lat, lng, Api.num(obj, "lat"), Api.num(obj, "lng"));
    }

    private String mediaUrl(String name)
    {
        return server.root() + StandInServer.API_PREFIX.substring(1) + "media/" + name + ".jpg";
    }

    private static JsonArray page(List<JsonObject> items, int iPage, int iPerPage)
    {
        JsonArray page = new JsonArray();
        int iFrom = Math.max(0, (iPage - 1) * iPerPage);
        for (int i = iFrom; i < Math.min(items.size(), iFrom + iPerPage); i++)
        {
            page.add(items.get(i));
        }
        return page;
    }

    // _______________________________________________________________________________________
    // users: creation, tokens, the fields me.json adds
    // _______________________________________________________________________________________

    private JsonObject userWhere(String field, String value)
    {
        for (JsonObject user : api.mUsers.values())
        {
            if (value.equals(Api.str(user, field)))
            {
                return user;
            }
        }
        return null;
    }

    /** A user without a password, as Facebook and Google sign-in make one; names may be null. */
    private JsonObject newUser(String email, String fullName, String displayName)
    {
        String strId = api.newId();
        JsonObject user = new JsonObject();
        user.addProperty("id", strId);
        user.addProperty("email", email);
        user.addProperty("full_name", fullName);
        user.addProperty("display_name", displayName);
        user.addProperty("mixpanel_token", api.newToken());
        user.addProperty("logins", 0);
        user.add("tribe_ids", new JsonArray());
        user.add("dismisses", new JsonArray());
        JsonArray prefs = new JsonArray();
        prefs.add("push_social");
        prefs.add("push_marketing");
        user.add("mobile_prefs", prefs);
        api.mUsers.put(strId, user);
        if (email != null)
        {
            api.mUserIdsByEmail.put(email.toLowerCase(Locale.US), strId);
        }
        return user;
    }

    /** The same answer as the password grant: a new session for the user. */
    private JsonObject issueToken(JsonObject user)
    {
        user.addProperty("logins", user.get("logins").getAsInt() + 1);
        String strAccess = api.newToken();
        api.mSessions.put(strAccess, new Api.Session(Api.str(user, "id"),
                System.currentTimeMillis() + Api.TOKEN_LIFETIME_SECONDS * 1000));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", strAccess);
        reply.addProperty("refresh_token", api.newToken());
        reply.addProperty("token_type", "bearer");
        reply.addProperty("expires_in", Api.TOKEN_LIFETIME_SECONDS);
        reply.addProperty("mixpanel_token", Api.str(user, "mixpanel_token"));
        return reply;
    }

    /** Whether the seed's list of e-mails (admin_emails, pro_emails) names the user. */
    private boolean isListed(JsonObject user, String list)
    {
        String strEmail = Api.str(user, "email");
        for (JsonElement e : api.mSeed.getAsJsonArray(list))
        {
            if (e.getAsString().equalsIgnoreCase(strEmail))
            {
                return true;
            }
        }
        return false;
    }

    /** Called by Api.userJson: photo, Facebook link, admin and Pro flags; the Facebook token only to its owner. */
    void userFields(JsonObject user, JsonObject json, boolean isMe)
    {
        for (String name : new String[]{"picture_large", "picture_medium", "picture_thumb", "hometown_lat", "hometown_lng"})
        {
            if (user.has(name))
            {
                json.add(name, user.get(name));
            }
        }
        json.addProperty("is_facebook_connected", user.has("fb_uid"));
        json.addProperty("is_admin", isListed(user, "admin_emails"));
        json.addProperty("is_pro", isListed(user, "pro_emails"));
        if (isMe)
        {
            json.add("fb_uid", user.get("fb_uid"));
            json.add("fb_oauth_token", user.get("fb_oauth_token"));
        }
    }

    private JsonObject privateJson(JsonObject user)
    {
        JsonObject json = new JsonObject();
        for (String name : new String[]{"id", "email", "full_name", "display_name", "picture_large", "picture_medium",
                "picture_thumb"})
        {
            json.add(name, user.get(name));
        }
        return json;
    }

    // _______________________________________________________________________________________
    // sign-in with Facebook and Google; other grants go to Api
    // _______________________________________________________________________________________

    private Object token(Call call) throws Failure
    {
        String strGrant = call.param("grant_type");
        if ("facebook".equals(strGrant))
        {
            return facebookToken(call);
        }
        if ("google".equals(strGrant))
        {
            return googleToken(call);
        }
        return api.token(call);
    }

    /**
     * Signed in: links the Facebook account to the caller, unless another user holds it
     * (403 fb_account_used). Signed out: the user with that Facebook id, else a new one named as
     * the Graph account of the token (FacebookGraphStandIn).
     */
    private Object facebookToken(Call call) throws Failure
    {
        String strUid = call.require("fb_uid");
        String strFbToken = call.require("fb_access_token");
        JsonObject owner = userWhere("fb_uid", strUid);
        JsonObject me = api.optionalUser(call);
        if (me != null && owner != null && owner != me)
        {
            JsonObject body = new JsonObject();
            body.addProperty("status", 403);
            body.addProperty("error", "fb_account_used");
            throw new Failure(403, body);
        }
        String strName = FacebookGraphStandIn.nameOf(strFbToken);
        JsonObject user = me != null ? me : owner != null ? owner : newUser(null, strName, strName);
        user.addProperty("fb_uid", strUid);
        user.addProperty("fb_oauth_token", strFbToken);
        return issueToken(user);
    }

    /** The user with that Google id, else the one with that e-mail (then linked), else a new one. */
    private Object googleToken(Call call) throws Failure
    {
        String strUid = call.require("google_uid");
        if (call.param("google_access_token") == null)
        {
            throw new Failure(400, "invalid_grant");
        }
        JsonObject user = userWhere("google_uid", strUid);
        String strEmail = call.param("email");
        if (user == null && strEmail != null)
        {
            user = api.mUsers.get(api.mUserIdsByEmail.get(strEmail.toLowerCase(Locale.US)));
        }
        if (user == null)
        {
            String strFullName = call.param("first_name") == null ? call.param("display_name")
                    : (call.param("first_name") + (call.param("last_name") == null ? "" : " " + call.param("last_name")));
            user = newUser(strEmail, strFullName, call.param("display_name") == null ? strFullName
                    : call.param("display_name"));
        }
        user.addProperty("google_uid", strUid);
        return issueToken(user);
    }

    // _______________________________________________________________________________________
    // account: password, profile, photo, provider link, preferences
    // _______________________________________________________________________________________

    /** Keeps a reset token for a known e-mail (the mail itself is not sent); 404 for an unknown one. */
    private Object forgotPassword(Call call) throws Failure
    {
        String strEmail = call.require("email");
        JsonObject user = api.mUsers.get(api.mUserIdsByEmail.get(strEmail.toLowerCase(Locale.US)));
        if (user == null)
        {
            throw new Failure(404, "email not found");
        }
        user.addProperty("reset_password_token", api.newToken());
        user.addProperty("reset_password_sent_at", System.currentTimeMillis());
        return Api.result(new JsonObject());
    }

    private Object changePassword(Call call) throws Failure
    {
        JsonObject user = api.user(call);
        String strPassword = call.param("password");
        if (strPassword == null || strPassword.length() < 6)
        {
            throw unprocessable("Password: is too short (minimum is 6 characters)");
        }
        user.addProperty("salt", api.newToken());
        user.addProperty("password_hash", Api.hash(Api.str(user, "salt"), strPassword));
        user.remove("reset_password_token");
        return Api.result(api.userJson(user, true));
    }

    /** Names and e-mail when given, and a new photo from the multipart "picture". */
    private Object updateProfile(Call call) throws Failure
    {
        JsonObject user = api.user(call);
        String strEmail = call.param("email");
        if (strEmail != null && !strEmail.equalsIgnoreCase(Api.str(user, "email")))
        {
            if (!strEmail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            {
                throw unprocessable("Email: is invalid");
            }
            if (api.mUserIdsByEmail.containsKey(strEmail.toLowerCase(Locale.US)))
            {
                throw unprocessable("Email: has already been taken");
            }
            if (Api.str(user, "email") != null)
            {
                api.mUserIdsByEmail.remove(Api.str(user, "email").toLowerCase(Locale.US));
            }
            api.mUserIdsByEmail.put(strEmail.toLowerCase(Locale.US), Api.str(user, "id"));
            user.addProperty("email", strEmail);
        }
        for (String name : new String[]{"full_name", "display_name"})
        {
            if (call.param(name) != null && call.param(name).trim().length() > 0)
            {
                user.addProperty(name, call.param(name).trim());
            }
        }
        byte[] picture = call.files.get("picture");
        if (picture != null && picture.length > 0)
        {
            String strName = "user-" + Api.str(user, "id") + "-" + api.newId();
            mMedia.put(strName, picture);
            for (String size : new String[]{"large", "medium", "thumb"})
            {
                user.addProperty("picture_" + size, mediaUrl(strName));
            }
        }
        return Api.result(privateJson(user));
    }

    private Object unlinkProvider(Call call) throws Failure
    {
        JsonObject user = api.user(call);
        String strProvider = call.path.get("provider");
        if ("facebook".equals(strProvider))
        {
            user.remove("fb_uid");
            user.remove("fb_oauth_token");
        }
        else if ("google".equals(strProvider))
        {
            user.remove("google_uid");
        }
        else
        {
            throw new Failure(404, "unknown provider " + strProvider);
        }
        return Api.result(api.userJson(user, true));
    }

    private JsonObject emailPref(JsonObject pref, Set<String> off)
    {
        JsonObject json = pref.deepCopy();
        json.addProperty("status", !off.contains(Api.str(pref, "prefs_name")));
        return json;
    }

    /** Every e-mail preference of the seed, on unless the user turned it off. */
    private Object emailPrefs(Call call) throws Failure
    {
        Set<String> off = setOf(mEmailPrefsOff, Api.str(api.user(call), "id"));
        JsonArray prefs = new JsonArray();
        for (JsonElement e : api.mSeed.getAsJsonArray("email_prefs"))
        {
            prefs.add(emailPref(e.getAsJsonObject(), off));
        }
        return Api.result(prefs);
    }

    private Object toggleEmailPref(Call call) throws Failure
    {
        Set<String> off = setOf(mEmailPrefsOff, Api.str(api.user(call), "id"));
        String strName = call.path.get("pref");
        for (JsonElement e : api.mSeed.getAsJsonArray("email_prefs"))
        {
            if (strName.equals(Api.str(e.getAsJsonObject(), "prefs_name")))
            {
                if (!off.remove(strName))
                {
                    off.add(strName);
                }
                return Api.result(emailPref(e.getAsJsonObject(), off));
            }
        }
        throw new Failure(404, "unknown email preference " + strName);
    }

    /** Each mobile_prefs[name] = true or false turns that preference on or off in me.json's mobile_prefs. */
    private Object mobilePrefs(Call call) throws Failure
    {
        JsonObject user = api.user(call);
        JsonArray prefs = user.getAsJsonArray("mobile_prefs");
        for (Map.Entry<String, String> param : call.params.entrySet())
        {
            Matcher m = MOBILE_PREF.matcher(param.getKey());
            if (!m.matches())
            {
                continue;
            }
            JsonPrimitive name = new JsonPrimitive(m.group(1));
            prefs.remove(name);
            if ("true".equalsIgnoreCase(param.getValue()))
            {
                prefs.add(name);
            }
        }
        return Api.result(api.userJson(user, true));
    }

    /** Uploaded photos, and the upsells' images drawn in their seed colour. */
    private Object media(Call call) throws Failure
    {
        String strName = call.path.get("name").replaceFirst("\\.jpg$", "");
        byte[] bytes = mMedia.get(strName);
        if (bytes == null && strName.startsWith("upsell-"))
        {
            JsonObject upsell = upsell(strName.substring("upsell-".length()));
            if (upsell != null)
            {
                JsonArray color = upsell.getAsJsonArray("color");
                bytes = solidJpeg(color.get(0).getAsInt(), color.get(1).getAsInt(), color.get(2).getAsInt());
                mMedia.put(strName, bytes);
            }
        }
        if (bytes == null)
        {
            throw new Failure(404, "no such image");
        }
        return bytes;
    }

    private static byte[] solidJpeg(int r, int g, int b)
    {
        BufferedImage image = new BufferedImage(640, 240, BufferedImage.TYPE_INT_RGB);
        int rgb = (r << 16) | (g << 8) | b;
        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < image.getWidth(); x++)
            {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(image, "jpg", out);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // _______________________________________________________________________________________
    // For You: the modules beyond Api's place lists
    // _______________________________________________________________________________________

    private static JsonObject module(String type, String title, String icon, String objectType, String endpoint,
                                     JsonObject params, int perPage)
    {
        JsonObject request = new JsonObject();
        request.addProperty("endpoint", endpoint);
        request.add("params", params);
        request.addProperty("per_page", perPage);
        JsonObject data = new JsonObject();
        data.addProperty("object_type", objectType);
        data.add("request", request);
        JsonObject module = new JsonObject();
        module.addProperty("type", type);
        module.addProperty("title", title);
        module.addProperty("icon", icon);
        module.addProperty("skinny", false);
        module.add("data", data);
        return module;
    }

    private static JsonObject params(String... keysAndValues)
    {
        JsonObject params = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
        {
            params.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Api's answer with, around its place lists: this week's events of the region first (the
     * banner), then rate-it for a signed-in user (its data, the places they visited, comes from
     * SocialAndTripsApi), getaways to the other regions, and last the first upsell the user has not
     * dismissed, or for an admin the upsell of the action that upsell_test forces.
     */
    private Object forYou(Call call) throws Failure
    {
        JsonObject reply = (JsonObject) api.forYou(call);
        JsonObject result = reply.getAsJsonObject("result");
        JsonObject region = api.region(call);
        String strRegionId = Api.str(region, "id");
        boolean bHere = call.number("lat", 0) != 0 || call.number("lng", 0) != 0;
        String strLat = String.valueOf(bHere ? call.number("lat", 0) : Api.num(region, "lat"));
        String strLng = String.valueOf(bHere ? call.number("lng", 0) : Api.num(region, "lng"));
        JsonObject user = api.optionalUser(call);

        JsonArray modules = new JsonArray();
        if (!recoPlaces(strRegionId).isEmpty())
        {
            modules.add(module("events", "This week in " + Api.str(region, "name"), "events_this_week", "Event",
                    "recos", params("module_id", "events_" + strRegionId, "region_id", strRegionId,
                            "lat", strLat, "lng", strLng), 10));
        }
        modules.addAll(result.getAsJsonArray("modules"));
        if (user != null)
        {
            modules.add(module("rate_it", "Rate places you've been", "rate_it", "Rating", "rate_it/places",
                    params("module_id", "rate_it_" + strRegionId, "lat", strLat, "lng", strLng), 10));
        }
        if (api.mRegions.size() > 1)
        {
            modules.add(module("destinations", "Getaways from " + Api.str(region, "name"), "get_away_this_weekend",
                    "Region", "destinations", params("module_id", "destinations_" + strRegionId,
                            "region_id", strRegionId, "lat", strLat, "lng", strLng), 10));
        }
        String strForced = forcedAction(call, user);
        if (strForced != null || firstUpsell(user) != null)
        {
            modules.add(module("mobile_upsell", "", "", "Upsell", "upsells", strForced == null ? params()
                    : params("upsell_test", strForced, "region_id", strRegionId), 1));
        }
        result.add("modules", modules);
        return reply;
    }

    private List<JsonObject> recoPlaces(String strRegionId)
    {
        List<JsonObject> recos = new ArrayList<JsonObject>();
        for (JsonElement e : api.mSeed.getAsJsonArray("recos"))
        {
            JsonObject place = api.mPlaces.get(Api.str(e.getAsJsonObject(), "place_id"));
            if (place != null && Api.str(place, "region_id").equals(strRegionId))
            {
                recos.add(e.getAsJsonObject());
            }
        }
        return recos;
    }

    /** This week's recommendations of the region (region_id, else the nearest to lat/lng). */
    private Object recos(Call call) throws Failure
    {
        JsonArray results = new JsonArray();
        for (JsonObject reco : recoPlaces(Api.str(api.region(call), "id")))
        {
            JsonObject place = api.mPlaces.get(Api.str(reco, "place_id"));
            JsonObject json = reco.deepCopy();
            json.remove("place_id");
            json.addProperty("id", Api.str(place, "id"));
            json.addProperty("type", Api.str(place, "type"));
            json.addProperty("name", Api.str(place, "name"));
            json.addProperty("thumb", "");
            json.addProperty("url", server.root() + "recommendations/" + Api.str(place, "id"));
            JsonArray tribes = new JsonArray();
            for (JsonElement tribe : api.tribeList(place.getAsJsonArray("tribes")))
            {
                tribes.add(Api.str(tribe.getAsJsonObject(), "short_name"));
            }
            json.add("tribes", tribes);
            JsonObject address = new JsonObject();
            address.addProperty("address", Api.str(place, "street"));
            address.addProperty("lat", Api.num(place, "lat"));
            address.addProperty("lng", Api.num(place, "lng"));
            json.add("address", address);
            results.add(json);
        }
        return Api.results(results);
    }

    /** The other regions, nearest first, as destination cards. */
    private Object destinations(Call call) throws Failure
    {
        final JsonObject here = api.region(call);
        final double lat = call.number("lat", Api.num(here, "lat"));
        final double lng = call.number("lng", Api.num(here, "lng"));
        List<JsonObject> cards = new ArrayList<JsonObject>();
        for (JsonObject region : api.mRegions)
        {
            if (region == here)
            {
                continue;
            }
            JsonObject card = api.splashboard(region);
            JsonObject address = new JsonObject();
            address.addProperty("lat", Api.num(region, "lat"));
            address.addProperty("lng", Api.num(region, "lng"));
            card.add("address", address);
            JsonObject media = new JsonObject();
            media.addProperty("topic", "");
            card.add("media", media);
            card.addProperty("price", (int) Api.num(region, "price"));
            card.addProperty("distance_km", Math.round(distanceTo(region, lat, lng)));
            cards.add(card);
        }
        Collections.sort(cards, Comparator.comparingDouble((JsonObject c) -> Api.num(c, "distance_km")));
        return Api.results(page(cards, call.integer("page", 1), call.integer("per_page", 10)));
    }

    // _______________________________________________________________________________________
    // ratings (reviews kept by SocialAndTripsApi)
    // _______________________________________________________________________________________

    /** The user's star rating of the place; 0 when none. */
    private double rating(String userId, String placeId)
    {
        JsonObject review = api.social.reviewOf(userId, placeId);
        return review == null ? 0 : Api.num(review, "rating");
    }

    /** Rated 4 or more by someone whose home town is the place's region. */
    private boolean isLocalFavorite(JsonObject place)
    {
        for (JsonObject user : api.mUsers.values())
        {
            if (Api.str(place, "region_id").equals(Api.str(user, "hometown_id"))
                    && rating(Api.str(user, "id"), Api.str(place, "id")) >= 4)
            {
                return true;
            }
        }
        return false;
    }

    // _______________________________________________________________________________________
    // upsells
    // _______________________________________________________________________________________

    private JsonObject upsell(String id)
    {
        for (JsonElement e : api.mSeed.getAsJsonArray("upsells"))
        {
            if (id.equals(Api.str(e.getAsJsonObject(), "id")))
            {
                return e.getAsJsonObject();
            }
        }
        return mForcedUpsells.get(id);
    }

    /** The upsell action that an admin's request forces (upsell_test), else null. */
    private String forcedAction(Call call, JsonObject user)
    {
        String strAction = call.param("upsell_test");
        return user != null && isListed(user, "admin_emails") && UPSELL_ACTIONS.contains(strAction) ? strAction : null;
    }

    /**
     * The upsell of the action that an admin forces, even when dismissed: the seed's, else one made
     * for it from the region's best-rated place, the admin's own profile and the region.
     */
    private JsonObject forcedUpsell(String action, JsonObject user, JsonObject region)
    {
        for (JsonElement e : api.mSeed.getAsJsonArray("upsells"))
        {
            if (action.equals(Api.str(e.getAsJsonObject(), "action")))
            {
                return e.getAsJsonObject();
            }
        }
        JsonObject best = null;
        for (JsonObject place : api.mPlaces.values())
        {
            if (Api.str(region, "id").equals(Api.str(place, "region_id"))
                    && (best == null || Api.num(place, "rating") > Api.num(best, "rating")))
            {
                best = place;
            }
        }
        JsonObject upsell = new JsonObject();
        upsell.addProperty("id", "test-" + action);
        upsell.addProperty("action", action);
        upsell.add("color", new JsonParser().parse("[128, 128, 128]"));
        JsonObject params = params("user_id", Api.str(user, "id"), "region_id", Api.str(region, "id"),
                "leaderboard_type", "travel_unit", "period", "monthly");
        if (best != null)
        {
            params.addProperty("place_id", Api.str(best, "id"));
            params.addProperty("place_type", Api.str(best, "type"));
            params.addProperty("place_name", Api.str(best, "name"));
        }
        upsell.add("params", params);
        mForcedUpsells.put(Api.str(upsell, "id"), upsell);
        return upsell;
    }

    private JsonObject firstUpsell(JsonObject user)
    {
        Set<String> dismissed = user == null ? Collections.<String>emptySet()
                : setOf(mUpsellsDismissed, Api.str(user, "id"));
        for (JsonElement e : api.mSeed.getAsJsonArray("upsells"))
        {
            if (!dismissed.contains(Api.str(e.getAsJsonObject(), "id")))
            {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private Object upsells(Call call) throws Failure
    {
        JsonObject user = api.optionalUser(call);
        String strForced = forcedAction(call, user);
        JsonObject upsell = strForced != null ? forcedUpsell(strForced, user, api.region(call)) : firstUpsell(user);
        JsonArray results = new JsonArray();
        if (upsell != null)
        {
            JsonObject json = new JsonObject();
            JsonObject media = new JsonObject();
            media.addProperty("original", mediaUrl("upsell-" + Api.str(upsell, "id")));
            json.add("media", media);
            json.addProperty("action", Api.str(upsell, "action"));
            json.addProperty("mobile_upsell_submodule_id", Api.str(upsell, "id"));
            json.add("params", upsell.has("params") ? upsell.get("params").deepCopy() : new JsonObject());
            results.add(json);
        }
        return Api.results(results);
    }

    /** Kept for a signed-in user; a signed-out one sees the upsell again. */
    private Object dismissUpsell(Call call) throws Failure
    {
        String strId = call.require("submodule_id");
        if (upsell(strId) == null)
        {
            throw new Failure(404, "unknown upsell " + strId);
        }
        JsonObject user = api.optionalUser(call);
        if (user != null)
        {
            setOf(mUpsellsDismissed, Api.str(user, "id")).add(strId);
        }
        return Api.result(new JsonObject());
    }

    // _______________________________________________________________________________________
    // search
    // _______________________________________________________________________________________

    private static boolean matches(String text, String term)
    {
        return text != null && text.toLowerCase(Locale.US).contains(term);
    }

    /** A place as a search row: the address is a line of text. */
    private JsonObject searchRow(JsonObject place)
    {
        JsonObject region = api.regionById(Api.str(place, "region_id"));
        JsonObject row = new JsonObject();
        row.addProperty("id", Api.str(place, "id"));
        row.addProperty("name", Api.str(place, "name"));
        row.addProperty("type", Api.str(place, "type"));
        row.addProperty("place_type", Api.str(place, "type"));
        row.addProperty("address", Api.str(place, "street"));
        row.addProperty("travel_unit", Api.str(region, "travel_unit"));
        row.addProperty("region_id", Api.str(region, "id"));
        JsonArray categories = place.getAsJsonArray("categories");
        row.addProperty("category_id", categories.size() > 0 ? categories.get(0).getAsString() : null);
        row.addProperty("lat", Api.num(place, "lat"));
        row.addProperty("lng", Api.num(place, "lng"));
        return row;
    }

    /**
     * Rows for the search box, best first: categories (with include_categories), regions, places
     * (nearest first when a point or place_id is given) and, from the home search, people. A city
     * search gives regions only; content creation, places only. An empty term gives the places
     * near the point.
     */
    private Object searchGlobal(Call call) throws Failure
    {
        String strTerm = call.param("term") == null ? "" : call.param("term").trim().toLowerCase(Locale.US);
        String strSearchType = call.param("search_type") == null ? "splash" : call.param("search_type");
        JsonObject region = null;
        if (call.param("place_id") != null || call.number("lat", 0) != 0 || call.number("lng", 0) != 0)
        {
            region = api.region(call);
        }
        boolean bHere = call.number("lat", 0) != 0 || call.number("lng", 0) != 0;
        final double lat = bHere ? call.number("lat", 0) : region == null ? 0 : Api.num(region, "lat");
        final double lng = bHere ? call.number("lng", 0) : region == null ? 0 : Api.num(region, "lng");
        boolean bPlaces = !strSearchType.equals("city_search");
        JsonArray results = new JsonArray();

        if (strTerm.length() > 0 && call.flag("include_categories") && bPlaces && !strSearchType.equals("content_creation"))
        {
            for (Map.Entry<String, JsonElement> type : api.mSeed.getAsJsonObject("categories").entrySet())
            {
                String strPlaceType = type.getKey().substring(0, type.getKey().indexOf('_'));
                for (JsonElement e : type.getValue().getAsJsonArray())
                {
                    JsonObject category = e.getAsJsonObject();
                    if (matches(Api.str(category, "name"), strTerm) || matches(Api.str(category, "short_name"), strTerm))
                    {
                        JsonObject row = new JsonObject();
                        row.addProperty("id", Api.str(category, "id"));
                        row.addProperty("name", Api.str(category, "name"));
                        row.addProperty("type", "Category");
                        row.addProperty("place_type", strPlaceType);
                        row.addProperty("category_id", Api.str(category, "id"));
                        row.addProperty("region_id", region == null ? null : Api.str(region, "id"));
                        row.addProperty("travel_unit", region == null ? null : Api.str(region, "travel_unit"));
                        results.add(row);
                    }
                }
            }
        }
        if (strTerm.length() > 0 && !strSearchType.equals("content_creation"))
        {
            for (JsonObject candidate : api.mRegions)
            {
                if (matches(Api.str(candidate, "long_name"), strTerm))
                {
                    JsonObject row = Api.cityJson(candidate);
                    row.addProperty("travel_unit", Api.str(candidate, "travel_unit"));
                    results.add(row);
                }
            }
        }
        if (bPlaces)
        {
            List<JsonObject> places = new ArrayList<JsonObject>();
            for (JsonObject place : api.mPlaces.values())
            {
                boolean bNear = (lat != 0 || lng != 0) && distanceTo(place, lat, lng) <= NEARBY_KM;
                if (strTerm.length() > 0 ? matches(Api.str(place, "name"), strTerm) : bNear)
                {
                    places.add(place);
                }
            }
            if (lat != 0 || lng != 0)
            {
                Collections.sort(places, Comparator.comparingDouble((JsonObject p) -> distanceTo(p, lat, lng)));
            }
            for (JsonObject place : places.subList(0, Math.min(PER_PAGE, places.size())))
            {
                results.add(searchRow(place));
            }
        }
        if (strTerm.length() > 0 && strSearchType.equals("splash"))
        {
            for (JsonObject user : api.mUsers.values())
            {
                if (matches(Api.str(user, "display_name"), strTerm) || matches(Api.str(user, "full_name"), strTerm))
                {
                    JsonObject row = new JsonObject();
                    row.addProperty("id", Api.str(user, "id"));
                    row.addProperty("name", Api.str(user, "display_name"));
                    row.addProperty("type", "User");
                    row.add("picture_thumb", user.get("picture_thumb"));
                    results.add(row);
                }
            }
        }
        return Api.results(results);
    }

    /** True when the region has local favourites of that type, so the map offers the filter. */
    private Object localToggle(Call call) throws Failure
    {
        String strRegionId = call.require("region_id");
        String strType = call.param("poi_type");
        for (JsonObject place : api.mPlaces.values())
        {
            if (strRegionId.equals(Api.str(place, "region_id")) && (strType == null || strType.equals(Api.str(place, "type")))
                    && isLocalFavorite(place))
            {
                return Api.result(new JsonPrimitive(true));
            }
        }
        return Api.result(new JsonPrimitive(false));
    }

    // _______________________________________________________________________________________
    // metasearch: map and list search, more hotels
    // _______________________________________________________________________________________

    private static Set<String> values(JsonObject filter)
    {
        Set<String> values = new HashSet<String>();
        JsonArray array = filter.getAsJsonArray("filter_values");
        if (array != null)
        {
            for (JsonElement e : array)
            {
                values.add(e.getAsString());
            }
        }
        return values;
    }

    private static JsonObject metadata(JsonObject filter)
    {
        JsonObject metadata = filter.getAsJsonObject("metadata");
        return metadata == null ? new JsonObject() : metadata;
    }

    /** The category ids and, for a parent, its children. */
    private Set<String> withChildren(Set<String> ids)
    {
        Set<String> all = new HashSet<String>(ids);
        for (String id : ids)
        {
            List<String> children = mCategoryChildren.get(id);
            if (children != null)
            {
                all.addAll(children);
            }
        }
        return all;
    }

    private static boolean anyIn(JsonArray array, Set<String> ids)
    {
        for (JsonElement e : array)
        {
            if (ids.contains(e.getAsString()))
            {
                return true;
            }
        }
        return false;
    }

    /** Price data per hotel id, as Api's hotel_prices computes it from the seed's offers. */
    private Map<String, JsonObject> hotelPrices(List<JsonObject> hotels, String checkin, String checkout, String currency)
            throws Failure
    {
        Map<String, JsonObject> prices = new HashMap<String, JsonObject>();
        StringBuilder ids = new StringBuilder();
        for (JsonObject hotel : hotels)
        {
            ids.append(ids.length() > 0 ? "," : "").append(Api.str(hotel, "id"));
        }
        if (ids.length() == 0)
        {
            return prices;
        }
        Call priceCall = new Call("GET");
        priceCall.params.put("hotel_ids", ids.toString());
        priceCall.params.put("checkin", checkin);
        priceCall.params.put("checkout", checkout);
        priceCall.params.put("currency", currency);
        for (JsonElement e : ((JsonObject) api.hotelPrices(priceCall)).getAsJsonArray("results"))
        {
            prices.put(Api.str(e.getAsJsonObject(), "hotel_id"), e.getAsJsonObject());
        }
        return prices;
    }

    private static long lowestRate(JsonObject price)
    {
        return price == null ? Long.MAX_VALUE : Long.parseLong(Api.str(
                price.getAsJsonArray("top_rates").get(0).getAsJsonObject(), "nightly_rate"));
    }

    /**
     * Places of poi_type (of every type without one: the search bar's free-term search) that pass
     * every filter of MetasearchAPI's list, in the order of the sort filter (else nearest first,
     * else best rated), a page at a time. With the hotel filter each hotel carries
     * hotel_price_data, and bookable=true keeps only hotels with offers. open_now keeps the places
     * open now by the seed's hours.
     */
    private Object metasearchList(Call call) throws Failure
    {
        String strType = call.param("poi_type");
        JsonArray filters = call.param("filters") == null ? new JsonArray()
                : new JsonParser().parse(call.param("filters")).getAsJsonArray();
        List<JsonObject> places = new ArrayList<JsonObject>();
        for (JsonObject place : api.mPlaces.values())
        {
            if (strType == null || strType.equals(Api.str(place, "type")))
            {
                places.add(place);
            }
        }
        int iPage = 1;
        int iPerPage = PER_PAGE;
        double[] center = null;
        String strSort = null;
        JsonObject sortMetadata = null;
        JsonObject hotelFilter = null;
        for (JsonElement e : filters)
        {
            final JsonObject filter = e.getAsJsonObject();
            final JsonObject metadata = metadata(filter);
            final Set<String> values = values(filter);
            String strFilter = Api.str(filter, "filter");
            List<JsonObject> kept = new ArrayList<JsonObject>();
            switch (strFilter)
            {
                case "paginate":
                    iPage = metadata.has("page") ? metadata.get("page").getAsInt() : 1;
                    iPerPage = metadata.has("per_page") ? metadata.get("per_page").getAsInt() : PER_PAGE;
                    continue;
                case "location":
                {
                    JsonArray v = filter.getAsJsonArray("filter_values");
                    if (v.size() == 4)
                    {
                        double swLat = v.get(0).getAsDouble(), swLng = v.get(1).getAsDouble();
                        double neLat = v.get(2).getAsDouble(), neLng = v.get(3).getAsDouble();
                        for (JsonObject place : places)
                        {
                            double lat = Api.num(place, "lat"), lng = Api.num(place, "lng");
                            if (lat >= swLat && lat <= neLat && lng >= swLng && lng <= neLng)
                            {
                                kept.add(place);
                            }
                        }
                        if (metadata.has("center_lat"))
                        {
                            center = new double[]{metadata.get("center_lat").getAsDouble(), metadata.get("center_lng").getAsDouble()};
                        }
                    }
                    else
                    {
                        center = new double[]{v.get(0).getAsDouble(), v.get(1).getAsDouble()};
                        String strDistance = Api.str(metadata, "distance");
                        double km = (strDistance == null || strDistance.equals("auto")) ? NEARBY_KM
                                : Double.parseDouble(strDistance) * KM_PER_MILE;
                        for (JsonObject place : places)
                        {
                            if (distanceTo(place, center[0], center[1]) <= km)
                            {
                                kept.add(place);
                            }
                        }
                    }
                    break;
                }
                case "nearby_place":
                {
                    JsonObject near = api.mPlaces.get(Api.str(metadata, "place_id"));
                    JsonObject anchor = near != null ? near : api.regionById(Api.str(metadata, "place_id"));
                    if (anchor == null)
                    {
                        throw new Failure(404, "unknown place " + Api.str(metadata, "place_id"));
                    }
                    center = new double[]{Api.num(anchor, "lat"), Api.num(anchor, "lng")};
                    for (JsonObject place : places)
                    {
                        if (place != near && distanceTo(place, center[0], center[1]) <= NEARBY_KM)
                        {
                            kept.add(place);
                        }
                    }
                    break;
                }
                case "avg_rating":
                    for (JsonObject place : places)
                    {
                        if (values.isEmpty() || Api.num(place, "rating") >= Double.parseDouble(values.iterator().next()))
                        {
                            kept.add(place);
                        }
                    }
                    break;
                case "hotel_class":
                    for (JsonObject place : places)
                    {
                        if (values.contains(String.valueOf((int) Api.num(place, "hotel_class"))))
                        {
                            kept.add(place);
                        }
                    }
                    break;
                case "user_price_range":
                    for (JsonObject place : places)
                    {
                        if (values.contains(String.valueOf((int) Api.num(place, "price"))))
                        {
                            kept.add(place);
                        }
                    }
                    break;
                case "tribe":
                    for (JsonObject place : places)
                    {
                        if (anyIn(place.getAsJsonArray("tribes"), values))
                        {
                            kept.add(place);
                        }
                    }
                    break;
                case "categories":
                case "cuisines":
                {
                    Set<String> ids = withChildren(values);
                    for (JsonObject place : places)
                    {
                        if (anyIn(place.getAsJsonArray("categories"), ids))
                        {
                            kept.add(place);
                        }
                    }
                    break;
                }
                case "exclude_categories":
                case "exclude_cuisines":
                {
                    Set<String> excluded = new HashSet<String>(values);
                    if (metadata.has("exclude_ids"))
                    {
                        for (JsonElement id : metadata.getAsJsonArray("exclude_ids"))
                        {
                            excluded.add(id.getAsString());
                        }
                    }
                    Set<String> ids = withChildren(excluded);
                    for (JsonObject place : places)
                    {
                        if (!anyIn(place.getAsJsonArray("categories"), ids))
                        {
                            kept.add(place);
                        }
                    }
                    break;
                }
                case "local_favorite":
                    for (JsonObject place : places)
                    {
                        if (isLocalFavorite(place))
                        {
                            kept.add(place);
                        }
                    }
                    break;
                case "term":
                {
                    String strTerm = Api.str(metadata, "term") == null ? "" : Api.str(metadata, "term").toLowerCase(Locale.US);
                    for (JsonObject place : places)
                    {
                        if (matches(Api.str(place, "name"), strTerm) || matches(Api.str(place, "street"), strTerm))
                        {
                            kept.add(place);
                        }
                    }
                    break;
                }
                case "hotel":
                    hotelFilter = metadata;
                    continue;
                case "open_now":
                    for (JsonObject place : places)
                    {
                        if (openNow(place))
                        {
                            kept.add(place);
                        }
                    }
                    break;
                default:
                    if (strFilter.endsWith("_sort"))
                    {
                        strSort = strFilter;
                        sortMetadata = metadata;
                    }
                    continue;
            }
            places = kept;
        }

        Map<String, JsonObject> prices = new HashMap<String, JsonObject>();
        if (hotelFilter != null)
        {
            prices = hotelPrices(places, Api.str(hotelFilter, "checkin"), Api.str(hotelFilter, "checkout"),
                    Api.str(hotelFilter, "currency"));
            if (call.flag("bookable"))
            {
                List<JsonObject> bookable = new ArrayList<JsonObject>();
                for (JsonObject place : places)
                {
                    if (prices.containsKey(Api.str(place, "id")))
                    {
                        bookable.add(place);
                    }
                }
                places = bookable;
            }
        }
        sort(places, strSort, sortMetadata, center, prices);

        List<JsonObject> cards = new ArrayList<JsonObject>();
        for (JsonObject place : places)
        {
            JsonObject card = api.placeJson(place);
            card.addProperty("local_favorite", isLocalFavorite(place));
            if (prices.containsKey(Api.str(place, "id")))
            {
                card.add("hotel_price_data", prices.get(Api.str(place, "id")));
            }
            cards.add(card);
        }
        return Api.results(page(cards, iPage, iPerPage));
    }

    private void sort(List<JsonObject> places, String strSort, JsonObject metadata, double[] center,
                      final Map<String, JsonObject> prices)
    {
        final double[] point = metadata != null && metadata.has("lat")
                ? new double[]{metadata.get("lat").getAsDouble(), metadata.get("lng").getAsDouble()} : center;
        Comparator<JsonObject> byRating = Comparator.comparingDouble((JsonObject p) -> -Api.num(p, "rating"));
        Comparator<JsonObject> order;
        if ("price_sort".equals(strSort))
        {
            order = prices.isEmpty() ? Comparator.comparingDouble((JsonObject p) -> Api.num(p, "price"))
                    : Comparator.comparingLong((JsonObject p) -> lowestRate(prices.get(Api.str(p, "id"))));
        }
        else if ("user_tribes_sort".equals(strSort) && metadata.has("tribes"))
        {
            final Set<String> tribes = new HashSet<String>();
            for (JsonElement e : metadata.getAsJsonArray("tribes"))
            {
                tribes.add(e.getAsString());
            }
            order = Comparator.comparingInt((JsonObject p) -> {
                int n = 0;
                for (JsonElement id : p.getAsJsonArray("tribes"))
                {
                    n += tribes.contains(id.getAsString()) ? 1 : 0;
                }
                return -n;
            }).thenComparing(byRating);
        }
        else if ("best_value_sort".equals(strSort))
        {
            order = Comparator.comparingDouble((JsonObject p) -> -Api.num(p, "rating") / (1 + Api.num(p, "price")));
        }
        else if ("user_avg_rating_sort".equals(strSort) || point == null)
        {
            order = byRating;
        }
        else
        {
            order = Comparator.comparingDouble((JsonObject p) -> distanceTo(p, point[0], point[1]));
        }
        Collections.sort(places, order);
    }

    /** Hotels near the point other than the one at it, of hotel_class when given, with their prices. */
    private Object moreHotels(Call call) throws Failure
    {
        final double lat = call.number("lat", 0);
        final double lng = call.number("lng", 0);
        List<JsonObject> hotels = new ArrayList<JsonObject>();
        for (JsonObject place : api.mPlaces.values())
        {
            double km = distanceTo(place, lat, lng);
            if ("Hotel".equals(Api.str(place, "type")) && km > 0.01 && km <= NEARBY_KM && (call.param("hotel_class") == null
                    || call.param("hotel_class").equals(String.valueOf((int) Api.num(place, "hotel_class")))))
            {
                hotels.add(place);
            }
        }
        Collections.sort(hotels, Comparator.comparingDouble((JsonObject p) -> distanceTo(p, lat, lng)));
        hotels = hotels.subList(0, Math.min(hotels.size(), call.integer("count", 3)));
        Map<String, JsonObject> prices = hotelPrices(hotels, call.param("checkin"), call.param("checkout"),
                call.param("currency"));
        JsonArray results = new JsonArray();
        for (JsonObject hotel : hotels)
        {
            JsonObject card = api.placeJson(hotel);
            if (prices.containsKey(Api.str(hotel, "id")))
            {
                card.add("hotel_price_data", prices.get(Api.str(hotel, "id")));
            }
            results.add(card);
        }
        return Api.results(results);
    }

    // _______________________________________________________________________________________
    // places
    // _______________________________________________________________________________________

    /** Module data for a notification: places (of object_type when given) near lat/lng, nearest first. */
    private Object placesNearby(Call call) throws Failure
    {
        final double lat = call.number("lat", 0);
        final double lng = call.number("lng", 0);
        String strType = call.param("object_type");
        List<JsonObject> cards = new ArrayList<JsonObject>();
        List<JsonObject> places = new ArrayList<JsonObject>(api.mPlaces.values());
        Collections.sort(places, Comparator.comparingDouble((JsonObject p) -> distanceTo(p, lat, lng)));
        for (JsonObject place : places)
        {
            if ((strType == null || strType.equals(Api.str(place, "type"))) && distanceTo(place, lat, lng) <= NEARBY_KM)
            {
                cards.add(api.placeJson(place));
            }
        }
        JsonObject reply = Api.results(page(cards, call.integer("page", 1), call.integer("per_page", 10)));
        JsonObject filters = new JsonObject();
        filters.add("filters", new JsonArray());
        reply.add("module_filters", filters);
        return reply;
    }

    /** A place the user adds; 422 without a name, type or position, or when it is already there. */
    private Object createPlace(Call call) throws Failure
    {
        JsonObject user = api.user(call);
        String strName = call.param("name") == null ? null : call.param("name").trim();
        String strType = call.param("type");
        double lat = call.number("lat", 0);
        double lng = call.number("lng", 0);
        if (strName == null || strName.length() == 0 || !PLACE_TYPES.contains(strType) || (lat == 0 && lng == 0))
        {
            throw unprocessable("Place: needs a name, a type and a position");
        }
        for (JsonObject place : api.mPlaces.values())
        {
            if (strName.equalsIgnoreCase(Api.str(place, "name")) && distanceTo(place, lat, lng) <= VISIT_KM)
            {
                throw unprocessable("Place: has already been added");
            }
        }
        Set<String> known = new HashSet<String>();
        for (JsonElement e : api.mSeed.getAsJsonObject("categories").getAsJsonArray(strType + "_categories"))
        {
            known.add(Api.str(e.getAsJsonObject(), "id"));
            known.addAll(mCategoryChildren.get(Api.str(e.getAsJsonObject(), "id")));
        }
        JsonArray categories = new JsonArray();
        for (String id : call.param("category_ids") == null ? new String[0] : call.param("category_ids").split(","))
        {
            if (known.contains(id.trim()))
            {
                categories.add(id.trim());
            }
        }
        JsonObject place = new JsonObject();
        place.addProperty("id", api.newId());
        place.addProperty("name", strName);
        place.addProperty("type", strType);
        place.addProperty("region_id", Api.str(api.region(call), "id"));
        place.addProperty("lat", lat);
        place.addProperty("lng", lng);
        place.addProperty("street", call.param("address"));
        for (String name : new String[]{"zip", "phone", "city", "state", "country"})
        {
            place.addProperty(name, call.param(name));
        }
        place.addProperty("rating", 0);
        place.addProperty("price", 0);
        place.add("categories", categories);
        place.add("tribes", new JsonArray());
        place.addProperty("added_by", Api.str(user, "id"));
        api.mPlaces.put(Api.str(place, "id"), place);
        return Api.result(placeDetails(place));
    }

    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    /** The place's local time now, from its region's time zone. */
    private java.time.ZonedDateTime localNow(JsonObject place)
    {
        String strZone = Api.str(api.regionById(Api.str(place, "region_id")), "time_zone");
        return java.time.ZonedDateTime.now(java.time.ZoneId.of(strZone == null ? "UTC" : strZone));
    }

    /** Open now by the seed's daily hours (a close before the open runs past midnight); false without hours. */
    private boolean openNow(JsonObject place)
    {
        JsonObject hours = place.getAsJsonObject("hours");
        if (hours == null)
        {
            return false;
        }
        java.time.ZonedDateTime now = localNow(place);
        java.time.LocalTime time = now.toLocalTime();
        java.time.LocalTime open = java.time.LocalTime.parse(Api.str(hours, "open"));
        java.time.LocalTime close = java.time.LocalTime.parse(Api.str(hours, "close"));
        boolean bOvernight = close.isBefore(open);
        // after midnight in an overnight slot, the slot began the day before
        boolean bYesterdaysSlot = bOvernight && time.isBefore(close);
        String strDay = DAYS[(now.getDayOfWeek().getValue() - (bYesterdaysSlot ? 2 : 1) + 7) % 7];
        if (hours.getAsJsonArray("closed").contains(new JsonPrimitive(strDay)))
        {
            return false;
        }
        return bOvernight ? (bYesterdaysSlot || !time.isBefore(open)) : (!time.isBefore(open) && time.isBefore(close));
    }

    /** The week's hours as the more-info page reads them, Monday first. */
    private JsonObject businessHours(JsonObject place)
    {
        JsonObject hours = place.getAsJsonObject("hours");
        java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        String strToday = DAYS[localNow(place).getDayOfWeek().getValue() - 1];
        JsonObject week = new JsonObject();
        for (String day : DAYS)
        {
            JsonObject slot = new JsonObject();
            slot.addProperty("is_today", day.equals(strToday));
            slot.addProperty("closed_all_day", hours.getAsJsonArray("closed").contains(new JsonPrimitive(day)));
            slot.addProperty("formatted_open_hour", java.time.LocalTime.parse(Api.str(hours, "open")).format(format));
            slot.addProperty("formatted_close_hour", java.time.LocalTime.parse(Api.str(hours, "close")).format(format));
            JsonArray slots = new JsonArray();
            slots.add(slot);
            week.add(day, slots);
        }
        return week;
    }

    private JsonObject placeDetails(JsonObject place)
    {
        JsonObject json = api.placeJson(place);
        json.getAsJsonObject("address").addProperty("address", Api.str(place, "street"));
        json.addProperty("phone", Api.str(place, "phone"));
        for (String name : new String[]{"website", "affiliate_url", "reservation_url"})
        {
            if (place.has(name))
            {
                json.addProperty(name, Api.str(place, name));
            }
        }
        json.addProperty("user_price_range", (int) Api.num(place, "price"));
        json.addProperty("local_favorite", isLocalFavorite(place));
        if (place.has("hours"))
        {
            json.add("business_hours", businessHours(place));
            json.addProperty("open_now", openNow(place));
        }
        json.addProperty("url", server.root() + "places/" + Api.str(place, "id"));
        json.addProperty("edit_info", server.root() + "places/" + Api.str(place, "id") + "/edit");
        return json;
    }

    /** A place, or a region with its position under "address". */
    private Object place(Call call) throws Failure
    {
        String strId = call.path.get("id");
        JsonObject place = api.mPlaces.get(strId);
        if (place != null)
        {
            return Api.result(placeDetails(place));
        }
        JsonObject region = api.regionById(strId);
        if (region == null)
        {
            throw new Failure(404, "unknown place " + strId);
        }
        JsonObject json = api.splashboard(region);
        JsonObject address = new JsonObject();
        address.addProperty("lat", Api.num(region, "lat"));
        address.addProperty("lng", Api.num(region, "lng"));
        json.add("address", address);
        json.addProperty("display_type", Api.str(region, "type"));
        return Api.result(json);
    }

    /**
     * The topic page: the place with its details, its region, the first page of its reviews (of
     * the tribe when given) and its postcard photos, as SocialAndTripsApi lists them.
     */
    private Object extended(Call call) throws Failure
    {
        JsonObject place = knownPlace(call.path.get("id"));
        JsonObject reviews = ((JsonObject) api.social.placeReviews(call)).getAsJsonObject("result");
        JsonObject json = new JsonObject();
        json.add("place", placeDetails(place));
        json.addProperty("travel_unit", Api.str(api.regionById(Api.str(place, "region_id")), "travel_unit"));
        json.add("reviews", reviews.get("reviews"));
        json.addProperty("reviews_count", reviews.get("total").getAsInt());
        JsonObject viewer = api.optionalUser(call);
        json.add("medias", api.social.galleryMedias(Api.str(place, "id"), viewer == null ? null : Api.str(viewer, "id")));
        return Api.result(json);
    }

    // _______________________________________________________________________________________
    // the site's pages that the app opens in its web view
    // _______________________________________________________________________________________

    /** A plain page: its title and a line saying what it is, marked with the language of the locale asked for. */
    private static StandInServer.Page page(Call call, String title, String line)
    {
        String strLang = call.param("locale") == null ? "en" : html(call.param("locale"));
        return new StandInServer.Page("<!DOCTYPE html>\n<html lang=\"" + strLang + "\"><head><meta charset=\"utf-8\"><title>"
                + html(title) + "</title></head>\n<body><h1>" + html(title) + "</h1><p>" + html(line) + "</p></body></html>\n");
    }

    private static String html(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A place's "Suggest an edit" page (its details' edit_info). */
    private Object editPage(Call call) throws Failure
    {
        JsonObject place = knownPlace(call.path.get("id"));
        return page(call, "Suggest an edit: " + Api.str(place, "name"), "Tell us what has changed at "
                + Api.str(place, "name") + ", " + Api.str(place, "street") + ".");
    }

    /** A weekly recommendation's own page (its url): its title and editorial. */
    private Object recoPage(Call call) throws Failure
    {
        JsonObject place = knownPlace(call.path.get("id"));
        for (JsonObject reco : recoPlaces(Api.str(place, "region_id")))
        {
            if (Api.str(place, "id").equals(Api.str(reco, "place_id")))
            {
                return page(call, Api.str(reco, "editorial_title"), Api.str(reco, "zalreza_editorial"));
            }
        }
        throw new Failure(404, "no recommendation of " + Api.str(place, "id"));
    }

    // _______________________________________________________________________________________
    // location reports and the notifications they raise
    // _______________________________________________________________________________________

    /**
     * Api keeps the position; then, once each: arriving in another region gives a ListPage
     * notification and, when the region has recommendations, one WeeklyRecommendation a week;
     * standing at a place (within 150 m) not yet rated gives write_review; a background report
     * gives a Module notification of the places nearby, at most once a day.
     */
    private Object reportLocation(Call call) throws Failure
    {
        JsonObject user = api.user(call);
        JsonObject last = user.getAsJsonObject("last_location");
        String strPreviousRegion = last == null ? Api.str(user, "hometown_id") : Api.str(last, "region_id");
        Object reply = api.reportLocation(call);
        String strUserId = Api.str(user, "id");
        Set<String> sent = setOf(mNotified, strUserId);
        double lat = call.number("lat", 0);
        double lng = call.number("lng", 0);
        JsonObject region = api.regionById(Api.str(user.getAsJsonObject("last_location"), "region_id"));
        String strRegionId = Api.str(region, "id");
        long lNow = System.currentTimeMillis();

        if (!strRegionId.equals(strPreviousRegion))
        {
            JsonObject context = new JsonObject();
            context.addProperty("region_id", strRegionId);
            context.addProperty("list_page_type", "Restaurant");
            notify(strUserId, "ListPage", strRegionId, "Welcome to " + Api.str(region, "name")
                    + ": see where to eat", context);
        }
        long lWeek = lNow / WEEK_MS;
        if (!recoPlaces(strRegionId).isEmpty() && sent.add("recos/" + strRegionId + "/" + lWeek))
        {
            JsonObject note = notify(strUserId, "WeeklyRecommendation", strRegionId,
                    "This week's picks in " + Api.str(region, "name"), null);
            note.addProperty("region_name", Api.str(region, "name"));
            note.addProperty("shared_time", String.valueOf(lWeek * WEEK_MS / 1000));
        }
        JsonObject nearest = null;
        for (JsonObject place : api.mPlaces.values())
        {
            if (distanceTo(place, lat, lng) <= VISIT_KM && (nearest == null || distanceTo(place, lat, lng) < distanceTo(nearest, lat, lng)))
            {
                nearest = place;
            }
        }
        if (nearest != null && rating(strUserId, Api.str(nearest, "id")) == 0
                && sent.add("review/" + Api.str(nearest, "id")))
        {
            JsonObject context = new JsonObject();
            context.addProperty("place_id", Api.str(nearest, "id"));
            context.addProperty("place_type", Api.str(nearest, "type"));
            context.addProperty("place_name", Api.str(nearest, "name"));
            notify(strUserId, "write_review", Api.str(nearest, "id"), "How was " + Api.str(nearest, "name") + "?", context);
        }
        boolean bPlacesNear = false;
        for (JsonObject place : api.mPlaces.values())
        {
            bPlacesNear |= distanceTo(place, lat, lng) <= NEARBY_KM;
        }
        if (call.flag("background") && bPlacesNear && sent.add("nearby/" + lNow / DAY_MS))
        {
            JsonObject context = new JsonObject();
            context.add("module_data", module("list", "Places near you", "things_to_do", "Mixed", "places/nearby",
                    params("lat", String.valueOf(lat), "lng", String.valueOf(lng)), 10));
            notify(strUserId, "Module", strRegionId, "Places near you", context);
        }
        return reply;
    }

    /** Api's notification, with its context. */
    private JsonObject notify(String userId, String type, String itemId, String text, JsonObject context)
    {
        api.addNotification(userId, type, itemId, text);
        JsonObject note = api.mNotifications.get(userId).get(0);
        if (context != null)
        {
            note.add("context", context);
        }
        return note;
    }
}
