/*
 * Shows a single "see more" page whose button is styled for the object type; tapping it logs a
 * search event and asks the parent TopicListFragment to launch its see-more map. All settings
 * arrive through the arguments bundle built by newInstance and are copied into fields in onCreate,
 * before onCreateView uses them.
 */
package com.zalreza.gogodroid.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.GogoUIUtils;

public class TopicSeeMoreFragment extends GogoFragment {

    public static final String ARG_TITLE = "title";
    public static final String ARG_MIXPANEL_CATEGORY = "mp_category";
    public static final String ARG_MIXPANEL_REGIONID = "mp_regionid";
    public static final String ARG_OBJECT_TYPE = "object_type";
    public static final String ARG_MODULE_ID = "module_id";
    public static final String ARG_NOTIF_MODULE = "notif_module";
    boolean mNotifModule = false;
    String mTitle;
    String mModuleId;
    String mObjectType;
    String mMPCategory;
    String mMPRegionId;

    /**
     * The values travel in the arguments bundle, which the framework restores with the fragment,
     * so they survive recreation where constructor fields would not.
     */
    public static TopicSeeMoreFragment newInstance(String strModuleId, String strTitle, String strObjectType,
                                                   String strMPCategory, String strMPRegionId, boolean bNotifModule) {
        Bundle args = new Bundle();

        args.putString(ARG_MODULE_ID, strModuleId);
        args.putString(ARG_TITLE, strTitle);
        args.putString(ARG_OBJECT_TYPE, strObjectType);
        args.putString(ARG_MIXPANEL_CATEGORY, strMPCategory);
        args.putString(ARG_MIXPANEL_REGIONID, strMPRegionId);
        args.putBoolean(ARG_NOTIF_MODULE, bNotifModule);
        TopicSeeMoreFragment fragment = new TopicSeeMoreFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining is done only when this is a top-level fragment of a SimpleFragmentActivity,
        // because the platform does not allow retaining a fragment nested inside another fragment.
        if (getActivity() instanceof SimpleFragmentActivity && getParentFragment() == null) {
            setRetainInstance(true);
        }

        Bundle args = getArguments();

        if (args != null) {
            mModuleId = args.getString(ARG_MODULE_ID);
            mTitle = args.getString(ARG_TITLE);
            mObjectType = args.getString(ARG_OBJECT_TYPE);
            mMPCategory = args.getString(ARG_MIXPANEL_CATEGORY);
            mMPRegionId = args.getString(ARG_MIXPANEL_REGIONID);
            // Without the key the flag stays false.
            mNotifModule = args.getBoolean(ARG_NOTIF_MODULE, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.topic_see_more_page, container, false);
        Button btnSeeMore = (Button) rootView.findViewById(R.id.topic_see_more_button);
        // The button background is picked from the place type passed in the arguments.
        int iSolidButtonSelector = GogoUIUtils.getSolidSelectorForPlaceType(mObjectType);
        btnSeeMore.setBackgroundResource(iSolidButtonSelector);
        btnSeeMore.setOnClickListener(seeMoreClickListener);

        return rootView;
    }

    private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The event carries the object type, title, module id, the literal "list" and the
            // category and region strings from the arguments.
            MixPanelHelper.sendSearchEvent("search more places", mObjectType, mTitle,
                    mModuleId, "list", mMPCategory, mMPRegionId);
            // This fragment must be a child of a TopicListFragment: a different parent fails the
            // cast, and having no parent leaves frag null for the call below.
            TopicListFragment frag = (TopicListFragment) getParentFragment();

            if (mNotifModule) {
                frag.launchSeeMoreMap();
            } else {
                frag.launchSeeMoreMap();
            }
        }
    };

}
