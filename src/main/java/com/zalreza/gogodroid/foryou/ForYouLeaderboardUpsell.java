/*
 * Builds a leaderboard promotion view for one region and inserts it into the fragment's module
 * column at index 1. Two distinct avatar drawables are drawn at random in the constructor, so the
 * pair stays fixed for the object's lifetime. The centre photo is loaded from the profile only for
 * a logged-in user. addToLayout must run before any click, because the click handler uses the
 * fragment and view it stores. Tapping the button records the region as dismissed, logs an event,
 * opens the leaderboard and hides the view a second later.
 */
package com.zalreza.gogodroid.foryou;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.leaderboard.LeaderboardHelper;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.MixPanelHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ForYouLeaderboardUpsell {

    private String mRegionId = null;
    private String mRegionName = null;

    private ForYouFragment mForYouFragment;

    private View vUpsell;

    /**
     * Child index inside the holder; ViewGroup.addView throws if the holder has no child yet,
     * since index 1 would then be past the end.
     */
    private static final int LEADERBOARD_POS = 1;

    private int leftAvatar;
    private int rightAvatar;

    public ForYouLeaderboardUpsell(String regionId, String regionName) {
        super();
        mRegionId = regionId;
        mRegionName = regionName;
        // Arrays.asList gives a fixed-size list, which is enough here because shuffle only swaps
        // elements in place.
        List<Integer> avatars = Arrays.asList(R.drawable.user_avatar_1,
                R.drawable.user_avatar_2,
                R.drawable.user_avatar_3,
                R.drawable.user_avatar_4,
                R.drawable.user_avatar_5,
                R.drawable.user_avatar_6,
                R.drawable.user_avatar_7,
                R.drawable.user_avatar_8,
                R.drawable.user_avatar_9,
                R.drawable.user_avatar_10,
                R.drawable.user_avatar_11,
                R.drawable.user_avatar_12);
        Collections.shuffle(avatars);
        // Taking the first two entries after the shuffle guarantees two different avatars from the
        // twelve.
        leftAvatar = avatars.get(0);
        rightAvatar = avatars.get(1);
    }

    public void addToLayout(ForYouFragment fragment, LinearLayout llModuleHolder) {
        mForYouFragment = fragment;

        // Inflating against the holder without attaching gives the view LinearLayout params; it is
        // added explicitly at LEADERBOARD_POS at the end.
        LayoutInflater inflater = (LayoutInflater) mForYouFragment.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vUpsell = inflater.inflate(R.layout.foryou_leaderboard_upsell, llModuleHolder, false);

        TextView title = (TextView) vUpsell.findViewById(R.id.leaderboard_upsell_title);
        // The region name is put into the string resource, and the result is parsed as HTML so the
        // resource's markup is rendered.
        title.setText(Html.fromHtml(mForYouFragment.getString(R.string.think_you_know_city, mRegionName)));

        ImageView leftUser = (ImageView) vUpsell.findViewById(R.id.user_photo_left);
        ImageView rightUser = (ImageView) vUpsell.findViewById(R.id.user_photo_right);
        leftUser.setImageResource(leftAvatar);
        rightUser.setImageResource(rightAvatar);
        // For logged-out users the centre slot keeps whatever the layout defines.
        if (ProfileManager.isLoggedIn()) {
            ImageView middleUser = (ImageView) vUpsell.findViewById(R.id.user_photo_center);
            Glide.with(mForYouFragment).load(ProfileManager.getUserItem().getPictureLarge()).crossFade().into(middleUser);
        }
        Button proveItBtn = (Button) vUpsell.findViewById(R.id.prove_it);
        proveItBtn.setOnClickListener(upsellClickListener);

        llModuleHolder.addView(vUpsell, LEADERBOARD_POS);
    }

    private View.OnClickListener upsellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The leaderboard opens at once, while hiding the upsell is delayed by 1000 ms on the
            // view's own queue.
            vUpsell.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vUpsell.setVisibility(View.GONE);
                }
            }, 1000);
            LeaderboardHelper.setUpsellDismissed(mRegionId);
            MixPanelHelper.sendUpsellEvent("leaderboard", true);
            mForYouFragment.showLeaderboard();
        }
    };

}
