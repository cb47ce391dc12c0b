package com.zalreza.gogodroid.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.zalreza.gogodroid.server.StandInServer.Call;
import com.zalreza.gogodroid.server.StandInServer.Failure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Part of the server stand-in (see StandInServer): reviews, helpful votes, flags, postcards and
 * their likes, rate-it, the activity feed, profiles and people lists, the points users earn by
 * what they post and the leaderboards, badges, trophies, expertise and guides computed from them,
 * and trip editing (trips, editors, invite tokens, order, day headers). Users, places, follows and
 * trip storage stay in Api; this class keeps the rest in memory.
 */
final class SocialAndTripsApi
{
    private static final int FEED_PAGE_SIZE = 20;
    private static final int PEOPLE_PAGE_SIZE = 20;
    private static final int PODIUM = 3;
    /** The poke type the end-of-month celebration sends; the others nudge. */
    private static final int POKE_CONGRATS = 4;
    /** How near where the user was (a reported location or a visit) a place must be to count as visited. */
    private static final double VISIT_KM = 0.5;

    private final Api api;
    private final StandInServer server;
    private final JsonObject mPointRules;

    private final Map<String, JsonObject> mReviews = new LinkedHashMap<String, JsonObject>();
    private final Map<String, Set<String>> mHelpfulVoters = new HashMap<String, Set<String>>();
    private final Map<String, JsonObject> mPostcards = new LinkedHashMap<String, JsonObject>();
    private final Map<String, byte[]> mPhotos = new HashMap<String, byte[]>();
    private final Map<String, Set<String>> mPostcardLikers = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> mFlags = new HashMap<String, Set<String>>();
    /** The points ledger: {user_id, region_id, item_id, kind, points, at}. */
    private final List<JsonObject> mPoints = new ArrayList<JsonObject>();
    private final List<JsonObject> mPokes = new ArrayList<JsonObject>();
    private final Map<String, Set<String>> mRateItSkipped = new HashMap<String, Set<String>>();
    private final Map<String, String> mTripLabels = new HashMap<String, String>();
    private final Map<String, String> mInviteTokens = new HashMap<String, String>();
    /** What the server posted on its users' Facebook timelines: {access_token, message, link}. */
    final List<JsonObject> mFacebookPosts = java.util.Collections.synchronizedList(new ArrayList<JsonObject>());

    SocialAndTripsApi(Api api, StandInServer server)
    {
        this.api = api;
        this.server = server;
        mPointRules = api.mSeed.getAsJsonObject("points");

        // reviews, helpful votes, flags, postcards, likes, rate-it
        server.route("GET", "places/{id}/reviews.json", this::placeReviews);
        server.route("GET", "places/{id}/my_review.json", this::myReview);
        server.route("POST", "reviews.json", this::writeReview);
        server.route("GET", "reviews/{id}.json", this::reviewDetails);
        server.route("DELETE", "reviews/{id}.json", this::deleteReview);
        server.route("POST", "reviews/{id}/flag.json", this::flag);
        server.route("POST", "helpful_votes.json", this::helpfulVote);
        server.route("POST", "postcards.json", this::uploadPostcard);
        server.route("GET", "postcards/{id}/photo.jpg", this::photo);
        server.route("GET", "postcards/{id}.json", this::postcard);
        server.route("DELETE", "postcards/{id}.json", this::deletePostcard);
        server.route("POST", "likes/toggle.json", this::toggleLike);
        server.route("GET", "likes.json", this::likers);
        server.route("GET", "rate_it/places.json", this::rateItPlaces);
        server.route("POST", "rate_it.json", this::rateIt);
        server.route("POST", "rate_it/reject.json", c -> skipRateIt(c));
        server.route("POST", "rate_it/dismiss.json", c -> skipRateIt(c));
        // feed and people
        server.route("GET", "feed/network.json", this::networkFeed);
        server.route("GET", "feed/featured.json", this::featuredFeed);
        server.route("GET", "users/search.json", this::searchUsers);
        server.route("GET", "users/{id}.json", this::profile);
        server.route("GET", "users/{id}/followers.json", c -> people(c, followers(c.path.get("id"))));
        server.route("GET", "users/{id}/following.json", c -> people(c,
                new ArrayList<String>(api.following(existingUser(c.path.get("id"))))));
        server.route("GET", "users/{id}/likers.json", this::feelsReceived);
        server.route("GET", "users/{id}/reviews.json", this::userReviews);
        server.route("GET", "users/{id}/guides.json", this::guides);
        server.route("GET", "users/{id}/guides/{guide}.json", this::guide);
        server.route("GET", "guides/{id}/moments.json", c -> moments(c, null));
        server.route("GET", "guides/{id}/places.json", c -> moments(c, c.param("user_id")));
        // leaderboards and achievements
        server.route("GET", "leaderboards/winners.json", this::winners);
        server.route("GET", "leaderboards/{board}.json", this::leaderboard);
        server.route("POST", "pokes.json", this::poke);
        server.route("GET", "users/{id}/badges.json", this::badges);
        server.route("GET", "users/{id}/trophies.json", this::trophies);
        server.route("GET", "users/{id}/expertise.json", this::expertise);
        // trips
        server.route("GET", "me/trips.json", this::myTrips);
        server.route("POST", "trips.json", this::createTrip);
        server.route("POST", "trips/join.json", this::joinTrip);
        server.route("GET", "trips/{id}.json", this::trip);
        server.route("PUT", "trips/{id}.json", this::updateTrip);
        server.route("DELETE", "trips/{id}.json", this::deleteTrip);
        server.route("GET", "trips/{id}/invite_token.json", this::inviteToken);
        server.route("PUT", "trips/{id}/order.json", this::reorder);
        server.route("POST", "trips/{id}/headers.json", this::addHeader);
        server.route("PUT", "trips/{id}/headers/{label}.json", this::renameHeader);
    }

    // _______________________________________________________________________________________
    // counts Api shows on users and lists
    // _______________________________________________________________________________________

    int reviewsCount(String userId)
    {
        return reviewsBy(userId).size();
    }

    int postcardsCount(String userId)
    {
        return postcardsBy(userId).size();
    }

    /** The owner and the editors may change a trip. */
    boolean canEdit(JsonObject trip, String userId)
    {
        return userId.equals(Api.str(trip, "owner_id")) || trip.getAsJsonArray("editor_ids").contains(new JsonPrimitive(userId));
    }

    /**
     * A place's postcard photos, newest first, as the place page's "medias" and the gallery read
     * them (for the place endpoints to include).
     */
    JsonArray galleryMedias(String placeId, String viewerId)
    {
        JsonArray medias = new JsonArray();
        for (JsonObject postcard : newestPostcards(null, null))
        {
            if (placeId.equals(Api.str(postcard, "place_id")))
            {
                String strId = Api.str(postcard, "id");
                JsonObject media = mediaJson(postcard);
                media.addProperty("attribution_name", Api.str(media, "attribution_username"));
                media.addProperty("item_id", strId);
                media.addProperty("item_type", "Postcard");
                media.addProperty("likes", postcardLikers(strId).size());
                media.addProperty("isLiked", viewerId != null && postcardLikers(strId).contains(viewerId));
                media.addProperty("fake", false);
                medias.add(media);
            }
        }
        return medias;
    }

    /** The places of a trip, its day headers left out. */
    int placesCount(String tripId)
    {
        int n = 0;
        for (String id : api.mTripPlaces.get(tripId))
        {
            n += api.mPlaces.containsKey(id) ? 1 : 0;
        }
        return n;
    }

    // _______________________________________________________________________________________
    // helpers
    // _______________________________________________________________________________________

    static String timestamp(long millis)
    {
        // UTC with a literal Z, the form GogoDateUtils parses
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(millis));
    }

    private static <T> List<T> page(List<T> all, int page, int perPage)
    {
        int iFrom = Math.max(0, (page - 1) * perPage);
        return iFrom >= all.size() ? new ArrayList<T>() : all.subList(iFrom, Math.min(all.size(), iFrom + perPage));
    }

    private JsonObject existingUserJson(String userId) throws Failure
    {
        JsonObject user = userId == null ? null : api.mUsers.get(userId);
        if (user == null)
        {
            throw new Failure(404, "unknown user " + userId);
        }
        return user;
    }

    private String existingUser(String userId) throws Failure
    {
        return Api.str(existingUserJson(userId), "id");
    }

    private JsonObject existingPlace(String placeId) throws Failure
    {
        JsonObject place = placeId == null ? null : api.mPlaces.get(placeId);
        if (place == null)
        {
            throw new Failure(404, "unknown place " + placeId);
        }
        return place;
    }

    private String viewerId(Call call)
    {
        JsonObject viewer = api.optionalUser(call);
        return viewer == null ? null : Api.str(viewer, "id");
    }

    private JsonObject regionOfPlace(JsonObject place)
    {
        return api.regionById(Api.str(place, "region_id"));
    }

    /** Adds a notification through Api and returns it, for the fields its type needs. */
    private JsonObject notify(String userId, String type, String itemId, String text)
    {
        api.addNotification(userId, type, itemId, text);
        return api.mNotifications.get(userId).get(0);
    }

    private List<String> followers(String userId) throws Failure
    {
        existingUser(userId);
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, Set<String>> e : api.mFollowing.entrySet())
        {
            if (e.getValue().contains(userId))
            {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /** A user as the people lists, leaderboards and profiles read one. */
    private JsonObject personJson(JsonObject user, String viewerId)
    {
        String strId = Api.str(user, "id");
        JsonObject json = api.userJson(user, false);
        json.addProperty("picture_large", "");
        json.addProperty("picture_medium", "");
        json.addProperty("picture_thumb", "");
        json.addProperty("region", user.has("hometown_name") ? Api.str(user, "hometown_name") : "");
        json.addProperty("current_user_follow", viewerId != null && api.following(viewerId).contains(strId));
        json.addProperty("relevance_score", score(strId, null, 0));
        return json;
    }

    private JsonArray peopleJson(List<String> userIds, String viewerId)
    {
        JsonArray people = new JsonArray();
        for (String id : userIds)
        {
            JsonObject user = api.mUsers.get(id);
            if (user != null)
            {
                people.add(personJson(user, viewerId));
            }
        }
        return people;
    }

    // _______________________________________________________________________________________
    // points and expertise
    // _______________________________________________________________________________________

    private int rule(String name)
    {
        return mPointRules.get(name).getAsInt();
    }

    private int reviewPoints(JsonObject review)
    {
        String strText = Api.str(review, "description");
        if (strText == null || strText.trim().length() == 0)
        {
            return rule("star_review");
        }
        return strText.trim().length() >= rule("long_review_chars") ? rule("long_review") : rule("short_review");
    }

    private void addPoints(String userId, String regionId, String itemId, String kind, int points)
    {
        JsonObject entry = new JsonObject();
        entry.addProperty("user_id", userId);
        entry.addProperty("region_id", regionId);
        entry.addProperty("item_id", itemId);
        entry.addProperty("kind", kind);
        entry.addProperty("points", points);
        entry.addProperty("at", server.now());
        mPoints.add(entry);
    }

    private JsonObject pointsEntry(String itemId, String kind)
    {
        for (JsonObject entry : mPoints)
        {
            if (itemId.equals(Api.str(entry, "item_id")) && kind.equals(Api.str(entry, "kind")))
            {
                return entry;
            }
        }
        return null;
    }

    private void dropPoints(String itemId)
    {
        for (Iterator<JsonObject> it = mPoints.iterator(); it.hasNext(); )
        {
            if (itemId.equals(Api.str(it.next(), "item_id")))
            {
                it.remove();
            }
        }
    }

    /** Points of a user, in a region (null: all) since a time (0: all time). */
    private int score(String userId, String regionId, long since)
    {
        int total = 0;
        for (JsonObject entry : mPoints)
        {
            if (userId.equals(Api.str(entry, "user_id")) && entry.get("at").getAsLong() >= since
                    && (regionId == null || regionId.equals(Api.str(entry, "region_id"))))
            {
                total += entry.get("points").getAsInt();
            }
        }
        return total;
    }

    private static long monthStart(int monthsBack)
    {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MONTH, -monthsBack);
        return c.getTimeInMillis();
    }

    /**
     * Users with points in [from, to), in a region (null: anywhere) and among some users (null:
     * all), highest first, ties by user id: {id, score}.
     */
    private List<JsonObject> standings(String regionId, Set<String> among, long from, long to)
    {
        final Map<String, Integer> totals = new LinkedHashMap<String, Integer>();
        for (JsonObject entry : mPoints)
        {
            long at = entry.get("at").getAsLong();
            String strUserId = Api.str(entry, "user_id");
            if (at >= from && at < to && (regionId == null || regionId.equals(Api.str(entry, "region_id")))
                    && (among == null || among.contains(strUserId)))
            {
                Integer n = totals.get(strUserId);
                totals.put(strUserId, (n == null ? 0 : n) + entry.get("points").getAsInt());
            }
        }
        List<String> ids = new ArrayList<String>(totals.keySet());
        Collections.sort(ids, (a, b) -> totals.get(a).equals(totals.get(b))
                ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : totals.get(b) - totals.get(a));
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (String id : ids)
        {
            if (totals.get(id) > 0)
            {
                JsonObject row = new JsonObject();
                row.addProperty("id", id);
                row.addProperty("score", totals.get(id));
                rows.add(row);
            }
        }
        return rows;
    }

    private List<JsonObject> reviewsBy(String userId)
    {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject review : mReviews.values())
        {
            if (userId.equals(Api.str(review, "user_id")))
            {
                list.add(0, review);
            }
        }
        return list;
    }

    private List<JsonObject> postcardsBy(String userId)
    {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject postcard : mPostcards.values())
        {
            if (userId.equals(Api.str(postcard, "user_id")))
            {
                list.add(0, postcard);
            }
        }
        return list;
    }

    JsonObject reviewOf(String userId, String placeId)
    {
        for (JsonObject review : mReviews.values())
        {
            if (userId.equals(Api.str(review, "user_id")) && placeId.equals(Api.str(review, "place_id")))
            {
                return review;
            }
        }
        return null;
    }

    /** Puts the place's review_count and star_rating (its reviews at each whole star, "one" to "five") in json. */
    void reviewSummary(String placeId, JsonObject json)
    {
        String[] names = {"one", "two", "three", "four", "five"};
        int[] stars = new int[names.length];
        int iCount = 0;
        for (JsonObject review : mReviews.values())
        {
            if (placeId.equals(Api.str(review, "place_id")))
            {
                iCount++;
                stars[Math.max(1, (int) review.get("rating").getAsDouble()) - 1]++;
            }
        }
        JsonObject starRating = new JsonObject();
        for (int i = 0; i < names.length; i++)
        {
            starRating.addProperty(names[i], stars[i]);
        }
        json.addProperty("review_count", iCount);
        json.add("star_rating", starRating);
    }

    private int reviewsIn(String userId, String regionId)
    {
        int n = 0;
        for (JsonObject review : reviewsBy(userId))
        {
            n += regionId.equals(Api.str(api.mPlaces.get(Api.str(review, "place_id")), "region_id")) ? 1 : 0;
        }
        return n;
    }

    /** The expertise of a user in a region, from the seed's levels (index from 1). */
    private JsonObject expertiseJson(String userId, JsonObject region)
    {
        JsonArray levels = api.mSeed.getAsJsonArray("expertise_levels");
        int iTotal = reviewsIn(userId, Api.str(region, "id"));
        int iIndex = 0;
        while (iIndex < levels.size() && iTotal >= levels.get(iIndex).getAsJsonObject().get("reviews").getAsInt())
        {
            iIndex++;
        }
        JsonObject current = levels.get(iIndex - 1).getAsJsonObject();
        JsonObject next = iIndex < levels.size() ? levels.get(iIndex).getAsJsonObject() : null;
        JsonObject json = new JsonObject();
        json.addProperty("travel_unit_id", Api.str(region, "id"));
        json.addProperty("travel_unit_name", Api.str(region, "name"));
        json.addProperty("expertise_level_index", iIndex);
        json.addProperty("expertise_level", Api.str(current, "name"));
        json.addProperty("total_reviews", iTotal);
        if (next == null)
        {
            json.addProperty("next_expertise_level", Api.str(current, "name"));
            json.addProperty("reviews_needed_to_level_up", 0);
            json.addProperty("progress", 100);
        }
        else
        {
            int iFrom = current.get("reviews").getAsInt();
            int iTo = next.get("reviews").getAsInt();
            json.addProperty("next_expertise_level", Api.str(next, "name"));
            json.addProperty("reviews_needed_to_level_up", iTo - iTotal);
            json.addProperty("progress", 100 * (iTotal - iFrom) / (iTo - iFrom));
        }
        return json;
    }

    /** Regions where the user reviewed, in the order of their first review there. */
    private List<JsonObject> regionsReviewed(String userId)
    {
        Set<String> ids = new LinkedHashSet<String>();
        List<JsonObject> reviews = reviewsBy(userId);
        Collections.reverse(reviews);
        for (JsonObject review : reviews)
        {
            ids.add(Api.str(api.mPlaces.get(Api.str(review, "place_id")), "region_id"));
        }
        List<JsonObject> regions = new ArrayList<JsonObject>();
        for (String id : ids)
        {
            regions.add(api.regionById(id));
        }
        return regions;
    }

    // _______________________________________________________________________________________
    // JSON of reviews, postcards, moments
    // _______________________________________________________________________________________

    /** The user's best podium place: {champion (rank, 0 for none), travel_unit_id, travel_unit_name}. */
    private JsonObject trophyJson(String userId)
    {
        JsonObject best = null;
        for (JsonObject trophy : trophyList(userId))
        {
            if (best == null || trophy.get("rank").getAsInt() < best.get("rank").getAsInt())
            {
                best = trophy;
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("champion", best == null ? 0 : best.get("rank").getAsInt());
        json.addProperty("travel_unit_id", best == null ? "" : Api.str(best, "travel_unit_id"));
        json.addProperty("travel_unit_name", best == null ? "" : Api.str(best, "travel_unit_name"));
        return json;
    }

    private JsonObject userDataJson(JsonObject user, JsonObject place)
    {
        JsonObject region = regionOfPlace(place);
        JsonObject json = new JsonObject();
        json.addProperty("id", Api.str(user, "id"));
        json.addProperty("display_name", Api.str(user, "display_name"));
        json.addProperty("travel_unit", Api.str(region, "name"));
        json.addProperty("expertise_level", Api.str(expertiseJson(Api.str(user, "id"), region), "expertise_level"));
        json.addProperty("is_pro", false);
        json.add("trophy", trophyJson(Api.str(user, "id")));
        return json;
    }

    /** A place as reviews, moments and postcards carry it. */
    private JsonObject placeRef(JsonObject place)
    {
        JsonObject json = api.placeJson(place);
        json.getAsJsonObject("address").addProperty("address", Api.str(place, "street"));
        json.addProperty("url", server.root() + "places/" + Api.str(place, "id"));
        return json;
    }

    /** A review as Review, ReviewItem and the write-review screen read it. */
    private JsonObject reviewJson(JsonObject review, String viewerId)
    {
        JsonObject user = api.mUsers.get(Api.str(review, "user_id"));
        JsonObject place = api.mPlaces.get(Api.str(review, "place_id"));
        Set<String> voters = voters(Api.str(review, "id"));
        JsonObject json = new JsonObject();
        for (String name : new String[]{"id", "rating", "description", "created_at", "updated_at"})
        {
            json.add(name, review.get(name));
        }
        json.addProperty("local", Api.str(regionOfPlace(place), "id").equals(Api.str(user, "hometown_id")));
        json.addProperty("region", Api.str(regionOfPlace(place), "name"));
        json.add("user", personJson(user, viewerId));
        json.add("user_data", userDataJson(user, place));
        json.add("place", placeRef(place));
        json.add("tribes", api.tribeList(review.getAsJsonArray("tribe_ids")));
        json.add("user_tribes", api.tribeList(user.getAsJsonArray("tribe_ids")));
        json.addProperty("helpful_votes", voters.size());
        json.addProperty("marked_by_user", viewerId != null && voters.contains(viewerId));
        return json;
    }

    private Set<String> voters(String reviewId)
    {
        Set<String> set = mHelpfulVoters.get(reviewId);
        if (set == null)
        {
            set = new LinkedHashSet<String>();
            mHelpfulVoters.put(reviewId, set);
        }
        return set;
    }

    private Set<String> postcardLikers(String postcardId)
    {
        Set<String> set = mPostcardLikers.get(postcardId);
        if (set == null)
        {
            set = new LinkedHashSet<String>();
            mPostcardLikers.put(postcardId, set);
        }
        return set;
    }

    private JsonObject mediaJson(JsonObject postcard)
    {
        String strUrl = server.root() + StandInServer.API_PREFIX.substring(1) + "postcards/" + Api.str(postcard, "id") + "/photo.jpg";
        JsonObject media = new JsonObject();
        media.addProperty("id", Api.str(postcard, "id"));
        for (String size : new String[]{"topic", "medium", "thumb", "ipad"})
        {
            media.addProperty(size, strUrl);
        }
        media.addProperty("attribution_username", Api.str(api.mUsers.get(Api.str(postcard, "user_id")), "display_name"));
        // the gallery shows the credit only with a name beside the user's
        media.addProperty("attribution_name", Api.str(media, "attribution_username"));
        media.addProperty("is_landscape", false);
        return media;
    }

    /** A text-only moment's media: a static map of its place. */
    private JsonObject mapMedia(JsonObject place)
    {
        String strPoint = Api.num(place, "lat") + "," + Api.num(place, "lng");
        String strUrl = "https://maps.google.com/maps/api/staticmap?center=" + strPoint
                + "&zoom=15&size=640x640&markers=" + strPoint;
        JsonObject media = new JsonObject();
        for (String size : new String[]{"topic", "medium", "thumb", "ipad"})
        {
            media.addProperty(size, strUrl);
        }
        return media;
    }

    /** A postcard as feed items, moments and the gallery read it. */
    private JsonObject postcardJson(JsonObject postcard, String viewerId)
    {
        JsonObject place = api.mPlaces.get(Api.str(postcard, "place_id"));
        JsonObject json = new JsonObject();
        json.addProperty("id", Api.str(postcard, "id"));
        json.addProperty("type", "Postcard");
        json.addProperty("user_id", Api.str(postcard, "user_id"));
        json.add("created_at", postcard.get("created_at"));
        json.addProperty("url", server.root() + "postcards/" + Api.str(postcard, "id"));
        json.addProperty("fake", false);
        json.add("media", mediaJson(postcard));
        json.add("place", placeRef(place));
        json.add("user_data", userDataJson(api.mUsers.get(Api.str(postcard, "user_id")), place));
        if (viewerId != null && postcardLikers(Api.str(postcard, "id")).contains(viewerId))
        {
            json.addProperty("user_like", Api.str(postcard, "id"));
        }
        return json;
    }

    /** The feed's reply: postcards with their users, the writer's review of the place and likes. */
    private JsonObject feedJson(List<JsonObject> postcards, String viewerId)
    {
        JsonArray combined = new JsonArray();
        JsonObject reviews = new JsonObject();
        JsonObject users = new JsonObject();
        JsonObject likers = new JsonObject();
        JsonArray mine = new JsonArray();
        for (JsonObject postcard : postcards)
        {
            String strId = Api.str(postcard, "id");
            String strUserId = Api.str(postcard, "user_id");
            combined.add(postcardJson(postcard, viewerId));
            JsonObject review = reviewOf(strUserId, Api.str(postcard, "place_id"));
            if (review != null)
            {
                reviews.add(strId, reviewJson(review, viewerId));
            }
            users.add(strUserId, personJson(api.mUsers.get(strUserId), viewerId));
            JsonObject likes = new JsonObject();
            JsonArray ids = new JsonArray();
            for (String id : postcardLikers(strId))
            {
                ids.add(id);
            }
            likes.addProperty("count", ids.size());
            likes.add("user_ids", ids);
            likers.add(strId, likes);
            if (viewerId != null && postcardLikers(strId).contains(viewerId))
            {
                mine.add(strId);
            }
        }
        JsonObject result = new JsonObject();
        result.add("combined", combined);
        result.add("reviews_by_postcard_id", reviews);
        result.add("users_by_id", users);
        result.add("liker_user_ids_by_postcard_id", likers);
        result.add("current_user_liked_postcard_ids", mine);
        return result;
    }

    /** A review as a guide's moment: the review with its user, place and latest postcard there. */
    private JsonObject momentJson(JsonObject review, String viewerId)
    {
        JsonObject json = reviewJson(review, viewerId);
        json.addProperty("is_pro", false);
        JsonObject latest = null;
        for (JsonObject postcard : postcardsBy(Api.str(review, "user_id")))
        {
            if (latest == null && Api.str(review, "place_id").equals(Api.str(postcard, "place_id")))
            {
                latest = postcard;
            }
        }
        json.add("media", latest == null ? JsonNull.INSTANCE : mediaJson(latest));
        return json;
    }

    // _______________________________________________________________________________________
    // reviews, helpful votes, flags
    // _______________________________________________________________________________________

    /** A place's reviews, newest first, paged; tribe keeps those tagged with that tribe. */
    Object placeReviews(Call call) throws Failure
    {
        String strPlaceId = Api.str(existingPlace(call.path.get("id")), "id");
        String strTribe = call.param("tribe");
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject review : mReviews.values())
        {
            if (strPlaceId.equals(Api.str(review, "place_id"))
                    && (strTribe == null || review.getAsJsonArray("tribe_ids").contains(new JsonPrimitive(strTribe))))
            {
                list.add(0, review);
            }
        }
        String strViewer = viewerId(call);
        JsonArray reviews = new JsonArray();
        for (JsonObject review : page(list, call.integer("page", 1), call.integer("per_page", 20)))
        {
            reviews.add(reviewJson(review, strViewer));
        }
        JsonObject result = new JsonObject();
        result.add("reviews", reviews);
        result.addProperty("total", list.size());
        return Api.result(result);
    }

    /** The caller's review of the place; no result when there is none. */
    private Object myReview(Call call) throws Failure
    {
        JsonObject me = api.user(call);
        JsonObject review = reviewOf(Api.str(me, "id"), Api.str(existingPlace(call.path.get("id")), "id"));
        return Api.result(review == null ? JsonNull.INSTANCE : reviewJson(review, Api.str(me, "id")));
    }

    private JsonObject existingReview(String reviewId) throws Failure
    {
        JsonObject review = reviewId == null ? null : mReviews.get(reviewId);
        if (review == null)
        {
            throw new Failure(404, "unknown review " + reviewId);
        }
        return review;
    }

    /** One review as a postcard-to-be: {review_details}; without a photo, a map of its place is its media. */
    private Object reviewDetails(Call call) throws Failure
    {
        JsonObject review = existingReview(call.path.get("id"));
        JsonObject moment = momentJson(review, viewerId(call));
        JsonObject details = new JsonObject();
        details.addProperty("id", Api.str(review, "id"));
        details.add("user_data", moment.get("user_data"));
        JsonObject place = api.mPlaces.get(Api.str(review, "place_id"));
        details.add("media", moment.get("media").isJsonNull() ? mapMedia(place) : moment.get("media"));
        details.addProperty("place_name", Api.str(place, "name"));
        details.addProperty("travel_unit", moment.getAsJsonObject("place").get("travel_unit").getAsString());
        details.addProperty("review_text", Api.str(review, "description"));
        details.addProperty("rating", Api.str(review, "rating"));
        JsonObject result = new JsonObject();
        result.add("review_details", details);
        return Api.result(result);
    }

    private JsonArray tribeIds(String strIds)
    {
        JsonArray ids = new JsonArray();
        for (String id : strIds == null ? new String[0] : strIds.split(","))
        {
            if (api.mTribes.containsKey(id.trim()))
            {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    /**
     * Writes or edits the caller's review of a place (one per place) and gives the points: the
     * review's by its text, a bonus for the place's first review, and the photos announced by
     * postcard_count (their points come as each postcard arrives). A rating of 0 with no review
     * yet is a postcard-only post: nothing is kept.
     */
    private Object writeReview(Call call) throws Failure
    {
        JsonObject me = api.user(call);
        String strUserId = Api.str(me, "id");
        JsonObject place = existingPlace(call.require("place_id"));
        String strPlaceId = Api.str(place, "id");
        JsonObject region = regionOfPlace(place);
        double rating = call.number("rating", 0);
        if (rating < 0 || rating > 5)
        {
            throw new Failure(422, "rating must be from 0 to 5");
        }
        int iLevelBefore = expertiseJson(strUserId, region).get("expertise_level_index").getAsInt();
        JsonObject review = reviewOf(strUserId, strPlaceId);
        JsonObject scoring = new JsonObject();
        int iReviewPoints = 0;
        boolean bFirstOfPlace = false;
        if (review == null && rating > 0)
        {
            bFirstOfPlace = true;
            for (JsonObject other : mReviews.values())
            {
                bFirstOfPlace &= !strPlaceId.equals(Api.str(other, "place_id"));
            }
            review = new JsonObject();
            review.addProperty("id", api.newId());
            review.addProperty("user_id", strUserId);
            review.addProperty("place_id", strPlaceId);
            review.addProperty("created_at", timestamp(server.now()));
            mReviews.put(Api.str(review, "id"), review);
        }
        JsonObject recommendation;
        if (review == null)
        {
            recommendation = new JsonObject();
            recommendation.addProperty("rating", 0);
            recommendation.addProperty("description", call.param("text") == null ? "" : call.param("text"));
            recommendation.add("tribes", api.tribeList(tribeIds(call.param("tribe_ids"))));
        }
        else
        {
            if (rating > 0)
            {
                review.addProperty("rating", rating);
            }
            review.addProperty("description", call.param("text") == null ? "" : call.param("text"));
            review.add("tribe_ids", tribeIds(call.param("tribe_ids")));
            review.addProperty("updated_at", timestamp(System.currentTimeMillis()));
            JsonObject entry = pointsEntry(Api.str(review, "id"), "review");
            int iPoints = reviewPoints(review);
            if (entry == null)
            {
                addPoints(strUserId, Api.str(region, "id"), Api.str(review, "id"), "review", iPoints);
                iReviewPoints = iPoints;
            }
            else
            {
                iReviewPoints = Math.max(0, iPoints - entry.get("points").getAsInt());
                entry.addProperty("points", iPoints);
            }
            if (bFirstOfPlace)
            {
                addPoints(strUserId, Api.str(region, "id"), Api.str(review, "id"), "first_review", rule("first_review"));
            }
            recommendation = reviewJson(review, strUserId);
            shareOnFacebook(call, me, Api.str(review, "description"), server.root() + "reviews/" + Api.str(review, "id"));
        }
        scoring.addProperty("review", iReviewPoints);
        scoring.addProperty("first_review_score", bFirstOfPlace ? rule("first_review") : 0);
        scoring.addProperty("uploaded_photo", call.integer("postcard_count", 0) * rule("photo"));
        JsonObject expertise = expertiseJson(strUserId, region);
        expertise.addProperty("is_level_up", expertise.get("expertise_level_index").getAsInt() > iLevelBefore);
        if (expertise.get("is_level_up").getAsBoolean())
        {
            notify(strUserId, "UserGuide", Api.str(region, "id"), "You are now " + Api.str(expertise, "expertise_level")
                    + " in " + Api.str(region, "name"));
        }
        JsonObject passport = new JsonObject();
        passport.addProperty("id", Api.str(region, "id"));
        passport.addProperty("name", Api.str(region, "name"));
        JsonObject result = new JsonObject();
        result.add("recommendation", recommendation);
        result.add("scoring", scoring);
        result.add("expertise", expertise);
        result.add("passport", passport);
        return Api.result(result);
    }

    /** Deletes the caller's own review with its points and votes. */
    private Object deleteReview(Call call) throws Failure
    {
        JsonObject me = api.user(call);
        JsonObject review = existingReview(call.path.get("id"));
        if (!Api.str(me, "id").equals(Api.str(review, "user_id")))
        {
            throw new Failure(403, "not your review");
        }
        mReviews.remove(Api.str(review, "id"));
        mHelpfulVoters.remove(Api.str(review, "id"));
        dropPoints(Api.str(review, "id"));
        return Api.result(new JsonObject());
    }

    /** Reports a review or a postcard; the flags are kept per item and user. */
    private Object flag(Call call) throws Failure
    {
        JsonObject me = api.user(call);
        String strId = call.path.get("id");
        if (!mReviews.containsKey(strId) && !mPostcards.containsKey(strId))
        {
            throw new Failure(404, "unknown item " + strId);
        }
        Set<String> set = mFlags.get(strId);
        if (set == null)
        {
            set = new HashSet<String>();
            mFlags.put(strId, set);
        }
        set.add(Api.str(me, "id"));
        JsonObject result = new JsonObject();
        result.addProperty("flags", set.size());
        return Api.result(result);
    }

    /** state 1 marks a review helpful, 0 takes the vote back; a new vote tells the writer. */
    private Object helpfulVote(Call call) throws Failure
    {
        JsonObject me = api.user(call);
        JsonObject review = existingReview(call.require("item_id"));
        String strMe = Api.str(me, "id");
        Set<String> set = voters(Api.str(review, "id"));
        if (call.integer("state", 1) == 1)
        {
            if (set.add(strMe) && !strMe.equals(Api.str(review, "user_id")))
            {
                JsonObject place = api.mPlaces.get(Api.str(review, "place_id"));
                JsonObject note = notify(Api.str(review, "user_id"), "Vote", Api.str(review, "id"),
                        Api.str(me, "display_name") + " found your review helpful");
                note.addProperty("place_id", Api.str(place, "id"));
                note.addProperty("place_type", Api.str(place, "type"));
            }
        }
        else
        {
            set.remove(strMe);
        }
        JsonObject result = new JsonObject();
        result.addProperty("helpful_votes", set.size());
        result.addProperty("marked_by_user", set.contains(strMe));
        return Api.result(result);
    }

    // _______________________________________________________________________________________
    // postcards, likes, rate-it
    // _______________________________________________________________________________________

    private JsonObject existingPostcard(String postcardId) throws Failure
    {
        JsonObject postcard = postcardId == null ? null : mPostcards.get(postcardId);
        if (postcard == null)
        {
            throw new Failure(404, "unknown postcard " + postcardId);
        }
        return postcard;
    }

    /**
     * Multipart upload of a postcard's picture for a place; with postcard_id the caller's postcard
     * gets the new picture. A new postcard earns the photo points.
     */
    private Object uploadPostcard(Call call) throws Failure
    {
        JsonObject me = api.user(call);
        String strMe = Api.str(me, "id");
        byte[] picture = call.files.get("picture");
        JsonObject postcard;
        if (call.param("postcard_id") != null)
        {
            postcard = existingPostcard(call.param("postcard_id"));
            if (!strMe.equals(Api.str(postcard, "user_id")))
            {
                throw new Failure(403, "not your postcard");
            }
        }
        else
        {
            JsonObject place = existingPlace(call.require("place_id"));
            if (picture == null || picture.length == 0)
            {
                throw new Failure(400, "missing picture");
            }
            postcard = new JsonObject();
            postcard.addProperty("id", api.newId());
            postcard.addProperty("user_id", strMe);
            postcard.addProperty("place_id", Api.str(place, "id"));
            postcard.addProperty("created_at", timestamp(server.now()));
            postcard.addProperty("feature_gallery", call.flag("feature_gallery"));
            mPostcards.put(Api.str(postcard, "id"), postcard);
            addPoints(strMe, Api.str(place, "region_id"), Api.str(postcard, "id"), "photo", rule("photo"));
        }
        if (picture != null && picture.length > 0)
        {
            mPhotos.put(Api.str(postcard, "id"), picture);
        }
        JsonObject result = new JsonObject();
        result.add("postcard", postcardJson(postcard, strMe));
        shareOnFacebook(call, me, "", Api.str(result.getAsJsonObject("postcard"), "url"));
        return Api.result(result);
    }

    /** With share_facebook, posts on the Facebook timeline of a user who linked Facebook. */
    private void shareOnFacebook(Call call, JsonObject user, String strMessage, String strLink)
    {
        if (call.flag("share_facebook") && user.has("fb_oauth_token"))
        {
            JsonObject post = new JsonObject();
            post.add("access_token", user.get("fb_oauth_token"));
            post.addProperty("message", strMessage);
            post.addProperty("link", strLink);
            mFacebookPosts.add(post);
        }
    }

    private Object photo(Call call) throws Failure
    {
        byte[] bytes = mPhotos.get(call.path.get("id"));
        if (bytes == null)
        {
            throw new Failure(404, "no photo");
        }
        return bytes;
    }

    /** One postcard in the feed's shape. */
    private Object postcard(Call call) throws Failure
    {
        List<JsonObject> one = new ArrayList<JsonObject>();
        one.add(existingPostcard(call.path.get("id")));
        return Api.result(feedJson(one, viewerId(call)));
    }

    private Object deletePostcard(Call call) throws Failure
    {
        JsonObject me = api.user(call);
        JsonObject postcard = existingPostcard(call.path.get("id"));
        if (!Api.str(me, "id").equals(Api.str(postcard, "user_id")))
        {
            throw new Failure(403, "not your postcard");
        }
        String strId = Api.str(postcard, "id");
        mPostcards.remove(strId);
        mPhotos.remove(strId);
        mPostcardLikers.remove(strId);
        dropPoints(strId);
        return Api.result(new JsonObject());
    }

    /** Likes or unlikes a postcard (a review: its helpful vote); a new like tells the owner. */
    private Object toggleLike(Call call) throws Failure
    {
        JsonObject me = api.user(call);
        String strMe = Api.str(me, "id");
        String strId = call.require("item_id");
        Set<String> set;
        String strOwner;
        if (mPostcards.containsKey(strId))
        {
            set = postcardLikers(strId);
            strOwner = Api.str(mPostcards.get(strId), "user_id");
        }
        else
        {
            set = voters(Api.str(existingReview(strId), "id"));
            strOwner = Api.str(mReviews.get(strId), "user_id");
        }
        boolean bLiked = !set.remove(strMe);
        if (bLiked)
        {
            set.add(strMe);
            if (!strMe.equals(strOwner))
            {
                notify(strOwner, mPostcards.containsKey(strId) ? "Postcard" : "Vote", strId,
                        Api.str(me, "display_name") + " likes your " + (mPostcards.containsKey(strId) ? "postcard" : "review"));
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("liked", bLiked);
        result.addProperty("count", set.size());
        return Api.result(result);
    }

    /** Who liked a postcard, or found a review helpful. */
    private Object likers(Call call) throws Failure
    {
        String strId = call.require("item_id");
        Set<String> set = mPostcards.containsKey(strId) ? postcardLikers(strId) : voters(Api.str(existingReview(strId), "id"));
        return Api.result(peopleJson(new ArrayList<String>(set), viewerId(call)));
    }

    /**
     * Rate-it module data: places within VISIT_KM of where the caller was, that they have not
     * reviewed, rejected or dismissed, nearest first, paged. Where they were: their last reported
     * location (source "location") and the visits the location SDK's server holds of them (source
     * "placer", with the SDK's device and visit ids, which a rejection sends back).
     */
    private Object rateItPlaces(Call call) throws Failure
    {
        JsonObject me = api.user(call);
        String strMe = Api.str(me, "id");
        List<JsonObject> visits = new ArrayList<JsonObject>();
        JsonObject location = me.getAsJsonObject("last_location");
        if (location != null)
        {
            JsonObject visit = location.deepCopy();
            visit.addProperty("source", "location");
            visits.add(visit);
        }
        for (JsonObject visit : server.mVisits.apply(strMe))
        {
            visit = visit.deepCopy();
            visit.addProperty("source", "placer");
            visits.add(visit);
        }
        Set<String> skipped = mRateItSkipped.containsKey(strMe) ? mRateItSkipped.get(strMe) : new HashSet<String>();
        // Each place once, with the visit nearest to it.
        final Map<String, Double> distances = new HashMap<String, Double>();
        Map<String, JsonObject> visitOf = new LinkedHashMap<String, JsonObject>();
        for (JsonObject visit : visits)
        {
            for (JsonObject place : api.mPlaces.values())
            {
                String strId = Api.str(place, "id");
                double km = Api.distanceKm(Api.num(visit, "lat"), Api.num(visit, "lng"), Api.num(place, "lat"), Api.num(place, "lng"));
                if (km <= VISIT_KM && reviewOf(strMe, strId) == null && !skipped.contains(strId)
                        && (!distances.containsKey(strId) || km < distances.get(strId)))
                {
                    distances.put(strId, km);
                    visitOf.put(strId, visit);
                }
            }
        }
        List<String> ids = new ArrayList<String>(visitOf.keySet());
        Collections.sort(ids, (a, b) -> Double.compare(distances.get(a), distances.get(b)));
        JsonArray cards = new JsonArray();
        for (String strId : page(ids, call.integer("page", 1), call.integer("per_page", 10)))
        {
            JsonObject visit = visitOf.get(strId);
            JsonObject card = placeRef(api.mPlaces.get(strId));
            card.addProperty("rated", false);
            card.addProperty("source", Api.str(visit, "source"));
            // How sure it is that the user was at the place: 1 for a visit on the place's spot,
            // falling evenly to 0 at VISIT_KM from it (two decimals).
            card.addProperty("probability", Math.round(100 * (1 - distances.get(strId) / VISIT_KM)) / 100.0);
            if (visit.has("device_id"))
            {
                card.addProperty("placer_device_id", Api.str(visit, "device_id"));
                card.addProperty("placer_visit_id", Api.str(visit, "visit_id"));
            }
            cards.add(card);
        }
        return Api.results(cards);
    }

    /** A rating from the rate-it cards: the caller's review of the place gets it, as on the write screen. */
    private Object rateIt(Call call) throws Failure
    {
        JsonObject me = api.user(call);
        JsonObject review = reviewOf(Api.str(me, "id"), Api.str(existingPlace(call.require("place_id")), "id"));
        if (review != null)
        {
            call.params.put("text", Api.str(review, "description"));
            JsonArray ids = review.getAsJsonArray("tribe_ids");
            StringBuilder sb = new StringBuilder();
            for (JsonElement id : ids)
            {
                sb.append(sb.length() > 0 ? "," : "").append(id.getAsString());
            }
            call.params.put("tribe_ids", sb.toString());
        }
        return writeReview(call);
    }

    /** "Haven't been here" and dismiss: the place is not offered to rate again. */
    private Object skipRateIt(Call call) throws Failure
    {
        String strMe = Api.str(api.user(call), "id");
        String strPlaceId = Api.str(existingPlace(call.require("place_id")), "id");
        Set<String> set = mRateItSkipped.get(strMe);
        if (set == null)
        {
            set = new HashSet<String>();
            mRateItSkipped.put(strMe, set);
        }
        set.add(strPlaceId);
        return Api.result(new JsonObject());
    }

    // _______________________________________________________________________________________
    // feed
    // _______________________________________________________________________________________

    private List<JsonObject> newestPostcards(Set<String> userIds, String regionId)
    {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject postcard : mPostcards.values())
        {
            if (mPhotos.containsKey(Api.str(postcard, "id"))
                    && (userIds == null || userIds.contains(Api.str(postcard, "user_id")))
                    && (regionId == null
                    || regionId.equals(Api.str(api.mPlaces.get(Api.str(postcard, "place_id")), "region_id"))))
            {
                list.add(0, postcard);
            }
        }
        return list;
    }

    /** Postcards of the caller and the people they follow, newest first. */
    private Object networkFeed(Call call) throws Failure
    {
        String strMe = Api.str(api.user(call), "id");
        Set<String> ids = new HashSet<String>(api.following(strMe));
        ids.add(strMe);
        return Api.result(feedJson(page(newestPostcards(ids, null), call.integer("page", 1), FEED_PAGE_SIZE), strMe));
    }

    /** Postcards of one user (user_id), or from one region (region_id), newest first. */
    private Object featuredFeed(Call call) throws Failure
    {
        Set<String> ids = null;
        if (call.param("user_id") != null)
        {
            ids = Collections.singleton(existingUser(call.param("user_id")));
        }
        List<JsonObject> list = newestPostcards(ids, call.param("region_id"));
        return Api.result(feedJson(page(list, call.integer("page", 1), FEED_PAGE_SIZE), viewerId(call)));
    }

    // _______________________________________________________________________________________
    // people
    // _______________________________________________________________________________________

    /** Users whose display or full name holds the term, the caller left out; autocomplete gives 5. */
    private Object searchUsers(Call call) throws Failure
    {
        String strTerm = call.require("term").toLowerCase(Locale.US);
        String strViewer = viewerId(call);
        List<String> ids = new ArrayList<String>();
        for (JsonObject user : api.mUsers.values())
        {
            String strId = Api.str(user, "id");
            if (!strId.equals(strViewer) && (Api.str(user, "display_name").toLowerCase(Locale.US).contains(strTerm)
                    || Api.str(user, "full_name").toLowerCase(Locale.US).contains(strTerm)))
            {
                ids.add(strId);
            }
        }
        if (call.flag("autocomplete") && ids.size() > 5)
        {
            ids = ids.subList(0, 5);
        }
        JsonObject result = new JsonObject();
        result.add("users", peopleJson(ids, strViewer));
        return Api.result(result);
    }

    /** A user's profile with the counts of what they posted and earned. */
    private Object profile(Call call) throws Failure
    {
        JsonObject user = existingUserJson(call.path.get("id"));
        JsonObject json = personJson(user, viewerId(call));
        profileCounts(Api.str(user, "id"), json);
        return Api.result(json);
    }

    /** The profile's tiles: feels, guides, badges, cities, trophy and points (the own profile shows them too). */
    void profileCounts(String strId, JsonObject json)
    {
        int iFeels = 0;
        for (JsonObject review : reviewsBy(strId))
        {
            iFeels += voters(Api.str(review, "id")).size();
        }
        for (JsonObject postcard : postcardsBy(strId))
        {
            iFeels += postcardLikers(Api.str(postcard, "id")).size();
        }
        int iBadges = 0;
        for (JsonElement badge : badgeList(strId))
        {
            iBadges += badge.getAsJsonObject().get("unlocked").getAsBoolean() ? 1 : 0;
        }
        json.addProperty("helpful_votes_count", iFeels);
        json.addProperty("total_guides_count", regionsReviewed(strId).size());
        json.addProperty("badges_count", iBadges);
        json.addProperty("cities_count", regionsReviewed(strId).size());
        json.add("trophy", trophyJson(strId));
        json.addProperty("relevance_score", score(strId, null, 0));
    }

    private Object people(Call call, List<String> ids)
    {
        return Api.result(peopleJson(page(ids, call.integer("page", 1), PEOPLE_PAGE_SIZE), viewerId(call)));
    }

    /** The likes and helpful votes a user's postcards and reviews received. */
    private Object feelsReceived(Call call) throws Failure
    {
        String strId = existingUser(call.path.get("id"));
        JsonArray feels = new JsonArray();
        for (JsonObject postcard : postcardsBy(strId))
        {
            for (String liker : postcardLikers(Api.str(postcard, "id")))
            {
                feels.add(feelJson(liker, postcard, "postcard"));
            }
        }
        for (JsonObject review : reviewsBy(strId))
        {
            for (String voter : voters(Api.str(review, "id")))
            {
                feels.add(feelJson(voter, review, "review"));
            }
        }
        return Api.result(feels);
    }

    private JsonObject feelJson(String fromUserId, JsonObject item, String type)
    {
        JsonObject from = api.mUsers.get(fromUserId);
        JsonObject place = api.mPlaces.get(Api.str(item, "place_id"));
        JsonObject json = new JsonObject();
        json.addProperty("item_id", Api.str(item, "id"));
        json.addProperty("feels_type", type);
        json.addProperty("id", fromUserId);
        json.addProperty("display_name", Api.str(from, "display_name"));
        json.addProperty("picture_large", "");
        json.addProperty("place_id", Api.str(place, "id"));
        json.addProperty("place_type", Api.str(place, "type"));
        json.addProperty("place_name", Api.str(place, "name"));
        return json;
    }

    /** A user's reviews, newest first, paged, as {results}. */
    private Object userReviews(Call call) throws Failure
    {
        String strViewer = viewerId(call);
        JsonArray list = new JsonArray();
        for (JsonObject review : page(reviewsBy(existingUser(call.path.get("id"))), call.integer("page", 1),
                call.integer("per_page", 20)))
        {
            list.add(reviewJson(review, strViewer));
        }
        return Api.results(list);
    }

    // _______________________________________________________________________________________
    // guides (one passport per city a user reviewed in)
    // _______________________________________________________________________________________

    private JsonObject guideJson(JsonObject user, JsonObject region)
    {
        String strUserId = Api.str(user, "id");
        String strRegionId = Api.str(region, "id");
        Set<String> places = new HashSet<String>();
        JsonObject media = null;
        for (JsonObject review : reviewsBy(strUserId))
        {
            if (strRegionId.equals(Api.str(api.mPlaces.get(Api.str(review, "place_id")), "region_id")))
            {
                places.add(Api.str(review, "place_id"));
            }
        }
        for (JsonObject postcard : newestPostcards(Collections.singleton(strUserId), strRegionId))
        {
            media = media == null ? mediaJson(postcard) : media;
        }
        JsonObject expertise = expertiseJson(strUserId, region);
        JsonObject json = new JsonObject();
        json.addProperty("id", strRegionId);
        json.addProperty("type", "Passport");
        json.addProperty("name", Api.str(region, "name"));
        json.add("user", personJson(user, null));
        json.add("media", media == null ? new JsonObject() : media);
        json.addProperty("spots_count", places.size());
        json.addProperty("moments_count", places.size());
        json.addProperty("recommendations_count", expertise.get("total_reviews").getAsInt());
        json.add("expertise_level", expertise.get("expertise_level"));
        json.add("expertise_level_index", expertise.get("expertise_level_index"));
        return json;
    }

    private Object guides(Call call) throws Failure
    {
        JsonObject user = existingUserJson(call.path.get("id"));
        JsonArray list = new JsonArray();
        for (JsonObject region : page(regionsReviewed(Api.str(user, "id")), call.integer("page", 1), PEOPLE_PAGE_SIZE))
        {
            list.add(guideJson(user, region));
        }
        return Api.results(list);
    }

    /** One guide; its fields sit at the top of the reply, as GuideFragment reads them. */
    private Object guide(Call call) throws Failure
    {
        JsonObject user = existingUserJson(call.path.get("id"));
        JsonObject region = api.regionById(call.path.get("guide"));
        if (region == null || reviewsIn(Api.str(user, "id"), Api.str(region, "id")) == 0)
        {
            throw new Failure(404, "no guide " + call.path.get("guide"));
        }
        JsonObject json = guideJson(user, region);
        json.addProperty("status", 200);
        return json;
    }

    /** The reviews in a guide's city as moments, newest first: one user's, or everyone's. */
    private Object moments(Call call, String userId) throws Failure
    {
        JsonObject region = api.regionById(call.path.get("id"));
        if (region == null)
        {
            throw new Failure(404, "unknown guide " + call.path.get("id"));
        }
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject review : mReviews.values())
        {
            if ((userId == null || userId.equals(Api.str(review, "user_id")))
                    && Api.str(region, "id").equals(Api.str(api.mPlaces.get(Api.str(review, "place_id")), "region_id")))
            {
                list.add(0, review);
            }
        }
        String strViewer = viewerId(call);
        JsonArray moments = new JsonArray();
        for (JsonObject review : page(list, call.integer("page", 1), PEOPLE_PAGE_SIZE))
        {
            moments.add(momentJson(review, strViewer));
        }
        return Api.results(moments);
    }

    // _______________________________________________________________________________________
    // leaderboards, pokes
    // _______________________________________________________________________________________

    private JsonObject rowJson(JsonObject standing, int rank)
    {
        JsonObject user = api.mUsers.get(Api.str(standing, "id"));
        JsonObject row = new JsonObject();
        row.addProperty("id", Long.parseLong(Api.str(standing, "id")));
        row.addProperty("display_name", Api.str(user, "display_name"));
        row.addProperty("leaderboard_rank", rank);
        row.addProperty("relevance_score", Api.str(standing, "score"));
        row.addProperty("is_pro", false);
        row.addProperty("picture_large", "");
        return row;
    }

    private static int rankOf(List<JsonObject> standings, String userId)
    {
        for (int i = 0; i < standings.size(); i++)
        {
            if (Api.str(standings.get(i), "id").equals(userId))
            {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * global, region (region_id) or network (user_id and whom they follow), monthly or all_time.
     * With page: that page of per_page rows. With threshold (the first load): the page holding
     * user_id's rank, and the next one too when the user sits within threshold rows of its end.
     */
    private Object leaderboard(Call call) throws Failure
    {
        String strBoard = call.path.get("board");
        String strUserId = call.param("user_id") != null ? existingUser(call.param("user_id")) : viewerId(call);
        String strRegionId = null;
        Set<String> among = null;
        if ("region".equals(strBoard))
        {
            JsonObject region = api.regionById(call.require("region_id"));
            if (region == null)
            {
                throw new Failure(404, "unknown region " + call.param("region_id"));
            }
            strRegionId = Api.str(region, "id");
        }
        else if ("network".equals(strBoard))
        {
            if (strUserId == null)
            {
                throw new Failure(400, "missing user_id");
            }
            among = new HashSet<String>(api.following(strUserId));
            among.add(strUserId);
        }
        else if (!"global".equals(strBoard))
        {
            throw new Failure(404, "unknown leaderboard " + strBoard);
        }
        long from = "monthly".equals(call.param("period")) ? monthStart(0) : 0;
        List<JsonObject> standings = standings(strRegionId, among, from, Long.MAX_VALUE);
        int iPerPage = Math.max(1, call.integer("per_page", 30));
        int iRank = strUserId == null ? 0 : rankOf(standings, strUserId);
        int iFrom;
        int iTo;
        if (call.param("threshold") != null)
        {
            iFrom = iRank == 0 ? 0 : (iRank - 1) / iPerPage * iPerPage;
            iTo = iFrom + iPerPage;
            if (iRank > iTo - call.integer("threshold", 0))
            {
                iTo += iPerPage;
            }
        }
        else
        {
            iFrom = (call.integer("page", 1) - 1) * iPerPage;
            iTo = iFrom + iPerPage;
        }
        JsonArray rows = new JsonArray();
        for (int i = Math.max(0, iFrom); i < Math.min(standings.size(), iTo); i++)
        {
            rows.add(rowJson(standings.get(i), i + 1));
        }
        JsonObject mine = new JsonObject();
        mine.addProperty("rank", iRank);
        mine.addProperty("score", String.valueOf(iRank == 0 ? 0 : standings.get(iRank - 1).get("score").getAsInt()));
        JsonObject result = new JsonObject();
        result.add("leaderboard", rows);
        result.add("user_rank_score", mine);
        JsonObject reply = Api.result(result);
        if (iRank == 0 && strUserId != null && reviewsCount(strUserId) == 0)
        {
            reply.addProperty("error_key", "no_review");
        }
        return reply;
    }

    /**
     * Last month's podium, global or of a region; user_rank_score holds the caller's place on it
     * (rank 0 when off the podium).
     */
    private Object winners(Call call) throws Failure
    {
        String strMe = Api.str(api.user(call), "id");
        JsonObject region = null;
        if (call.param("region_id") != null)
        {
            region = api.regionById(call.param("region_id"));
            if (region == null)
            {
                throw new Failure(404, "unknown region " + call.param("region_id"));
            }
        }
        List<JsonObject> standings = standings(region == null ? null : Api.str(region, "id"), null,
                monthStart(1), monthStart(0));
        JsonArray rows = new JsonArray();
        for (int i = 0; i < Math.min(PODIUM, standings.size()); i++)
        {
            rows.add(rowJson(standings.get(i), i + 1));
        }
        int iRank = rankOf(standings, strMe);
        iRank = iRank > PODIUM ? 0 : iRank;
        JsonObject mine = new JsonObject();
        mine.addProperty("rank", iRank);
        mine.addProperty("score", String.valueOf(iRank == 0 ? 0 : standings.get(iRank - 1).get("score").getAsInt()));
        JsonObject result = new JsonObject();
        result.add("leaderboard", rows);
        result.add("user_rank_score", mine);
        if (region != null)
        {
            JsonObject unit = new JsonObject();
            unit.addProperty("id", Api.str(region, "id"));
            unit.addProperty("name", Api.str(region, "name"));
            result.add("travel_unit", unit);
        }
        return Api.result(result);
    }

    /** A nudge or a congratulation to a user on a leaderboard; the user is told. */
    private Object poke(Call call) throws Failure
    {
        JsonObject me = api.user(call);
        String strTo = existingUser(call.require("user_id"));
        JsonObject poke = new JsonObject();
        poke.addProperty("from", Api.str(me, "id"));
        poke.addProperty("to", strTo);
        poke.addProperty("poke_type", call.param("poke_type"));
        poke.addProperty("leaderboard", call.param("leaderboard"));
        poke.addProperty("monthly", call.flag("monthly"));
        poke.addProperty("region_id", call.param("region_id"));
        mPokes.add(poke);
        boolean bCongrats = call.integer("poke_type", 0) == POKE_CONGRATS;
        JsonObject note = notify(strTo, "Poke", Api.str(me, "id"), Api.str(me, "display_name")
                + (bCongrats ? " congratulates you" : " poked you on the leaderboard"));
        int iBoard = call.integer("leaderboard", 0);
        JsonObject context = new JsonObject();
        context.addProperty("poke_type", bCongrats ? "congratulate" : "poke");
        context.addProperty("leaderboard", iBoard == 1 ? "travel_unit" : iBoard == 2 ? "my_network" : "global");
        context.addProperty("leaderboard_period", call.flag("monthly") ? "monthly" : "all_time");
        context.addProperty("user_id", Api.str(me, "id"));
        context.addProperty("user_name", Api.str(me, "display_name"));
        JsonObject region = call.param("region_id") == null ? null : api.regionById(call.param("region_id"));
        if (region != null)
        {
            context.addProperty("region_id", Api.str(region, "id"));
            context.addProperty("region_name", Api.str(region, "name"));
        }
        note.add("context", context);
        return Api.result(poke);
    }

    // _______________________________________________________________________________________
    // badges, trophies, expertise
    // _______________________________________________________________________________________

    private JsonArray badgeList(String userId)
    {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        int iFeels = 0;
        for (JsonObject review : reviewsBy(userId))
        {
            iFeels += voters(Api.str(review, "id")).size();
        }
        for (JsonObject postcard : postcardsBy(userId))
        {
            iFeels += postcardLikers(Api.str(postcard, "id")).size();
        }
        counts.put("reviews", reviewsCount(userId));
        counts.put("postcards", postcardsCount(userId));
        counts.put("cities", regionsReviewed(userId).size());
        counts.put("following", api.following(userId).size());
        counts.put("feels", iFeels);
        JsonArray badges = new JsonArray();
        for (JsonElement e : api.mSeed.getAsJsonArray("badges"))
        {
            JsonObject rule = e.getAsJsonObject();
            JsonObject badge = new JsonObject();
            for (String name : new String[]{"id", "name", "description", "hint"})
            {
                badge.add(name, rule.get(name));
            }
            badge.addProperty("unlocked", counts.get(Api.str(rule, "counts")) >= rule.get("at_least").getAsInt());
            badge.addProperty("badge_user_url", "/about/badges");
            badge.addProperty("cta", Api.str(rule, "hint"));
            String strPicture = server.root() + StandInServer.API_PREFIX.substring(1) + "media/badge" + Api.str(rule, "id") + ".jpg";
            badge.addProperty("picture_large", strPicture);
            badge.addProperty("picture_large_shape_light", strPicture);
            badges.add(badge);
        }
        return badges;
    }

    private Object badges(Call call) throws Failure
    {
        return Api.results(badgeList(existingUser(call.path.get("id"))));
    }

    /** Podium places (top 3) of past months' city leaderboards, latest first. */
    private List<JsonObject> trophyList(String userId)
    {
        long first = Long.MAX_VALUE;
        Set<String> regions = new LinkedHashSet<String>();
        for (JsonObject entry : mPoints)
        {
            if (userId.equals(Api.str(entry, "user_id")))
            {
                first = Math.min(first, entry.get("at").getAsLong());
                regions.add(Api.str(entry, "region_id"));
            }
        }
        List<JsonObject> trophies = new ArrayList<JsonObject>();
        for (int back = 1; monthStart(back - 1) > first; back++)
        {
            Calendar month = Calendar.getInstance();
            month.setTimeInMillis(monthStart(back));
            for (String regionId : regions)
            {
                int iRank = rankOf(standings(regionId, null, monthStart(back), monthStart(back - 1)), userId);
                if (iRank > 0 && iRank <= PODIUM)
                {
                    JsonObject trophy = new JsonObject();
                    trophy.addProperty("travel_unit_id", regionId);
                    trophy.addProperty("travel_unit_name", Api.str(api.regionById(regionId), "name"));
                    trophy.addProperty("rank", iRank);
                    trophy.addProperty("month_year", new SimpleDateFormat("MMMM yyyy", Locale.US).format(month.getTime()));
                    trophy.addProperty("month_number", month.get(Calendar.MONTH) + 1);
                    trophy.addProperty("year_number", month.get(Calendar.YEAR));
                    trophy.addProperty("image", "");
                    trophies.add(trophy);
                }
            }
        }
        return trophies;
    }

    private Object trophies(Call call) throws Failure
    {
        JsonArray list = new JsonArray();
        for (JsonObject trophy : trophyList(existingUser(call.path.get("id"))))
        {
            list.add(trophy);
        }
        return Api.result(list);
    }

    private Object expertise(Call call) throws Failure
    {
        String strId = existingUser(call.path.get("id"));
        JsonArray list = new JsonArray();
        for (JsonObject region : regionsReviewed(strId))
        {
            list.add(expertiseJson(strId, region));
        }
        return Api.results(list);
    }

    // _______________________________________________________________________________________
    // trips
    // _______________________________________________________________________________________

    private JsonObject editableTrip(Call call, String userId) throws Failure
    {
        JsonObject trip = api.mTrips.get(call.path.get("id"));
        if (trip == null || !canEdit(trip, userId))
        {
            throw new Failure(404, "unknown trip " + call.path.get("id"));
        }
        return trip;
    }

    /** A trip's destination: a city (region) or a place. */
    private JsonObject destination(String placeId)
    {
        JsonObject region = api.regionById(placeId);
        if (region != null)
        {
            JsonObject json = new JsonObject();
            json.addProperty("id", Api.str(region, "id"));
            json.addProperty("name", Api.str(region, "name"));
            json.addProperty("long_name", Api.str(region, "long_name"));
            json.addProperty("type", Api.str(region, "type"));
            JsonObject address = new JsonObject();
            address.addProperty("address", Api.str(region, "long_name"));
            address.addProperty("lat", Api.num(region, "lat"));
            address.addProperty("lng", Api.num(region, "lng"));
            json.add("address", address);
            return json;
        }
        JsonObject place = api.mPlaces.get(placeId);
        return place == null ? null : placeRef(place);
    }

    private JsonObject tripJson(JsonObject trip)
    {
        String strId = Api.str(trip, "id");
        JsonObject json = new JsonObject();
        for (String name : new String[]{"id", "name", "start_date", "end_date", "created_at", "updated_at"})
        {
            json.add(name, trip.get(name));
        }
        json.addProperty("status", "active");
        json.addProperty("places_count", placesCount(strId));
        JsonObject media = new JsonObject();
        media.addProperty("thumb", "");
        media.addProperty("medium", "");
        json.add("media", media);
        json.addProperty("media_url", "");
        JsonObject place = trip.has("place_id") ? destination(Api.str(trip, "place_id")) : null;
        if (place != null)
        {
            json.add("place", place);
        }
        json.add("owner", personJson(api.mUsers.get(Api.str(trip, "owner_id")), null));
        JsonArray editors = new JsonArray();
        for (JsonElement id : trip.getAsJsonArray("editor_ids"))
        {
            editors.add(personJson(api.mUsers.get(id.getAsString()), null));
        }
        json.add("editors", editors);
        return json;
    }

    /** The caller's trips, owned or shared, latest change first, as [{trip}]. */
    private Object myTrips(Call call) throws Failure
    {
        String strMe = Api.str(api.user(call), "id");
        List<JsonObject> trips = new ArrayList<JsonObject>();
        for (JsonObject trip : api.mTrips.values())
        {
            if (canEdit(trip, strMe))
            {
                trips.add(trip);
            }
        }
        Collections.sort(trips, (a, b) -> Long.compare(b.get("updated_ms").getAsLong(), a.get("updated_ms").getAsLong()));
        JsonArray list = new JsonArray();
        for (JsonObject trip : page(trips, call.integer("page", 1), call.integer("per_page", 20)))
        {
            JsonObject wrapper = new JsonObject();
            wrapper.add("trip", tripJson(trip));
            list.add(wrapper);
        }
        JsonObject result = new JsonObject();
        result.add("trips", list);
        return Api.result(result);
    }

    /**
     * name, start_date/end_date (yyyy-M-d, kept as yyyy-MM-dd, end not before start), place_id, editor_ids; a
     * field that is not sent stays. Nothing changes when one is wrong.
     */
    /** A trip date as the app sends it (yyyy-M-d, unpadded), stored as yyyy-MM-dd; null stays null. */
    private static String tripDate(String date) throws Failure
    {
        if (date != null && !date.matches("\\d{4}-\\d{1,2}-\\d{1,2}"))
        {
            throw new Failure(422, "dates are yyyy-M-d");
        }
        return date == null ? null : java.time.LocalDate.parse(date, java.time.format.DateTimeFormatter.ofPattern("yyyy-M-d")).toString();
    }

    private void applyTripFields(Call call, JsonObject trip, String ownerId) throws Failure
    {
        if (call.params.containsKey("name") && call.param("name") == null)
        {
            throw new Failure(422, "name can't be blank");
        }
        String strStart = call.params.containsKey("start_date") ? tripDate(call.param("start_date")) : Api.str(trip, "start_date");
        String strEnd = call.params.containsKey("end_date") ? tripDate(call.param("end_date")) : Api.str(trip, "end_date");
        if (strStart != null && strEnd != null && strEnd.compareTo(strStart) < 0)
        {
            throw new Failure(422, "the trip ends before it starts");
        }
        if (call.param("place_id") != null && destination(call.param("place_id")) == null)
        {
            throw new Failure(404, "unknown place " + call.param("place_id"));
        }
        if (call.params.containsKey("name"))
        {
            trip.addProperty("name", call.param("name"));
        }
        trip.addProperty("start_date", strStart);
        trip.addProperty("end_date", strEnd);
        if (call.param("place_id") != null)
        {
            trip.addProperty("place_id", call.param("place_id"));
        }
        if (call.params.containsKey("editor_ids"))
        {
            JsonArray before = trip.has("editor_ids") ? trip.getAsJsonArray("editor_ids") : new JsonArray();
            JsonArray editors = new JsonArray();
            String strIds = call.params.get("editor_ids");
            for (String id : strIds.split("[^0-9]+"))
            {
                if (api.mUsers.containsKey(id) && !id.equals(ownerId) && !editors.contains(new JsonPrimitive(id)))
                {
                    editors.add(id);
                    if (!before.contains(new JsonPrimitive(id)))
                    {
                        api.addNotification(id, "Trip", Api.str(trip, "id"), "You can now edit the trip " + Api.str(trip, "name"));
                    }
                }
            }
            trip.add("editor_ids", editors);
        }
        trip.addProperty("updated_at", timestamp(System.currentTimeMillis()));
        trip.addProperty("updated_ms", System.currentTimeMillis());
    }

    private Object createTrip(Call call) throws Failure
    {
        JsonObject me = api.user(call);
        call.require("name");
        JsonObject trip = new JsonObject();
        trip.addProperty("id", api.newId());
        trip.addProperty("owner_id", Api.str(me, "id"));
        trip.addProperty("created_at", timestamp(System.currentTimeMillis()));
        trip.add("editor_ids", new JsonArray());
        applyTripFields(call, trip, Api.str(me, "id"));
        api.mTrips.put(Api.str(trip, "id"), trip);
        api.mTripPlaces.put(Api.str(trip, "id"), new ArrayList<String>());
        return Api.result(tripJson(trip));
    }

    /** The trip and its items in order: places, and day headers as {trip_label}. */
    private Object trip(Call call) throws Failure
    {
        JsonObject trip = editableTrip(call, Api.str(api.user(call), "id"));
        JsonArray items = new JsonArray();
        for (String id : api.mTripPlaces.get(Api.str(trip, "id")))
        {
            if (mTripLabels.containsKey(id))
            {
                JsonObject wrapper = new JsonObject();
                wrapper.add("trip_label", labelJson(id));
                items.add(wrapper);
            }
            else
            {
                items.add(api.placeJson(api.mPlaces.get(id)));
            }
        }
        JsonObject result = new JsonObject();
        result.add("trip", tripJson(trip));
        result.add("trip_places", items);
        return Api.result(result);
    }

    private Object updateTrip(Call call) throws Failure
    {
        JsonObject trip = editableTrip(call, Api.str(api.user(call), "id"));
        applyTripFields(call, trip, Api.str(trip, "owner_id"));
        return Api.result(tripJson(trip));
    }

    /** The owner deletes the trip; an editor leaves it. */
    private Object deleteTrip(Call call) throws Failure
    {
        String strMe = Api.str(api.user(call), "id");
        JsonObject trip = editableTrip(call, strMe);
        String strId = Api.str(trip, "id");
        if (strMe.equals(Api.str(trip, "owner_id")))
        {
            api.mTrips.remove(strId);
            for (String id : api.mTripPlaces.remove(strId))
            {
                mTripLabels.remove(id);
            }
            mInviteTokens.values().removeAll(Collections.singleton(strId));
        }
        else
        {
            trip.getAsJsonArray("editor_ids").remove(new JsonPrimitive(strMe));
        }
        return Api.result(new JsonObject());
    }

    /** The trip's invite token, made on first request. */
    private Object inviteToken(Call call) throws Failure
    {
        JsonObject trip = editableTrip(call, Api.str(api.user(call), "id"));
        String strId = Api.str(trip, "id");
        for (Map.Entry<String, String> e : mInviteTokens.entrySet())
        {
            if (e.getValue().equals(strId))
            {
                return Api.result(new JsonPrimitive(e.getKey()));
            }
        }
        String strToken = api.newToken();
        mInviteTokens.put(strToken, strId);
        return Api.result(new JsonPrimitive(strToken));
    }

    /** An invite token makes the caller an editor of the trip; 404 for an unknown token. */
    private Object joinTrip(Call call) throws Failure
    {
        String strMe = Api.str(api.user(call), "id");
        String strTripId = mInviteTokens.get(call.require("token"));
        JsonObject trip = strTripId == null ? null : api.mTrips.get(strTripId);
        if (trip == null)
        {
            throw new Failure(404, "unknown invite");
        }
        if (!canEdit(trip, strMe))
        {
            trip.getAsJsonArray("editor_ids").add(strMe);
            api.addNotification(Api.str(trip, "owner_id"), "Trip", strTripId,
                    Api.str(api.mUsers.get(strMe), "display_name") + " joined your trip " + Api.str(trip, "name"));
        }
        return Api.result(tripJson(trip));
    }

    /** Moves item_id right after prev_id (to the top without prev_id). */
    private Object reorder(Call call) throws Failure
    {
        JsonObject trip = editableTrip(call, Api.str(api.user(call), "id"));
        List<String> items = api.mTripPlaces.get(Api.str(trip, "id"));
        String strItem = call.require("item_id");
        String strPrev = call.param("prev_id");
        if (!items.contains(strItem) || (strPrev != null && (!items.contains(strPrev) || strPrev.equals(strItem))))
        {
            throw new Failure(404, "not in the trip");
        }
        items.remove(strItem);
        items.add(strPrev == null ? 0 : items.indexOf(strPrev) + 1, strItem);
        touch(trip);
        return Api.result(new JsonObject());
    }

    private static void touch(JsonObject trip)
    {
        trip.addProperty("updated_at", timestamp(System.currentTimeMillis()));
        trip.addProperty("updated_ms", System.currentTimeMillis());
    }

    private JsonObject labelJson(String labelId)
    {
        JsonObject label = new JsonObject();
        label.addProperty("id", labelId);
        label.addProperty("name", mTripLabels.get(labelId));
        return label;
    }

    /** A day header after prev_id (at the top without it); its id comes back as trip_place.place_id. */
    private Object addHeader(Call call) throws Failure
    {
        JsonObject trip = editableTrip(call, Api.str(api.user(call), "id"));
        List<String> items = api.mTripPlaces.get(Api.str(trip, "id"));
        String strPrev = call.param("prev_id");
        if (strPrev != null && !items.contains(strPrev))
        {
            throw new Failure(404, "not in the trip");
        }
        String strId = api.newId();
        mTripLabels.put(strId, call.param("label") == null ? "" : call.param("label"));
        items.add(strPrev == null ? 0 : items.indexOf(strPrev) + 1, strId);
        touch(trip);
        JsonObject tripPlace = new JsonObject();
        tripPlace.addProperty("place_id", strId);
        tripPlace.add("trip_label", labelJson(strId));
        JsonObject result = new JsonObject();
        result.add("trip_place", tripPlace);
        return Api.result(result);
    }

    private Object renameHeader(Call call) throws Failure
    {
        JsonObject trip = editableTrip(call, Api.str(api.user(call), "id"));
        String strLabel = call.path.get("label");
        if (!mTripLabels.containsKey(strLabel) || !api.mTripPlaces.get(Api.str(trip, "id")).contains(strLabel))
        {
            throw new Failure(404, "unknown header " + strLabel);
        }
        mTripLabels.put(strLabel, call.param("label") == null ? "" : call.param("label"));
        touch(trip);
        JsonObject result = new JsonObject();
        result.add("trip_label", labelJson(strLabel));
        return Api.result(result);
    }
}
