package com.nortetix.fmkit;

import com.nortetix.core.FeedbackException;

import java.io.File;
import java.io.IOException;

/** The host's side of a loaded plug-in: its files, and the functions it offers. */
public interface PluginBridge2 {
    /** The jar holding the plug-in's classes. */
    File getPluginJar() throws IOException;

    /** The plug-in file the host loaded (a native plug-in, or the jar itself). */
    File getPluginFile();

    /** Offers a function to the host; dynamic is true for functions added while running. */
    void registerFunction(PluginFunction function, PluginContext context, boolean dynamic) throws FeedbackException;

    void unregisterFunction(String name, PluginContext context);
}
