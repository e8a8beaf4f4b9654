package com.nortetix.fmkit;

/** Whether a function shows a user interface, and with which toolkit. */
public enum GuiMode {
    None, Swing
}
