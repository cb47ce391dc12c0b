package com.zalreza.utilities.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog that, when its arguments say "closeParent", closes the activity that shows it once it
 * is done (a dialog started in an activity of its own).
 */
public abstract class CloseParentDialogFragment extends DialogFragment {
    private static final String ARG_CLOSE_PARENT = "closeParent";

    protected void finishActivity() {
        Bundle args = getArguments();
        Activity activity = getActivity();
        if (args != null && args.getBoolean(ARG_CLOSE_PARENT) && activity != null) {
            activity.finish();
        }
    }
}
