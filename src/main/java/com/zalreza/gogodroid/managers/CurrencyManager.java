/*
 * Downloads the list of supported currencies when the singleton is first requested, and serves
 * display strings, symbols and price-band labels from it. The request callback replaces
 * mCurrencies and mOrderedCodes together; each getter checks for null so it can run before the
 * download finishes or after it fails, returning a fallback instead. Positions in the list from
 * getCurrencyList match the indexes used by getCodeFromIndex and getIndexForCode, because all
 * three walk mOrderedCodes.
 */
package com.zalreza.gogodroid.managers;

import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.app.GogoManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the one-off call for currency information
 */
public class CurrencyManager extends GogoManager
{
	static final String TAG = "CurrencyManager";
    private static final String DEFAULT_SYMBOL = "$";
    private static final String MIN = "min";
	static final String MAX = "max";
    static final String RANGES = "ranges";
	static final String SYMBOL = "symbol";
	static final String CODE = "code";

	/**
	 * Keyed by currency code, while mOrderedCodes keeps server order; both stay null until a 200
	 * response arrives.
	 */
	HashMap<String, Currency> mCurrencies;
	ArrayList<String> mOrderedCodes;
	
	public static CurrencyManager getInstance()
	{
		return LazyHolder.INSTANCE;
	}

	CurrencyManager()
	{
		loadData();
	}
	
	@Override
	protected void loadData()
	{
	    AQuery aq = GogoDroidApplication.getApp().getAQuery();
	    ZalrezaAPI.getInstance().getCurrencies(aq, new AjaxCallback<JSONObject>()
	    {
	        @Override
	        public void callback(String url, JSONObject object, AjaxStatus status)
	        {
	            if (status.getCode() == 200)
	            {
	                mOrderedCodes = new ArrayList<String>();
	                mCurrencies = new HashMap<String, CurrencyManager.Currency>();
	                
	                JSONArray results = JsonUtils.getJSONArray(object, "result");
	                if (results != null)
	                {
	                    for (int i = 0; i <results.length(); i++)
	                    {
	                        JSONObject currentObj = JsonUtils.getJSONObject(results, i);
	                        String code = JsonUtils.getJSONString(currentObj, CODE);
	                        // A code repeated in the response replaces its map entry but is added
	                        // to the order list twice.
	                        mCurrencies.put(code, new Currency(currentObj));
	                        mOrderedCodes.add(code);
	                    }
	                }
	                
	                // An empty or missing "result" array still counts as loaded, leaving both
	                // collections empty rather than null.
	                dataLoaded();
	            }
	            else
	            {
	                Log.e(TAG, "Couldn't download currency information");
	                errorLoading();
	            }
	        }
	    });
	}
	
	public ArrayList<String> getCurrencyList()
	{
	    ArrayList<String> list = new ArrayList<String>();
	    if (mOrderedCodes != null)
        {
            for (String code : mOrderedCodes)
            {
                Currency cur = mCurrencies.get(code);

                // Each entry reads like "$ - Dollar (USD)", built from the map entry for the code
                // at that position.
                String display = String.format("%s - %s (%s)", cur.mSymbol, cur.mName, code);

                list.add(display);
            }
        }
	    return list;
	}

	public String getCodeFromIndex(long index)
    {
	    // Before the download completes, the code from MeasureUnitsManager is returned whatever
	    // the index.
	    String result = MeasureUnitsManager.getCurrencyCode();
	    if (mOrderedCodes != null)
	    {
	        result = mOrderedCodes.get((int) index);
	    }
        return result;
    }
	
	public int getIndexForCode(String code)
	{
	    // Stays -1 when nothing is loaded or when indexOf does not find the code.
	    int result = -1;
	    if (mOrderedCodes != null)
	    {
	        result = mOrderedCodes.indexOf(code);
	    }
	    return result;
	}

    public String getCurrencySymbolCharacter(String code)
    {
        String symbol = getCurrencySymbol(code);

        // Only single-character symbols pass, so a two-letter symbol such as "kr" becomes "$".
        if (symbol.length() != 1)
        {
            symbol = DEFAULT_SYMBOL;
        }

        return symbol;
    }

	public String getCurrencySymbol(String code)
    {
        String symbol;

        // Both an unloaded map and an unknown code fall back to "$".
        if(mCurrencies == null)
        {
            symbol = DEFAULT_SYMBOL;
        }
        else
        {
            Currency currency = mCurrencies.get(code);
            symbol = currency != null ? currency.mSymbol : DEFAULT_SYMBOL;
        }

        return symbol;
    }

    /**
     * Returns null, not an empty list, when the code is unknown or nothing is loaded. Otherwise
     * five labels are built from four bounds: bounds 10, 20, 30 and 40 give under 10, 10 to 20, 20
     * to 30, 30 to 40 and above 40, each with the currency symbol.
     */
    public ArrayList<String> getPrices(String code)
    {
        ArrayList<String> prices = null;

        Currency currency = mCurrencies != null ? mCurrencies.get(code) : null;
        if (currency != null)
        {
            prices = new ArrayList<String>();

            GogoDroidApplication app = GogoDroidApplication.getApp();
            prices.add(app.getString(R.string.price_under, currency.mSymbol, currency.mUnder));
            prices.add(app.getString(R.string.price_between, currency.mSymbol, currency.mUnder, currency.mSecond));
            prices.add(app.getString(R.string.price_between, currency.mSymbol, currency.mSecond, currency.mThird));
            prices.add(app.getString(R.string.price_between, currency.mSymbol, currency.mThird, currency.mAbove));
            prices.add(app.getString(R.string.price_above, currency.mSymbol, currency.mAbove));
        }

        return prices;
    }

    public static class Currency
	{
	    /**
	     * The four bounds stay 0 when the response supplies too few ranges to reach them.
	     */
	    String mSymbol, mName;
	    int mUnder, mSecond, mThird, mAbove;

	    public Currency(JSONObject currentObj)
	    {
	        mSymbol = JsonUtils.getJSONString(currentObj, SYMBOL);
	        mName = JsonUtils.getJSONString(currentObj, "name");

	        // The last range is skipped; only the upper bounds of the preceding ranges are kept
	        JSONArray ranges = JsonUtils.getJSONArray(currentObj, RANGES);
	        // With five ranges the loop reads indexes 0 to 3, one bound each; indexes past 3 are
	        // fetched but ignored by the switch.
	        for (int i = 0; i < ranges.length() - 1; i++)
	        {
	            JSONObject range = JsonUtils.getJSONObject(ranges, i);

	            switch (i)
	            {
	                case 0:
	                    mUnder = JsonUtils.getJSONInt(range, MAX);
	                    break;
	                case 1:
	                    mSecond = JsonUtils.getJSONInt(range, MAX);
	                    break;
	                case 2:
	                    mThird = JsonUtils.getJSONInt(range, MAX);
	                    break;
	                case 3:
	                    mAbove = JsonUtils.getJSONInt(range, MAX);
	                    break;
	            }
	        }
	    }
	}
    /**
     * Holder idiom: the JVM builds INSTANCE once, on the first getInstance call.
     */
    private static class LazyHolder
    {
        static final CurrencyManager INSTANCE = new CurrencyManager();
    }
	

}
