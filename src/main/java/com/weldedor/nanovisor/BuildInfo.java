/*
 * Constant build metadata: product name, version string, build number, build timestamp and release
 * level, which the engine getters return.
 */
package com.weldedor.nanovisor;

import java.util.Date;

public class BuildInfo {

  public static final String NAME = "Nanovisor";
  public static final String VERSION = "R3.2-2222";
  public static final int BUILD_NUMBER = 2222;
  public static final Date BUILD_DATE = new Date(1505237866363L);
  public static final String RELEASE_LEVEL = "production";
}
