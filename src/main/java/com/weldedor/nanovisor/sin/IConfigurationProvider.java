package com.weldedor.nanovisor.sin;

/**
 * Interface to retrieve configuration parameter values.
 */
public interface IConfigurationProvider {

    /**
     * Retrieves a parameter value with a given name. The value type is defined by
     * {@link Parameter#type}
     *
     * @param <T>     Type of the value
     * @param parameter Parameter for which to return the value
     * @return Value instance
     */
    @SuppressWarnings("unchecked")
    <T> T getConfigurationValue(final Parameter parameter);
}
