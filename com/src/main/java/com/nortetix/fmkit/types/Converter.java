package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

/** Turns a host value into the Java type a function takes. */
public interface Converter {
    Object convertData(FMData data, Class type, PluginContext context);
}
