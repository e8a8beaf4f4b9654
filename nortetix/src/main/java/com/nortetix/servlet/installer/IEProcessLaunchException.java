package com.nortetix.servlet.installer;

/** No browser could be started to show a page. */
public class IEProcessLaunchException extends Exception {
    public IEProcessLaunchException(String message) {
        super(message);
    }
}
