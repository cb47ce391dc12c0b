/*
 * Shows a grid of toggle buttons, one for each tribe, and draws each button from cached drawables
 * picked by the tribe's position in a fixed ID table. Each constructor asks TribesManager for the
 * server's tribes. It keeps clones of only the tribes whose ID is in the table, sets each clone's
 * membership from the user's profile or, in filter mode, from a JSON list passed in, and then
 * tells the listener the data is ready. A click flips both the clone's membership and the button's
 * selected state. getResult turns the current members into JSON, and updateTribes saves and
 * broadcasts them when any membership has changed. Icons and images are decoded once into static
 * arrays that every instance shares.
 */
package com.zalreza.gogodroid.tribes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.managers.TribesManager;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoManager;
import com.zalreza.utilities.ui.AnimatedToggleButton;
import com.zalreza.utilities.ui.GogoAdapterListener;
import com.zalreza.utilities.ui.TextViewPlus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTribesGridviewAdapter extends BaseAdapter {
    
    // Constants
    
    private static final String TAG = "TribesAdapter";
    
    // Tribe IDs
    private static final String[] TRIBE_IDS = {
        "1000000000015", "1000000000012", "1000000000003", "1000000000004", // Adventure, Backpacker, Budget, Business
        "1000000000020", "1000000000005", "1000000000006", "1000000000010", // Design, Family, Foodie, Green
        "1000000000014", "1000000000008", "1000000000013", "1000000000016", // History, LGBT, Luxury, Nightlife
        "1000000000002", "1000000000017", "1000000000011", "1000000000019", // Outdoor, Spiritual, Student, Trendster 
        "1000000000009", "1000000000007", "1000000000021" };                // Vegetarian, Wellness, Female
    
    /**
     * Entry i is the icon for TRIBE_IDS[i]. getView finds that index through TRIBE_ID_MAP and
     * reads the cached arrays at it, and loadTribes sizes those arrays from this array's length.
     * All three tables must therefore keep the same length, currently 19 entries each.
     */
    private static final int[] TRIBE_ICONS = {
        // Order of tribes must match TRIBE_IDS.
        R.drawable.tribe_adventure_icon,
        R.drawable.tribe_backpacker_icon,
        R.drawable.tribe_budget_icon,
        R.drawable.tribe_business_icon,
        R.drawable.tribe_design_icon,
        R.drawable.tribe_family_icon,
        R.drawable.tribe_foodie_icon,
        R.drawable.tribe_green_icon,
        R.drawable.tribe_history_icon,
        R.drawable.tribe_lgbt_icon,
        R.drawable.tribe_luxury_icon,
        R.drawable.tribe_nightlife_icon,
        R.drawable.tribe_outdoor_icon,
        R.drawable.tribe_spiritual_icon,
        R.drawable.tribe_student_icon,
        R.drawable.tribe_trendster_icon,
        R.drawable.tribe_vegetarian_icon,
        R.drawable.tribe_wellness_icon,
        R.drawable.tribe_female_icon
    };
    
    /**
     * This is the background of a button in its unselected state. loadTribes reads it at the same
     * index as the icon.
     */
    private static final int[] TRIBE_IMAGES = {
        // Order of tribes must match TRIBE_IDS.
        R.drawable.tribe_adventure_image,
        R.drawable.tribe_backpacker_image,
        R.drawable.tribe_budget_image,
        R.drawable.tribe_business_image,
        R.drawable.tribe_design_image,
        R.drawable.tribe_family_image,
        R.drawable.tribe_foodie_image,
        R.drawable.tribe_green_image,
        R.drawable.tribe_history_image,
        R.drawable.tribe_lgbt_image,
        R.drawable.tribe_luxury_image,
        R.drawable.tribe_nightlife_image,
        R.drawable.tribe_outdoor_image,
        R.drawable.tribe_spiritual_image,
        R.drawable.tribe_student_image,
        R.drawable.tribe_trendster_image,
        R.drawable.tribe_vegetarian_image,
        R.drawable.tribe_wellness_image,
        R.drawable.tribe_female_image
    };
    
    
    // Data

    Activity mActivity;
    
    /**
     * These arrays are static, so every adapter shares them, and they stay null until loadTribes
     * runs. getView indexes them without a null check, so they must be filled before any row is
     * drawn; the data-loaded callback calls loadTribes right after building the list.
     */
    private static Drawable[] sTribeIcons = null;
    private static Drawable[] sTribeImages = null;
    /**
     * This flag makes loading happen once per process, however many times preLoadTribes or the
     * data callback asks for it.
     */
    private static boolean sPreloadDone = false;
    /**
     * Maps each ID string to its position in the three tables. For example, "1000000000015" maps
     * to 0 and "1000000000012" maps to 1.
     */
    private static final HashMap<String, Integer> TRIBE_ID_MAP = new HashMap<String, Integer>();
    
    // Initialize the Tribe ID Map.
    static {
        // If an ID appeared twice, put would keep the later index, so the IDs in the table must
        // stay distinct.
        for (int i=0; i < TRIBE_IDS.length; i++) {
            TRIBE_ID_MAP.put(TRIBE_IDS[i], i);
        }
    }
    
    // Membership comes either from the user's profile or, in filter mode, from the list of pre-selected Tribes,
    // in which case those Tribes are marked as selected.
    private boolean mReadOnly = false;
    /**
     * Set by whichever constructor runs. It is true for read-only use as well, because read-only
     * also goes through the tag-list constructor.
     */
    private boolean mFilterMode = false;
    /**
     * In filter mode, each tagged ID maps to true, and only whether a key is present matters. In
     * profile mode, it holds each kept tribe's membership at load time, and updateTribes compares
     * the current state against it.
     */
    private HashMap<String, Boolean> mOrigMembership = new HashMap<String, Boolean>();
    
    /**
     * Holds clones of the server's tribes, so toggling membership here leaves TribesManager's
     * objects unchanged. The list is empty until the server data arrives, so getCount returns 0
     * before then.
     */
    private List<Tribe> mTribes = new ArrayList<Tribe>();
    private GogoAdapterListener mAdapterListener;
    
    /**
     * Profile mode: membership comes from the user's profile, and updateTribes can save any
     * changes.
     */
    public SelectTribesGridviewAdapter(Activity activity, GogoAdapterListener listener) {
        mFilterMode = false;
        initialize(activity, listener);
    }
    
    /**
     * Filter mode: a string that does not parse as JSON becomes an empty array, so no tribe starts
     * selected.
     */
    public SelectTribesGridviewAdapter(Activity activity, GogoAdapterListener listener, String taggedTribesString, boolean bReadOnly) {
        mFilterMode = true;
        mReadOnly = bReadOnly;
        
        JSONArray taggedTribes;
        try {
            taggedTribes = new JSONArray(taggedTribesString);
        } catch (JSONException e) {
            taggedTribes = new JSONArray();
        }
        
        // The tags are parsed before initialize starts loading, because processServerTribes reads
        // mOrigMembership in filter mode.
        parseSelectedTribes(taggedTribes);
        initialize(activity, listener);
    }
    
    /**
     * The delayed load runs one second later on the looper of the calling thread. Several calls
     * made before it runs each post a task, but the flag in loadTribes lets only the first one
     * load.
     */
    public static void preLoadTribes() {
        if (! sPreloadDone) {
            Handler preload = new Handler();
            preload.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadTribes();
                }
            }, 1000);
        }
    }
    
    public void setActivity(Activity activity) {
        mActivity = activity;
    }
    
    /**
     * mActivity is read when the callbacks fire, not when they are registered. A retained fragment
     * therefore has to call setActivity again after the activity is recreated, or the error dialog
     * and finish() would use the old activity.
     */
    private void initialize(Activity activity, GogoAdapterListener listener) {
        setActivity(activity);
        mAdapterListener = listener;
        
        // Load Tribes from the server via TribesManager.
        TribesManager.getInstance().getData(new GogoManager.DataLoadedListener () {
            @Override
            public void onDataLoaded(GogoManager mgr) {
                List<Tribe> tribes = ((TribesManager)mgr).getAllTribes();
                processServerTribes(tribes);

                // Pre-load this while we have tribes from the server.
                SelectTribesGridviewAdapter.loadTribes();

            }
            @Override
            public void onError(GogoManager mgr) {
                // On a load error, the user sees a message, and dismissing it closes the host
                // activity.
                GogoUtils.showGenericServerErrorMessage(mActivity, "SelectTribesGridviewAdapter: Error loading Tribes!", 
                                                        new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mActivity.finish();
                    }
                });
            }
        });
    }

    @Override
    public int getCount() {
        return mTribes.size();
    }

    @Override
    public Object getItem(int i) {
        // A negative position returns null instead of reading the list.
        Object obj = null;
        if (i >= 0)
            obj = mTribes.get(i);
        return obj;
    }

    // The Tribe ID is used as the item ID.
    @Override
    public long getItemId(int i) {
        // The tribe's ID string is parsed as a decimal long; for example, "1000000000015" becomes
        // 1000000000015L. A negative position or a null ID gives 0.
        long id = 0;
        if (i >= 0) {
            String strID = mTribes.get(i).getId();
            if (strID != null) {
                id = Long.parseLong(strID);
            }
        }
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridRoot = convertView;

        LayoutInflater inflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // A recycled row is reused as it is. Its label, drawables, selected state and click
        // handling are all set again below for the new tribe.
        if(convertView==null) {
            gridRoot = inflator.inflate(R.layout.tribe_toggle_button, parent, false);
        }
        
        final Tribe tribe = (Tribe)getItem(position);

        TextViewPlus tribeText = (TextViewPlus)gridRoot.findViewById(R.id.tribe_button_text);
        tribeText.setText(tribe.getShortName());
  
        final AnimatedToggleButton tribeButton = (AnimatedToggleButton)gridRoot.findViewById(R.id.tribe_toggle_button);
        
        String id = tribe.getId();
        
        // A row with a blank ID, or an ID missing from the table, gets only its label; no
        // drawable, selection or click listener is set.
        if (StringUtils.isNullOrBlank(id)) {
            Log.e(TAG, "bad tribe id:" + id);
        }
        else {
            Integer tribeIndex = TRIBE_ID_MAP.get(id);
            if (tribeIndex == null) {
                Log.e(TAG, "Tribe not found id:" + id);
            }
            else {
                
                // Use a layer list to lay the highlight overlay on top of the Tribe Image.
                
                Drawable icon = sTribeIcons[tribeIndex];
                Drawable image = sTribeImages[tribeIndex];
                
                // Layer the shadow image (highlight) to a layer list for the ON state.
                Drawable[] layers = new Drawable[2];
                // The highlight is layer 0, so it is drawn underneath the icon.
                Drawable dr = ContextCompat.getDrawable(mActivity, R.drawable.selected_tribe);
                layers[0] = dr;
                layers[1] = icon;
                
                LayerDrawable bgLayers = new LayerDrawable(layers);
                
                // The OFF state layers the icon over the Tribe image.
                Drawable[] layersOff = new Drawable[2]; 
                layersOff[0] = image;
                layersOff[1] = icon;
                
                LayerDrawable bgLayersOff = new LayerDrawable(layersOff);
                
                // Add it to a StateListDrawable.
                StateListDrawable sld = new StateListDrawable();
                // A StateListDrawable uses the first state set that matches. The empty set matches
                // every state, so it has to be added after the selected entry; otherwise the off
                // layers would always show.
                sld.addState(new int[] { android.R.attr.state_selected }, bgLayers);
                sld.addState(new int[] {}, bgLayersOff);
                
                // Set up the drawables.
                tribeButton.setImageDrawable(sld);
                // The button state is taken from the model, so a recycled view shows this tribe's
                // membership and not that of the row it showed before.
                tribeButton.setSelected(tribe.isMember());
                if (mReadOnly) {
                    // A read-only button is disabled and gets no listener, so memberships cannot
                    // change.
                    tribeButton.setEnabled(false);
                }
                else {
                    tribeButton.setOnClickListener(new View.OnClickListener() {
          
                        @Override
                        public void onClick(View view) {
                            // The model and the button both start from isMember() and are flipped
                            // together, which keeps them in step.
                            tribe.toggleMembership();
                            tribeButton.toggleSelected();
                        }
                    });
                }
                
                tribe.setView(gridRoot);
            }
        }

        return gridRoot;
    }
    
    /**
     * Counts the tribes that are members right now, including toggles not yet saved. For example,
     * two members from the profile plus one more tapped on gives 3.
     */
    public int getMyTribesCount() {
        int nCount = 0;
        
        for (int i=0; i < mTribes.size(); i++) {
            Tribe tribe = (Tribe)mTribes.get(i);
            if (tribe.isMember()) {
                nCount++;
            }
        }
        
        return nCount;
    }
    
    /**
     * In filter mode this does nothing, because the selection there is read through getResult and
     * never saved.
     */
    public void updateTribes() {
        
        // Update Tribes only in place mode (not filter/Tag mode).
        if (! mFilterMode) {
         
            // If no changes, skip updating.
            ArrayList<String> arrChangedTribes = new ArrayList<String>();
            for (int i=0; i < mTribes.size(); i++) {
                Tribe tribe = mTribes.get(i);
                // The check compares the current state with the state at load time. A tribe that
                // was false and is now true is counted as changed; one toggled twice back to its
                // start is not.
                if (tribe.isMember() != mOrigMembership.get(tribe.getId())) {
                    arrChangedTribes.add(tribe.getId());
                }
            }
            
            if (arrChangedTribes.size() > 0) {
                
                // Save the user's Tribes and broadcast the new selection.
                ProfileManager.saveUserTribes(mTribes, mOrigMembership);
                
                // Listeners get the current members as the JSON array string that getResult
                // returns.
                Intent intentUpdateTribes = new Intent("com.zalreza.gogodroid.tribes.saved");
                intentUpdateTribes.putExtra(SelectTribesGridviewFragment.TAGGED_TRIBES, getResult());
                mActivity.sendBroadcast(intentUpdateTribes);

            }
        }
    }
    
    /**
     * Each member's toJson object is added in list order, so with no members the result is "[]".
     */
    public String getResult() {
        
        JSONArray arr = new JSONArray();
        
        for (Tribe t : mTribes) {
            if (t.isMember()) {
                JSONObject tribeJson = t.toJson();
                arr.put(tribeJson);
            }
        }
        
        return arr.toString();
    }
    
    /**
     * Tribes whose ID is not in TRIBE_IDS are dropped, because getView could not find drawables
     * for them.
     */
    private void processServerTribes(List<Tribe>tribes) {
        
        final List<String> userTribes = ProfileManager.getUserTribes();
        final List<String> tribeIds = Arrays.asList(TRIBE_IDS);
        
        for (Tribe tribe : tribes) {

            Tribe tribeCopy = (Tribe)tribe.clone();
            
            if (tribeIds.contains(tribeCopy.getId())) {
                mTribes.add(tribeCopy);

                if (mFilterMode) {
                    tribeCopy.setMember(mOrigMembership.containsKey(tribeCopy.getId())); 
                }
                else {
                    // Membership is matched by the Tribe's short name.
                    boolean isMember = userTribes.contains(tribeCopy.getShortName());
                    tribeCopy.setMember(isMember);
                    mOrigMembership.put(tribeCopy.getId(), Boolean.valueOf(isMember));
                }
            }
        }
        
        // The grid is refreshed and the listener is told the data is ready, which is what lets the
        // fragment hide its spinner.
        notifyDataSetChanged();
        mAdapterListener.onDataReady();
    }
    
    
    /**
     * Entries that are not JSON objects are logged and skipped. Every tribe that does parse is
     * stored as true, whatever its own "member" value says.
     */
    private void parseSelectedTribes(JSONArray taggedTribes) {
        
        if (taggedTribes != null) {
        
            int numTags = taggedTribes.length();
            
            for (int i=0; i<numTags; i++) {
                
                JSONObject jsonTribe = null;
                try {
                    jsonTribe = taggedTribes.getJSONObject(i);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
        
                Tribe tribe = null;
                
                if (jsonTribe != null) {
                    tribe = new Tribe(jsonTribe);
                }
                
                if (tribe != null) {
                    mOrigMembership.put(tribe.getId(), true);
                }
            }
        }
    }
    
    /**
     * Decodes every icon and image once. Both loops are indexed from TRIBE_ICONS' length, and
     * TRIBE_IMAGES is read at the same index.
     */
    static void loadTribes() {
        if (! sPreloadDone) {
            // The flag is set before any decoding, so later calls from preLoadTribes or the data
            // callback return at once.
            sPreloadDone = true;
            
            Drawable icon;
            Drawable image;
            
            final int iNumTribes = TRIBE_ICONS.length;
            
            sTribeIcons = new Drawable[iNumTribes];
            sTribeImages = new Drawable[iNumTribes];
            
            // The drawables are loaded through the application context, so these static arrays do
            // not refer to any Activity.
            Context context = GogoDroidApplication.getApp();
            
            if (context != null) {
                for (int i=0; i < iNumTribes; i++) {
                    
                    icon = ContextCompat.getDrawable(context, TRIBE_ICONS[i]);
                    image = ContextCompat.getDrawable(context, TRIBE_IMAGES[i]);
                    
                    sTribeIcons[i] = icon;
                    sTribeImages[i] = image;
                }
            }
        }
    }
}
