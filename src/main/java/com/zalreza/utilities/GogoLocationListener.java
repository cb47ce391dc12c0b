/*
 * Callback interface whose implementers supply the no-argument currentLocationAvailable method.
 */
package com.zalreza.utilities;

public interface GogoLocationListener {
    public void currentLocationAvailable();
}
