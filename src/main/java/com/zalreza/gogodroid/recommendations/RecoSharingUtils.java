/*
 * Shares one recommendation. It requests a Branch short link whose control parameters carry the
 * recommendation's fields and, for a logged-in user, the sharer's profile, then logs two Mixpanel
 * events at once, whatever the outcome of the link or the share. When the link callback fires,
 * sendReco builds subject, body and SMS texts, attaches a cached thumbnail if one exists, and
 * opens a share chooser through the parent fragment with SHARE_REQUEST. The static shareReco wraps
 * construction and the call. The instance keeps the recommendation, context, region and fragment
 * that the later callback needs.
 */
package com.zalreza.gogodroid.recommendations;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.UserItem;
import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.ShareHelper;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import org.json.JSONObject;

public class RecoSharingUtils {

    JSONObject mReco = null;
    private Context mContext = null;
    private String mRegionId = null;
    private Fragment mParentFragment = null;

    public RecoSharingUtils(JSONObject jsonReco, Context context, String strRegionId, Fragment parentFragment) {
        mReco = jsonReco;
        mContext = context;
        mRegionId = strRegionId;
        mParentFragment = parentFragment;
    }

    public static void shareReco(JSONObject jsonReco, Context context, String strRegionId, Fragment parentFragment) {
        RecoSharingUtils recoSharingUtils = new RecoSharingUtils(jsonReco, context, strRegionId, parentFragment);
        recoSharingUtils.shareReco();
    }

    public void shareReco() {

        String strLink = JsonUtils.getJSONString(mReco, "url");
        String strRecoId = JsonUtils.getJSONString(mReco, "id");
        String strRecoType = JsonUtils.getJSONString(mReco,"type");
        String strTravelUnit = JsonUtils.getJSONString(mReco,"travel_unit");
        String strEditorialTitle = JsonUtils.getJSONString(mReco, "editorial_title");
        String strImageUrl = JsonUtils.getJSONString(mReco, "thumb");
        String strPlaceName = JsonUtils.getJSONString(mReco, "name");
        String strShareTime = GogoDateUtils.getCurrentTimestamp();

        LinkProperties branchProperties = new LinkProperties();
        branchProperties.addControlParameter("BranchType", "weekly recommendation");
        branchProperties.addControlParameter("inviting_channel", "weekly recommendation share");
        branchProperties.addControlParameter("inviting_source", "weekly recommendation share");
        branchProperties.addControlParameter("weekly_recommendation_id", strRecoId);
        branchProperties.addControlParameter("weekly_recommendation_region_id", mRegionId);
        branchProperties.addControlParameter("weekly_recommendation_shared_time", strShareTime);
        branchProperties.addControlParameter("weekly_recommendation_type", strRecoType);
        branchProperties.addControlParameter("weekly_recommendation_editorial_title", strEditorialTitle);
        branchProperties.addControlParameter("weekly_recommendation_image_url", strImageUrl);
        branchProperties.addControlParameter("weekly_recommendation_place_name", strPlaceName);
        branchProperties.addControlParameter("weekly_recommendation_travel_unit", strTravelUnit);
        // $desktop_url is Branch's reserved key for where the link leads on desktop; the
        // recommendation's own url is used.
        branchProperties.addControlParameter("$desktop_url", strLink);

        // Inviting-user parameters are added only for a logged-in user.
        if (ProfileManager.isLoggedIn()) {
            UserItem user = ProfileManager.getUserItem();
            String strUserId = user.getId();
            String strUserName = user.getDisplayName();
            String strUserPicture = user.getPictureLarge();
            branchProperties.addControlParameter("inviting_user_id", strUserId);
            branchProperties.addControlParameter("inviting_user_name", strUserName);
            branchProperties.addControlParameter("inviting_user_picture", strUserPicture);
        }

        branchProperties.addTag("Android");
        branchProperties.setFeature("share");
        branchProperties.setChannel("share");
        branchProperties.setStage("weekly_recommendations");

        BranchUniversalObject universalObject = new BranchUniversalObject();
        // The listener is a field initializer, so it is set before the constructor body runs and
        // is never null here; the result arrives later in onLinkCreate.
        universalObject.generateShortUrl(mContext, branchProperties, recoBranchLinkCreateListener);

        JSONObject jsonProperties = new JSONObject();
        JsonUtils.putJSONString(jsonProperties, "Action", "share");
        JsonUtils.putJSONString(jsonProperties, "Type", strRecoType);
        JsonUtils.putJSONString(jsonProperties, "From", "full list");
        JsonUtils.putJSONString(jsonProperties, "Item ID", strRecoId);
        JsonUtils.putJSONString(jsonProperties, "Region", strTravelUnit);
        MixPanelHelper.sendMixpanelEvent("Mobile weekly recommendations", jsonProperties);

        JSONObject jsonProperties2 = new JSONObject();
        JsonUtils.putJSONString(jsonProperties2, "Source", "weekly recommendation");
        JsonUtils.putJSONString(jsonProperties2, "Category", strRecoType);
        JsonUtils.putJSONString(jsonProperties2, "Item ID", strRecoId);
        MixPanelHelper.sendMixpanelEvent("Mobile share", jsonProperties2);
    }


    /**
     * The anonymous listener reads this instance's fields, so it keeps the instance alive until
     * Branch calls back.
     */
    private Branch.BranchLinkCreateListener recoBranchLinkCreateListener = new Branch.BranchLinkCreateListener() {
        @Override

        public void onLinkCreate(String url, BranchError error) {
            String strRecoLink = null;

            if (error == null) {
                strRecoLink = url;
                sendReco(strRecoLink);
            } else {
                // Fall back to the recommendation's own link
                strRecoLink = JsonUtils.getJSONString(mReco, "url");
                sendReco(strRecoLink);
            }
        }
    };

    void sendReco(String strShareLink) {
        // The callback can arrive after the fragment has left its activity; the share is skipped
        // then, because startActivityForResult on a fragment that is not added throws.
        if (mParentFragment.isAdded()) {
            String strRecoImage = JsonUtils.getJSONString(mReco, "thumb");
            String strRecoTitle = JsonUtils.getJSONString(mReco, "editorial_title");
            Uri imageUri = null;

            AQuery aq = new AQuery(mContext);
            // Only an image already in the AQuery cache is used; nothing is downloaded, and a miss
            // shares text only.
            Bitmap image = aq.getCachedImage(strRecoImage);
            if (image != null) {
                imageUri = ImageHelper.getShareImageUri(image);
            }

            Resources res = mContext.getResources();
            // The subject format takes the title; the body and SMS formats take the title and then
            // the link.
            String subject = String.format(res.getString(R.string.share_reco_subject), strRecoTitle);
            String body = String.format(res.getString(R.string.share_reco_message), strRecoTitle, strShareLink);
            String sms = String.format(res.getString(R.string.share_reco_message_sms), strRecoTitle, strShareLink);

            // Start share intent
            Intent sharingIntent = ShareHelper.getShareIntent(subject, body, sms, imageUri);
            // With SHARE_REQUEST the result comes back to the parent fragment's onActivityResult;
            // in RecoFullListFragment that triggers the rating nudge.
            mParentFragment.startActivityForResult(Intent.createChooser(sharingIntent, res.getString(R.string.share_with)),
                    GogoGlobals.SHARE_REQUEST);
        } // isAdded()
    }
}
