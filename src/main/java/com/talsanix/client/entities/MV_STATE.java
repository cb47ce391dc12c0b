/*
 * Lists the stages of a mini visit and their lowercase string forms.
 */
package com.talsanix.client.entities;

public enum MV_STATE {
    FRESH, IN_PROGRESS, OMITTED_ONCE, DONE;

    /**
     * Each constant maps to its snake_case name; no current constant reaches the trailing return
     * null.
     */
    public static String parseMvState(MV_STATE mvStateEnumValue) {
        switch (mvStateEnumValue) {
            case FRESH:
                return "fresh";
            case IN_PROGRESS:
                return "in_progress";
            case OMITTED_ONCE:
                return "omitted_once";
            case DONE:
                return "done";
        }
        return null;
    }
}
