/*
 * Queues postcard uploads in a database table and sends them one at a time from an IntentService,
 * with sending, success and failure notifications. Callers use saveAndSubmitPostcard, which writes
 * the picture to a file and a row to the postcard table. It starts a submit only when that row is
 * the only one; each successful upload deletes its row and starts the next oldest. Failed uploads
 * retry with growing delays, then leave an ongoing failure notification whose actions resend or
 * discard the queue. A static request cache, a static lock around inserts and queue advancement,
 * and the per-instance mSendingPostcard flag tie these steps together.
 */
package com.zalreza.gogodroid.postcards;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.database.GogoDatabaseAdapter;
import com.zalreza.gogodroid.database.GogoDatabaseContract;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.notifications.NotificationDeleteReceiver;
import com.zalreza.gogodroid.notifications.NotificationStacker;
import com.zalreza.gogodroid.notifications.NotificationUtils;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.network.NetworkConnectivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class PostcardService extends IntentService {

    // Helpers for creating the Intent to start this service from elsewhere
    public static final String POSTCARD_RETRIES = "postcardRetries";
    /**
     * Intent extra with the number of queued rows, passed to the failure dialog and the menu
     * activity.
     */
    public static final String POSTCARD_COUNT = "postcardCount";
    public static final String POSTCARD_ROW_ID = "PostcardRowId";
    /**
     * Sentinel id that makes getPostcard return the row with the lowest _id instead of one given
     * row; handleActionRecreateNotifications passes its value -2 directly.
     */
    static final long NEXT_POSTCARD = -2;
    /**
     * In-memory copy of a queued request, so its submit can skip reloading the picture from disk.
     * It is set only when empty and cleared only after that row uploads successfully.
     */
    static PostcardRequest sCachedPostcardRequest;
    /**
     * 120000 ms. After the second failed attempt the next one waits half of this (60 s); after the
     * third it waits the full value.
     */
    static final long TWO_MINUTES = 120 * 1000;
    private GogoDatabaseAdapter db;
    private static final String TAG = "PostcardService";
    /**
     * Static and shared by savePostcard and processNextPostcard, so inserting a row and counting
     * rows cannot interleave with deleting the finished row and choosing the next one.
     */
    private static Lock mAddPostcardLock = new ReentrantLock();
    /**
     * Counts success notifications, so the finished notification can show how many postcards went
     * through since PostcardNotificationActivity last cleared them.
     */
    static NotificationStacker sStacker = NotificationStacker.getInstance();
	private enum PostcardUploadStatus {SENDING, ERROR, FINISHED}

	/**
	 * Every image file name starts with this, which lets clearPostcards delete them all without a
	 * database lookup.
	 */
	private static final String POSTCARD_FILE_PREFIX = "postcard_";

	/**
	 * True while an upload with a picture is in flight. It is set when the sending notification is
	 * shown and reset on success or failure; while it is true, handleActionSubmit ignores new
	 * submits.
	 */
	private boolean mSendingPostcard = false;
	/**
	 * Created with the service object; sendPostCard uses it to post the delayed offline failure.
	 */
	private Handler mHandler = new Handler();

    // Mainly intents that come from the main app
    private static final String ACTION_SUBMIT = "postcards.SUBMIT";
    private static final String ACTION_DISCARD = "postcards.DISCARD";
    private static final String ACTION_RECREATE_NOTIFICATION = "postcards.RECREATE_NOTIFICATION";

    public static void saveAndSubmitPostcard(Context context, PostcardRequest req, boolean bSavePostcard) {
        // A row count of 1 means the table held nothing but this row. With more rows, the running
        // chain reaches the new row through processNextPostcard.
        if (savePostcard(context, req, bSavePostcard) == 1) {
            // Only fills an empty cache, so an older cached request is not replaced;
            // handleActionSubmit uses the cache only when its id matches.
            if (sCachedPostcardRequest == null) {
                sCachedPostcardRequest = req;
            }
            // Only start the submit postcard if we aren't already sending one
            startSubmitPostcard(req.id, 0);
        }
    }

    /**
     * Uses the application object as the context, so handler runnables and static code without a
     * Context can call it. Row id and retry count travel as extras and are read back in
     * onHandleIntent.
     */
    public static void startSubmitPostcard(long dbId, int retries) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        Intent intent = new Intent(app, PostcardService.class);
        intent.setAction(ACTION_SUBMIT);
        intent.putExtra(POSTCARD_ROW_ID, dbId);
        intent.putExtra(POSTCARD_RETRIES, retries);

        app.startService(intent);
    }

    public static void startDiscardPostcard(Context context) {
        Intent intent = new Intent(context, PostcardService.class);
        intent.setAction(ACTION_DISCARD);
        context.startService(intent);
    }

    public static void recreateFailedNotification(Context context) {
        Intent intent = new Intent(context, PostcardService.class);
        intent.setAction(ACTION_RECREATE_NOTIFICATION);
        context.startService(intent);
    }



    /**
     * Writes the picture file and inserts one row, storing the new row id in req.id. Returns the
     * table's row count after the insert: for example, 1 when the table was empty, which
     * saveAndSubmitPostcard takes as the cue to start sending.
     */
    private static long savePostcard(Context context, PostcardRequest req, boolean bSavePostcard) {
        // Serialize inserts against the queue processing
        mAddPostcardLock.lock();

        GogoDatabaseAdapter db = GogoDatabaseAdapter.getInstance();
        db.open(context);

        // Save the picture to disk
        String filename = savePostcardImageToFile(context, req.picture, bSavePostcard);

        ContentValues cv = new ContentValues();

        cv.put("placeId", req.placeId);
        cv.put("placeType", req.placeType);
        cv.put("width", req.width);
        cv.put("height", req.height);
        cv.put("shareFacebook", req.shareFacebook);
        cv.put("featureGallery", req.featureGallery);
        cv.put("deletePicture", req.deletePicture);
        cv.put("description", req.description);
        cv.put("itemType", req.itemType);
        cv.put("fileName", filename);
        if (filename == null) {
            // The file could not be written, so the picture is kept in the row instead
            cv.put("picture", req.picture);
        }

        // req.id must be set here because saveAndSubmitPostcard submits this id and the cache is
        // matched against it.
        req.id = (int) db.insert("postcard", cv);
        Log.d(TAG, "savePostcard: " + req.id);

        // The count is taken before unlocking, so it includes this insert and no queue advance can
        // change it in between.
        long lNumRows = db.getRowCount("postcard");
        Log.d(TAG, "savePostcard numrows: " + lNumRows);

        mAddPostcardLock.unlock();

        return lNumRows;
    }

    public PostcardService() {
        // The name passed to IntentService labels its worker thread.
        super("PostcardService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            switch (action) {
                case ACTION_SUBMIT: {
                    long dbId = intent.getLongExtra(POSTCARD_ROW_ID, -1);
                    int retries = intent.getIntExtra(POSTCARD_RETRIES, 0);
                    handleActionSubmit(dbId, retries);
                    break;
                }
                case ACTION_DISCARD:
                    clearPostcards();
                    break;
                case ACTION_RECREATE_NOTIFICATION:
                    handleActionRecreateNotifications();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Opens the shared adapter once per service instance for the instance methods;
        // savePostcard and clearPostcards open it themselves.
        db = GogoDatabaseAdapter.getInstance();
        db.open(this);
    }

    /**
     * Sends the postcard stored in the given row unless a postcard is already being sent.
     */
    private void handleActionSubmit(long dbId, int retries) {
        if (!mSendingPostcard) {
            // 3776: failed postcard notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A submit, including one from the failure notification's resend action, first removes
            // the failure notification.
            notificationManager.cancel(NotificationUtils.NOTIFICATION_LOCAL_POSTCARD_FAILED);

            Intent intentNewPostcard = new Intent(
                    "com.zalreza.gogodroid.dismiss_postcard_dialog");
            // Sends the same dismiss broadcast as clearPostcards, since the queue is being sent
            // again.
            sendBroadcast(intentNewPostcard);

            PostcardRequest req;

            // The cache spares a file read for a request that saveAndSubmitPostcard just queued.
            // Any other id, such as one from the resend action, is read from the table.
            if (sCachedPostcardRequest != null && sCachedPostcardRequest.id == dbId) {
                req = sCachedPostcardRequest;
            } else {
                req = getPostcard(dbId);
            }

            // A null result (row gone or unreadable) ends the submit without any notification.
            if (req != null) {
                sendPostCard(req, retries);
            }
        }
    }

    /**
     * Rebuilds the ongoing failure notification when rows remain and points its resend action at
     * the oldest row (-2 is NEXT_POSTCARD).
     */
    private void handleActionRecreateNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (db.getRowCount("postcard") != 0) {
            PostcardRequest req = getPostcard(-2);
            if (req != null) {
                NotificationCompat.Builder builder = getFailedNotification(req.id);
                if (builder != null) {
                    notificationManager.notify(NotificationUtils.NOTIFICATION_LOCAL_POSTCARD_FAILED, builder.build());
                }
            }
        }
    }

	/**
	 * Uploads one request and decides what follows: on HTTP 200 the queue advances, otherwise it
	 * retries or gives up depending on retries. Trace: the attempt with 0 fails, so it retries at
	 * once with 1; that fails, so it waits 60 s and tries with 2; that fails, so it waits 120 s
	 * and tries with 3; that failure posts the failure notification.
	 */
	void sendPostCard(final PostcardRequest req, final int retries) {
		// Retry counts above 2 are logged as Final because that attempt's failure is not retried.
		Log.d(TAG, "sendPostCard: " + req.id + " retry: " + ((retries > 2) ? "Final" : retries));

		// A request without a picture gets no sending notification and so does not set
		// mSendingPostcard.
		if (req.picture != null) {
            sendPostcardNotification(req, PostcardUploadStatus.SENDING, null);
		}

		// When offline, no upload is tried and no retry is scheduled; the failure notification
		// follows after a 1 s delay on mHandler.
		if (!NetworkConnectivity.isConnected(this)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendFailureNotification(req);
                }
            }, 1000);
        } else {

            AQuery aq = new AQuery(this);

            ZalrezaAPI.getInstance().uploadPostcard(
                    aq,
                    req.placeId,
                    req.placeType,
                    req.picture,
                    req.itemType,
                    req.postcardId,
                    req.shareFacebook,
                    req.featureGallery,
                    req.deletePicture,
                    new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object,
                                AjaxStatus status) {
                            super.callback(url, object, status);
                            if (status.getCode() == 200) {
                                // Takes the server id of the new postcard from result.postcard.id.
                                // It becomes the extra that PostcardNotificationActivity loads
                                // when the success notification is tapped.
                                String postcardId = JsonUtils.getJSONString(JsonUtils.getJSONObject(ZalrezaAPI.getResult(object), "postcard"), "id");

                                // if it was success i'll remove the cached request
                                if (sCachedPostcardRequest != null && sCachedPostcardRequest.id == req.id) {
                                    sCachedPostcardRequest = null;
                                }

                            	// Mirrors the check at the top, since the FINISHED branch decodes
                            	// req.picture for the big picture.
                            	if ( req.picture != null ) {
                                	sendPostcardNotification(req, PostcardUploadStatus.FINISHED, postcardId);
                            	}

                                // Announces the upload with its place id before the queue moves
                                // on.
                                Intent intentNewPostcard = new Intent(
                                        "com.zalreza.gogodroid.new_postcard");
                                intentNewPostcard.putExtra("placeid", req.placeId);
                                sendBroadcast(intentNewPostcard);

                                processNextPostcard(req);
                            } else {
                                // Each retry goes back through startSubmitPostcard with retries +
                                // 1, so the request is looked up again by row id in a new service
                                // intent.
                                if (retries == 0) {
                                    retryAfterDelay(req, retries, 0);
                                } else if (retries == 1) {
                                    retryAfterDelay(req, retries, TWO_MINUTES / 2);
                                } else if (retries == 2) {
                                    retryAfterDelay(req, retries, TWO_MINUTES);
                                } else if (retries > 2) {
                                    sendFailureNotification(req);
                                }
                            }
                        }
                    });
        }
	}

	/**
	 * Sends a fresh submit intent after delay ms with the retry count raised by one. Only the row
	 * id is passed, so the next attempt reloads the request.
	 */
	void retryAfterDelay(final PostcardRequest req, final int retries, long delay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                startSubmitPostcard(req.id, retries + 1);
            }
        }, delay);
    }

	/**
	 * After 100 ms, and under the shared lock, deletes the finished row and its file and looks up
	 * the oldest remaining row. A different row is submitted with retries 0. Otherwise the queue
	 * is empty, or the finished row was not removed, and an update_user broadcast goes out
	 * instead.
	 */
	void processNextPostcard(final PostcardRequest previousReq) {
		Handler handler = new Handler();

        // The id is captured before deletion; comparing against it stops the same row from being
        // resubmitted if the delete left it in place.
        final long previousId = previousReq.id;
		handler.postDelayed(new Runnable(){
		    @Override
		    public void run()
		    {
				// Requests a garbage collection before the next picture is loaded into memory.
				System.gc();
				Runtime.getRuntime().gc();

                mAddPostcardLock.lock();
                // The sent row stays in the table until here, which is why savePostcard counts
                // more than one row while an upload is in flight.
                deletePostcard(previousReq);
                PostcardRequest nextReq = getPostcard(NEXT_POSTCARD);
                mAddPostcardLock.unlock();

			    if (nextReq != null && previousId != nextReq.id) {
                    // Start the chain
				    startSubmitPostcard(nextReq.id, 0);
			    } else {
                    Intent intentNewPostcard = new Intent("com.zalreza.gogodroid.update_user");
                    sendBroadcast(intentNewPostcard);
                }
		    }
		}, 100);
	}

	/**
	 * Clears the sending flag and posts the failure notification. When the app is in use, it also
	 * opens the menu activity with the SHOW_FAIL action, the queue size and the failed row id. For
	 * logged-in users the user info is reloaded, and the reload's callback records an analytics
	 * event about the failed picture.
	 */
	void sendFailureNotification(final PostcardRequest req) {
		mSendingPostcard = false;

        GogoDroidApplication app = GogoDroidApplication.getApp();
		// Read once before the reload starts, so the in-use check reflects the state at the moment
		// of failure.
		boolean bAppInUse = app.mAppInUse;
		// reload user info
		if (ProfileManager.isLoggedIn()) {
			app.downloadUserInfo(new PostcardFailureCallback(req));
		}

        sendPostcardNotification(req, PostcardUploadStatus.ERROR, null);

		if (bAppInUse) {
            int count = (int) db.getRowCount("postcard");

			Intent intent = new Intent(this, ZalrezaMenuActivity.class);
            intent.setAction("postcards.SHOW_FAIL");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(POSTCARD_COUNT, count);
			intent.putExtra(POSTCARD_ROW_ID, req.id);
			startActivity(intent);
		}
	}

	/**
	 * Maps the status to one of three notification ids and builds the matching notification. The
	 * sending notification is always cancelled before the new one is posted. A null builder, which
	 * happens for ERROR when the table is empty, leaves no notification.
	 */
	void sendPostcardNotification(PostcardRequest req, PostcardUploadStatus postcardStatus, String postcardId) {

		int postcardNotifType = 0;

		NotificationCompat.Builder builder = null;

		switch (postcardStatus) {
		case SENDING:
			mSendingPostcard = true;
			postcardNotifType = NotificationUtils.NOTIFICATION_LOCAL_POSTCARD_SENDING;
			String send = getString(R.string.postcard_send);
			
			// Normal user viewable content
	        Intent resultIntent = new Intent(this, ZalrezaMenuActivity.class);

	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
	        stackBuilder.addParentStack(ZalrezaMenuActivity.class);

	        stackBuilder.addNextIntent(resultIntent);

	        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent for this
	        // target, refreshing its extras each time.
	        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

	        // Silent, ongoing and with an indeterminate progress bar, it stays until a later ERROR
	        // or FINISHED call cancels it.
	        builder = NotificationUtils.createSilentNotificationBuilder(this,
	            send,
	            getString(R.string.please_wait),
	            send,
	            resultPendingIntent)
	            .setProgress(0, 0, true)
	            .setOngoing(true);

			break;

		case ERROR:
			mSendingPostcard = false;
			postcardNotifType = NotificationUtils.NOTIFICATION_LOCAL_POSTCARD_FAILED;
            // May be null when no rows remain, in which case no failure notification is shown.
            builder = getFailedNotification(req.id);
			break;

		case FINISHED:
			mSendingPostcard = false;
			postcardNotifType = NotificationUtils.NOTIFICATION_LOCAL_POSTCARD_SUCCESS;
			String sent = getString(R.string.postcard_sent);

            // Each success adds one stacker entry, and the count feeds the plural message: after
            // three successes that were not cleared, the summary uses 3.
            sStacker.addNotification(postcardNotifType, "");
            int count = sStacker.getNotificationsCount(postcardNotifType);
			String successMsg = getResources().getQuantityString(R.plurals.postcards_success, count, count);

            // resultIntent and stackBuilder were declared in the SENDING case; switch scope lets
            // this case reuse the names with fresh values.
            resultIntent = new Intent(this, PostcardNotificationActivity.class);
            resultIntent.putExtra("postcardId", postcardId);

	        stackBuilder = TaskStackBuilder.create(this);
	        stackBuilder.addParentStack(ZalrezaMenuActivity.class);
	        stackBuilder.addNextIntent(resultIntent);
	        resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // req.picture is non-null here because sendPostCard reports FINISHED only for requests
            // with a picture.
            InputStream is = new ByteArrayInputStream(req.picture);
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(BitmapFactory.decodeStream(is));
            bigPictureStyle.setSummaryText(successMsg);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            builder = NotificationUtils.createNotificationBuilder(this,
                    sent,
                    successMsg,
                    sent,
                    resultPendingIntent)
                    .setStyle(bigPictureStyle);

            // Swiping the notification away broadcasts its type to NotificationDeleteReceiver.
            Intent deleteIntent = new Intent(this, NotificationDeleteReceiver.class);
            deleteIntent.putExtra("pushType", postcardNotifType);
            builder.setDeleteIntent(PendingIntent.getBroadcast(this, 0, deleteIntent, 0));
			break;
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Cancel the sending notification
		notificationManager.cancel(NotificationUtils.NOTIFICATION_LOCAL_POSTCARD_SENDING);

		if (builder != null) {
			
			
		    // Builds the notification and issues it.
			notificationManager.notify(postcardNotifType, builder.build());
		}
	}

    /**
     * Builds the ongoing failure notification for the whole queue, or returns null when the table
     * is empty. Tapping it opens FailedPostcardDialogActivity with the row count and the given id.
     * Its two actions send ACTION_DISCARD, which clears everything, or ACTION_SUBMIT for that id
     * back to this service.
     */
    private NotificationCompat.Builder getFailedNotification(long id) {
        long requestID = System.currentTimeMillis(); // unique requestCode for pending intent

        // Example: 3 queued rows give the plural message for 3 and a count extra of 3.
        int count = (int) db.getRowCount("postcard");
        NotificationCompat.Builder builder;
        if (count == 0) {
            builder = null;
        } else {

            String shortFailedMsg = getResources().getQuantityString(R.plurals.postcards_failed_short, count, count);
            String failed = getString(R.string.postcard_failed);

            Intent discardIntent = new Intent(this, PostcardService.class);
            discardIntent.setAction(ACTION_DISCARD);
            // Both action intents share this request code but differ in action, so they remain
            // separate pending intents.
            PendingIntent pendingDiscard = PendingIntent.getService(this, (int) requestID, discardIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent resendIntent = new Intent(this, PostcardService.class);
            resendIntent.setAction(ACTION_SUBMIT);
            resendIntent.putExtra(POSTCARD_ROW_ID, id);
            PendingIntent pendingResend = PendingIntent.getService(this, (int) requestID, resendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Normal user viewable content
            Intent resultIntent = new Intent(this, FailedPostcardDialogActivity.class);
            // Don't want to double up the postcard dialogs
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultIntent.putExtra(POSTCARD_COUNT, count);
            resultIntent.putExtra(POSTCARD_ROW_ID, id);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(ZalrezaMenuActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(shortFailedMsg);

            builder = NotificationUtils.createNotificationBuilder(this,
                    failed,
                    shortFailedMsg,
                    failed,
                    resultPendingIntent)
                    .setStyle(bigStyle)
                    .addAction(R.drawable.notification_remove_ic, getString(R.string.discard_postcards), pendingDiscard)
                    .addAction(R.drawable.notification_accept_ic, getString(R.string.resend_postcards), pendingResend)
                    .setOngoing(true);
        }
        return builder;
    }
    // retrieve the full row from db
	PostcardRequest getPostcard(long id) {
        PostcardRequest req = null;

        Cursor c;
        if (id == NEXT_POSTCARD) {
            c = db.query("postcard", GogoDatabaseContract.PostcardTable.PROJECTION, null, null, null, null, "_id");
        } else {
            c = db.query("postcard", GogoDatabaseContract.PostcardTable.PROJECTION, GogoDatabaseContract.getRowSelection(id), null, null, null, null);
        }

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    req = new PostcardRequest();
                    req.id = c.getLong(c.getColumnIndex("_id"));
                    req.postcardId = c.getString(c.getColumnIndex("postcardId"));
                    req.placeId = c.getString(c.getColumnIndex("placeId"));
                    req.placeType = c.getString(c.getColumnIndex("placeType"));
                    req.picture = c.getBlob(c.getColumnIndex("picture"));
                    req.width = c.getInt(c.getColumnIndex("width"));
                    req.height = c.getInt(c.getColumnIndex("height"));
                    // SQLite holds these booleans as integers, so only 1 reads as true.
                    req.shareFacebook = c.getInt(c.getColumnIndex("shareFacebook")) == 1;
                    req.featureGallery = c.getInt(c.getColumnIndex("featureGallery")) == 1;
                    req.deletePicture = c.getInt(c.getColumnIndex("deletePicture")) == 1;
                    req.description = c.getString(c.getColumnIndex("description"));
                    req.itemType = c.getString(c.getColumnIndex("itemType"));
                    req.filename = c.getString(c.getColumnIndex("fileName"));

                    // A stored file name overrides the picture column. Rows written by
                    // savePostcard have one unless the file could not be written.
                    if (!StringUtils.isNullOrBlank(req.filename)) {
                        req.picture = loadPostcardFromFile(this, req.filename);
                    }
                }
            } catch (Exception e) {
                // Drop the unreadable postcard(s) from the db
                if (id == NEXT_POSTCARD) {
                    // A NEXT_POSTCARD lookup has no single row to blame, so the whole queue and
                    // every postcard file is cleared.
                    clearPostcards();
                } else {
                    deletePostcard(id);
                }
            }

            c.close();
        }
        return req;
    }

    /**
     * Returns the number of rows removed: 1 for an existing row, 0 if it was already gone.
     */
    private int deletePostcard(long id) {
        int i = db.delete("postcard", GogoDatabaseContract.getRowSelection(id), null);
        Log.d(TAG, "deletePostcard: " + id);
        return i;
    }

    int deletePostcard(PostcardRequest req) {
        // The file goes before the row. Rows holding their picture inline have a blank file name,
        // which deleteFile skips.
        deleteFile(this, req.filename);
        return deletePostcard(req.id);
    }

    /**
     * Empties the whole queue: every row, every file named with POSTCARD_FILE_PREFIX and the
     * failure notification, then broadcasts the dismiss action.
     */
    private void clearPostcards() {
        GogoDatabaseAdapter db = GogoDatabaseAdapter.getInstance();
        db.open(this);
        int i = db.delete("postcard");

        // delete all postcard files
        String path = getStoragePath(this);
        File directory = new File(path);
        if (directory.isDirectory()) {
            for(File file : directory.listFiles()) {
                String filename = file.getName();
                // Only files with the prefix are deleted; other files in the app's files directory
                // are left alone.
                if (filename.startsWith(POSTCARD_FILE_PREFIX)
                        && file.delete()) {
                    Log.d(TAG, "Deleted: " + filename);
                }
            }
        }


        Log.d(TAG, "clearPostcards: " + i);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationUtils.NOTIFICATION_LOCAL_POSTCARD_FAILED);

        Intent intentNewPostcard = new Intent(
                "com.zalreza.gogodroid.dismiss_postcard_dialog");
        sendBroadcast(intentNewPostcard);
    }

    private static String getStoragePath(Context context) {
        // The app's private files directory; images are written and looked up here by bare file
        // name.
        return context.getFilesDir().getAbsolutePath();
    }

    private static byte[] loadPostcardFromFile(Context context, String filename) {
        String path = getStoragePath(context);
        String fullPath = path + File.separator + filename;
        File file = new File(fullPath);

        byte[] bytes = null;
        // A missing or unreadable file returns null. Otherwise the buffer is sized to the file length.
        if (!file.exists()) {
            // no saved image
        } else {
            int size = (int) file.length();
            bytes = new byte[size];
            BufferedInputStream buf = null;
            try {
                buf = new BufferedInputStream(new FileInputStream(file));
                new DataInputStream(buf).readFully(bytes, 0, bytes.length);
            } catch (IOException e) {
                e.printStackTrace();
                bytes = null;
            } finally {
                if (buf != null) {
                    try {
                        buf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return bytes;
    }

    /**
     * Writes the image as postcard_ followed by the current millis and .jpg, and returns that
     * name. On a failed write it deletes any partial file and returns null. With bSavePostcard the
     * image also goes to the trip album, whether or not the file write worked.
     */
    private static String savePostcardImageToFile(Context context, byte[] image, boolean bSavePostcard) {

        String path = getStoragePath(context);
        String filename = POSTCARD_FILE_PREFIX + (new Date().getTime()) + ".jpg" ;
        File file = new File (path, filename);


        boolean bWritten = false;
        BufferedOutputStream buf = null;
        try {
            buf = new BufferedOutputStream(new FileOutputStream(file));
            buf.write( image, 0, image.length);
            buf.flush();
            buf.close();
            bWritten = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // On success the stream was already closed in the try block, so this closes it only
            // after a failure.
            if (!bWritten && buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (bSavePostcard) {
            ImageHelper.savePostcardToTripAlbum(filename, image);
        }

        if (!bWritten) {
            file.delete();
            return null;
        }
        return filename;
    }

    private static void deleteFile(Context context, String filename) {
        // Blank names (pictures kept in the row) and missing files are skipped without error.
        if (! StringUtils.isNullOrBlank(filename)) {
            String path = getStoragePath(context);
            String fullPath = path + File.separator + filename;
            File toDeleteFile = new File(fullPath);
            if (toDeleteFile.exists()) {
                toDeleteFile.delete();
            }
        }
    }

	/**
	 * Runs when the user info reload after a failure completes and ignores the response. It
	 * reports the failed picture's byte size, width, height and whether the app was in the
	 * background as an analytics event.
	 */
	private class PostcardFailureCallback extends AjaxCallback<JSONObject>
	{
		PostcardRequest mReq;

		public PostcardFailureCallback(PostcardRequest req) {
			super();
			mReq = req;
		}

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			  JSONObject jsonProperties = new JSONObject();
			  // Size is reported as 0 when the request has no picture.
			  JsonUtils.putJSONInt(jsonProperties, "size", mReq.picture != null ? mReq.picture.length : 0);
			  JsonUtils.putJSONInt(jsonProperties, "width", mReq.width);
			  JsonUtils.putJSONInt(jsonProperties, "height", mReq.height);
			  boolean bAppInBackground = !(GogoDroidApplication.getApp().mAppInUse);
			  JsonUtils.putJSONBool(jsonProperties, "failed in background", bAppInBackground);
			  MixPanelHelper.sendMixpanelEvent("Mobile postcard fail", jsonProperties);
		}
	};
}
