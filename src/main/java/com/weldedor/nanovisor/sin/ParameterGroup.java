/*
 * Names the groups that prefix every Parameter's stored key; each group's key, not its enum name,
 * is what toString returns and what valueOf matches.
 */
package com.weldedor.nanovisor.sin;

public enum ParameterGroup {

    /**
     * Network tuning parameters.
     */
    NETWORK("network"),

    /**
     * Monitoring (analytics) configuration.
     */
    ANALYTICS("monitor"),

    /**
     * KWICR configuration.
     */
    KWICR("dpr"),

    /**
     * Client configuration.
     */
    CLIENT("client"),


    /**
     * General parameters for acceleration.
     */
    GENERAL("general");

    public final String key;

    ParameterGroup(final String key) {
        this.key = key;
    }

    /**
     * Matches the key without regard to case, so "MONITOR" yields ANALYTICS; an unknown or null
     * key returns defaultValue.
     */
    public static ParameterGroup valueOf(final String key, final ParameterGroup defaultValue) {
        for (final ParameterGroup group : ParameterGroup.values()) {
            if (group.key.equalsIgnoreCase(key)) { return group; }
        }
        return defaultValue;
    }

    @Override
    public String toString() {
        return key;
    }
}
