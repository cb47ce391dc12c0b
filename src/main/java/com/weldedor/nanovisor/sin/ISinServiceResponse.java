package com.weldedor.nanovisor.sin;

import com.weldedor.common.gson.JsonObject;

/**
 * Common status, message, error and debug fields that every SIN service reply carries.
 */
public interface ISinServiceResponse {
    /**
     * Status of the request processing.
     *
     * @return Status.
     */
    int getStatus();

    /**
     * Status message of the request processing.
     *
     * @return Status message.
     */
    String getMessage();

    /**
     * code of the error.
     *
     * @return Error code.
     */
    int getErrorCode();

    /**
     * Error description.
     *
     * @return Error description.
     */
    String getErrorDescription();

    /**
     * Debug values.
     *
     * @return Debug values.
     */
    JsonObject getDebugValues();
}
