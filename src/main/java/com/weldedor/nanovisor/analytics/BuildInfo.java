/*
 * Holds fixed build metadata as constants: library name, version, release level, build number and
 * a build timestamp made from epoch milliseconds.
 */
package com.weldedor.nanovisor.analytics;

import java.util.Date;

public class BuildInfo {

    public final static String NAME = "libKwicrAnalytics";
    public final static String VERSION = "";
    public final static String RELEASE_LEVEL = "development";
    public final static int BUILD_NUMBER = 9999;
    public final static Date BUILD_DATE = new Date(1441662388288L);

}
