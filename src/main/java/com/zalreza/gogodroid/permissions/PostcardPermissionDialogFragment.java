package com.zalreza.gogodroid.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoGlobals;

/**
 * Explains why postcards need the photo permission and asks for it. The answer goes to the
 * target fragment's onActivityResult under its request code (101 from the callers, or
 * DialogFragmentWrapperFragment's), RESULT_OK when the permission is held. When the system will
 * not show its dialog any more, the app settings are opened instead.
 */
public class PostcardPermissionDialogFragment extends DialogFragment {

    private static final int REQUEST_APP_SETTINGS = GogoGlobals.PERM_REQUEST_GENERIC;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.postcard_permission_message)
                .setPositiveButton(R.string.update_permissions, null)
                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        sendResult(Activity.RESULT_CANCELED);
                    }
                })
                .create();
        // The positive button must not close the dialog: the permission answer comes back to
        // this fragment, so it has to stay added until then.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestPermissions(new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        GogoGlobals.PERM_REQUEST_PHOTO);
                            }
                        });
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        sendResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != GogoGlobals.PERM_REQUEST_PHOTO) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendResult(Activity.RESULT_OK);
        } else if (PermissionUtils.askForPhotoPermission(getActivity())) {
            sendResult(Activity.RESULT_CANCELED);
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            startActivityForResult(intent, REQUEST_APP_SETTINGS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_APP_SETTINGS) {
            sendResult(PermissionUtils.havePhotoPermission(getActivity())
                    ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void sendResult(int resultCode) {
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, null);
        }
        dismissAllowingStateLoss();
    }
}
