package com.zalreza.utilities.ui;

/**
 * Empty implementation of {@link com.zalreza.utilities.ui.GogoAdapterListener}
 * Should be overriden when using GogoBaseAdapter
 */
public class SimpleGogoAdapterListener implements GogoAdapterListener {
    /**
     * All three callbacks do nothing, so a subclass overrides only the ones it needs.
     */
    @Override
    public void onDataReady() {
        // To be implemented by passed listener
    }

    @Override
    public void noMoreData() {
        // To be implemented by passed listener
    }

    @Override
    public void onAPIError() {
        // To be implemented by passed listener
    }
}
