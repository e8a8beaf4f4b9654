package com.nortetix.model;

/** A value the user gave is not acceptable; the message says why. */
public class InvalidDataException extends Exception {
    private final transient Object source;
    private final String fieldName;
    private final String value;

    public InvalidDataException(String message, Object source, String fieldName, String value) {
        super(message);
        this.source = source;
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }
}
