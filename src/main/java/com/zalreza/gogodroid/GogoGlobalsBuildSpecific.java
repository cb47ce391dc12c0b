package com.zalreza.gogodroid;

public class GogoGlobalsBuildSpecific {
    /**
     * Does nothing in this build; no build-specific libraries are set up.
     */
    public static void initializeBuildSpecificLibs(GogoDroidApplication application) {
    }
}
