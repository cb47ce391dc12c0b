/*
 * Builds share, SMS and email Intents for other apps to handle; only sendEmail starts an activity
 * itself, wrapping the email Intent in a chooser.
 */
package com.zalreza.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShareHelper {
    private static final String SHARE_EMAIL = "text/html";
    private static final String SHARE_TEXT = "text/plain";
    private static final String SHARE_IMAGE = "image/*";
    private static final String SHARE_SMS = "sms:";

    private static final String SMS_ADDRESS = "address";
    private static final String SMS_BODY = "sms_body";

    public static Intent getShareIntent(String subject, String message, String sms) {
        // Same as the four-argument form with no attachment, so the Intent is plain text.
        return ShareHelper.getShareIntent(subject, message, sms, null);
    }

    public static Intent getShareIntent(String subject, String message, String sms, Uri uri) {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        if (uri == null) {
            sharingIntent.setType(ShareHelper.SHARE_TEXT);
        }
        else {
            sharingIntent.setType(ShareHelper.SHARE_IMAGE);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        // Subject, text and an SMS-specific body are all set, so the receiving app can read
        // whichever field it uses.
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        sharingIntent.putExtra(ShareHelper.SMS_BODY, sms);

        return sharingIntent;
    }

    public static Intent getSmsIntent(String message) {
        return ShareHelper.getSmsIntent(message, null);
    }

    public static Intent getSmsIntent(String message, String phoneNumber) {
        final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        
        // With no number the URI is the bare sms: scheme plus an empty address extra, leaving the
        // recipient empty; a number is appended straight to the scheme without encoding.
        if (phoneNumber == null) {
            smsIntent.setData(Uri.parse(ShareHelper.SHARE_SMS));
            smsIntent.putExtra(ShareHelper.SMS_ADDRESS, "");
        }
        else {
           smsIntent.setData(Uri.parse(ShareHelper.SHARE_SMS + phoneNumber));
        }

        // The message goes in the sms_body extra in both cases.
        smsIntent.putExtra(ShareHelper.SMS_BODY, message);
        
        return smsIntent;
    }

    public static void sendEmail(Context context, String address, String subject, String body) {
        // The chooser gets an empty title.
        context.startActivity(Intent.createChooser(ShareHelper.getEmailIntent(subject, body, address), ""));
    }

    public static Intent getEmailIntent(String subject, String message) {
        return getEmailIntent(subject, message, null);
    }

    public static Intent getEmailIntent(String subject, String message, String address) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType(ShareHelper.SHARE_EMAIL);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        // EXTRA_EMAIL takes an array, so a single address is wrapped in a one-element array; with
        // null no recipient is set.
        if (address != null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        }

        return emailIntent;
    }
}
