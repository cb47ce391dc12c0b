/*
 * Runs SDK intents as deferred background work through the support library's JobIntentService.
 * enqueueIntent queues an Intent under one fixed job ID. onHandleWork then runs on a worker
 * thread: it sets up the logger, passes the Intent to PlacerReceiver.preProcessIntent, and catches
 * and logs any exception before finally calling handleLogFile.
 */
package com.talsanix.client;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import android.support.v4.app.JobIntentService;

public class PlacerJobIntentService extends JobIntentService {
    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 91453799;


    public static void enqueueIntent(final Context context, final Intent intent) {
        // JobIntentService expects the same job ID on every enqueue for this class. The
        // application context is passed so that no short-lived context is held.
        JobIntentService.enqueueWork(context.getApplicationContext(), PlacerJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            PlacerLogger.initIfNeeded(getApplicationContext());
            PlacerLogger.d("PlacerJobIntentService: onHandleWork: action - " + intent.getAction());
            PlacerReceiver.preProcessIntent(getApplicationContext(), intent);
        } catch (Exception e) {
            PlacerLogger.e("PlacerJobIntentService: onHandleWork: exception - " + e.getMessage());
        }
        PlacerLogger.handleLogFile("PlacerJobIntentService: onHandleWork");
    }

}
