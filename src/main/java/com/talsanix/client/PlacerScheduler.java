/*
 * Runs scheduled jobs on a private background thread. onStartJob looks up the action for the job
 * id through SmartTimer and posts an ActionRunnable to a handler that onCreate builds and
 * onDestroy tears down. The runnable switches on the job id: it deactivates the SDK, stops BLE
 * scanning, or sends the action as an explicit intent to PlacerReceiver. Jobs whose action needs
 * network are finished by a 10 second delayed callback on the same thread; the others call
 * jobFinished once their branch completes.
 */
package com.talsanix.client;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

@TargetApi(21)
public class PlacerScheduler extends JobService
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Build an intent from a given action
    private Intent buildIntent(final String action)
    {
        // Explicitly construct the intent
        final Intent intent = new Intent(getApplicationContext(), PlacerReceiver.class);
        // Setting the package along with the explicit component keeps delivery inside this app's
        // own package.
        intent.setPackage(getApplication().getPackageName());

        intent.setAction(action);
        return intent;
    }

    /**
     * Errors from getting or stopping the scanner are logged, not thrown, so a scanning problem
     * cannot abort the job's run.
     */
    private void stopBleScanning()
    {
        PlacerLogger.d("PlacerScheduler: stopBleScanning");

        try {
            //stop ble scanning
            final BeaconParser scanner = BeaconParser.getInstance(getApplicationContext());

            if (scanner != null) {
                scanner.stopScanningForBeacons(null);
            }
        } catch (Exception e)
        {
            PlacerLogger.e("PlacerScheduler: stopBleScanning: exception - " + e.getMessage());
        }
    }

    /**
     * Set in onCreate and nulled in onDestroy; onStartJob rejects jobs while it is null.
     */
    private Handler mBackgroundHandler = null;

    public class ActionRunnable implements Runnable
    {
        private String action = null;
        private JobParameters jobParameters = null;
        /**
         * When false, this runnable never finishes the job itself; the 10 second timer armed in
         * run calls jobFinished instead.
         */
        private boolean finishAfterRun = false;

        public ActionRunnable(final String action, final JobParameters jobParameters, final boolean finishAfterRun)
        {
            this.action = action;
            this.jobParameters = jobParameters;
            this.finishAfterRun = finishAfterRun;
        }

        ////////////////////////////////////////////////////////////////////////////////////////////
        private void handleDefaultCase()
        {
            PlacerLogger.d("PlacerMainLoopForScheduler: handleDefaultCase: begin");

            // Registration is repeated each time a default-case job runs, before the intent is
            // preprocessed.
            PlacerReceiver.registerForUpdates(getApplicationContext());

            final Intent intent = buildIntent(this.action);
            PlacerReceiver.preProcessIntent(getApplicationContext(), intent);

            if (true == this.finishAfterRun) {
                jobFinished(jobParameters, false);
                PlacerLogger.d("PlacerMainLoopForScheduler: handleDefaultCase: jobFinished called");
            }
        }

        @Override
        public void run() {

            try {
                PlacerLogger.initIfNeeded(getApplicationContext());

                // network timeout
                if (false == this.finishAfterRun) {
                    // run is posted to mBackgroundHandler, so Looper.myLooper() is the background
                    // thread's looper and the timeout fires on that same thread.
                    final Handler fireAndForgetHandler = new Handler(Looper.myLooper());
                    PlacerLogger.d("PlacerMainLoopForScheduler: run: action - " + action + ", requires network. wakelock timeout at - " +
                        PlatformUtils.formatTimestamp(System.currentTimeMillis() + 10000));
                    // The timer is armed before any work starts and is never cancelled here, so a
                    // network job is reported finished 10 seconds after run begins, whatever state
                    // its work is in.
                    fireAndForgetHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            jobFinished(jobParameters, false);

                            PlacerLogger.d("PlacerScheduler: run: handler-post-networking: action - " + action + ", called jobFinished");
                        }
                    }, 10000);
                }

                // switch on job id
                switch (jobParameters.getJobId())
                {
                    // Only these two ids get dedicated handling; every other id, including those
                    // SmartTimer maps to ordinary actions, goes to the default branch.
                    case 91453709:
                    {
                        PlacerEngine.deactivateSDK(getApplicationContext());
                        if (true == this.finishAfterRun) {
                            jobFinished(jobParameters, false);
                        }
                    }
                    break;

                    // stop ble scanning job
                    case 91453713:
                    {
                        stopBleScanning();
                        if (true == this.finishAfterRun) {
                            jobFinished(jobParameters, false);
                        }
                    }
                    break;
                    default:
                    {
                        handleDefaultCase();
                    }
                    break;
                }
            } catch (Exception e)
            {
                PlacerLogger.e("PlacerMainLoopForScheduler: run: exception - " + e.getMessage());
            }

            // Reached after both a normal run and a caught exception, so log handling happens on
            // every run.
            PlacerLogger.handleLogFile("PlacerMainLoopForScheduler");
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Overrides
    @Override
    public void onCreate() {
        super.onCreate();

        // One dedicated thread runs the posted ActionRunnables one after another, in posting
        // order, away from the main thread.
        final HandlerThread handlerThread = new HandlerThread("placer-bg-js");
        handlerThread.start();

        final Looper looper = handlerThread.getLooper();
        mBackgroundHandler = new Handler(looper);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBackgroundHandler != null) {
            mBackgroundHandler.removeCallbacksAndMessages(null);
            // This check makes sure only the private thread's looper is quit and never the main
            // looper.
            if ((mBackgroundHandler.getLooper() != null) && (Looper.getMainLooper() != mBackgroundHandler.getLooper())) {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters)
    {
        // false tells JobScheduler that no work is pending, so each early return below ends the
        // job at once.
        boolean bResult = false;

        PlacerLogger.d("PlacerScheduler: onStartJob: jobId - " + jobParameters.getJobId());

        try {
            if (mBackgroundHandler == null) {
                PlacerLogger.errorWithLogcat("PlacerScheduler: onStartJob: ERROR - mBackgroundHandler is null");
                return bResult;
            }

            // A missing SmartTimer means the job id cannot be mapped to an action, so the job is
            // dropped.
            final SmartTimer smartTimer = SmartTimer.getInstance(getApplicationContext());
            if (smartTimer == null) {
                PlacerLogger.errorWithLogcat("PlacerScheduler: onStartJob: smartTimer is null");
                return bResult;
            }

            // get the action
            final String action = smartTimer.getActionByJobId(jobParameters.getJobId());

            // check if it requires network
            final boolean requiresNetwork = SmartTimer.doesActionRequireNetwork(action);


            // post a message
            mBackgroundHandler.post(new ActionRunnable(action, jobParameters, !requiresNetwork));

            // Returning true keeps the job open until jobFinished is called, either by the
            // runnable's branch or by its network timeout.
            bResult = true;
        } catch (Exception e)
        {
            PlacerLogger.errorWithLogcat("PlacerScheduler: onStartJob: exception - " + e.getMessage());
        }

        return bResult;
    }

    @Override
    public boolean onStopJob(final JobParameters jobParameters)
    {
        PlacerLogger.initIfNeeded(getApplicationContext());

        PlacerLogger.d("PlacerScheduler: onStopJob: jobId - " + jobParameters.getJobId());

        PlacerLogger.handleLogFile("PlacerScheduler: onStopJob");

        // Returning false asks JobScheduler not to reschedule a job that was stopped before it
        // finished.
        return false;
    }
}
