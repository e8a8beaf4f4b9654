package com.nortetix.windows;

/** The Windows registry could not be written. */
public class WindowsRegistryAccessException extends Exception {
    public WindowsRegistryAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
