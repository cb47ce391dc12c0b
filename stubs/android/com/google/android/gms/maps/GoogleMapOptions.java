// Stand-in for Google Play services maps' GoogleMapOptions. The stand-in map is always a plain
// one without a toolbar, so these options change nothing.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public GoogleMapOptions liteMode(boolean enabled) {
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }
}
