/*
 * Static builders for the JSON filter objects of a metasearch request, plus an epoch-seconds date
 * formatter and a feature-flag array. Each filter builder returns a new object of the same shape:
 * a "filter" key that names the type or sort, a "filter_values" array and a "metadata" object. The
 * array and the metadata object are present even when empty. All values are written through
 * JsonUtils helpers, and coordinates and list entries are passed as strings. The class holds no
 * mutable state, so the builders can be called in any order and combined freely.
 */
package com.zalreza.gogodroid.api;

import android.location.Location;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.utilities.JsonUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MetasearchAPI
{
    public final static int PAGE_SIZE           = 20;

    public final static int MAX_202_RETRIES = 100;

    /**
     * Sort type values; buildSortFilter writes one of these into the "filter" slot where the other
     * builders write a FILTER_TYPE value.
     */
    public final static String SORT_TYPE_PRICE              = "price_sort";
    public final static String SORT_TYPE_RELEVANCE_SCORE    = "relevance_score_sort";
    public final static String SORT_TYPE_DISTANCE           = "distance_sort";
    public final static String SORT_TYPE_USER_TRIBES        = "user_tribes_sort";
    public final static String SORT_TYPE_POPULAR_NEAR_ME    = "popular_near_me_sort";
    public final static String SORT_TYPE_USER_AVG_RATING    = "user_avg_rating_sort";
    public final static String SORT_TYPE_BEST_VALUE         = "best_value_sort";

    /**
     * Top-level keys shared by every filter object built below.
     */
    public final static String FILTER = "filter";
    public final static String FILTERS = "filters";
    public final static String FILTER_VALUES = "filter_values";
    public final static String FILTER_TYPE_PAGINATE          = "paginate";
    public final static String FILTER_TYPE_LOCATION          = "location";
    public final static String FILTER_TYPE_NEARBY            = "nearby_place";
    public final static String FILTER_TYPE_AVG_RATING        = "avg_rating";
    public final static String FILTER_TYPE_HOTEL_CLASS       = "hotel_class";
    public final static String FILTER_TYPE_AVG_PRICE         = "avg_price";
    public final static String FILTER_TYPE_TRIBE             = "tribe";
    public final static String FILTER_TYPE_HOTEL             = "hotel";
    public final static String FILTER_TYPE_USER_PRICE_RANGE  = "user_price_range";
    public final static String FILTER_TYPE_OPEN_NOW          = "open_now";
    public final static String FILTER_TYPE_LOCAL_FAVORITE    = "local_favorite";
    public final static String FILTER_TYPE_CATEGORIES        = "categories";
    public final static String FILTER_TYPE_EXCLUDE_CATEGORIES= "exclude_categories";
    public final static String FILTER_TYPE_TERM              = "term";
    public final static String FILTER_TYPE_CUISINES          = "cuisines";
    public final static String FILTER_TYPE_EXCLUDE_CUISINES  = "exclude_cuisines";
    public final static String FEATURE_FLAGS = "feature_flags";

    /**
     * Keys used inside a filter's metadata object; TERM has the same string as FILTER_TYPE_TERM,
     * but it is used as a metadata key rather than a filter type.
     */
    public final static String METADATA = "metadata";
    public final static String DISTANCE     = "distance";
    public final static String CURRENCY     = "currency";
    public final static String CHECKOUT     = "checkout";
    public final static String CHECKIN      = "checkin";
    public final static String POI_TYPE     = "poi_type";
    public final static String TERM         = "term";

    /**
     * Private so that the class, which has only static members, cannot be instantiated.
     */
    private MetasearchAPI()
    {

    }

    /**
     * Paging lives entirely in metadata as int "page" and "per_page" values, with filter_values
     * left empty; for example, iPage 2 with PAGE_SIZE gives metadata {"page":2,"per_page":20}.
     */
    public static JSONObject buildPaginateFilter(int iPage, int iPerPage)
    {
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_PAGINATE);

        JSONArray jsonFilterValues = new JSONArray();
        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();
        JsonUtils.putJSONInt(jsonMetaData, "page", iPage);
        JsonUtils.putJSONInt(jsonMetaData, "per_page", iPerPage);
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }

    /**
     * Point filter: filter_values holds the latitude and then the longitude, each converted by
     * String.valueOf, so 37.5 is sent as "37.5". location must be non-null because its getters are
     * called unconditionally.
     */
    public static JSONObject buildLocationFilter(Location location,
                                                 String strDistance)
    {
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_LOCATION);

        JSONArray jsonFilterValues = new JSONArray();
        JsonUtils.addToJSONArray(jsonFilterValues, 0, String.valueOf(location.getLatitude()));
        JsonUtils.addToJSONArray(jsonFilterValues, 1, String.valueOf(location.getLongitude()));

        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();
        // A null distance leaves the metadata empty instead of writing a null entry; the metadata
        // object is attached either way.
        if(strDistance != null)
        {
            JsonUtils.putJSONString(jsonMetaData, DISTANCE, strDistance);
        }
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }


    /**
     * Build a location filter using bounds and center (center Nullable)
     *
     * @param bounds
     * @param center
     * @return
     */
    public static JSONObject buildLocationFilter(LatLngBounds bounds, Location center)
    {
        // bounds must be non-null because its corners are read directly.
        LatLng latlngNE = bounds.northeast;
        LatLng latlngSW = bounds.southwest;

        double dNELat = latlngNE.latitude;
        double dNELng = latlngNE.longitude;
        double dSWLat = latlngSW.latitude;
        double dSWLng = latlngSW.longitude;

        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_LOCATION);

        // Box filter: four values in the fixed order south-west latitude, south-west longitude,
        // north-east latitude, north-east longitude. It shares its filter type with the point
        // overload above and differs only in the number of values.
        JSONArray jsonFilterValues = new JSONArray();
        JsonUtils.addToJSONArray(jsonFilterValues, 0, String.valueOf(dSWLat));
        JsonUtils.addToJSONArray(jsonFilterValues, 1, String.valueOf(dSWLng));
        JsonUtils.addToJSONArray(jsonFilterValues, 2, String.valueOf(dNELat));
        JsonUtils.addToJSONArray(jsonFilterValues, 3, String.valueOf(dNELng));

        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();
        // The optional center goes into metadata as the center_lat and center_lng strings, not
        // into filter_values, so the four-value layout does not change.
        if(center != null)
        {
            JsonUtils.putJSONString(jsonMetaData, "center_lat", String.valueOf(center.getLatitude()));
            JsonUtils.putJSONString(jsonMetaData, "center_lng", String.valueOf(center.getLongitude()));
        }
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }

    /**
     * Build the nearby filter using a place id and place type
     *
     * @param strPlaceId
     * @param strPlaceType
     * @return
     */
    public static JSONObject buildNearbyFilter(String strPlaceId, String strPlaceType)
    {
        // The place is identified only through metadata place_id and place_type; filter_values
        // stays empty.
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_NEARBY);

        JSONArray jsonFilterValues = new JSONArray();

        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();
        JsonUtils.putJSONString(jsonMetaData, "place_id", strPlaceId);
        JsonUtils.putJSONString(jsonMetaData, "place_type", strPlaceType);

        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }

    /**
     * Filter by minimum average rating <strAvgRating>
     *
     * @param strAvgRating
     * @return
     */
    public static JSONObject buildAvgRatingFilter(String strAvgRating)
    {
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_AVG_RATING);

        JSONArray jsonFilterValues = new JSONArray();
        // Single-value filter: the rating string is sent as given, with no parsing or range check
        // here.
        JsonUtils.addToJSONArray(jsonFilterValues, 0, strAvgRating);
        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }

    /**
     * Filter Hotel Classes
     *
     * @param hotelClasses
     * @return
     */
    public static JSONObject buildHotelClassFilter(List<String> hotelClasses)
    {
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_HOTEL_CLASS);

        // Each list entry is added at its own index, so order is kept. An empty list gives an
        // empty array, and a null list throws NullPointerException at size().
        JSONArray jsonFilterValues = new JSONArray();
        int iNumClasses = hotelClasses.size();
        for (int i = 0; i < iNumClasses; i++)
        {
            String strHotelClass = hotelClasses.get(i);
            JsonUtils.addToJSONArray(jsonFilterValues, i, strHotelClass);
        }

        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();

        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }

    /**
     * Filter Average Price
     *
     * @param avgPrices
     * @param strCurrency
     * @return
     */
    public static JSONObject buildAveragePriceFilter(List<String> avgPrices, String strCurrency)
    {
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_AVG_PRICE);

        // Price values are copied in list order, and the currency goes into metadata; both are
        // passed to JsonUtils unchanged.
        JSONArray jsonFilterValues = new JSONArray();
        int iNumPrices = avgPrices.size();
        for (int i = 0; i < iNumPrices; i++)
        {
            String strAvgPrice = avgPrices.get(i);
            JsonUtils.addToJSONArray(jsonFilterValues, i, strAvgPrice);
        }

        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();
        JsonUtils.putJSONString(jsonMetaData, CURRENCY, strCurrency);
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }


    /**
     * Tribes filter
     *
     * @param tribes
     * @return
     */
    public static JSONObject buildTribeFilter(List<String> tribes)
    {
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_TRIBE);

        // Tribe ids go into filter_values here, whereas buildSortFilter puts tribes into metadata.
        JSONArray jsonFilterValues = new JSONArray();
        int iNumTribes = tribes.size();
        for (int i = 0; i < iNumTribes; i++)
        {
            String strTribeId = tribes.get(i);
            JsonUtils.addToJSONArray(jsonFilterValues, i, strTribeId);
        }

        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();

        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }


    /**
     * Build hotel filter for checkin/checkout + currency
     *
     * @param strCheckinDate
     * @param strCheckoutDate
     * @param strCurrency
     * @param bBackFill
     * @return
     */
    public static JSONObject buildHotelFilter(String strCheckinDate,
                                              String strCheckoutDate,
                                              String strCurrency,
                                              boolean bBackFill)
    {
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_HOTEL);

        JSONArray jsonFilterValues = new JSONArray();
        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        // The check-in date, check-out date and currency go into metadata as given; no date
        // conversion or format check happens in this method.
        JSONObject jsonMetaData = new JSONObject();
        JsonUtils.putJSONString(jsonMetaData, CHECKIN, strCheckinDate);
        JsonUtils.putJSONString(jsonMetaData, CHECKOUT, strCheckoutDate);
        JsonUtils.putJSONString(jsonMetaData, CURRENCY, strCurrency);
        // backfill is written only as TRUE_STRING, when the flag is set; when the flag is false
        // the key is absent rather than holding a false value.
        if(bBackFill)
        {
            JsonUtils.putJSONString(jsonMetaData, "backfill", GogoDroidApplication.TRUE_STRING);
        }
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }


    /**
     * Price Ranges filter
     *
     * @param priceRanges
     * @return
     */
    public static JSONObject buildPriceRangeFilter(List<String> priceRanges)
    {
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_USER_PRICE_RANGE);

        // Price ranges are copied in list order into filter_values, and metadata stays empty.
        JSONArray jsonFilterValues = new JSONArray();
        int iNumRanges = priceRanges.size();
        for (int i = 0; i < iNumRanges; i++)
        {
            String strPrice = priceRanges.get(i);
            JsonUtils.addToJSONArray(jsonFilterValues, i, strPrice);
        }

        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }

    /**
     * Filter by open now (no filter values)
     *
     * @return
     */
    public static JSONObject buildOpenNowFilter()
    {
        // The filter type alone carries the meaning; both the values array and the metadata are
        // empty.
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_OPEN_NOW);

        JSONArray jsonFilterValues = new JSONArray();
        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }

    /**
     * Show only local favorites
     *
     * @return
     */
    public static JSONObject buildLocalFavoriteFilter()
    {
        // Same empty layout as buildOpenNowFilter; only the filter type string differs.
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_LOCAL_FAVORITE);

        JSONArray jsonFilterValues = new JSONArray();
        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }

    /**
     * Filters provided categories
     *
     * @param categories
     * @return
     */
    public static JSONObject buildCategoriesFilter(List<String> categories)
    {
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_CATEGORIES);

        // Included categories go into filter_values in list order.
        JSONArray jsonFilterValues = new JSONArray();
        int iNumCategories = categories.size();
        for (int i = 0; i < iNumCategories; i++)
        {
            String strCategory = categories.get(i);
            JsonUtils.addToJSONArray(jsonFilterValues, i, strCategory);
        }

        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }

    /**
     * Exclude provided categories
     *
     * @param categories
     * @return
     */
    public static JSONObject buildExcludeCategoriesFilter(List<String> categories)
    {
        // Unlike buildCategoriesFilter and buildExcludeCuisinesFilter, the excluded ids go into
        // metadata under "exclude_ids", and filter_values stays empty.
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_EXCLUDE_CATEGORIES);

        JSONArray jsonFilterValues = new JSONArray();
        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();

        JSONArray jsonExcludeIds = new JSONArray();
        int iNumCategories = categories.size();
        for (int i = 0; i < iNumCategories; i++)
        {
            String strCategory = categories.get(i);
            JsonUtils.addToJSONArray(jsonExcludeIds, i, strCategory);
        }

        JsonUtils.putJSONArray(jsonMetaData, "exclude_ids", jsonExcludeIds);
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }

    /**
     * Filters provided cuisines
     *
     * @param cuisines
     * @return
     */
    public static JSONObject buildCuisinesFilter(List<String> cuisines)
    {
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_CUISINES);

        // Included cuisines go into filter_values in list order, and metadata stays empty.
        JSONArray jsonFilterValues = new JSONArray();
        int iNumCuisines = cuisines.size();
        for (int i = 0; i < iNumCuisines; i++)
        {
            String strCuisine = cuisines.get(i);
            JsonUtils.addToJSONArray(jsonFilterValues, i, strCuisine);
        }

        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }

    /**
     * Exclude provided cuisines
     *
     * @param cuisines
     * @return
     */
    public static JSONObject buildExcludeCuisinesFilter(List<String> cuisines)
    {
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_EXCLUDE_CUISINES);

        // Excluded cuisines use filter_values, the same layout as buildCuisinesFilter; only the
        // type string differs.
        JSONArray jsonFilterValues = new JSONArray();
        int iNumCuisines = cuisines.size();
        for (int i = 0; i < iNumCuisines; i++)
        {
            String strCuisine = cuisines.get(i);
            JsonUtils.addToJSONArray(jsonFilterValues, i, strCuisine);
        }

        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }


    /**
     * Build sort filter using sort type and metadata parameters
     * Metadata can contain:
     * location (lat, lng)
     * tribes
     * order
     *
     * @param strSortType
     * @param location        - Nullable!
     * @param tribes          - Nullable!
     * @param strOrder        - Nullable!
     * @return JSONObject
     */
    public static JSONObject buildSortFilter(String strSortType, Location location,
                                             List<String> tribes, String strOrder)
    {
        // strSortType is written as the "filter" value, so SORT_TYPE_DISTANCE gives
        // {"filter":"distance_sort",...}. filter_values is always empty, and every option lives in
        // metadata.
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, strSortType);

        JSONArray jsonFilterValues = new JSONArray();
        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();
        // Each nullable argument adds its keys only when it is present, so a call with all three
        // set to null yields empty metadata.
        if(location != null)
        {
            JsonUtils.putJSONString(jsonMetaData, "lat", String.valueOf(location.getLatitude()));
            JsonUtils.putJSONString(jsonMetaData, "lng", String.valueOf(location.getLongitude()));
        }
        if(tribes != null)
        {
            int iNumTribes = tribes.size();
            // A non-null but empty tribes list is treated like null, and no tribes key is written.
            if(iNumTribes > 0)
            {
                JSONArray jsonTribes = new JSONArray();
                for (int i = 0; i < iNumTribes; i++)
                {
                    String strTribeId = tribes.get(i);
                    JsonUtils.addToJSONArray(jsonTribes, i, strTribeId);
                }
                JsonUtils.putJSONArray(jsonMetaData, "tribes", jsonTribes);
            }
        }
        if(strOrder != null)
        {
            JsonUtils.putJSONString(jsonMetaData, "order", strOrder);
        }
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }

    /**
     * Build feature flags
     *
     * @return
     */
    public static JSONArray buildFeaturesArray()
    {
        // Returns a new array on each call, holding the single entry "bar_query".
        JSONArray jsonFilterValues = new JSONArray();
        JsonUtils.addToJSONArray(jsonFilterValues, 0, "bar_query");
        return jsonFilterValues;
    }


    /**
     * Convert a date in epoch seconds to MM/dd/yyyy
     */
    public static String getMetaSearchHotelDate(String strDate)
    {
        // The Calendar and the SimpleDateFormat both use the device's default time zone, so the
        // calendar day that is printed depends on it.
        Calendar calendar = GregorianCalendar.getInstance();
        // Converts seconds to milliseconds: "86400" gives 86400000 ms, one day after the epoch,
        // which prints as 01/02/1970 in UTC. A null or non-numeric string throws
        // NumberFormatException.
        calendar.setTimeInMillis(Long.parseLong(strDate)*1000);
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // callers or threads.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        return sdf.format(calendar.getTime());
    }


    public static JSONObject buildCustomTermFilter(String term)
    {
        // Free-text filter: the term goes into metadata under TERM, which has the same "term"
        // string as the filter type, and filter_values stays empty.
        JSONObject jsonFilterObject = new JSONObject();
        JsonUtils.putJSONString(jsonFilterObject, FILTER, FILTER_TYPE_TERM);

        JSONArray jsonFilterValues = new JSONArray();
        JsonUtils.putJSONArray(jsonFilterObject, FILTER_VALUES, jsonFilterValues);

        JSONObject jsonMetaData = new JSONObject();
        JsonUtils.putJSONString(jsonMetaData, TERM, term);
        JsonUtils.putJSONObject(jsonFilterObject, METADATA, jsonMetaData);
        return jsonFilterObject;
    }
}
