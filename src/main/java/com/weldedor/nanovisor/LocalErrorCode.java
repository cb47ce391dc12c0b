/*
 * Numbered local status codes, each with a short readable description, plus a lookup from number
 * to constant. The static block fills a map keyed by each constant's number once, when the enum
 * class is initialized and after every constant exists. valueOf(int) then answers with a map
 * lookup and returns null for numbers that have no constant.
 */
package com.weldedor.nanovisor;

import java.util.HashMap;
import java.util.Map;

/**
 * List of local error codes
 */
public enum LocalErrorCode {
  NO_ERROR(0, ""),
  NEED_DPR_CHECK_TEST_RUN                   (1, "Performing DPR check"),
  DNS_ERROR                                  (2, "DNS error"),
  /**
   * The numbers have gaps: 3, 4, 11 and 13 are not used, so valueOf returns null for them.
   */
  CONNECT_FAIL_NO_RESPONSE                  (5, "No response from server"),
  CONNECT_FAIL_CANT_SEND_REQUEST            (6, "Cannot send request"),
  REJECTED                                  (7, "Server connection rejected"),
  REJECTED_NOT_ENOUGH_RESOURCE              (8, "Rejected: not enough server resources"),
  REJECTED_WRONG_VERSION                    (9, "Rejected: wrong SDK version"),
  CLOSED                                    (10, "Closed"),
  CLOSED_WITH_ERROR                         (12, "Closed with error"),
  PORT_BIND_FAILED                          (14, "Port bind failed"),
  PROXY_PORT_ACCEPT_EXITED                  (15, "Proxy port accept exited"),
  AUTH_SERVER_NOT_REACHABLE                 (16, "Auth server not reachable"),
  ACCELERATION_NOT_SELECTED                 (17, "Acceleration not selected by SDK"),
  ACCELERATION_SERVER_DOWN                  (18, "Acceleration server down"),
  INITIALIZATION_IN_PROGRESS                (19, "Initialization in progress"),
  AUTH_FAILED                               (20, "Auth Server rejected license"),
  ACCELERATION_NOT_AUTHORIZED_ON_NETWORK    (21, "Acceleration not authorized on network"),
  ANALYTICS_ONLY                            (22, "Only analytics is allowed"),
  FAILED_TO_LOAD_NATIVE_LIBRARY             (23, "Failed to load native library"),
  SYSTEM_PROXY_IN_USE                       (24, "System has global proxy configured"),
  FAILED_TO_OPEN_DB                         (25, "Failed to open local Database");

  /**
   * Filled only by the static block below. A duplicate number would make the later constant
   * replace the earlier one in lookups.
   */
  private static Map<Integer,LocalErrorCode> map = new HashMap<Integer, LocalErrorCode>();
  private final int errorCode;
  private final String name;

  LocalErrorCode(int errorCode, String name) {
    this.errorCode = errorCode;
    this.name = name;
  }

  public int getSdkStatusECode() {
    return errorCode;
  }

  public String getSdkStatusECodeName() {
    return name;
  }

  /**
   * This overload sits beside the built-in valueOf(String) and looks up by number through the
   * boxed key, e.g. valueOf(20) gives AUTH_FAILED and valueOf(3) gives null.
   */
  public static LocalErrorCode valueOf(int ecode) {
    return map.get(ecode);
  }

  static {
    LocalErrorCode[] codes = values();
    int length = codes.length;

    for (int i = 0; i < length; ++i) {
      LocalErrorCode ecode = codes[i];
      map.put(ecode.getSdkStatusECode(), ecode);
    }
  }
};
