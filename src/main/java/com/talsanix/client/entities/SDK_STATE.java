package com.talsanix.client.entities;

/** State of the SDK; its ordinal is what is stored under "sdk_state". */
public enum SDK_STATE {
    ACTIVE, DEACTIVATED, PAUSED
}
