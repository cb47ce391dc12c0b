/*
 * Reads a hotel price JSON object whose "top_rates" array holds one offer per booking partner,
 * addressed by partner index, and turns its fields into display strings, ints and booking URLs.
 * Each getLowest* method reads index 0, and each *Int method parses its string counterpart with
 * Integer.valueOf. A null price object yields 0, "0" or null instead of a lookup.
 * addExtraBookingParams separately appends user and ranking parameters to a booking URL.
 */
package com.zalreza.utilities;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HotelPriceUtils {

    public static final String HOTEL_PRICE_DATA = "hotel_price_data";

    public static final String HOTEL_ID = "hotel_id";

    private HotelPriceUtils() {}    // Make non-instantiable


    public static int getNumPartners(JSONObject jsonHotelPrice) {
        int partnerCount;
        if (jsonHotelPrice == null) {
            partnerCount = 0;
        } else {
            JSONArray jsonTopRates = JsonUtils.getJSONArray(jsonHotelPrice, "top_rates");
            // The partner count is the length of "top_rates"; valid partner indexes for the other
            // getters run from 0 to this count minus one.
            partnerCount = jsonTopRates.length();
        }
        return partnerCount;
    }


    public static String formatCurrencyWithThousands(String strSymbol, int iPrice) {
        // Locale.US fixes comma grouping whatever the device locale: "$" and 1234567 give
        // "$1,234,567".
        return String.format(Locale.US, "%s%,d", strSymbol, iPrice);
    }

    public static String getCurrencySymbol(JSONObject jsonHotelPrice) {
        return JsonUtils.getJSONString(jsonHotelPrice, "currency_symbol", "$");
    }

    public static String getLowestRate(JSONObject jsonHotelPrice) {
        return getNightlyRate(jsonHotelPrice, 0);
    }

    public static int getLowestRateInt(JSONObject jsonHotelPrice) {
        String strLowestRate = getLowestRate(jsonHotelPrice);
        // Integer.valueOf throws NumberFormatException for a rate that is not a whole number, such
        // as "129.50"; a null object gives "0" and so 0.
        int iLowestRate = Integer.valueOf(strLowestRate);
        return iLowestRate;
    }


    public static String getNightlyRate(JSONObject jsonHotelPrice, int iPartnerIndex) {
        String nightlyRate;
        if (jsonHotelPrice == null) {
            nightlyRate = "0";
        } else {
            JSONArray jsonTopRates = JsonUtils.getJSONArray(jsonHotelPrice, "top_rates");
            // The "0" fallback is what getNightlyRateInt parses when the offer has no nightly
            // rate.
            nightlyRate = JsonUtils.getJSONString(JsonUtils.getJSONObject(jsonTopRates, iPartnerIndex),
                    "nightly_rate", "0");
        }

        return nightlyRate;
    }

    public static int getNightlyRateInt(JSONObject jsonHotelPrice, int iPartnerIndex) {
        String strNightlyRate = getNightlyRate(jsonHotelPrice, iPartnerIndex);
        int iNightlyRate = Integer.valueOf(strNightlyRate);
        return iNightlyRate;
    }

    public static String getLowestProxyUrl(JSONObject jsonHotelPrice) {
        return getProxyUrl(jsonHotelPrice, 0);
    }

    public static String getProxyUrl(JSONObject jsonHotelPrice, int iPartnerIndex) {
        String proxyUrl;
        if (jsonHotelPrice == null) {
            proxyUrl = null;
        } else {
            JSONArray jsonTopRates = JsonUtils.getJSONArray(jsonHotelPrice, "top_rates");
            String strProxyBookingUrlPartial = JsonUtils.getJSONString(JsonUtils.getJSONObject(jsonTopRates, iPartnerIndex),
                    "proxy_booking_url");
            // The partial's first character is dropped before joining it to the API path, so
            // "/book?id=7" contributes "book?id=7"; an empty partial throws.
            proxyUrl = ZalrezaAPI.getApiPath() + strProxyBookingUrlPartial.substring(1);
        }
        return proxyUrl;
    }

    public static String getLowestPartner(JSONObject jsonHotelPrice) {
        return getPartner(jsonHotelPrice, 0);
    }

    public static String getPartner(JSONObject jsonHotelPrice, int iPartnerIndex) {
        String partner;
        if (jsonHotelPrice == null) {
            partner = null;
        } else {
            JSONArray jsonTopRates = JsonUtils.getJSONArray(jsonHotelPrice, "top_rates");
            partner = JsonUtils.getJSONString(JsonUtils.getJSONObject(jsonTopRates, iPartnerIndex), "provider_name");
        }
        return partner;

    }

    public static String getLowestPartnerLogoUrl(JSONObject jsonHotelPrice) {
        return getPartnerLogoUrl(jsonHotelPrice, 0);
    }

    public static String getPartnerLogoUrl(JSONObject jsonHotelPrice, int iPartnerIndex) {
        String logoUrl;
        if (jsonHotelPrice == null) {
            logoUrl = null;
        } else {
            JSONArray jsonTopRates = JsonUtils.getJSONArray(jsonHotelPrice, "top_rates");
            String strPartnerLogoUrlPartial = JsonUtils.getJSONString(JsonUtils.getJSONObject(jsonTopRates, iPartnerIndex),
                    "provider_logo");
            logoUrl = "https:" + strPartnerLogoUrlPartial;
        }
        return logoUrl;
    }

    public static String getHighestRate(JSONObject jsonHotelPrice) {
        // Highest rate and savings are top-level fields of the price object, not per-partner
        // entries of "top_rates".
        return (null == jsonHotelPrice) ? "0" : JsonUtils.getJSONString(jsonHotelPrice, "highest_rate", "0");
    }

    public static int getHighestRateInt(JSONObject jsonHotelPrice) {
        String strHighestRate = getHighestRate(jsonHotelPrice);
        int iHighestRate = Integer.valueOf(strHighestRate);
        return iHighestRate;
    }

    public static String getSavings(JSONObject jsonHotelPrice) {
        return (null == jsonHotelPrice) ? "0" : JsonUtils.getJSONString(jsonHotelPrice, "savings", "0");
    }

    public static int getSavingsInt(JSONObject jsonHotelPrice) {
        String strSavings = getSavings(jsonHotelPrice);
        int iSavings = Integer.valueOf(strSavings);
        return iSavings;
    }


    /**
     * The booking URL must already carry a query string, since extras are joined with "&". The map
     * starts from what ZalrezaAPI.getVersionRegionStringMap returns; user id, list rank and
     * partner rank are added only when non-null.
     */
    public static String addExtraBookingParams(String strBookingUrl, String strListRank, String strPartnerRank) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        String strUserId = app.getUserId_2();

        Map<String, String> params = ZalrezaAPI.getVersionRegionStringMap();
        if (strUserId != null) {
            params.put("user_id", strUserId);
        }
        if (strListRank != null) {
            params.put("list_rank", strListRank);
        }
        if (strPartnerRank != null) {
            params.put("rank", strPartnerRank);
        }

        String url;
        // With an empty map the URL is returned unchanged rather than gaining a dangling "&".
        if (params.size() > 0) {
            String strExtraParams = ZalrezaAPI.getQueryStringFromMap(params);
            url = strBookingUrl + "&" + strExtraParams;
        }
        else {
            url = strBookingUrl;
        }

        return url;
    }

}
