// Stand-in for Fabric (not served): starting kits only logs their names to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
            for (Kit kit : kits) {
                Log.i("Fabric", "Initialized kit " + kit.getClass().getSimpleName());
            }
        }
        return instance;
    }
}
