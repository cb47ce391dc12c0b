package com.zalreza.gogodroid.writereview;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.globalsearch.GlobalSearchFragment;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.permissions.PermissionUtils;
import com.zalreza.gogodroid.permissions.PostcardPermissionDialogFragment;
import com.zalreza.gogodroid.postcards.PhotoGalleryFragment;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.DialogFragmentWrapperFragment;

/**
 * This class contains static methods for launching review/postcard creation
 */
public final class ReviewHelper {

    private ReviewHelper() {
    }

    /**
     * Starts postcard creation activity
     *
     * @param source Source app of event launch
     */
    public static void startPostcard(Fragment f, String source) {
        // The fragment must be attached, since getActivity() returns null otherwise.
        Activity a = f.getActivity();
        // Check that we own photo permission
        if (PermissionUtils.havePhotoPermission(a)) {
            // Logged before the SD card check, so the event counts attempts even when no card is
            // present.
            MixPanelHelper.sendCreateMobileEvent("postcard", source);
            if (!ImageHelper.isSDPresent()) {
                Toast toast = Toast.makeText(a, f.getString(R.string.yo_no_sd_card), Toast.LENGTH_LONG);
                toast.show();
            } else {
                Intent intent = PhotoGalleryFragment.newPhotoGalleryIntent(a);
                f.startActivity(intent);
            }
        } else {
            // We don't own photo permission, so request it
            PostcardPermissionDialogFragment frag = new PostcardPermissionDialogFragment();
            // Request code 101 matches the Activity overload, so both paths share one result code.
            frag.setTargetFragment(f, 101);
            // Shown through the fragment's own manager under the tag "dialog".
            frag.show(f.getFragmentManager(), "dialog");
        }
    }

    /**
     * Starts postcard creation activity
     *
     * @param a      Activity which forms the context for launching postcard
     * @param source Source app of event launch
     */
    public static void startPostcard(Activity a, String source) {
        // Check that we own photo permission
        if (PermissionUtils.havePhotoPermission(a)) {
            MixPanelHelper.sendCreateMobileEvent("postcard", source);
            if (!ImageHelper.isSDPresent()) {
                Toast toast = Toast.makeText(a, a.getString(R.string.yo_no_sd_card), Toast.LENGTH_LONG);
                toast.show();
            } else {
                Intent intent = PhotoGalleryFragment.newPhotoGalleryIntent(a);
                a.startActivity(intent);
            }
        } else {
            // We don't own photo permission, so request it
            Intent i = DialogFragmentWrapperFragment.newIntent(
                    a, PostcardPermissionDialogFragment.class);

            // The permission dialog is wrapped in an activity here because there is no fragment to
            // target; its result returns to this activity with code 101.
            a.startActivityForResult(i, 101);
        }
    }

    public static void startPostcardAndDismiss(DialogFragment f, String source) {
        // May only open the permission dialog rather than the gallery.
        startPostcard(f, source);
        // Dismiss the dialog only if the user is logged in
        if (ProfileManager.isLoggedIn()) {
            f.dismiss();
        }
    }

    /**
     * Starts search review
     *
     * @param f      Fragment used to launch review
     * @param source Source from which the event was launched
     */
    public static void startReview(Fragment f, String source) {
        Activity a = f.getActivity();
        MixPanelHelper.sendCreateMobileEvent("review", source);
        GogoDroidApplication app = GogoDroidApplication.getApp();
        boolean isCurrentLocation = app.mIsCurrentLocation;
        // Passes a null location when the current location is in use; otherwise falls back to the
        // last splashboard location.
        Intent intent = GlobalSearchFragment.getSearchIntent(a,
                2,
                isCurrentLocation,
                isCurrentLocation ? null : app.getLastSplashboardLocation(),
                null);
        f.startActivity(intent);
    }


    /**
     * Starts search review without fragment
     *
     * @param a      Activity from which review is launched
     * @param source Source from which the event was launched
     */
    public static void startReview(Activity a, String source) {
        MixPanelHelper.sendCreateMobileEvent("review", source);
        GogoDroidApplication app = GogoDroidApplication.getApp();
        boolean isCurrentLocation = app.mIsCurrentLocation;
        Intent intent = GlobalSearchFragment.getSearchIntent(a,
                2,
                isCurrentLocation,
                isCurrentLocation ? null : app.getLastSplashboardLocation(),
                null);
        a.startActivity(intent);
    }

    public static void startReviewAndDismiss(DialogFragment f, String source) {
        // Same logged-in dismissal rule as startPostcardAndDismiss.
        startReview(f, source);
        // Dismiss the dialog only if the user is logged in
        if (ProfileManager.isLoggedIn()) {
            f.dismiss();
        }
    }

}
