/*
 * Shows a leaderboard upsell dialog and, on its button, opens the leaderboard screen and closes
 * itself. Creation marks the modal as shown every time, but logs a screen view only on a fresh
 * start, not on a restore from saved state. onCreateDialog removes the title bar and onCreateView
 * gives the window a transparent background before inflating the layout. The button passes the
 * logged-in user's id and display name to the leaderboard intent, or nulls when no one is logged
 * in.
 */
package com.zalreza.gogodroid.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.leaderboard.LeaderboardFragment;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.UserItem;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.ModalHelper;
import com.zalreza.utilities.app.LockPhonePortraitDialogFragment;

public class LeaderboardUpsellDialogFragment extends LockPhonePortraitDialogFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including re-creation from saved state, so the flag is written
        // again then.
        ModalHelper.setModalShown("leaderboards_upsell_modal");

        // A non-null saved state means a restore, and the screen view was already logged when the
        // dialog was first created.
        if (savedInstanceState==null) {
            MixPanelHelper.sendScreenView("leaderboards upsell modal",null,false,null,null,null);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Color 0 is fully transparent, so the default dialog frame is hidden and only the
        // inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View rootView = inflater.inflate(R.layout.leaderboard_upsell_dialog,container,false);
        Button letsGoButton = (Button) rootView.findViewById(R.id.leaderboard_upsell_letsgo);
        letsGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both stay null when logged out, and the leaderboard intent is built without a
                // user identity.
                String id = null;
                String userName = null;
                if (ProfileManager.isLoggedIn()) {
                    UserItem user = ProfileManager.getUserItem();
                    id = user.getId();
                    userName = user.getDisplayName();
                }
                Intent intent = LeaderboardFragment.newIntent(getActivity(),0,1,id,userName,null,null);
                startActivity(intent);
                // Dismissed after starting the new screen, so the dialog does not remain on top
                // when the user comes back.
                dismiss();
            }
        });

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window's content is set, which is why it happens here
        // and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
