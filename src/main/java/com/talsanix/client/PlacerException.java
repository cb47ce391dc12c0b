package com.talsanix.client;

/** Unchecked error raised by the SDK for misuse of its own objects. */
public class PlacerException extends RuntimeException {
    public PlacerException(String message) {
        super(message);
    }
}
