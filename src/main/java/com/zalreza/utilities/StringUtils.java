/*
 * Static string helpers for display text and comparisons: blank and email checks, English-specific
 * vowel and possessive rules, first names, rank suffixes, null-safe equality, unit-aware distance
 * labels, word splitting, list joining and comparison, thousands grouping and random choice. The
 * distance methods read the unit setting from MeasureUnitsManager and pick a string resource by
 * range.
 */
package com.zalreza.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.MeasureUnitsManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

    private StringUtils() {}

    /**
     * Multiplying meters by this gives miles: 1000 m × 0.000621371 ≈ 0.62 mi.
     */
    private static final double METERS_PER_MILE = 0.000621371;
    private static final double METERS_PER_KM = 1000;
    private static final double FEET_PER_MILE = 5280;

    /**
     * Returns true if string is null, empty, is "null", or all whitespace
     */
    public static boolean isNullOrBlank(String s) {
        // Also treats the literal text "null" as blank; null is tested first, so trim is never
        // called on it.
        return (s == null || s.equals("null") || s.trim().equals(""));
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        // Needs at least two characters before the @, the first a word character, and a final
        // domain label of 2 to 4 letters in any case, so a one-character local part or a
        // five-letter ending fails.
        String expression = "^[\\w]+[\\w\\+\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }

        return isValid;
    }

    public static boolean isEnglishFirstLetterVowel(String strTest) {
        boolean bVowel = false;

        // Gives false for any non-English default locale; a non-null string must be non-empty
        // since charAt(0) is read, and only a, e, i, o and u count.
        if (strTest != null) {
            String strLangCode = java.util.Locale.getDefault().getLanguage();
            if (strLangCode.equals(java.util.Locale.ENGLISH.getLanguage())) {
                final String VOWELS = "aeiou";
                bVowel = VOWELS.indexOf(Character.toLowerCase(strTest.charAt(0))) >= 0;
            }
        }
        return bVowel;
    }

    /**
     * In English, a name that already ends with "s" gets only an apostrophe as possessive
     * (e.g. James => James'), instead of the usual 's.
     * <p/>
     * For other languages, the possessive_name resource is used.
     */
    public static String getPossessiveName(Resources res, String strName) {

        String strLangCode = java.util.Locale.getDefault().getLanguage();
        // Only a trailing lowercase s gets the bare apostrophe, so "JAMES" still goes through the
        // resource; in other languages the name is always formatted with possessive_name.
        if (strLangCode.equals(java.util.Locale.ENGLISH.getLanguage())) {

            if (strName != null && strName.endsWith("s")) {
                return strName + "'";
            }

        }

        return res.getString(R.string.possessive_name, strName);
    }

    /**
     * Get the *first* name from the full name passed.
     * Examples: John (from John) or John (from John Doe)
     */
    public static String getFirstName(String strFullName) {

        String strFirstName = null;

        if (strFullName != null) {
            // Splits at the first space only: "a b c" gives "a", a leading space gives an empty
            // string, and null gives null.
            int idx = strFullName.indexOf(' ');
            if (idx > -1) {
                strFirstName = strFullName.substring(0, idx);
            } else {
                strFirstName = strFullName;
            }
        }

        return strFirstName;
    }

    public static String getSuffixForRank(Context context, int rank) {
        int suffix = R.string.suffix_default;

        // A tens digit of 1 forces the default suffix: 11, 12, 13 and 112 use suffix_default,
        // while 21 takes suffix_first and 22 suffix_second; other last digits also stay default.
        if ((rank / 10) % 10 != 1) {
            switch (rank % 10) {
                case 1:
                    suffix = R.string.suffix_first;
                    break;
                case 2:
                    suffix = R.string.suffix_second;
                    break;
                case 3:
                    suffix = R.string.suffix_third;
                    break;
            }
        }

        return context.getString(suffix);
    }

    public static boolean stringsEqual(String string1, String string2) {
        return areEqual(string1, string2);
    }

    public static boolean areEqual(Object o1, Object o2) {
        // Null-safe equals: two nulls are equal, one null is not, otherwise o1.equals(o2) decides.
        if (o1 == null && o2 == null) {
            return true;
        }
        else if ((o1 == null && o2 != null) ||
                (o1 != null && o2 == null)) {
            return false;
        }

        return o1.equals(o2);

    }

    public static String getDistanceString(Context context, Location here, Location there) {
        String strDistance;

        double dDistance = here.distanceTo(there);
        // Meters become km or miles; below 0.1 unit they are shown in meters or feet, above 99
        // units as far_away. E.g. 100 m in miles is 0.0621, under 0.1, so 0.0621 × 5280 ≈ 328 ft.
        if (MeasureUnitsManager.isDistanceInKm()) {
            dDistance /= METERS_PER_KM;

            if (dDistance < 0.1) {
                dDistance *= METERS_PER_KM;

                strDistance = context.getString(R.string.distance_m, dDistance);
            } else if (dDistance > 99) {
                strDistance = context.getString(R.string.far_away);
            } else {
                strDistance = context.getString(R.string.distance_km, dDistance);
            }
        } else {
            dDistance *= METERS_PER_MILE;

            if (dDistance < 0.1) {
                dDistance *= FEET_PER_MILE;

                strDistance = context.getString(R.string.distance_ft, dDistance);
            } else if (dDistance > 99) {
                strDistance = context.getString(R.string.far_away);
            } else {
                strDistance = context.getString(R.string.distance_mi, dDistance);
            }
        }

        return strDistance;
    }

    public static String getFarAwayDistanceString(Context context, Location here, Location there) {
        String strDistance;

        double dDistance = here.distanceTo(there);
        if (MeasureUnitsManager.isDistanceInKm()) {
            dDistance /= METERS_PER_KM;

            if (dDistance < 0.1) {
                dDistance *= METERS_PER_KM;

                strDistance = context.getString(R.string.distance_m, dDistance);
            } else if (dDistance < 10) {
                strDistance = context.getString(R.string.distance_km, dDistance);
            } else {
                // From 10 units up the value is rounded to the nearest ten with Math.rint, which
                // rounds halves to even: 47 km gives 50, 45 km gives 40.
                dDistance = Math.rint(dDistance / 10) * 10;

                strDistance = context.getString(R.string.rounded_km, dDistance);
            }
        } else {
            dDistance *= METERS_PER_MILE;

            if (dDistance < 0.1) {
                dDistance *= FEET_PER_MILE;

                strDistance = context.getString(R.string.distance_ft, dDistance);
            } else if (dDistance < 10) {
                strDistance = context.getString(R.string.distance_mi, dDistance);
            } else {
                dDistance = Math.rint(dDistance / 10) * 10;

                strDistance = context.getString(R.string.rounded_mi, dDistance);
            }
        }

        return strDistance;
    }

    public static String[] getWords(String input) {
        // Throws on null input; a blank string gives null rather than an empty array, and runs of
        // whitespace split once: "  a  b " gives ["a", "b"].
        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        else {
            return trimmed.split("\\s+");
        }
    }


    public static String getCommaSeparatedList(List<String> in){
        StringBuilder result = new StringBuilder();
        for(String s: in) {
            // Entries equal to "0" are dropped: ["3", "0", "5"] gives "3,5".
            if(!s.equals("0")){
                if (result.length() > 0) result.append(',');
                result.append(s);
            }
        }
        return result.toString();
    }

    public static String formatNumberWithThousands(String number){
        // US grouping regardless of device locale: "1234567" gives "1,234,567"; text that is not a
        // whole number throws NumberFormatException.
        return NumberFormat.getNumberInstance(Locale.US).format(Long.parseLong(number));
    }

    public static boolean equalLists(List<String> one, List<String> two){
        if (one == null && two == null){
            return true;
        }

        // One null with one non-null, or different sizes, are unequal; short-circuiting means size
        // is read only when both lists are non-null.
        if((one == null && two != null) || one != null && two == null || one.size()!=two.size()){
            return false;
        }

        // Sorted copies compare the lists as multisets without reordering the callers' lists:
        // ["b", "a", "a"] equals ["a", "a", "b"] but not ["a", "b", "b"].
        ArrayList<String> oneCopy = new ArrayList<String>(one);
        ArrayList<String> twoCopy = new ArrayList<String>(two);

        Collections.sort(oneCopy);
        Collections.sort(twoCopy);
        return oneCopy.equals(twoCopy);
    }

    public static String getRandomString(String[] strings) {
        final Random rand = new Random();
        // An empty array makes nextInt(0) throw IllegalArgumentException.
        return strings[rand.nextInt(strings.length)];
    }
}
