/*
 * Hosts the failed-postcard dialog and closes itself once the dialog is gone. onCreate registers a
 * receiver for the dismiss_postcard_dialog broadcast, which finishes the activity, and onDestroy
 * unregisters it. The dialog fragment forwards its onDismiss here, which also finishes the
 * activity.
 */
package com.zalreza.gogodroid.postcards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.zalreza.utilities.app.GogoActivity;

public class FailedPostcardDialogActivity extends GogoActivity implements DialogInterface.OnDismissListener {
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(dismissReceiver, new IntentFilter("com.zalreza.gogodroid.dismiss_postcard_dialog"));

        // Runs only on first creation; after recreation the fragment manager restores the dialog,
        // so showing it here again would stack a second one.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Missing extras default to a count of 0 and a row id of -1; both are copied into the
            // fragment's arguments.
            int count = intent.getIntExtra("postcardCount", 0);
            long id = intent.getLongExtra("PostcardRowId", -1);
            Bundle failedParams = new Bundle();
            failedParams.putInt("postcardCount", count);
            failedParams.putLong("PostcardRowId", id);

            FailedPostcardDialogFragment mFailedPostcardDialog = new FailedPostcardDialogFragment();
            mFailedPostcardDialog.setArguments(failedParams);

            FragmentManager fragMan = getSupportFragmentManager();
            mFailedPostcardDialog.show(fragMan, FailedPostcardDialogFragment.FRAGMENT_TAG);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(dismissReceiver);
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        finish();
    }
}
