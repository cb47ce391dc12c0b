/*
 * Builds the list of languages the user can pick and maps between stored language codes and Locale
 * objects. The constructor runs initAppLanguages once for the singleton, filling mLocales and
 * mLanguageCodes in lockstep so that the same index refers to the same language. The chosen code
 * is kept in a string preference. getSavedLocale reads it, falling back to the system entry, and
 * setLanguageCode stores it and asks the application to update its locale.
 */
package com.zalreza.gogodroid.managers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.ui.CompatibilityHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class LanguageManager {
    public static final String DEFAULT_LANGUAGE = "system";

    /**
     * Captured once when the class loads, so later changes to the default locale do not affect it.
     */
    static final Locale SYSTEM_LOCALE = Locale.getDefault();
    
    private ArrayList<GogoLanguage> mLocales = new ArrayList<GogoLanguage>();

    private ArrayList<String> mLanguageCodes = new ArrayList<String>();

    private HashSet<String> mUniqueLanguages = new HashSet<String>();
    
    private static final String SIMPLIFIED_CHINESE_LANGUAGE_TAG = CompatibilityHelper
        .toLanguageTag(Locale.SIMPLIFIED_CHINESE);
    
    private static final String TRADITIONAL_CHINESE_LANGUAGE_TAG = CompatibilityHelper
        .toLanguageTag(Locale.TRADITIONAL_CHINESE);    

    private static final String KEY_LANGUAGE = "languageCode";

    private static class LazyHolder {
        static final LanguageManager INSTANCE = new LanguageManager();
    }

    LanguageManager() {
        initAppLanguages(R.string.language_name);
    }

    public static LanguageManager getInstance() {
        return LazyHolder.INSTANCE;
    }
    
    // get the current system language
    public static Locale getSystemLocale() {
        return SYSTEM_LOCALE;
    }

    public static Locale getLocaleFromCode(String code) {
        // The simplified Chinese tag maps to the Locale constant and "system" maps to the captured
        // system locale; any other code goes through forLanguageTag. A null code throws here,
        // which getLanguageCode avoids by returning the default.
        return(code.equals(SIMPLIFIED_CHINESE_LANGUAGE_TAG)) ? Locale.SIMPLIFIED_CHINESE
            : code.equals(DEFAULT_LANGUAGE) ? SYSTEM_LOCALE : CompatibilityHelper.forLanguageTag(code);
        
    }

    public static Locale getSavedLocale() {
        String strAppLanguageCode = getLanguageCode();
        return getLocaleFromCode(strAppLanguageCode);
    }

    public static String getLanguageCode() {
        String code = GogoDroidApplication.getApp().getStringPreference(KEY_LANGUAGE);
        return(code != null) ? code : DEFAULT_LANGUAGE;
    }

    public static void setLanguageCode(String code) {
        GogoDroidApplication app = GogoDroidApplication.getApp();

        app.setStringPreference(KEY_LANGUAGE, code);
        app.updateLocale(code);
    }

    public ArrayList<GogoLanguage> getLanguages() {
        return mLocales;
    }

    public GogoLanguage getLanguageForPosition(long pos) {
        // The long position is cast to int; a position outside the list throws
        // IndexOutOfBoundsException.
        return mLocales.get((int) pos);
    }

    public int getPositionForLanguageCode(String code) {
        // Returns -1 when the code is not in the list.
        return mLanguageCodes.indexOf(code);
    }
    
    private void initAppLanguages(int id) {
        Context ctx = GogoDroidApplication.getApp();

        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // conf is the context's live Configuration; its locale is swapped below to load string
        // resources for each language, and restored at the end.
        Configuration conf = ctx.getResources().getConfiguration();

        // original configuration
        Locale originalLocale = conf.locale;

        // add default language
        mLocales.add(new GogoLanguage(ctx.getString(
            R.string.default_language, SYSTEM_LOCALE.getDisplayLanguage(SYSTEM_LOCALE)), DEFAULT_LANGUAGE, null));
        // The system entry adds no name to mUniqueLanguages, so the device language can still be
        // listed again under its own name.
        mLanguageCodes.add(DEFAULT_LANGUAGE);
        
        // add English
        mLocales.add(new GogoLanguage(Locale.ENGLISH));
        mLanguageCodes.add(CompatibilityHelper.toLanguageTag(Locale.ENGLISH));

        conf.locale = Locale.ENGLISH;
        Resources res = new Resources(ctx.getAssets(), dm, conf);
        // mUniqueLanguages holds the language_name string as translated for each added locale; the
        // loop below uses it to skip locales whose resources resolve to a name already present.
        mUniqueLanguages.add(res.getString(id));
        
        // add simplified Chinese
        mLocales.add(new GogoLanguage(Locale.SIMPLIFIED_CHINESE));
        mLanguageCodes.add(SIMPLIFIED_CHINESE_LANGUAGE_TAG);

        conf.locale = Locale.SIMPLIFIED_CHINESE;
        res = new Resources(ctx.getAssets(), dm, conf);
        mUniqueLanguages.add(res.getString(id));

        // add traditional Chinese
        mLocales.add(new GogoLanguage(Locale.TRADITIONAL_CHINESE));
        mLanguageCodes.add(TRADITIONAL_CHINESE_LANGUAGE_TAG);

        conf.locale = Locale.TRADITIONAL_CHINESE;
        res = new Resources(ctx.getAssets(), dm, conf);
        mUniqueLanguages.add(res.getString(id));
        
        String[] locales = CompatibilityHelper.getLocales(ctx);

        // Device locales are added after the four fixed entries, in the order returned. A locale
        // is dropped when its resources give the same name as an earlier one, e.g. a regional
        // variant that falls back to the same translation.
        for (String loc : locales) {
            // drop empty and Portuguese languages
            if (!loc.isEmpty() && !loc.equals("pt")) {
                Locale l = getLocaleFromCode(loc);
                conf.locale = l;
                res = new Resources(ctx.getAssets(), dm, conf);

                String localeString = res.getString(id);
                
                if (!mUniqueLanguages.contains(localeString)) {
                    mLocales.add(new GogoLanguage(l));
                    mLanguageCodes.add(CompatibilityHelper.toLanguageTag(l));
                    mUniqueLanguages.add(localeString);
                }
            }
        }

        // restore original configuration
        conf.locale = originalLocale;
        // Pushes the restored locale back into the application's resources, since the loop left
        // conf set to the last locale tried.
        ctx.getResources().updateConfiguration(conf, dm);
    }

    public static class GogoLanguage {
        private String mDisplayName;
        private String mLanguageCode;
        private Locale mLocale;

        GogoLanguage(Locale locale) {
            this(locale.getDisplayName(locale), CompatibilityHelper.toLanguageTag(locale), locale);
        }

        GogoLanguage(String name, String code, Locale locale) {
            this.mDisplayName = name;
            this.mLanguageCode = code;
            this.mLocale = locale;
        }

        @Override
        public String toString() {
            return mDisplayName;
        }

        public String getCode() {
            return mLanguageCode;
        }

        public Locale getLocale() {
            // The default entry has no locale of its own, so it reports the captured system
            // locale.
            return(mLanguageCode.equals(DEFAULT_LANGUAGE) || mLocale == null) ? SYSTEM_LOCALE
                : mLocale;
        }
    }
}
