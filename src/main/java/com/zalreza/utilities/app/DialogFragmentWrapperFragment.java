package com.zalreza.utilities.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Shows a dialog fragment in an activity of its own, for callers that have no fragment to show it
 * from. The result the dialog gives its target becomes the activity's result; closing the dialog
 * closes the activity.
 */
public class DialogFragmentWrapperFragment extends Fragment {
    private static final String ARG_DIALOG_CLASS = "dialog_class";
    private static final String DIALOG_TAG = "dialog";
    private static final int REQUEST_DIALOG = 1;

    public static Intent newIntent(Context context, Class<? extends DialogFragment> dialogClass) {
        Intent intent = new TranslucentFragmentActivity.IntentBuilder(context, DialogFragmentWrapperFragment.class).create();
        intent.putExtra(ARG_DIALOG_CLASS, dialogClass.getName());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getFragmentManager();
        fm.registerFragmentLifecycleCallbacks(mDialogCallbacks, false);
        if (savedInstanceState == null) {
            DialogFragment dialog = (DialogFragment) Fragment.instantiate(getActivity(),
                    getArguments().getString(ARG_DIALOG_CLASS));
            dialog.setTargetFragment(this, REQUEST_DIALOG);
            dialog.show(fm, DIALOG_TAG);
        }
    }

    @Override
    public void onDestroy() {
        getFragmentManager().unregisterFragmentLifecycleCallbacks(mDialogCallbacks);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DIALOG) {
            Activity activity = getActivity();
            activity.setResult(resultCode, data);
            activity.finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private final FragmentManager.FragmentLifecycleCallbacks mDialogCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
            Activity activity = getActivity();
            // A dialog closed without a result leaves the activity's result cancelled.
            if (f instanceof DialogFragment && DIALOG_TAG.equals(f.getTag()) && activity != null
                    && !activity.isChangingConfigurations()) {
                activity.finish();
            }
        }
    };
}
