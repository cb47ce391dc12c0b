package com.weldedor.nanovisor;

/**
 * Each constant carries a numeric code from 1 to 9. valueOf(int) finds a constant by that code,
 * not by its name.
 */
public enum ExternalReason {
  /**
   * Application started, trying to authorize
   */
  INITIALIZING(1, "Initializing"),
  /**
   * Acceleration service enabled
   */
  ACCELERATION_CONNECTED(2, "Acceleration is enabled"),
  /**
   * Failed to enable acceleration service
   */
  ACCELERATION_CONNECT_FAIL(3, "Failed to enable acceleration"),
  /**
   * Algorithm deemed acceleration to be not necessary
   * at this time
   */
  ACCELERATION_NOT_SELECTED(4, "Selected not to accelerate"),

  /**
   * Not authorized to use Acceleration service
   */
  NOT_AUTHORIZED(5, "Acceleration service use is not authorized"),

  /**
   * Failed to connect to acceleration service
   */
  CONNECT_FAIL(6, "Failed to connect to Acceleration service"),

  /**
   * Stopping Acceleration Service
   */
  CLOSING(7, "Acceleration service stopping"),

  /**
   * Acceleration Service stopped.
   */
  CLOSED(8, "Acceleration service stopped"),

  /**
   * Failed to initialize Nanovisor SDK. Not available - acceleration won't work
   */
  FAILED(9, "Unable to initialize Nanovisor SDK");

  final int code;
  final String message;

  ExternalReason(int code, String message) {
    this.code = code;
    this.message = message;
  }

  /**
   * An unknown code returns null.
   */
  public static ExternalReason valueOf(int code) {
    return valueOf(code, null);
  }

  /**
   * Scans all constants in declaration order and returns the first code match. Any code outside 1
   * to 9 gives defaultValue.
   */
  public static ExternalReason valueOf(int code, ExternalReason defaultValue) {
    ExternalReason[] reasons = values();
    int length = reasons.length;

    for (int i = 0; i < length; ++i) {
      ExternalReason supported = reasons[i];
      if (supported.code == code) {
        return supported;
      }
    }
    return defaultValue;
  }

  @Override
  public String toString() {
    // For example, CLOSED prints as "[8] Acceleration service stopped".
    return "[" + code + "] " + message;
  }
}
