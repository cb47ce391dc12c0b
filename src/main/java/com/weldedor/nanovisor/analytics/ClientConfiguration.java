/*
 * Holds fixed limits for event batching, response timeout and retries, plus a helper that picks a
 * random timer delay in milliseconds.
 */
package com.weldedor.nanovisor.analytics;

import java.util.Random;

public class ClientConfiguration {

    private static final long MILLISECONDS_PER_SECOND = 1000L;

    public static final Integer MINIMUM_EVENT_LOG_COUNT = 10;

    public static final Integer MAX_EVENTS_LOG_PER_BATCH = 100;

    public static final Integer RESPONSE_TIMEOUT_SECONDS = 3 * 60;
    public static final Integer MAXIMUM_RETRIES_PER_SESSION = 5;

    public static final Integer MINIMUM_TIMER_DELAY_SECONDS = 30;
    public static final Integer MAXIMUM_TIMER_DELAY_SECONDS = 90;
    private static final Random RANDOM_GENERATOR = new Random();

    public static long pickRandomDelay() {

        final long randomRange = MAXIMUM_TIMER_DELAY_SECONDS - MINIMUM_TIMER_DELAY_SECONDS;
        // randomRange is 90 - 30 = 60, so nextInt returns 0 to 59 and the delay is 30 to 89
        // seconds, or 30000 to 89000 ms; 90 seconds is never returned.
        final long delayInSeconds = RANDOM_GENERATOR.nextInt((int) randomRange) + MINIMUM_TIMER_DELAY_SECONDS;
        return delayInSeconds * MILLISECONDS_PER_SECOND;
    }

}
