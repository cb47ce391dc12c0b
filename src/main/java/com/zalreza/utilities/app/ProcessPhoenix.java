package com.zalreza.utilities.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Restarts the app in a new process, so that a change such as the app's language applies
 * everywhere. The manifest runs this activity in a process of its own: it starts the app's
 * launch screen anew once the old process has ended.
 */
public class ProcessPhoenix extends Activity {
    private static final String EXTRA_RESTART_INTENT = "restart_intent";

    public static void triggerRebirth(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Intent intent = new Intent(context, ProcessPhoenix.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_RESTART_INTENT, launch);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        Runtime.getRuntime().exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getIntent().getParcelableExtra(EXTRA_RESTART_INTENT);
        startActivity(launch);
        finish();
        Runtime.getRuntime().exit(0);
    }
}
