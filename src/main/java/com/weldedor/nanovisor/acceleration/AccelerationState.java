/*
 * Maps each status code from the native client to a state with a display name and a flag that
 * decides whether it is logged as an error. Across processes a state travels as its code only and
 * is rebuilt through valueOf. Static helpers group the states into connected, disconnected and
 * failure sets for the analytics logic in AccelerationService.
 */
package com.weldedor.nanovisor.acceleration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the Nanovisor client, identified by the status code received over JNI
 * from the DPR client.
 */
public enum AccelerationState implements Parcelable {
    UNKNOWN(-1, "Unknown State"),

    STOPPED(0, "Stopped"),

    // general states from DPR client
    RESOLVING(1, "Resolving", false),
    DNS_ERROR(2, "DNS Error"),

    // Client's main states
    CONNECTING(3, "Connecting", false),
    CONNECTED(4, "Connected", false),
    ACCEPTING_NONDPR(5, "Accepting non-DPR", false),

    //Fail states
    CONNECT_FAIL_NO_RESPONSE(6, "No response"),
    CONNECT_FAIL_CANT_SEND_REQUEST(7, "Cannot send request"),
    REJECTED(8, "Rejected"),
    REJECTED_NOT_ENOUGH_RESOURCE(9, "Rejected: not enought resource"),
    REJECTED_WRONG_VERSION(10, "Rejected: wrong version"),

    // Closed state
    CLOSED(11, "Closed", false),
    CLOSING(12, "Closing", false),
    CLOSED_WITH_ERROR(13, "Closed with error"),

    // Proxy port states
    DPR_PORT_BIND_FAILED(14, "DPR port bind failed"),
    NON_DPR_PORT_BIND_FAILED(15, "Non DPR port bind failed"),
    PROXY_PORT_ACCEPT_EXITED(16, "proxy port accept exited", false)
    ;

    final int code;
    final String name;
    /**
     * True for every state built with the two-argument constructor. UNKNOWN and STOPPED are among
     * them, so those states also produce an ERROR_LOG event.
     */
    public final boolean reportErrorCode;

    AccelerationState(int code, String name, boolean reportErrorCode) {
        this.code = code;
        this.name = name;
        this.reportErrorCode = reportErrorCode;
    }

    /**
     * Defaults reportErrorCode to true.
     */
    AccelerationState(int code, String name) {
        this(code, name, true);
    }

    public static AccelerationState valueOf(int statusCode) {
        return valueOf(statusCode, null);
    }

    /**
     * Linear search over all states by code. A code that matches none returns defaultValue, which
     * the one-argument form passes as null, so for example a code of 42 yields null, not UNKNOWN.
     */
    public static AccelerationState valueOf(int statusCode,
                                            AccelerationState defaultValue) {
        for(AccelerationState state : values()) {
            if(state.code == statusCode) {
                return state;
            }
        }
        return defaultValue;
    }

    @Override
    public String toString() {
        // Returns the display name, which AccelerationService puts in its error message and logs.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the numeric code is written, so the receiving side must use CREATOR to map it back.
        dest.writeInt(code);
    }

    public boolean getReportErrorCode() {
        return this.reportErrorCode;
    }

    public static final Creator<AccelerationState> CREATOR =
            new Creator<AccelerationState>() {
                public AccelerationState createFromParcel(Parcel source) {
                    // An unrecognised code comes back as null.
                    return AccelerationState.valueOf(source.readInt());
                }

                public AccelerationState[] newArray(int size) {
                    return new AccelerationState[size];
                }
            };

    /**
     * These helpers compare identity only, so a null state is in none of the sets.
     */
    public static boolean isConnectedState(AccelerationState state) {
        return state == CONNECTED;
    }

    public static boolean isDisconnectedState(AccelerationState state) {
        return state == CLOSED  || state == CLOSED_WITH_ERROR || state == CLOSING;
    }

    /**
     * NON_DPR_PORT_BIND_FAILED and CLOSED_WITH_ERROR are not in this set, so neither of them sends
     * ACCELERATION_FAILURE.
     */
    public static boolean isFailureState(AccelerationState state) {
        return state == DNS_ERROR ||
                state == CONNECT_FAIL_NO_RESPONSE ||
                state == CONNECT_FAIL_CANT_SEND_REQUEST ||
                state == REJECTED ||
                state == REJECTED_NOT_ENOUGH_RESOURCE ||
                state == REJECTED_WRONG_VERSION ||
                state == DPR_PORT_BIND_FAILED ||
                state == PROXY_PORT_ACCEPT_EXITED
                ;
    }
}
