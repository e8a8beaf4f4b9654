package com.nortetix.fm;

/** Text that is not a clipboard snippet the host application understands. */
public class InvalidClipboardException extends Exception {
    public InvalidClipboardException(String message) {
        super(message);
    }
}
