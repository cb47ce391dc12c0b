package com.talsanix.client.comm;

import android.location.Location;

/**
 * Beacon request object
 */
public class BeaconsRequest
{
    public Location mLoc;
    public int mMaxFiltersToUse = 20;

    /**
     * Constructor
     * @param loc location
     * @param maxFiltersToUse max filters to use
     */
    public BeaconsRequest(Location loc, int maxFiltersToUse)
    {
        mLoc = loc;
        // Caps the limit at 20: asking for 50 sends limit=20, while asking for 5 sends limit=5.
        mMaxFiltersToUse = Math.min(maxFiltersToUse, mMaxFiltersToUse);
    }

    public String getRequestUrl()
    {
        return String.format("%1$s?lat=%2$s&long=%3$s&limit=%4$s", Endpoints.GET_BEACONS, mLoc.getLatitude(), mLoc.getLongitude(), mMaxFiltersToUse);
    }
}
