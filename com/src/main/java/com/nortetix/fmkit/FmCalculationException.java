package com.nortetix.fmkit;

/** The host could not evaluate a calculation or read a field. */
public class FmCalculationException extends Exception {
    public FmCalculationException(String message) {
        super(message);
    }
}
