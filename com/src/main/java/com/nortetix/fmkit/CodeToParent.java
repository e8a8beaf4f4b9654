package com.nortetix.fmkit;

/** Requests a plug-in makes of its host. */
public enum CodeToParent {
    /** Show an invisible window, so the plug-in's dialogs come to the front. */
    showFauxWindow
}
