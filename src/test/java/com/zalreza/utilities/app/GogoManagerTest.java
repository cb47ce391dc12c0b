package com.zalreza.utilities.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class GogoManagerTest {
    /** A manager like the app's: it starts its load when it is made, and ends it when told. */
    static class CountingManager extends GogoManager {
        int loads = 0;

        CountingManager() {
            loadData();
        }

        @Override
        protected void loadData() {
            loads++;
        }

        void answer(boolean ok) {
            if (ok) {
                dataLoaded();
            } else {
                errorLoading();
            }
        }
    }

    static class Recorder implements GogoManager.DataLoadedListener {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onDataLoaded(GogoManager manager) {
            calls.add("loaded");
        }

        @Override
        public void onError(GogoManager manager) {
            calls.add("error");
        }
    }

    @Test
    public void listenersWaitForTheLoadUnderWayAndAreToldOnce() {
        CountingManager manager = new CountingManager();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        manager.getData(first);
        manager.getData(second);
        assertEquals(1, manager.loads);

        manager.answer(true);
        assertEquals("[loaded]", first.calls.toString());
        assertEquals("[loaded]", second.calls.toString());

        // Loaded data is handed out at once, without another load.
        Recorder late = new Recorder();
        manager.getData(late);
        manager.preloadData();
        assertEquals("[loaded]", late.calls.toString());
        assertEquals("[loaded]", first.calls.toString());
        assertEquals(1, manager.loads);
    }

    @Test
    public void aFailedLoadTellsItsListenersAndTheNextCallerLoadsAgain() {
        CountingManager manager = new CountingManager();
        Recorder first = new Recorder();
        manager.getData(first);
        manager.answer(false);
        assertEquals("[error]", first.calls.toString());

        Recorder second = new Recorder();
        manager.getData(second);
        assertEquals(2, manager.loads);
        manager.answer(true);
        assertEquals("[loaded]", second.calls.toString());
        assertEquals("[error]", first.calls.toString());
    }

    @Test
    public void reloadLoadsEvenLoadedData() {
        CountingManager manager = new CountingManager();
        manager.answer(true);
        manager.reloadData();
        assertEquals(2, manager.loads);
        Recorder waiting = new Recorder();
        manager.getData(waiting);
        assertEquals("[]", waiting.calls.toString());
        manager.answer(true);
        assertEquals("[loaded]", waiting.calls.toString());
    }
}
