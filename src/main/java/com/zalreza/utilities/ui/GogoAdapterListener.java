/*
 * Callbacks for when adapter data is ready, runs out, or fails.
 */
package com.zalreza.utilities.ui;

public interface GogoAdapterListener {
    void onDataReady();
    void noMoreData();
    void onAPIError();
}
