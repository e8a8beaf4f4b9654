package com.nortetix.beanshell;

/** A command run by the plug-in ended with a non-zero exit code; the message is its error output. */
public class EvaluateException extends Exception {
    private final int exitCode;

    public EvaluateException(String stderr, int exitCode) {
        super(stderr);
        this.exitCode = exitCode;
    }
}
