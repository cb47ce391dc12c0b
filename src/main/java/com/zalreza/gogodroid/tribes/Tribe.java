/*
 * Holds one tribe's ID, names, icon URL, optional scores and membership flag, plus the row view
 * that displays it in the grid. The JSON constructor reads named keys through JsonUtils, and
 * toJson writes the same keys back, leaving out null values. createTribesArray writes only a fixed
 * set of five keys. The static helpers build a list from a named JSON array, write a list into an
 * object, and compare two lists by ID.
 */
package com.zalreza.gogodroid.tribes;

import android.util.Log;
import android.view.View;

import com.zalreza.utilities.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to hold tribes information.
 */
public class Tribe implements Cloneable {

    // Public Constants
    
    public static final String ICON = "icon";
    /**
     * These key names are used both by the JSON constructor and by the writers, so changing one
     * changes what is read and what is written.
     */
    public static final String FULL_NAME = "full_name";
    public static final String SHORT_NAME = "short_name";
    public static final String MEMBER = "member";
    public static final String REVIEW_ONLY = "for_review_only";
    public static final String SCALED = "scaled_percentage";

    // Private Constants

    private static final String OVERALL = "overall_percentage";
    private static final String SCORE = "relevance_score";
    private static final String TAG = "Tribe";

    // Data members

    private String id;
    private String fullName;
    private String shortName;
    private String icon;
    /**
     * Each of these stays null when its key is missing, and toJson then leaves it out.
     */
    private Integer overallPercentage;
    private Integer scaledPercentage;
    private Integer relevanceScore;
    private boolean member;
    private boolean reviewOnly;
    /**
     * Set by the adapter's getView. A clone shares this reference with its source.
     */
    private View mView;
    
    // Constructors

    public Tribe(String strID, String strShortName, Boolean bMember, String strIconURL) {
        this.id = strID;
        this.shortName = strShortName;
        this.member = bMember;
        this.icon = strIconURL;
        mView = null;
    }

    public Tribe(JSONObject tribeObj) {
        this.id = JsonUtils.getJSONString(tribeObj, "id");
        this.fullName = JsonUtils.getJSONString(tribeObj, FULL_NAME);
        this.shortName = JsonUtils.getJSONString(tribeObj, SHORT_NAME);
        this.icon = JsonUtils.getJSONString(tribeObj, ICON);
        this.member = JsonUtils.getJSONBool(tribeObj, MEMBER, false);
        this.reviewOnly = JsonUtils.getJSONBool(tribeObj, REVIEW_ONLY, false);
        // All three reads share one try block. If a present key does not hold an integer, the keys
        // after it in this order stay null.
        try {
            if (tribeObj.has(SCORE)) {
                setRelevanceScore(tribeObj.getInt(SCORE));
            }
            if (tribeObj.has(OVERALL)) {
                setOverallPercentage(tribeObj.getInt(OVERALL));
            }
            if (tribeObj.has(SCALED)) {
                setScaledPercentage(tribeObj.getInt(SCALED));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        
        mView = null;
    }

    // Overridden methods for cloning this object.

    //Simply use Object.clone() to return a field for field shallow copy.
    @Override
    public final Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    
    // Setters/Getters

    public void setId(String id) {
        this.id = id;
    }

    public Integer getRelevanceScore() {
        return relevanceScore;
    }

    public void setRelevanceScore(Integer relevanceScore) {
        this.relevanceScore = relevanceScore;
    }

    public Integer getOverallPercentage() {
        return overallPercentage;
    }

    public void setOverallPercentage(Integer overallPercentage) {
        this.overallPercentage = overallPercentage;
    }

    public Integer getScaledPercentage() {
        return scaledPercentage;
    }

    public void setScaledPercentage(Integer scaledPercentage) {
        this.scaledPercentage = scaledPercentage;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isReviewOnly() {
        return reviewOnly;
    }

    public String getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isMember() {
        return member;
    }

    public String getIcon() {
        return icon;
    }

    public View getView() {
        return mView;
    }

    public void setView(View view) {
        mView = view;
    }
    
    public void setMember(boolean bMember) {
        this.member = bMember;
    }
    
    /**
     * Used by the grid's click handler, together with toggling the button's selected state.
     */
    public void toggleMembership() {
        this.member = !this.member;
    }

    /**
     * The member flag is always written; the other fields are written only when they are not null.
     * For example, a tribe with only an ID and a short name, which is a member, gives {"id":…,
     * "short_name":…, "member":true}. If a put fails, the fields added so far are still returned.
     */
    public JSONObject toJson() {
        
        JSONObject tribeJson = null;
        
        try {
            tribeJson = new JSONObject();
            
            if (id != null) {
                tribeJson.put("id", getId());
            }
            if (getFullName()!= null)
                tribeJson.put(Tribe.FULL_NAME, getFullName());
            
            if (getShortName() != null) {
                tribeJson.put(Tribe.SHORT_NAME, getShortName());
            }
            if (getIcon() != null) {
                tribeJson.put(Tribe.ICON, getIcon());
            }
            
            tribeJson.put(Tribe.MEMBER, isMember());
          
            if (getOverallPercentage() != null) {
                tribeJson.put(Tribe.OVERALL, getOverallPercentage().intValue());
            }
            if (getRelevanceScore() != null) {
                tribeJson.put(Tribe.SCORE, getRelevanceScore().intValue());
            }
            if (getScaledPercentage() != null) {
                tribeJson.put(Tribe.SCALED, getScaledPercentage().intValue());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        
        return tribeJson;
    }
    
    /**
     * A missing or non-array field gives an empty list, and entries that are not JSON objects are
     * skipped quietly.
     */
    public static ArrayList<Tribe> extractTribes(JSONObject obj, String fieldName) {
        ArrayList<Tribe> tribes = new ArrayList<Tribe>();

        JSONArray jsonTribes = JsonUtils.getJSONArray(obj, fieldName);
        if (jsonTribes != null) {
            Tribe tribe;
            int numTribes = jsonTribes.length();
            for (int i = 0; i < numTribes; i++) {
                JSONObject jsonTribe = null;
                try {
                    jsonTribe = jsonTribes.getJSONObject(i);
                } catch (JSONException e) {
                }
        
                if (jsonTribe != null) {
                    tribe = new Tribe(jsonTribe);
                }
                else {
                    tribe = null;
                }
                if (tribe != null)
                    tribes.add(tribe);
            }
        }

        return tribes;
    }
    
    /**
     * Only the ID, the two names, the member flag and the icon are written; the scores are not.
     * Under org.json, putting a null value removes the key, so null fields do not appear.
     */
    public static JSONArray createTribesArray(List<Tribe>tribesList) {
        
        JSONArray jsonTribes = new JSONArray();

        try {
            int numTribes = tribesList.size();
            for (int i=0; i<numTribes; i++) {
                Tribe tribe = (Tribe)tribesList.get(i);
            
                JSONObject jsonTribe = new JSONObject();
                jsonTribe.put("id", tribe.getId());
                jsonTribe.put(Tribe.FULL_NAME, tribe.getFullName());
                jsonTribe.put(Tribe.SHORT_NAME, tribe.getShortName());
                jsonTribe.put(Tribe.MEMBER, tribe.isMember());
                jsonTribe.put(Tribe.ICON, tribe.getIcon());
                
                jsonTribes.put(jsonTribe);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    
        return jsonTribes;
    }

    /**
     * Replaces or adds fieldName in obj with the five-key array that createTribesArray builds.
     */
    public static void insertTribes(JSONObject obj, List<Tribe>tribesList, String fieldName) {
        JSONArray jsonTribes = createTribesArray(tribesList);
        JsonUtils.putJSONArray(obj, fieldName, jsonTribes);
    }
    
    /**
     * Two null lists count as equal, and a null list is never equal to a non-null one. Otherwise
     * the lists must be the same size and every ID in list1 must appear somewhere in list2, in any
     * order. Duplicates are not counted: [A, A] and [A, B] pass, because both A's in list1 find
     * the A in list2.
     */
    public static boolean areListsEqual(List<Tribe> list1, List<Tribe> list2) {
        
        boolean bEqual = true;
        
        if (list1 == null && list2 == null) {
            return true;
        } 
        else if (list1 == null || list2 == null)
            return false;
        else if (list1.size() != list2.size()) {
            return false;
        }
        
        // Make sure each Tribe has a match
        
        for (Tribe t1 : list1) {
            boolean bMatch = false;
            String id1 = t1.getId();
            for (Tribe t2 : list2) {
                if (t2.getId().equals(id1)) {
                    bMatch = true;
                    break;
                }
            }
            
            if (! bMatch) {
                bEqual= false;
                break;
            }
        }
        
        return bEqual;
    }
}
