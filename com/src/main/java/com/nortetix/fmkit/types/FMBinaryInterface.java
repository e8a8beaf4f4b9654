package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.QuadChar;

import java.io.IOException;
import java.io.InputStream;

/** A container value: a file's name and its data in one or more stream types. */
public interface FMBinaryInterface {
    String getFileName(PluginContext context);

    /** The data of that stream type, or null when the container has none. */
    InputStream getStreamForType(QuadChar type, PluginContext context) throws IOException;
}
