/*
 * Runs a runtime permission request inside a translucent host activity and reports the outcome as
 * that activity's result, then finishes it. newIntent stores the permissions, request code and
 * optional confirmation message under the keys below. onCreateView reads them and starts the
 * request. A grant gives RESULT_OK; a denial gives RESULT_CANCELED, or first shows a dialog
 * offering a retry or the app details settings when a message was supplied. Returning from those
 * settings rechecks every permission before answering.
 */
package com.zalreza.utilities.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class RequestPermissionsFragment extends Fragment {
	/**
	 * Keys shared by newIntent and onCreateView; the first two are visible to subclasses and the
	 * package.
	 */
	protected static final String ARG_PERMISSIONS_ARRAY = "permissions";
    protected static final String ARG_REQUEST_CODE = "requestCode";
    private static final String ARG_VERIFY_MESSAGE = "verifyMessage";
    private String[] mPermissions;
    private int mRequestCode;
    /**
     * Null means a denial ends the flow with RESULT_CANCELED and no confirmation dialog.
     */
    private String mVerifyMessage = null;

    public RequestPermissionsFragment() {
        // Required empty public constructor
    }

    public static Intent newIntent(Context context, String[] permissions, int requestCode) {
        Intent intent = new TranslucentFragmentActivity.IntentBuilder(context, RequestPermissionsFragment.class).create();
        intent.putExtra(ARG_PERMISSIONS_ARRAY, permissions);
        intent.putExtra(ARG_REQUEST_CODE, requestCode);
        return intent;
    }

    /**
     * Adds the text of the dialog shown on denial, which enables the retry flow in
     * onRequestPermissionsResult.
     */
    public static Intent newIntent(Context context, String[] permissions, int requestCode,
                                   String verifyMessage) {
        Intent intent = newIntent(context, permissions, requestCode);
        intent.putExtra(ARG_VERIFY_MESSAGE, verifyMessage);
        return intent;
    }

    /**
     * Starts the request as soon as the view is created, inflating nothing of its own. Without
     * arguments or permissions no request is made and no result is ever sent.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mPermissions = args.getStringArray(ARG_PERMISSIONS_ARRAY);
            mRequestCode = args.getInt(ARG_REQUEST_CODE);
            mVerifyMessage = args.getString(ARG_VERIFY_MESSAGE);
            if (mPermissions != null) {
                requestPermissions(mPermissions, mRequestCode);
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == mRequestCode) {
            // Only the first grant result decides; e.g. with two permissions where only the first
            // is granted, RESULT_OK is sent.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendResult(Activity.RESULT_OK);
            } else if (mVerifyMessage != null) {
                // The positive button retries or opens app settings without sending a result yet;
                // the negative button cancels the dialog, which, like a back press, runs the
                // cancel listener and sends RESULT_CANCELED.
                new AlertDialog.Builder(getActivity())
                .setTitle(R.string.are_you_sure)
                .setMessage(mVerifyMessage)
                .setPositiveButton(R.string.update_permissions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (askForPermission()) {
                            requestPermissions(mPermissions, mRequestCode);
                        } else {
                            // Open app details so user can manually enable permissions
                            GogoDroidApplication app = GogoDroidApplication.getApp();
                            String strPackageName = app.getPackageName();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + strPackageName));
                            startActivityForResult(intent, 100);
                        }
                    }
                })
                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        sendResult(Activity.RESULT_CANCELED);
                    }
                }).show();
            } else {    // User disallowed permission and we didn't ask for verification
                sendResult(Activity.RESULT_CANCELED);
            }
        }
    }

    /**
     * True if the system would show a rationale for any permission, so a new request can still
     * show the prompt; when false for all, e.g. after a permanent denial, the user is sent to app
     * settings instead.
     */
    boolean askForPermission() {
        boolean bReturn = false;
        for (String permission : mPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                bReturn = true;
                break;
            }
        }
        return bReturn;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 is the app details screen opened above. Its result code is ignored and every
        // permission is checked again; any one still denied gives RESULT_CANCELED.
        if (requestCode == 100) {
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_DENIED) {
                    sendResult(Activity.RESULT_CANCELED);
                    return;
                }
            }
            sendResult(Activity.RESULT_OK);
        }
    }

    /**
     * Ends the flow by setting the host activity's result and finishing it; the fragment must be
     * attached, as getActivity is used without a check.
     */
    void sendResult(int result) {
        Activity activity = getActivity();
        activity.setResult(result);
        activity.finish();
    }
}
