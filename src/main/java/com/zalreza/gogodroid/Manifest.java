package com.zalreza.gogodroid;

public final class Manifest {
  public static final class permission {
    /**
     * Both permission names are prefixed with the application ID from BuildConfig.
     */
    public static final String C2D_MESSAGE = "com.zalreza.gogodroid.cityguide.newyorkcity.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.zalreza.gogodroid.cityguide.newyorkcity.permission.MAPS_RECEIVE";
  }
}
