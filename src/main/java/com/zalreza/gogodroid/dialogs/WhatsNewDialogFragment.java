/*
 * Shows a one-time notice whose single button only closes it. shouldShowModal and setModalShown
 * read and write a shared modal flag under one fixed key, so callers can check before showing. The
 * dialog marks itself shown and logs a screen view on first creation, and it is retained across
 * configuration changes.
 */
package com.zalreza.gogodroid.dialogs;

import android.app.Dialog;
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
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.ModalHelper;
import com.zalreza.utilities.app.LockPhonePortraitDialogFragment;

public class WhatsNewDialogFragment extends LockPhonePortraitDialogFragment {
    public static boolean shouldShowModal() {
        // True until setModalShown has run once for this key.
        return !ModalHelper.hasModalHappened("zalreza_changed_to_trip_modal");
    }

    public static void setModalShown() {
        ModalHelper.setModalShown("zalreza_changed_to_trip_modal");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh creation, so a restored fragment neither rewrites the flag nor logs the
        // screen again.
        if (savedInstanceState==null) {
            setModalShown();
            MixPanelHelper.sendScreenView("new zalreza upsell modal",null,false,null,null,null);
        }

        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Transparent window background so only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View rootView = inflater.inflate(R.layout.whats_new_dialog, container, false);

        Button letsGoButton = (Button) rootView.findViewById(R.id.whats_new_lets_go);
        letsGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the content view is attached, so it is done while creating the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
