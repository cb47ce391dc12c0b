// Stand-in for Google Play services maps' UiSettings. The stand-in map draws no controls and
// takes no gestures (only marker taps), so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
