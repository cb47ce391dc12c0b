/*
 * Builds the app's Android notifications for incoming pushes and turns push extras into in-app
 * deep links. getPushType sorts a push Intent into one of the int type IDs by checking its extras
 * in a fixed order. shouldStack picks the types that are grouped. createNotification makes one
 * big-text notification, while createStackedNotification merges earlier messages held by a
 * NotificationStacker into one inbox-style notification titled with a count. Both can attach a
 * delete broadcast to NotificationDeleteReceiver carrying the push type.
 * buildDeepLinkFromNotification maps a bundle's deepLinkRequest to a zalreza URI with the query
 * parameters that request needs. The class keeps no state.
 */
package com.zalreza.gogodroid.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUtils;

import java.util.List;

public final class NotificationUtils {

    public static final String MIXPANEL_NOTIF_LABEL_EXTRA = "mixpanel_notif_label";

    /*
      Notification IDs
     */
    public static final int NOTIFICATION_POSTCARD_LIKE = 9000;
    /**
     * Push type values are also used as the request code and the "pushType" extra of the delete
     * PendingIntent. Each value must stay distinct, or two types would share one delete intent.
     */
    public static final int NOTIFICATION_USER = 9001;
    public static final int NOTIFICATION_TRIP = 9002;
    public static final int NOTIFICATION_WEB = 9003;
    public static final int NOTIFICATION_VOTE = 9004;
    public static final int NOTIFICATION_NEW_PLACE = 9005;
    public static final int NOTIFICATION_POKE = 9006;
    public static final int NOTIFICATION_RECO = 9007;
    public static final int NOTIFICATION_TOPIC = 9008;
    public static final int NOTIFICATION_SPLASHBOARD_LIST = 9009;
    public static final int NOTIFICATION_POSTCARD_FRIEND = 9010;
    public static final int NOTIFICATION_POSTCARD_FEATURED = 9011;
    public static final int NOTIFICATION_TROPHY = 9012;
    public static final int NOTIFICATION_MODULE = 9013;
    public static final int NOTIFICATION_WRITE_REVIEW = 9014;
    /**
     * getPushType returns this when no known extra is present, or when the "type" extra matches
     * none of the PUSH_TYPE_ strings.
     */
    public static final int NOTIFICATION_UNKNOWN = 9999;

    /**
     * These local IDs sit outside the 9000–9014 and 9999 values used for push types, so they never
     * collide with them.
     */
    public static final int NOTIFICATION_LOCAL_POSTCARD_SUCCESS = 3775;
    public static final int NOTIFICATION_LOCAL_POSTCARD_FAILED = 3776;
    public static final int NOTIFICATION_LOCAL_POSTCARD_SENDING = 3777;
    public static final int NOTIFICATION_LOCAL_REMINDER = 8000;

    /**
     * getPushType treats a push as postcard, user or trip when the matching extra holds a non-null
     * string. Postcard is checked first.
     */
    static final String USER_EXTRA = "user";
    static final String POSTCARD_EXTRA = "postcard";
    static final String TRIP_EXTRA = "trip";

    /**
     * These are values of the PUSH_MESSAGE_TYPE extra, which refine a postcard push. Any other
     * value leaves it as a like.
     */
    static final String FROM_FRIEND = "push_friend_posted_a_postcard";
    static final String FEATURED = "push_my_postcard_featured";
    static final String LIKE = "push_new_likes";
    static final String PUSH_MESSAGE_TYPE = "push_message_type";
    /**
     * buildDeepLinkFromNotification uses this bundle value, unchanged in case, as the URI
     * authority.
     */
    static final String DEEPLINK_EXTRA = "deepLinkRequest";

    /**
     * These are values of the "type" extra that getPushType matches exactly and with case.
     * PUSH_TYPE_POKE is the string "leaderboard".
     */
    private static final String PUSH_TYPE_VOTE = "vote";
    private static final String PUSH_TYPE_NEW_PLACE = "new_place";
    private static final String PUSH_TYPE_POKE = "leaderboard";
    private static final String PUSH_TYPE_RECO = "weekly_recommendations";
    private static final String PUSH_TYPE_TOPIC = "topic_page";
    private static final String PUSH_TYPE_SPLASHBOARD_LIST = "splashboard_list";
    private static final String PUSH_TYPE_TROPHY = "trophy";
    private static final String PUSH_TYPE_MODULE =  "module";
    private static final String PUSH_TYPE_WRITE_REVIEW =  "write_review";

    /**
     * The constructor is private because every member is static, so no instance is ever needed.
     */
    private NotificationUtils(){
    }

    /**
     * This is the silent builder plus the sound from GogoUtils.getNotificationSound. Both create
     * methods here build on it, so their notifications are audible.
     */
    public static NotificationCompat.Builder createNotificationBuilder(Context context, String title, String text, String ticker, PendingIntent pendingIntent){
        return (createSilentNotificationBuilder(context, title, text, ticker, pendingIntent))
                .setSound(GogoUtils.getNotificationSound());
    }

    /**
     * The builder sets only content, icons and the tap intent. Style, timestamp, auto-cancel and
     * delete intent are left for callers to add. The large icon is decoded from the launcher
     * mipmap on every call.
     */
    public static NotificationCompat.Builder createSilentNotificationBuilder(Context context, String title, String text, String ticker, PendingIntent pendingIntent){
        return
                new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(ticker)
                        .setSmallIcon(R.drawable.status_bar_ic)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setContentIntent(pendingIntent);
    }

    /**
     * The one message string serves as content text, ticker and expanded big text. setWhen(0)
     * gives a fixed zero timestamp instead of the post time. Auto-cancel removes the notification
     * when it is tapped.
     */
    public static Notification createNotification(Context context, String title, String strMessage, PendingIntent intent, int pushType) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(strMessage);

        NotificationCompat.Builder builder = NotificationUtils.createNotificationBuilder(context, title, strMessage, strMessage, intent)
                .setStyle(bigTextStyle)
                .setWhen(0)
                .setAutoCancel(true);

        // Only stackable types get a delete intent here, so swiping away one of them sends
        // NotificationDeleteReceiver a broadcast carrying the type. With flags 0, an existing
        // PendingIntent with the same request code is reused as it is.
        if(NotificationUtils.shouldStack(pushType)) {
            Intent deleteIntent = new Intent(context, NotificationDeleteReceiver.class);
            deleteIntent.putExtra("pushType", pushType);
            // Request code per push type, so each type keeps its own delete intent extras
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, pushType,
                    deleteIntent, 0);
            builder.setDeleteIntent(deletePendingIntent);
        }

        return builder.build();
    }


    public static Uri buildDeepLinkFromNotification(Bundle bundle) {
        Uri retVal = null;
        String strDeepLinkRequest = bundle.getString(NotificationUtils.DEEPLINK_EXTRA);
        if (strDeepLinkRequest != null) {

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("zalreza")
                    .authority(strDeepLinkRequest);

            // Each branch copies only the bundle keys that its link needs, and keeps the same
            // names as query parameter names.
            if (strDeepLinkRequest.equalsIgnoreCase("showTopicPage")) {
                String strPlaceId = bundle.getString("PlaceId");
                String strPlaceType = bundle.getString("PlaceType");
                builder.appendQueryParameter("PlaceId", strPlaceId);
                builder.appendQueryParameter("PlaceType", strPlaceType);
            } else if (strDeepLinkRequest.equalsIgnoreCase("showSplashboard")) {
                String strRegionId = bundle.getString("RegionId");
                builder.appendQueryParameter("RegionId", strRegionId);
            } else if (strDeepLinkRequest.equalsIgnoreCase("showSplashboardListPage")) {
                String strRegionId = bundle.getString("RegionId");
                String strListPageType = bundle.getString("ListPageType");
                builder.appendQueryParameter("RegionId", strRegionId);
                builder.appendQueryParameter("ListPageType", strListPageType);
            } else if (strDeepLinkRequest.equalsIgnoreCase("showWeeklyRecommendation")) {
                String strRegionId = bundle.getString("RegionId");
                String strRecoId = bundle.getString("WeeklyRecommendationId");
                // Here the ID may come under the shorter key WeeklyRecoId. It is still written to
                // the query as WeeklyRecommendationId.
                if (strRecoId == null) {
                    strRecoId = bundle.getString("WeeklyRecoId");
                }
                builder.appendQueryParameter("RegionId", strRegionId);
                builder.appendQueryParameter("WeeklyRecommendationId", strRecoId);
            } else if (strDeepLinkRequest.equalsIgnoreCase("showWeeklyRecommendationCarousel")) {
                String strRegionId = bundle.getString("RegionId");
                builder.appendQueryParameter("RegionId", strRegionId);
            } else if (strDeepLinkRequest.equalsIgnoreCase("showUserProfile")) {
                String strUserId = bundle.getString("UserId");
                builder.appendQueryParameter("UserId", strUserId);
            } else if (strDeepLinkRequest.equalsIgnoreCase("showPostcard")) {
                String strPostcardId = bundle.getString("PostcardId");
                builder.appendQueryParameter("PostcardId", strPostcardId);
            } else if (strDeepLinkRequest.equalsIgnoreCase("showReview")) {
                String strReviewId = bundle.getString("ReviewId");
                String strPlaceId = bundle.getString("PlaceId");
                String strPlaceType = bundle.getString("PlaceType");
                builder.appendQueryParameter("ReviewId", strReviewId);
                builder.appendQueryParameter("PlaceId", strPlaceId);
                builder.appendQueryParameter("PlaceType", strPlaceType);
            } else if (strDeepLinkRequest.equalsIgnoreCase("showNearbyPOI")) {
                String strListType = bundle.getString("ListType");
                String strPlaceId = bundle.getString("PlaceId");
                String strPlaceType = bundle.getString("PlaceType");
                builder.appendQueryParameter("ListType", strListType);
                builder.appendQueryParameter("PlaceId", strPlaceId);
                builder.appendQueryParameter("PlaceType", strPlaceType);
            } else if (strDeepLinkRequest.equalsIgnoreCase("showLeaderboards")) {
                String strRegionId = bundle.getString("RegionId");
                String strLeaderboardType = bundle.getString("LeaderboardType");
                String strPeriodType = bundle.getString("PeriodType");
                builder.appendQueryParameter("RegionId", strRegionId);
                builder.appendQueryParameter("LeaderboardType", strLeaderboardType);
                builder.appendQueryParameter("PeriodType", strPeriodType);
            } else if (strDeepLinkRequest.equalsIgnoreCase("showEndOfMonthCelebration")) {
                // This branch reads and writes the lower-camel key travelUnitId, unlike the
                // capitalised keys of the other branches.
                String strTravelUnitId = bundle.getString("travelUnitId");
                builder.appendQueryParameter("travelUnitId", strTravelUnitId);
            }
            retVal = builder.build();
        }
        return retVal;
    }

    /**
     * The new message becomes the first inbox line, followed by the stacker's earlier messages in
     * list order. The count includes the new one, so with 2 earlier messages the title reports 3.
     * The stacker is only read here.
     */
    public static Notification createStackedNotification(Context context, String title, String strMessage, PendingIntent intent,
                                                         NotificationStacker stacker, int pushType){

        List<String> pastNotifications = stacker.getNotificationsList(pushType);
        int numNotifications = pastNotifications.size() + 1; // Include the new message

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.addLine(strMessage);

        for (String message : pastNotifications){
            inboxStyle.addLine(message);
        }

        // Every message is added as a line. Once the count passes 7, the summary text reports the
        // overflow. For example, 9 earlier messages plus the new one give 10, and the summary says
        // 3 more.
        int maxLines = 7;
        if (numNotifications > maxLines){
            inboxStyle.setSummaryText(context.getString(R.string.more_messages, numNotifications - maxLines));
        }

        // The count title is also used as the collapsed content text and the ticker. For a type
        // that getSummaryText does not handle, it is an empty string.
        String titleMessage = getSummaryText(context, pushType, numNotifications);
        inboxStyle.setBigContentTitle(titleMessage);

        // Create the new notification
        NotificationCompat.Builder notificationBuilder = createNotificationBuilder(context, title, titleMessage, titleMessage, intent)
                .setStyle(inboxStyle)
                .setWhen(0)
                .setAutoCancel(true);

        // Make the summary disappear on user delete
        Intent deleteIntent = new Intent(context, NotificationDeleteReceiver.class);
        // Unlike createNotification, this method sets the delete intent whatever the push type.
        // The request code is the type, so each stacked type keeps its own PendingIntent.
        deleteIntent.putExtra("pushType", pushType);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, pushType,
                deleteIntent, 0);
        notificationBuilder.setDeleteIntent(deletePendingIntent);

        notificationBuilder.setStyle(inboxStyle);
        notificationBuilder.setAutoCancel(true);

        return notificationBuilder.build();
    }

    /**
     * Checks run in priority order: postcard, user, trip, web_url, then type. The first match
     * wins, so a push carrying both postcard and user extras counts as a postcard type. web_url is
     * tested only for presence, while the earlier checks need a non-null string.
     */
    public static int getPushType(Intent intent){
        int pushType = NOTIFICATION_UNKNOWN;
        String strPostcard = intent.getStringExtra(POSTCARD_EXTRA);
        if (strPostcard != null) {

            String strPushMessageType = intent.getStringExtra(NotificationUtils.PUSH_MESSAGE_TYPE);
            // A postcard push defaults to a like. Only the two known message types override this,
            // so a missing or unknown PUSH_MESSAGE_TYPE stays a like.
            pushType = NotificationUtils.NOTIFICATION_POSTCARD_LIKE;
            if (strPushMessageType != null) {
                switch (strPushMessageType){
                    case NotificationUtils.FROM_FRIEND:
                        pushType = NotificationUtils.NOTIFICATION_POSTCARD_FRIEND;
                        break;
                    case NotificationUtils.FEATURED:
                        pushType = NotificationUtils.NOTIFICATION_POSTCARD_FEATURED;
                        break;
                }
            }

        }else if (intent.getStringExtra(USER_EXTRA) != null) {
            pushType = NotificationUtils.NOTIFICATION_USER;
        }else if (intent.getStringExtra(TRIP_EXTRA) != null) {
            pushType = NotificationUtils.NOTIFICATION_TRIP;
        }else if (intent.hasExtra("web_url")) {
            pushType = NotificationUtils.NOTIFICATION_WEB;
        }else if (intent.hasExtra("type")){

            // If the string matches none of the cases, pushType keeps its initial
            // NOTIFICATION_UNKNOWN.
            switch(intent.getStringExtra("type")){
                case PUSH_TYPE_VOTE:
                    pushType = NOTIFICATION_VOTE;
                    break;
                case PUSH_TYPE_NEW_PLACE:
                    pushType = NOTIFICATION_NEW_PLACE;
                    break;
                case PUSH_TYPE_POKE:
                    pushType = NOTIFICATION_POKE;
                    break;
                case PUSH_TYPE_RECO:
                    pushType = NOTIFICATION_RECO;
                    break;
                case PUSH_TYPE_TOPIC:
                    pushType = NOTIFICATION_TOPIC;
                    break;
                case PUSH_TYPE_SPLASHBOARD_LIST:
                    pushType = NOTIFICATION_SPLASHBOARD_LIST;
                    break;
                case PUSH_TYPE_TROPHY:
                    pushType = NOTIFICATION_TROPHY;
                    break;
                case PUSH_TYPE_MODULE:
                    pushType = NOTIFICATION_MODULE;
                    break;
                case PUSH_TYPE_WRITE_REVIEW:
                    pushType = NOTIFICATION_WRITE_REVIEW;
                    break;

            }
        }
        return pushType;
    }

    /**
     * Exactly vote, poke, user, postcard-friend and postcard-like return true. getSummaryText has
     * a case for each of these five. A type added here needs a matching case there, or its stacked
     * title would be empty.
     */
    public static boolean shouldStack(int pushtype){
        switch (pushtype){
            case NotificationUtils.NOTIFICATION_VOTE:
            case NotificationUtils.NOTIFICATION_POKE:
            case NotificationUtils.NOTIFICATION_USER:
            case NotificationUtils.NOTIFICATION_POSTCARD_FRIEND:
            case NotificationUtils.NOTIFICATION_POSTCARD_LIKE:
                return true;
            default:
                return false;
        }
    }

    /**
     * The method formats the count into the string resource for the type. For example, 3 postcard
     * likes fill summary_postcard_likes with 3. POSTCARD_FRIEND uses summary_new_topics. Any type
     * outside the five stackable ones returns "".
     */
    private static String getSummaryText(Context context, int pushType, int numNotifications){
        String message = "";

        switch(pushType){
            case NotificationUtils.NOTIFICATION_VOTE:
                message = context.getString(R.string.summary_review_likes, numNotifications);
                break;
            case NotificationUtils.NOTIFICATION_POKE:
                message = context.getString(R.string.summary_new_pokes, numNotifications);
                break;
            case NotificationUtils.NOTIFICATION_USER:
                message = context.getString(R.string.summary_new_users, numNotifications);
                break;
            case NotificationUtils.NOTIFICATION_POSTCARD_FRIEND:
                message = context.getString(R.string.summary_new_topics, numNotifications);
                break;
            case NotificationUtils.NOTIFICATION_POSTCARD_LIKE:
                message = context.getString(R.string.summary_postcard_likes, numNotifications);
                break;
        }

        return message;
    }

    public static final int SOURCE_BOOT = 1;
    public static final int SOURCE_APP_OPEN = 2;

    private static final String PREF_START_DATE = "ln_schedule_start_date";
    private static final int HOUR_8_PM = 20;
    private static final int NUM_REMINDERS = 6;

    private static final boolean LN_DEBUG_MODE = false;

    private static final String ACTION_REMINDERX = "zalreza.ln.ACTION_REMINDER";
    private static final String ACTION_REMINDER1 = "zalreza.ln.ACTION_REMINDER1";
    private static final String ACTION_REMINDER2 = "zalreza.ln.ACTION_REMINDER2";
    private static final String ACTION_REMINDER3 = "zalreza.ln.ACTION_REMINDER3";
    private static final String ACTION_REMINDER4 = "zalreza.ln.ACTION_REMINDER4";
    private static final String ACTION_REMINDER5 = "zalreza.ln.ACTION_REMINDER5";
    private static final String ACTION_REMINDER6 = "zalreza.ln.ACTION_REMINDER6";

    /**
     * ACTION_D1 and PREF_D1_DONE are package-private, unlike the private constants around them, so
     * other classes in this package can use them.
     */
    static final String ACTION_D1 = "zalreza.ln.ACTION_D1";
    static final String PREF_D1_DONE = "day1done";
    private static final String MIXPANEL_D1 = "day 1 notif"; // mixpanel name

    private static final String MIXPANEL_SUNDAY1 = "first sunday notif"; // mixpanel names
    private static final String MIXPANEL_SUNDAY2 = "second sunday notif";
    private static final String ACTION_SUNDAY1 = "zalreza.ln.ACTION_SUNDAY1";
    private static final String ACTION_SUNDAY2 = "zalreza.ln.ACTION_SUNDAY2";

    private static final String MIXPANEL_THURSDAY1 = "first thursday notif"; // mixpanel names
    private static final String MIXPANEL_THURSDAY2 = "second thursday notif";
    private static final String ACTION_THURSDAY1 = "zalreza.ln.ACTION_THURSDAY1";
    private static final String ACTION_THURSDAY2 = "zalreza.ln.ACTION_THURSDAY2";

}
