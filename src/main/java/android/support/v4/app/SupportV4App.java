package android.support.v4.app;

import android.util.SparseArray;

/**
 * The app's reader of support-library Fragment fields that are package-private, for routing
 * activity results to nested fragments (support library 28.0.0).
 */
public final class SupportV4App {
    private SupportV4App() {
    }

    /**
     * The active fragments of f's child fragment manager, by index; null when f has none.
     */
    public static SparseArray<Fragment> fragmentChildFragmentManagerActive(Fragment f) {
        FragmentManagerImpl fm = f.mChildFragmentManager;
        return fm != null ? fm.mActive : null;
    }

    /**
     * f's index in its fragment manager's active list.
     */
    public static int fragmentIndex(Fragment f) {
        return f.mIndex;
    }
}
