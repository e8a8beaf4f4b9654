package com.nortetix.fmkit;

/** The host could not run a script. */
public class FmScriptException extends Exception {
    public FmScriptException(String message) {
        super(message);
    }
}
