package com.nortetix.windows;

/** The Windows registry has no such key or value. */
public class NoSuchRegistryEntryException extends Exception {
    public NoSuchRegistryEntryException(String message) {
        super(message);
    }
}
