/*
 * Shows a notice that a newer app version exists, with a caller-supplied message, a button that
 * just closes it and a button that opens the app's store listing. The announced version is saved
 * as the last dismissed version as soon as the dialog is first created, whichever button is
 * pressed later. getLastVersionDismissed reads that preference and falls back to the installed
 * build's version code when it holds 0. newInstance must be used, since onCreate reads both values
 * from the arguments bundle. The instance is retained across configuration changes.
 */
package com.zalreza.gogodroid.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreza.gogodroid.BuildConfig;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.app.LockPhonePortraitDialogFragment;

public class NewVersionDialogFragment extends LockPhonePortraitDialogFragment {
    private static final String NEW_VERSION_ARG = "new_version";
    private static final String VERSION_MESSAGE_ARG = "version_message";

    private static final String NEW_VERSION_PREF = "NewestVersionDismissed";

    public static int getLastVersionDismissed() {
        int latestDismiss = GogoDroidApplication.getApp().getIntPreference(NEW_VERSION_PREF);
        // A stored 0 is treated as nothing saved; for example, with 0 stored on a build whose
        // version code is 120, this returns 120.
        if (latestDismiss==0)
            latestDismiss = BuildConfig.VERSION_CODE;
        return latestDismiss;
    }

    public static void setVersionDismissed(int newVersion) {
        // Overwrites any earlier value, even a higher one.
        GogoDroidApplication.getApp().setIntPreference(NEW_VERSION_PREF,newVersion);
    }


    /**
     * Kept in a field so onCreateView can show it; it survives rotation because the instance is
     * retained.
     */
    private String mMessage;

    public static NewVersionDialogFragment newInstance(int version, String message) {
        Bundle args = new Bundle();
        args.putInt(NEW_VERSION_ARG,version);
        args.putString(VERSION_MESSAGE_ARG,message);
        NewVersionDialogFragment fragment = new NewVersionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getInt returns 0 for a missing key, which would be stored and then read back as the
        // build's own version code.
        int newVersion = args.getInt(NEW_VERSION_ARG);
        mMessage = args.getString(VERSION_MESSAGE_ARG);

        if (savedInstanceState==null) {
            // Written only on first creation; a restore does not write the preference again.
            setVersionDismissed(newVersion);
        }
        // Keeps this fragment and mMessage across configuration changes instead of rebuilding it
        // from arguments.
        setRetainInstance(true);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View rootView = inflater.inflate(R.layout.new_version_dialog, container, false);

        TextView tvMessage = (TextView) rootView.findViewById(R.id.new_version_message);
        Button notNowButton = (Button) rootView.findViewById(R.id.new_version_not_now);
        Button updateButton = (Button) rootView.findViewById(R.id.new_version_update_now);

        tvMessage.setText(mMessage);


        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A market URI is handled by a store app; if none is installed, startActivity
                    // throws ActivityNotFoundException, caught below.
                    Uri uri = Uri.parse("market://details?id="+ GogoUtils.getAppId());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                    // NEW_TASK opens the store in its own task rather than on this app's back
                    // stack.
                    goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // Uses the application context for the toast, since the dialog is dismissed
                    // right after.
                    Toast.makeText(GogoDroidApplication.getApp(), getString(R.string.couldnt_find_google_play), Toast.LENGTH_LONG).show();
                }
                // Dismissed whether or not the store could be opened.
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
}
