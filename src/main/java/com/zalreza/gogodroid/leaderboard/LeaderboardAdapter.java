/*
 * Binds leaderboard rows into a RecyclerView whose items each carry a normal row and a hidden poke
 * panel, and drives the nudge flow for those rows. Binding resets recycled holders, fills rank,
 * name, score and photo, adds crowns, shading and profile links, and sets the poke button from the
 * app-wide PokeTracker. Tapping an unused nudge button animates the panel in and records its
 * holder in mPokeViewHolder, so at most one panel is tracked as open. Choosing a poke type runs
 * sendPoke, which calls the API, records the poke, shows a toast, dims the button to nudged and
 * animates the panel out.
 */
package com.zalreza.gogodroid.leaderboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.ui.EndlessRecyclerAdapter;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.RoundedImageView;

public class LeaderboardAdapter
        extends EndlessRecyclerAdapter<LeaderboardItem> {

    /**
     * Host fragment, used to reach the activity, start the profile screen and pick the fragment
     * that shows the already-poked dialog.
     */
    Fragment mFragment;
    /**
     * Leaderboard type; type 2 never shows crowns, and the value is passed to the poke API call.
     */
    private int mLeaderboardType;
    /**
     * Id of the user whose leaderboard is shown; mMyUserId is the signed-in user.
     */
    private int mUserId;
    private int mMyUserId;
    /**
     * When true, the signed-in user's row is the one treated as self, and poking is allowed on
     * another user's leaderboard.
     */
    private boolean mFromPoke;

    private String mRegionId;
    private String mRegionName;
    /**
     * A duration of 1 enables crowns and is sent to the API as a boolean flag with each poke.
     */
    private int mDuration;
    private static final float NUDGED_ALPHA = 0.4f;

    /**
     * Holder whose poke panel is currently shown, or null; cleared when that holder is rebound or
     * its panel is closed.
     */
    LeaderboardViewHolder mPokeViewHolder = null;
    /**
     * Shared tracker of which users were already poked and with which type, so rows keep their
     * nudged state across rebinding.
     */
    private PokeTracker mPokes = GogoDroidApplication.getApp().getPokes();

    public LeaderboardAdapter(Fragment fragment,
                              int userId, int leaderboardType, int duration,
                              String regionId, String regionName, boolean fromPoke) {
        super();
        String myId = GogoDroidApplication.getApp().getUserId_2();
        mFragment = fragment;
        mUserId = userId;
        // A null or blank stored id becomes 0, so no real leaderboard id matches it.
        mMyUserId = StringUtils.isNullOrBlank(myId) ? 0 : Integer.parseInt(myId);
        mLeaderboardType = leaderboardType;
        mDuration = duration;
        mRegionId = regionId;
        mRegionName = regionName;
        mFromPoke = fromPoke;
    }

    /**
     * Only stores the value; rows already on screen keep their crowns until they are bound again,
     * while sendPoke reads the new value at send time.
     */
    public void updateDuration(int newDuration) {
        mDuration = newDuration;
    }

    /**
     * Like updateDuration, this changes no bound row by itself; later binds and pokes use the new
     * type and region.
     */
    public void changeType (int leaderboardType,
                            String regionId,
                            String regionName) {
        mLeaderboardType = leaderboardType;
        mRegionId = regionId;
        mRegionName = regionName;
    }

    public boolean isMe() {
        return mUserId == mMyUserId;
    }

    @Override
    public RecyclerView.ViewHolder createCustomViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_row, parent, false);
        return new LeaderboardViewHolder(v);
    }

    @Override
    public void onCustomBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final LeaderboardItem leaderboard = mObjectsList.get(position);
        final LeaderboardViewHolder vh = (LeaderboardViewHolder)viewHolder;
        // Crowns appear only when both conditions hold: duration 1 with type 0 gives true,
        // duration 1 with type 2 gives false.
        final boolean primarySorted = (mDuration == 1) && (mLeaderboardType != 2);

        // A recycled holder may still show an open poke panel, so every bind restores the plain
        // row first.
        vh.pokeView.setVisibility(View.GONE);
        vh.rowView.setVisibility(View.VISIBLE);
        // Forgetting the holder here stops a later nudge tap elsewhere from animating out a panel
        // that now belongs to another user's row.
        if (vh == mPokeViewHolder) {
            mPokeViewHolder = null;
        }


        // Set Data
        vh.rankText.setText(String.valueOf(leaderboard.leaderboardRank));
        // INVISIBLE rather than GONE keeps the label's space, so names line up whether or not the
        // user is pro.
        vh.isProLabel.setVisibility(leaderboard.isPro ? View.VISIBLE : View.INVISIBLE);
        vh.username.setText(leaderboard.displayName);
        vh.points.setText(StringUtils.formatNumberWithThousands(leaderboard.relevanceScore));

        // Go get the user's picture - Large!
        if (leaderboard.pictureLarge != null) {
            Glide
                    .with(vh.userPhoto.getContext())
                    .load(leaderboard.pictureLarge)
                    .crossFade()
                    .into(vh.userPhoto);
        } else {
            // Clearing cancels any image request still pending from the holder's earlier binding
            // before the photo is blanked.
            Glide.clear(vh.userPhoto);
            vh.userPhoto.setImageDrawable(null);
        }

        // Put in the crown icon for the top three ranks
        if (primarySorted) {
            // Every branch sets the drawable, including default, because a recycled view may still
            // carry a crown from rank 1 to 3.
            switch (leaderboard.leaderboardRank) {
                case 1:
                    vh.username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.crown_gold, 0);
                    break;

                case 2:
                    vh.username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.crown_silver, 0);
                    break;

                case 3:
                    vh.username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.crown_bronze, 0);
                    break;

                default:
                    vh.username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    break;
            }
        } else {
            vh.username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The leaderboard owner's row gets the theme's shaded background; color 0 resets any
        // shading left on a recycled row.
        if (leaderboard.id == mUserId) {
            int iAttr = GogoUIUtils.getAttrId(R.attr.shaded_row_bg, mFragment.getActivity());
            vh.rowView.setBackgroundColor (ContextCompat.getColor(mFragment.getContext(), iAttr));
        } else {
            vh.rowView.setBackgroundColor(0);
        }

        // If this user is you, turn off your ability to link to yourself
        if (((leaderboard.id == mUserId) && !mFromPoke) || ((leaderboard.id == mMyUserId) && mFromPoke)) {
            vh.rowView.setOnClickListener(null);
            vh.poke.setVisibility(View.INVISIBLE);
            vh.poke.setOnClickListener(null);
        } else {
            // Copied into a final local so the listeners below capture this row's id and not a
            // later binding's item.
            final int userId = leaderboard.id;

            // Set up the click listener for the row so that we go
            // to their page.
            vh.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Open their profile
                    Intent profileIntent = ProfileFragment.newProfileIntent(
                            mFragment.getActivity(), Integer.toString(userId));
                    mFragment.startActivity(profileIntent);
                }
            });

            // Set up the Poke Button only on your own leaderboard or when coming from a poke
            if ((mUserId != mMyUserId) && (!mFromPoke)) {   // other user's LB, not eligible to poke
                vh.poke.setVisibility(View.INVISIBLE);
                vh.poke.setOnClickListener(null);
            } else {
                // Type 0 means no poke recorded for this user; 1 to 3 select the emoji shown on
                // the button.
                int pokeType = mPokes.getLastPokeType(userId);
                vh.poke.setCompoundDrawablesWithIntrinsicBounds(0, getPokeDrawableId(pokeType), 0, 0);

                // First name only, used in the toast and the already-poked dialog.
                final String userName = StringUtils.getFirstName(leaderboard.displayName);

                if (pokeType == 0) {
                    vh.poke.setText(R.string.nudge);
                    vh.poke.setAlpha(1.0f);

                    // Set the clickListener to run the animation
                    final View pokeView = vh.pokeView;
                    final View normalView = vh.rowView;
                    final TextView tvPoke = vh.poke;
                    vh.poke.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Closes any other tracked panel before this one opens, keeping a
                            // single open panel.
                            if (mPokeViewHolder != null) {
                                animatePokeOut (mPokeViewHolder.pokeView, mPokeViewHolder.rowView);
                                mPokeViewHolder = null;
                            }
                            mPokeViewHolder = vh;
                            animatePokeIn(pokeView, normalView);

                            // The panel's buttons get new listeners on every open, so they always
                            // act for the row and user tapped last.
                            final TextView tease = (TextView) pokeView.findViewById(R.id.tease);
                            final TextView fist = (TextView) pokeView.findViewById(R.id.fist_bump);
                            final TextView cheer = (TextView) pokeView.findViewById(R.id.cheer);
                            final ImageView cancel = (ImageView) pokeView.findViewById(R.id.cancel);

                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Does nothing when no panel is tracked as open.
                                    if (mPokeViewHolder != null) {
                                        animatePokeOut (pokeView, normalView);
                                        mPokeViewHolder = null;
                                    }
                                }
                            });
                            tease.setOnClickListener (new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Type codes are 2 for tease, 3 for fist bump and 1 for cheer,
                                    // matching getPokeDrawableId and showPokeToast.
                                    sendPoke(userId, userName, 2, tvPoke, normalView, pokeView);
                                }
                            });
                            fist.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    sendPoke(userId, userName, 3, tvPoke, normalView, pokeView);
                                }
                            });
                            cheer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    sendPoke(userId, userName, 1, tvPoke, normalView, pokeView);
                                }
                            });
                        }
                    });
                } else {
                    // Already poked: the button is dimmed and opens a dialog instead of the panel.
                    vh.poke.setText(R.string.nudged);
                    vh.poke.setAlpha(NUDGED_ALPHA);

                    vh.poke.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Bring up a dialog for get points
                            GetPointsDialogFragment getPoints = GetPointsDialogFragment.newAlreadyPokedInstance (userName);

                            // The parent fragment is the one we want to use
                            Fragment parentFragment = getFragmentToShowDialog();
                            // Shown through the parent fragment's manager when the adapter's
                            // fragment is nested.
                            getPoints.show(parentFragment.getFragmentManager(), "dialog");
                        }
                    });
                }

                vh.poke.setVisibility(View.VISIBLE);
            }
        }

        // If we are showing the user, make sure then you know which user is you.
        if (leaderboard.id == mMyUserId) {
            vh.youLabel.setVisibility(View.VISIBLE);
            vh.youBackground.setVisibility(View.VISIBLE);
        } else {
            vh.youLabel.setVisibility(View.INVISIBLE);
            vh.youBackground.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs in a fixed order: analytics event, API call, tracker update, toast, button switched to
     * nudged, then panel closed. The shown code uses no result from the API call, so the nudged
     * state and toast appear as soon as the call is made.
     */
    void sendPoke (int userId, String userName, int pokeType, TextView tvPoke, View normalView, View pokeView) {
        // Send in the request to do the poke RPC
        AQuery aq = new AQuery(mFragment.getActivity());
        MixPanelHelper.sendMixpanelActionRegion("Mobile Leaderboard", "poke", mRegionId, mRegionName);

        // Send in the poke
        ZalrezaAPI.getInstance().sendPoke(aq, mLeaderboardType, mDuration == 1, pokeType,
                Integer.toString(userId), mRegionId);

        // Mark that we have poked the user
        mPokes.setPoked(userId, pokeType);

        // Bring up the toaster
        showPokeToast (pokeType, userName);

        // Switch the view over to "Nudged" after the toaster is displayed
        tvPoke.setText(R.string.nudged);
        tvPoke.setAlpha(NUDGED_ALPHA);

        // Gives the same emoji and dialog listener that onCustomBindViewHolder sets for an
        // already-poked user, so the row looks the same before and after a rebind.
        tvPoke.setCompoundDrawablesWithIntrinsicBounds(0, getPokeDrawableId(pokeType), 0, 0);
        tvPoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bring up a dialog for get points
                GetPointsDialogFragment getPoints = GetPointsDialogFragment.newAlreadyPokedInstance(userName);

                // The parent fragment is the one we want to use
                Fragment parentFragment = getFragmentToShowDialog();
                getPoints.show(parentFragment.getFragmentManager(), "dialog");
            }
        });

        // Animate this guy out
        animatePokeOut(pokeView, normalView);
        // The panel is now closing, so no holder is tracked as open.
        mPokeViewHolder = null;
    }

    // Get the fragment to display the dialog on
    Fragment getFragmentToShowDialog() {
        // Returns the parent fragment when the adapter's fragment is nested, otherwise that
        // fragment itself.
        Fragment parentFragment = mFragment.getParentFragment();
        if (parentFragment == null) {
            parentFragment = mFragment;
        }
        return parentFragment;
    }

    // Show the toast once the poke has been sent to the server
    private void showPokeToast (int pokeType, String userName)
    {
        Activity activity = mFragment.getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.poke_toast,
                (ViewGroup) activity.findViewById(R.id.toast_root));

        ImageView emoji = (ImageView) layout.findViewById(R.id.toaster_emoji);
        TextView tvToaster = (TextView) layout.findViewById(R.id.toaster_text);
        // An unknown type leaves the emoji unchanged and an empty type word in the message.
        String pokeTypeText = "";

        switch (pokeType) {
            case 1:
                emoji.setImageResource(R.drawable.emoji_cheer_toaster);
                pokeTypeText = activity.getString(R.string.cheer);
                break;
            case 2:
                emoji.setImageResource(R.drawable.emoji_tease_toaster);
                pokeTypeText = activity.getString(R.string.tease);
                break;
            case 3:
                emoji.setImageResource(R.drawable.emoji_fist_bump_toaster);
                pokeTypeText = activity.getString(R.string.fist_bump);
                break;
            default:
                break;
        }

        // The format string takes the type word and the first name; Html.fromHtml renders any
        // markup in it.
        String toastText = activity.getString(R.string.poke_toaster, pokeTypeText, userName);
        tvToaster.setText(Html.fromHtml(toastText));

        Toast toast = new Toast(activity);
        // FILL_HORIZONTAL with BOTTOM stretches the toast across the bottom of the screen.
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    // Get the poke type drawable ID
    private int getPokeDrawableId(int pokeType) {
        int pokeDrawableId;
        switch (pokeType) {
            case 1:
                pokeDrawableId = R.drawable.emoji_cheer;
                break;
            case 2:
                pokeDrawableId = R.drawable.emoji_tease;
                break;
            case 3:
                pokeDrawableId = R.drawable.emoji_fistbump;
                break;
            // Type 0, meaning not yet poked, and any unknown type both get the smile emoji.
            default:
                pokeDrawableId = R.drawable.emoji_smile;
                break;
        }
        return pokeDrawableId;
    }

    // Animate the view to add the three buttons for the poke
    void animatePokeIn (View vPoke, View vNormal) {
        // The normal row is hidden before the panel shows, so only one of the two is visible.
        vNormal.setVisibility(View.INVISIBLE);       // Hide the normal row
        vPoke.setVisibility(View.VISIBLE);   // Animate this in

        TextView tease = (TextView) vPoke.findViewById(R.id.tease);
        TextView fist = (TextView) vPoke.findViewById(R.id.fist_bump);
        TextView cheer = (TextView) vPoke.findViewById(R.id.cheer);
        ImageView cancel = (ImageView) vPoke.findViewById(R.id.cancel);

        // Animate them all individually in
        scaleInOvershoot (cheer, 0, 700, null);
        scaleInOvershoot (fist, 100, 700, null);
        scaleInOvershoot (tease, 200, 700, null);
        AnimationHelper.fadeInView(cancel, 400, 300, null);
    }

    // Animate the view to remove the three buttons for poke
    void animatePokeOut (View vPoke, View vNormal) {
        TextView tease = (TextView) vPoke.findViewById(R.id.tease);
        TextView fist = (TextView) vPoke.findViewById(R.id.fist_bump);
        TextView cheer = (TextView) vPoke.findViewById(R.id.cheer);
        ImageView cancel = (ImageView) vPoke.findViewById(R.id.cancel);

        // Animate them all individually out
        AnimationHelper.scaleFadeOutView(cheer, 1.0f, 0, 0, 500, null);
        AnimationHelper.scaleFadeOutView(fist, 1.0f, 0, 100, 500, null);
        AnimationHelper.scaleFadeOutView(tease, 1.0f, 0, 200, 500, null);
        // Only the cancel fade carries the listener, so the row and panel swap back when that fade
        // ends.
        AnimationHelper.fadeOutView(cancel, 200, 400, new FadeOutListener (vPoke, vNormal));
    }

    /**
     * When an animation ends, hides one view and shows another; used to hide the poke panel and
     * bring back the normal row.
     */
    private class FadeOutListener extends AnimatorListenerAdapter {

        View mOldView;
        View mNewView;

        public FadeOutListener (View oldView, View newView) {
            mOldView = oldView;
            mNewView = newView;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // The animator's listeners are detached before the swap runs.
            animator.removeAllListeners();

            // Now turn off the old view and turn on the new view
            mOldView.setVisibility(View.GONE);
            mNewView.setVisibility(View.VISIBLE);
        }
    }

    private void scaleInOvershoot (View view, int iStartDelay, int iDuration, Animator.AnimatorListener listener)
    {
        // Alpha is set to 0 first so the view stays hidden during its start delay and then fades
        // in while scaling.
        view.setAlpha(0.0f);
        // An overshoot tension of 2.0 makes each button grow past full size and settle back.
        AnimationHelper.prepareScaleView (view, 0.0f, 1.0f, iStartDelay, iDuration, listener)
                .alpha(1.0f)
                .setInterpolator(new OvershootInterpolator(2.0f))
                .start();
    }

    /**
     * Caches the row's views once per inflated item; rowView and pokeView are the two states
     * swapped during a poke.
     */
    public static class LeaderboardViewHolder extends RecyclerView.ViewHolder {
        final View rowView;
        final View pokeView;
        final ImageView youBackground;
        final TextView rankText;
        final RoundedImageView userPhoto;
        final View isProLabel;
        final TextView username;
        final TextView points;
        final TextView poke;
        final View youLabel;

        public LeaderboardViewHolder(View itemView) {
            super(itemView);

            rowView = itemView.findViewById(R.id.row_layout);
            pokeView = itemView.findViewById(R.id.poke_layout);
            youBackground = (ImageView) itemView.findViewById(R.id.you_background);
            rankText = (TextView) itemView.findViewById(R.id.rank_text);
            userPhoto = (RoundedImageView) itemView.findViewById(R.id.user_photo);
            isProLabel = itemView.findViewById(R.id.is_pro_label);
            username = (TextView) itemView.findViewById(R.id.user_name);
            points = (TextView) itemView.findViewById(R.id.points);
            poke = (TextView) itemView.findViewById(R.id.poke);
            youLabel = itemView.findViewById(R.id.you_label);
        }

    }

}
