/*
 * Stores the user's distance, temperature and currency choices as string preferences and picks
 * first-run defaults from the device locale. initUserMeasureUnits ensures a currency code exists
 * and, only on the first run tracked by a boolean preference, chooses imperial or metric units.
 * For non-US locales, the locale's currency is applied only after CurrencyManager loads its list,
 * and only if that list contains the code; otherwise USD is used.
 */
package com.zalreza.gogodroid.managers;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.utilities.app.GogoManager;

import java.util.Currency;
import java.util.Locale;

public class MeasureUnitsManager {
    private static final float WALKABLE_DISTANCE = 1600;

    private static final String KEY_TEMPERATURE_IN_CELSIUS = "temperature_in_celsius";
    private static final String KEY_DISTANCE_IN_KM = "distance_in_km";
    private static final String KEY_CURRENCY_CODE = "currency_code";
    private static final String CURRENCY_CODE_US = "USD";

    private static final String USER_MEASUREMENT_CHECKED = "USER_MEASUREMENT_CHECKED";

    public static void initUserMeasureUnits() {
        GogoDroidApplication app = GogoDroidApplication.getApp();

        String code = app.getStringPreference(KEY_CURRENCY_CODE);
        
        // Guarantees a currency code while the asynchronous lookup below may still be pending.
        if (code == null) {
            app.setStringPreference(KEY_CURRENCY_CODE, CURRENCY_CODE_US);
        }

        boolean measurementChecked = app.getBooleanPreference(USER_MEASUREMENT_CHECKED);

        if (!measurementChecked) {
            // update flag
            app.setBooleanPreference(USER_MEASUREMENT_CHECKED, true);
            // The flag is written before the units are chosen, so the first-run setup runs once
            // even if the currency lookup later fails.
            setUserMeasurementMethod();
        }
    }

    private static void setUserMeasurementMethod() {
        Locale locale = Locale.getDefault();

        // Only an exact match with Locale.US counts as imperial; any other locale, including other
        // English ones, gets metric.
        if (locale.equals(Locale.US)) {
            setMeasurementMethodToImperial();
        } else {
            setMeasurementMethodToMetric();
            
            Currency localCurrency = null;

            try {
                // Yields EUR for Locale.GERMANY, for example; it throws IllegalArgumentException
                // for locales without a supported country, such as Locale.ENGLISH, and that case
                // falls back to USD.
                localCurrency = Currency.getInstance(locale);
            } catch (IllegalArgumentException e) {
            }
            
            final String currencyCode = (localCurrency == null) ? CURRENCY_CODE_US : 
                localCurrency.getCurrencyCode();
            
            CurrencyManager mgr = CurrencyManager.getInstance();
            // The callback runs after loading finishes, so the metric units are already saved
            // while the currency still holds its earlier value.
            mgr.getData(new GogoManager.DataLoadedListener() {
                @Override
                public void onDataLoaded(GogoManager mgr) {
                   setInitialInternationalCurrencyCode((CurrencyManager) mgr, currencyCode);
                }

                @Override
                public void onError(GogoManager mgr) {
                    // Set to default
                    setCurrencyCode(CURRENCY_CODE_US);   
                }
            });
        }
    }
    
    /**
     * Sets the currency code to the initial value if the CurrencyManager's list of currencies
     * contains it. Otherwise the US currency code is used instead.
     * 
     * @param mgr
     *       CurrencyManager.
     * @param currencyCode
     *       The initial currency code to be set - based on the locale. 
     */
    static void setInitialInternationalCurrencyCode(CurrencyManager mgr, String currencyCode) {
        // A negative index means the loaded currency list lacks the code.
        int index = mgr.getIndexForCode(currencyCode);
        
        if (index < 0) {
            currencyCode = CURRENCY_CODE_US;
        }
        
        MeasureUnitsManager.setCurrencyCode(currencyCode);
    }

    public static boolean isTemperatureInCelsius() {
        // A missing preference compares unequal, so the result is false until a value is written.
        return GogoDroidApplication.TRUE_STRING.equals(GogoDroidApplication.getApp()
                .getStringPreference(KEY_TEMPERATURE_IN_CELSIUS));
    }

    public static void setTemperatureToCelsius(boolean isCelsius) {
        GogoDroidApplication.getApp().setStringPreference(KEY_TEMPERATURE_IN_CELSIUS,
                Boolean.toString(isCelsius));
    }

    public static boolean isDistanceInKm() {
        return GogoDroidApplication.TRUE_STRING.equals(GogoDroidApplication.getApp()
                .getStringPreference(KEY_DISTANCE_IN_KM));
    }

    public static void setDistanceToKm(boolean isKm) {
        GogoDroidApplication.getApp().setStringPreference(KEY_DISTANCE_IN_KM,
                Boolean.toString(isKm));
    }

    public static String getCurrencyCode() {
        return GogoDroidApplication.getApp().getStringPreference(KEY_CURRENCY_CODE);
    }

    public static void setCurrencyCode(String code) {
        GogoDroidApplication.getApp().setStringPreference(KEY_CURRENCY_CODE, code);
    }

    private static void setMeasurementMethodToMetric() {
        GogoDroidApplication app = GogoDroidApplication.getApp();

        app.setStringPreference(KEY_DISTANCE_IN_KM, GogoDroidApplication.TRUE_STRING);
        app.setStringPreference(KEY_TEMPERATURE_IN_CELSIUS, GogoDroidApplication.TRUE_STRING);
    }

    private static void setMeasurementMethodToImperial() {
        GogoDroidApplication app = GogoDroidApplication.getApp();

        app.setStringPreference(KEY_DISTANCE_IN_KM, GogoDroidApplication.FALSE_STRING);
        app.setStringPreference(KEY_TEMPERATURE_IN_CELSIUS, GogoDroidApplication.FALSE_STRING);

        // set dollar as the default currency
        app.setStringPreference(KEY_CURRENCY_CODE, CURRENCY_CODE_US);
    }

    public static boolean isDistanceWalkable(float fDistance) {
        // The check is inclusive: a distance of exactly 1600 counts as walkable.
        return fDistance <= WALKABLE_DISTANCE;
    }
}
