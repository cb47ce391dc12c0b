/*
 * Shows a rate-the-app prompt as a themed alert dialog with three choices: not now, send feedback
 * by email, or open the store listing. Building the dialog records the prompt as dismissed and as
 * seen this session before the user picks anything. Choosing to rate also records it as rated,
 * even when no store app is found. Any dismissal or cancellation calls the parent class's
 * finishActivity, and newInstance stores a closeParent flag in the arguments.
 */
package com.zalreza.gogodroid.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.ShareHelper;
import com.zalreza.utilities.app.CloseParentDialogFragment;

public class NudgeDialogFragment extends CloseParentDialogFragment {

    public static NudgeDialogFragment newInstance(boolean closeParent) {
        Bundle args = new Bundle();
        args.putBoolean("closeParent",closeParent);
        NudgeDialogFragment fragment = new NudgeDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Written when the dialog is built, so the prompt counts as handled even if no button is
        // pressed; re-creating the dialog repeats these writes.
        NudgeHelper.setNudgeDismissed();
        NudgeHelper.setNudgeSeenThisSession(true);

        // The theme wrapper styles only this dialog and leaves the activity's theme unchanged.
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ReviewDialogTheme))
                .setTitle(R.string.nudge_title)
                .setMessage(R.string.nudge_prompt)
                .setNegativeButton(R.string.not_now,null)
                .setNeutralButton(R.string.send_feedback, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The subject and body come from string resources; the body is filled in
                        // with the device brand, model and OS release.
                        ShareHelper.sendEmail(getContext(), "feedback@mail.example",getString(R.string.zalreza_app_version,"5.2.2"),getString(R.string.feedback_email_body, Build.BRAND,Build.MODEL,Build.VERSION.RELEASE));
                    }
                })
                .setPositiveButton(R.string.rate_us_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            Uri uri = Uri.parse("market://details?id="+ GogoUtils.getAppId());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                            goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), getString(R.string.couldnt_find_google_play), Toast.LENGTH_LONG).show();
                        }
                        // Placed after the try, so the prompt is marked rated even when the store
                        // could not be opened.
                        NudgeHelper.setNudgeRated();
                    }
                }).create();

        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Cancelling a dialog also dismisses it, so on cancel finishActivity runs from both hooks.
        finishActivity();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        finishActivity();
    }
}
