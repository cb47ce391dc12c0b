/*
 * Shows a hotel-search upsell dialog whose header cycles through a fixed list of partner logos. A
 * private swapper posts a Runnable on a Handler every two seconds. Each run loads the next logo
 * into a second image and slides the wrapper up by one image height. When the slide ends, the
 * wrapper is reset and the first image takes that logo. The swapper is built in onCreateView,
 * started in onStart and stopped in onStop, so the timer runs only while the dialog is visible.
 * The button starts a hotel search through the host activity, then dismisses.
 */
package com.zalreza.gogodroid.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.ModalHelper;
import com.zalreza.utilities.app.LockPhonePortraitDialogFragment;

public class MetasearchUpsellDialogFragment extends LockPhonePortraitDialogFragment {
    /**
     * Set in onCreateView; onStart and onStop dereference it, so they rely on the view having been
     * created first.
     */
    private HotelLogoSwapper swapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ModalHelper.setModalShown("metasearch_upsell_modal");

        // Logged only on a fresh creation so a restore does not count a second screen view.
        if (savedInstanceState==null) {
            MixPanelHelper.sendScreenView("metasearch education modal",null,false,null,null,null);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View rootView = inflater.inflate(R.layout.metasearch_upsell, container, false);

        // The wrapper is the view that moves; the two images inside it take turns with the logos
        // during each cycle.
        View hotelPartnerWrapper = rootView.findViewById(R.id.metasearch_partner_wrapper);
        ImageView hotelPartnerCurrent = (ImageView) rootView.findViewById(R.id.metasearch_partner_current);
        ImageView hotelPartnerNext = (ImageView) rootView.findViewById(R.id.metasearch_partner_next);

        swapper = new HotelLogoSwapper(hotelPartnerWrapper,hotelPartnerCurrent,hotelPartnerNext);

        Button letsGoButton = (Button) rootView.findViewById(R.id.metasearch_upsell_letsgo);
        // The click handler casts the host activity to ZalrezaMenuActivity, so this dialog must be
        // shown from that activity or the cast throws.
        letsGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ZalrezaMenuActivity) getActivity()).startHotelSearch();
                dismiss();
            }
        });

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first swap comes two seconds after the dialog becomes visible, not immediately.
        swapper.startSwapper();
    }

    @Override
    public void onStop() {
        // Removes only the pending post, so an animation already running still finishes and its
        // end listener still resets the wrapper.
        swapper.stopSwapper();
        super.onStop();
    }

    private class HotelLogoSwapper {
        /**
         * Logo drawables shown in this order, wrapping back to the first after the last.
         */
        final int IMAGES[] = {
                R.drawable.booking_logo,
                R.drawable.expedia_logo,
                R.drawable.hotels_logo,
                R.drawable.hoteling_logo,
                R.drawable.hotwire_logo,
                R.drawable.priceline_logo,
                R.drawable.agoda_logo,
        };
        View mWrapper;
        ImageView mCurrent;
        ImageView mNext;
        /**
         * Created with no Looper argument, so it binds to the thread that builds the swapper, here
         * the one running onCreateView.
         */
        Handler mHandler = new Handler();
        /**
         * Index into IMAGES of the logo most recently loaded; starting at 0 means the first run
         * advances to index 1.
         */
        int mCurrentIndex = 0;

        public HotelLogoSwapper(View wrapper, ImageView current, ImageView next) {
            mWrapper = wrapper;
            mCurrent = current;
            mNext = next;
        }

        Runnable nextHotelPartner = new Runnable() {
            @Override
            public void run() {
                int iNumPartners = IMAGES.length;
                // Pre-increment, then wrap: with seven logos, index 6 becomes 7, which is >= 7, so
                // it resets to 0.
                if (++mCurrentIndex>=iNumPartners)
                    mCurrentIndex = 0;

                mNext.setImageResource(IMAGES[mCurrentIndex]);
                // Negative height moves the wrapper up by exactly one logo; if the image has no
                // height yet the wrapper does not move, but the end listener still updates the
                // current logo.
                int iTranslateY = 0-mCurrent.getHeight();
                ViewPropertyAnimator vpaTranslateUp = mWrapper.animate();
                vpaTranslateUp.translationY(iTranslateY);
                vpaTranslateUp.setDuration(500);
                vpaTranslateUp.setListener(listenerHotelPartner);
                vpaTranslateUp.start();
                // Reposting from inside the run keeps the loop going every 2000 ms, so each 500 ms
                // slide ends well before the next starts.
                mHandler.postDelayed(nextHotelPartner, 2000);
            }
        };

        public void startSwapper() {
            // Each call posts its own chain, so calls must alternate with stopSwapper or two
            // chains would run at once.
            mHandler.postDelayed(nextHotelPartner, 2000);
        }

        public void stopSwapper() {
            mHandler.removeCallbacks(nextHotelPartner);
        }

        AnimatorListenerAdapter listenerHotelPartner = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                //moves the wrapper back and shows the new logo in the current slot
                mWrapper.setTranslationY(0);
                // Reads the index the runnable already advanced, so the current image catches up
                // to the logo that the next image was showing.
                mCurrent.setImageResource(IMAGES[mCurrentIndex]);
            }
        };
    }
}
