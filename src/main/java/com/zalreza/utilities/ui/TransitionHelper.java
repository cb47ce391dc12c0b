package com.zalreza.utilities.ui;

import android.util.Pair;
import android.view.View;

import java.util.ArrayList;

/**
 * Helpers for building the view/transition name pairs used by shared element transitions.
 */
public final class TransitionHelper {
    // Refrain people from instantiating this
    private TransitionHelper() {
    }

    /**
     * Creates a valid transition pair to be shared between views in a transition
     * @param view View to be included
     * @param strTransitionName Name of view to be used in transition
     * @return The transition pair, or null if view is null
     */
    public static Pair createTransitionPair(View view, String strTransitionName) {
        // A null view yields null rather than a pair holding a null view.
        return view == null ? null : new Pair<>(view, strTransitionName);
    }

    /**
     * Takes a transition instance and adds to arraylist (if object creation was successful)
     * @param transitionPairs Array list of all pairs
     * @param view View to be shared
     * @param strTransitionName Name of view to be used in transition
     */
    public static void addViewToTransition(ArrayList<Pair> transitionPairs, View view, String strTransitionName) {
        Pair pair = createTransitionPair(view, strTransitionName);

        // Null views are dropped, so the list holds only pairs with real views, and its indices
        // need not match the order of calls.
        if(pair != null) {
            transitionPairs.add(pair);
        }
    }
}
