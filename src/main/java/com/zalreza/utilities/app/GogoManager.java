package com.zalreza.utilities.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the managers that hold data loaded from the server. A subclass starts the load in
 * {@link #loadData()} (its constructor calls it first) and ends it with {@link #dataLoaded()} or
 * {@link #errorLoading()}; callers get the data through {@link #getData}.
 */
public abstract class GogoManager {
    public interface DataLoadedListener {
        void onDataLoaded(GogoManager manager);
        void onError(GogoManager manager);
    }

    protected boolean dataLoaded = false;
    protected boolean hadError = false;
    private final List<DataLoadedListener> mListeners = new ArrayList<DataLoadedListener>();

    /**
     * Starts loading the data; ends with dataLoaded() or errorLoading().
     */
    protected abstract void loadData();

    /**
     * Tells listener at once when the data is loaded. Otherwise it is told when the load under
     * way ends; after a failed load, a new one is started for it.
     */
    public void getData(DataLoadedListener listener) {
        if (dataLoaded) {
            listener.onDataLoaded(this);
            return;
        }
        mListeners.add(listener);
        if (hadError) {
            startLoading();
        }
    }

    /**
     * Loads the data unless it is loaded already.
     */
    public void preloadData() {
        if (!dataLoaded) {
            startLoading();
        }
    }

    /**
     * Loads the data again, even when it is loaded.
     */
    public void reloadData() {
        dataLoaded = false;
        startLoading();
    }

    private void startLoading() {
        hadError = false;
        loadData();
    }

    protected void dataLoaded() {
        dataLoaded = true;
        hadError = false;
        for (DataLoadedListener listener : takeListeners()) {
            listener.onDataLoaded(this);
        }
    }

    protected void errorLoading() {
        hadError = true;
        for (DataLoadedListener listener : takeListeners()) {
            listener.onError(this);
        }
    }

    private List<DataLoadedListener> takeListeners() {
        List<DataLoadedListener> listeners = new ArrayList<DataLoadedListener>(mListeners);
        mListeners.clear();
        return listeners;
    }
}
