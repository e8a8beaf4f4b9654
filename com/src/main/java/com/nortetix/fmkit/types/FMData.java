package com.nortetix.fmkit.types;

import com.nortetix.fmkit.FmCalculationException;
import com.nortetix.fmkit.PluginContext;

/** A value the host passes to, or gets from, a plug-in. */
public interface FMData {
    FMType getFMType(PluginContext context);

    /** The value as text; convertLineBreaks turns the host's returns into newlines. */
    String getStringData(PluginContext context, boolean convertLineBreaks) throws FmCalculationException;

    /** The value as text, as the host holds it. */
    String getStringData(PluginContext context) throws FmCalculationException;

    /** The container value, or null when the value is not a container. */
    FMBinary getFMBinary(PluginContext context) throws FmCalculationException;
}
