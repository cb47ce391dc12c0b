package com.talsanix.client;

/** Process-wide copy of the flight_detection option, set by PlacerConfiguration.setBackgroundAllowed. */
public class BackgroundSettings {
    public static boolean backgroundAllowed = false;
}
