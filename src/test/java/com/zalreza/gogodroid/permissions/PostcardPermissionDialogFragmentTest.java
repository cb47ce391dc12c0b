package com.zalreza.gogodroid.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostcardPermissionDialogFragmentTest {

    /** Stands for the screen that starts a postcard (TopicFragment, ReviewHelper). */
    public static class Caller extends Fragment {
        Integer requestCode;
        Integer resultCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
        }
    }

    private FragmentActivity mActivity;
    private Caller mCaller;
    private PostcardPermissionDialogFragment mDialog;

    @Before
    public void showDialog() {
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mCaller = new Caller();
        mActivity.getSupportFragmentManager().beginTransaction().add(mCaller, "caller").commitNow();
        mDialog = new PostcardPermissionDialogFragment();
        mDialog.setTargetFragment(mCaller, 101);
        mDialog.show(mActivity.getSupportFragmentManager(), "dialog");
        mActivity.getSupportFragmentManager().executePendingTransactions();
    }

    private void answer(int grant) {
        mDialog.onRequestPermissionsResult(101,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{grant});
    }

    @Test
    public void grantAnswersOkToTheCaller() {
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Integer.valueOf(101), mCaller.requestCode);
        assertEquals(Integer.valueOf(Activity.RESULT_OK), mCaller.resultCode);
    }

    @Test
    public void denialCancelsWhileTheSystemWouldAskAgain() {
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(Integer.valueOf(Activity.RESULT_CANCELED), mCaller.resultCode);
    }

    @Test
    public void permanentDenialOpensTheAppSettingsAndAnswersOnReturn() {
        answer(PackageManager.PERMISSION_DENIED);
        assertNull(mCaller.resultCode);
        Intent settings = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        shadowOf(mActivity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mDialog.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(Integer.valueOf(Activity.RESULT_OK), mCaller.resultCode);
    }
}
