/*
 * Lets the signed-in user edit display name, full name and email and change the profile photo.
 * Current values are loaded from the API on create, and edits are sent back through
 * updateUserData. Text edits go from the action bar's done handler through validation to
 * updateData with no picture, and that call finishes the activity on success. A photo goes from
 * choosePhoto, which asks for storage permission if needed and opens a chooser of gallery plus
 * camera apps, to onActivityResult and then sendImage, which compresses it and calls updateData
 * with the bytes. photoUri is shared across these steps and saved in the instance state, so a
 * pending camera capture survives the activity being recreated.
 */
package com.zalreza.gogodroid.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.permissions.PermissionUtils;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoImageUtils;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.ui.GogoUIUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AccountUpdateActivity extends GogoActivity {

    ImageView userPhotoView;
    EditText displayNameView;
    EditText fullNameView;
    EditText emailView;
    /**
     * Request code for the photo chooser; onActivityResult matches it to route the chosen or
     * captured image to sendImage.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1002;
    AQuery aq = null;
    private FrameLayout changePhotoButton;
    /**
     * File URI given to camera apps as EXTRA_OUTPUT. It is set in choosePhoto before the chooser
     * opens and cleared by sendImage once the image is decoded and uploaded.
     */
    private Uri photoUri = null;
    private final static String PHOTO_URI = "photoUri";
    /**
     * Progress dialog shown while updateData waits for the server; the callback dismisses it and
     * resets it to null.
     */
    ProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        aq = new AQuery(this);

        if (savedInstanceState != null)
        {
            super.onRestoreInstanceState(savedInstanceState);

            // Restores the pending capture target, since a camera app can run long enough for this
            // activity to be destroyed and recreated, and onActivityResult then needs the file
            // location.
            photoUri = (Uri) savedInstanceState.get(PHOTO_URI);
        }

        setContentView(R.layout.account_update);

        userPhotoView = (ImageView) findViewById(R.id.account_update_user_photo);
        displayNameView = (EditText) findViewById(R.id.account_update_display_name);
        fullNameView = (EditText) findViewById(R.id.account_update_full_name);
        emailView = (EditText) findViewById(R.id.account_update_email);
        changePhotoButton = (FrameLayout) findViewById(R.id.account_update_change_photo);

        // Fills the fields asynchronously; until the callback arrives they keep the layout's
        // contents.
        reloadUserData();

        changePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is disabled only when the chooser actually opened, which prevents a
                // second launch, and onResume re-enables it when the user comes back. If
                // permission had to be requested or no storage is mounted, it stays enabled.
                if (choosePhoto())
                {
                    v.setEnabled(false);
                }

            }
        });

        GogoUIUtils.doneDiscardActionBar(this, new GogoUIUtils.DoneDiscardAbCallback() {
            @Override
            public void onDone(View v) {

                boolean errorPresent = false;

                // Errors from a previous attempt are cleared first so only current problems show.
                emailView.setError(null);
                fullNameView.setError(null);
                displayNameView.setError(null);

                // An empty email gets the required message, and only a non-empty one is checked
                // for format, so at most one email error shows. Full name and display name are
                // only checked for being exactly empty, so a value of spaces passes.
                if (emailView.getText().toString().equals(""))
                {
                    emailView.setError(getString(R.string.email_required));
                    errorPresent = true;
                }
                else if (!StringUtils.isEmailValid(emailView.getText().toString()))
                {
                    emailView.setError(getString(R.string.email_not_valid));
                    errorPresent = true;
                }

                if (fullNameView.getText().toString().equals(""))
                {
                    fullNameView.setError(getString(R.string.full_name_required));
                    errorPresent = true;
                }
                if (displayNameView.getText().toString().equals(""))
                {
                    displayNameView.setError(getString(R.string.full_name_required));
                    errorPresent = true;
                }

                // A null picture means only the text fields are sent, and the success callback
                // then closes the screen.
                if (!errorPresent)
                {
                    updateData(null);
                }

                v.setEnabled(true);
            }

            @Override
            public void onDiscard(View v) {
                finish();
            }
        });

    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saved so the camera's output file can still be found if the activity is recreated before
        // the result returns.
        outState.putParcelable(PHOTO_URI, photoUri);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onResume() {

        super.onResume();
        
        // Undoes the disabling done when the chooser was launched, so the user can pick again
        // after backing out.
        changePhotoButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode)
        {
            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK)
                {
                    // Copied first because sendImage clears photoUri after a successful decode,
                    // while the media scan below still needs the captured file's URI.
                    Uri localPhotoUri = photoUri;

                    sendImage(data);
                    // If image is coming from gallery, no need to scan it.
                    if (data == null || data.getData() == null)
                    {
                        // Scan the captured image so the media store picks it up.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(localPhotoUri);
                        sendBroadcast(intent);
                    }
                }
                break;
            // A successful result for request code 101 reruns choosePhoto, which checks permission
            // again before opening the chooser.
            case 101:
                if (resultCode == RESULT_OK)
                {
                    choosePhoto();
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked because choosePhoto and the dialog below each
            // request the single storage permission; a cancelled request falls into the denial
            // branch.
            case GogoGlobals.PERM_REQUEST_PHOTO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    GogoDroidApplication app = GogoDroidApplication.getApp();

                    // On grant, Mixpanel super properties are registered again before photo
                    // selection resumes.
                    app.registerMixpanelSuperProperties();

                    choosePhoto();

                } else {

                    // On denial, a dialog explains why the permission is needed. Its positive
                    // button either requests it again or, when askForPhotoPermission returns
                    // false, opens this app's details page in system settings.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.are_you_sure)
                            .setMessage(R.string.profile_photo_permission_message)
                            .setPositiveButton(R.string.update_permissions,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            if (PermissionUtils.askForPhotoPermission(AccountUpdateActivity.this)) {
                                                ActivityCompat.requestPermissions(AccountUpdateActivity.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        GogoGlobals.PERM_REQUEST_PHOTO);
                                            } else {

                                                /**
                                                 * We cannot show a dialog when requesting permanently denied permission
                                                 * forward the user to system setting in order to grant the permission
                                                 */
                                                GogoDroidApplication app = GogoDroidApplication.getApp();

                                                String packageName = app.getPackageName();
                                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.parse("package:" + packageName);
                                                intent.setData(uri);
                                                startActivityForResult(intent, 100);
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.not_now,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }).show();
                }
                return;
            }
        }
    }

    /**
     * Returns true only when the chooser was started. It returns false when no external storage is
     * mounted, or when permission is missing; in that case the storage permission is requested and
     * onRequestPermissionsResult retries this method after a grant.
     */
    boolean choosePhoto()
    {
        if (PermissionUtils.havePhotoPermission(this)) {

            // The captured image is written to a file, so mounted external storage is required;
            // otherwise a toast explains and nothing is launched.
            boolean sdPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

            if (!sdPresent)
            {
                Toast toast = Toast.makeText(this, getString(R.string.yo_no_sd_card), Toast.LENGTH_LONG);
                toast.show();

                return false;
            }

            File image = ImageHelper.getImageFile("img_");
            // Set before launching so onActivityResult can find the camera's output file; each
            // call replaces the previous target.
            photoUri = Uri.fromFile(image);

            List<Intent> cameraIntents = new ArrayList<Intent>();
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // One explicit intent is built per installed camera activity, each told to write to
            // photoUri, so every camera app appears as its own entry in the chooser.
            List<ResolveInfo> listCam = this.getPackageManager().queryIntentActivities(captureIntent, 0);

            for (ResolveInfo res : listCam)
            {
                String packageName = res.activityInfo.packageName;
                Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                cameraIntents.add(intent);
            }

            Intent galleryIntent = new Intent();

            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

            // The gallery GET_CONTENT intent is the chooser's main target and the camera intents
            // are added as initial entries. One request code therefore covers both sources, and
            // onActivityResult tells them apart by whether the result carries data.
            Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.title_activity_choose_photo));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
            startActivityForResult(chooserIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

            return true;
        }
        else
        {
            /**
             * Check for permission
             */
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    GogoGlobals.PERM_REQUEST_PHOTO);
        }

        return false;
    }

    void reloadUserData()
    {
        // Fetches the user's private profile. The callback copies display name, full name and
        // email into the fields, showing blank or missing values as empty text, and loads the
        // large picture into the photo view.
        ZalrezaAPI.getInstance().getCurrentUserPrivateData(aq, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {

                JSONObject result = ZalrezaAPI.getResult(object);

                String displayName = JsonUtils.getJSONString(result, "display_name");
                String fullName = JsonUtils.getJSONString(result, "full_name");
                String email = JsonUtils.getJSONString(result, "email");

                displayNameView.setText(StringUtils.isNullOrBlank(displayName) ? "" : displayName);
                fullNameView.setText(StringUtils.isNullOrBlank(fullName) ? "" : fullName);
                emailView.setText(StringUtils.isNullOrBlank(email) ? "" : email);

                // Loads with file caching, default_avatar as the fallback, and a fade-in for
                // network loads.
                aq.id(userPhotoView).image(JsonUtils.getJSONString(result, "picture_large"), false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);

                super.callback(url, object, status);
            }
        });
    }

    private void sendImage(Intent data)
    {
        // ImageHelper picks the image URI from the result data and photoUri, and the bitmap is
        // loaded with 640 by 640 size arguments.
        Uri chosenImageUri = ImageHelper.getImageUri(data, photoUri);
        Bitmap thumbnail = GogoImageUtils.loadBitmapWithSize(this, chosenImageUri, 640, 640, false);

        // If decoding fails, nothing is shown or uploaded and photoUri is kept.
        if (thumbnail != null)
        {
            userPhotoView.setImageBitmap(thumbnail);

            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            // Compressed as JPEG at quality 85 out of 100; the bytes go to updateData together
            // with the current text fields.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayBitmapStream);
            final byte[] b = byteArrayBitmapStream.toByteArray();

            updateData(b);

            photoUri = null;
        }
    }

    /**
     * Sends the picture bytes, or null for no photo change, along with the current text of all
     * three fields, so a photo upload also saves any unsaved text edits.
     */
    void updateData(final byte[] picture) {

        dialog = ProgressDialog.show(this, getResources().getString(
                R.string.please_wait), getResources().getString(
                R.string.processing));

        ZalrezaAPI.getInstance().updateUserData(aq, picture, fullNameView.getText().toString(), displayNameView.getText().toString(), emailView.getText().toString(), new AjaxCallback<JSONObject>()
        {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {

                super.callback(url, object, status);

                // After any response, success or not, the form is refreshed from the server and
                // the app-wide user info is downloaded again, so the fields show what the server
                // actually stored.
                reloadUserData();

                GogoDroidApplication app = GogoDroidApplication.getApp();

                app.downloadUserInfo(null);

                dialog.dismiss();
                dialog = null;

                // Every error is reported with the email-in-use message, whatever its cause.
                if (status.getError() != null) {

                    Toast toast = Toast.makeText(app, R.string.email_in_use,
                            Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // Success broadcasts an update_user action for other listeners. The screen
                    // closes only for text-only saves; after a photo upload it stays open for
                    // further edits.
                    Intent intent = new Intent("com.zalreza.gogodroid.update_user");

                    sendBroadcast(intent);

                    if (picture == null)
                    {
                        finish();
                    }
                }
            }
        });

    }
}
