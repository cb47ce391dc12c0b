/*
 * Declares a data platform reply with status, message, error code, error description and warning
 * text, and extends IConfigurationProvider.
 */
package com.weldedor.nanovisor.analytics;

import com.weldedor.nanovisor.sin.IConfigurationProvider;

public interface IDataPlatformResponse extends IConfigurationProvider {

    int getStatus();

    String getMessage();

    int getErrorCode();

    String getErrorDescription();

    String getWarningMessage();

}
