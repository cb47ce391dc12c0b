/*
 * Checked exception for data platform failures, carrying a message and, optionally, the cause
 * underneath it.
 */
package com.weldedor.nanovisor.analytics;

public class DataPlatformException extends Exception {

    private static final long serialVersionUID = 1825086377561413885L;

    public DataPlatformException(String message) { super(message); }

    public DataPlatformException(String message, Throwable cause) {
        super(message, cause);
    }

}
