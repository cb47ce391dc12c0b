package com.zalreza.gogodroid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalreza.gogodroid.cityguide.newyorkcity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normalCityguide_newyorkcity";
  public static final int VERSION_CODE = 656;
  public static final String VERSION_NAME = "5.2.2";
  // Fields from product flavor: normalCityguide_newyorkcity
  public static final String FLAVOR_minApi = "normal";
  public static final String FLAVOR_appType = "cityguide_newyorkcity";
  public static final boolean CITYGUIDE = true;
  public static final boolean PRODUCTION_VERSION = true;
  public static final double LATITUDE = 40.7143528;
  public static final double LONGITUDE = -74.0059731;
  public static final String PLACE_ID = "2000000061196";
  public static final String PLACE_TYPE = "Region";
  public static final String CITY_NAME = "New York City";
}
