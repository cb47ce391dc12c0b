/*
 * Builds the failed-postcard alert from its arguments, which must be set before the dialog is
 * shown: the count picks the plural message and the row id is kept for resending. Discard starts
 * the discard request through PostcardService, and Resend submits the kept row id; both buttons
 * then dismiss the dialog. onDismiss passes the event on to the host activity when it implements
 * DialogInterface.OnDismissListener, and that is how FailedPostcardDialogActivity finishes.
 */
package com.zalreza.gogodroid.postcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalreza.gogodroid.R;

public class FailedPostcardDialogFragment extends DialogFragment {
    public final static String FRAGMENT_TAG = "FailedPostcardFrag";
    /**
     * Row id from the arguments, read in onCreateDialog and used by the Resend button.
     */
    long mRowId;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle extras = getArguments();
        int count = extras.getInt("postcardCount");
        mRowId = extras.getLong("PostcardRowId");
        Log.d(FRAGMENT_TAG, "Postcard id: " + mRowId + " count: " + count);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View mainView = View.inflate(getActivity(), R.layout.failed_postcard_widget, null);

        // The count both selects the plural form and is passed as its format argument.
        String failedMsg = getResources().getQuantityString(R.plurals.postcards_failed, count, count);
        TextView postcardText = (TextView)mainView.findViewById(R.id.postcard_failed_text);
        postcardText.setText(failedMsg);

        // Save activity context for use in the onClick handlers
        final Activity activity = getActivity();
        // Discard button
        Button discardButton = (Button)mainView.findViewById(R.id.discard_postcard_button);
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // User wants to discard the postcard
                PostcardService.startDiscardPostcard(activity);
                dismiss();
            }
        });

        // Resend button
        Button resendButton = (Button)mainView.findViewById(R.id.resend_postcard_button);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // User wants to resend postcard
                PostcardService.startSubmitPostcard(mRowId, 0);
                dismiss();
            }
        });

        builder.setView(mainView);

        builder.setTitle(R.string.postcard_failed);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Activity activity = getActivity();
        // A host that does not implement the listener is not notified and stays open.
        if (activity != null && activity instanceof DialogInterface.OnDismissListener) {
                ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }
}
