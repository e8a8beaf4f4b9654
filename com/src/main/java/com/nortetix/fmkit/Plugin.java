package com.nortetix.fmkit;

/** A plug-in as its functions see it. */
public interface Plugin {
    /** The host's context of the call being made. */
    PluginContext getContext();
}
