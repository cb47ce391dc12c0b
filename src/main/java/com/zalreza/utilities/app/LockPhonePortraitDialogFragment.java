/*
 * Locks the host activity's orientation in onCreate before the superclass runs, and restores
 * normal rotation in onDismiss before the superclass handles the dismissal.
 */
package com.zalreza.utilities.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.zalreza.utilities.DisplayHelper;

/**
 * Dialog fragment that keeps phones in portrait while it is shown.
 */
public class LockPhonePortraitDialogFragment extends DialogFragment {
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        DisplayHelper.forcePortraitForPhone(getActivity());
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        DisplayHelper.restoreNormalRotation(getActivity());

        super.onDismiss(dialog);
    }

}
