/*
 * Holds a fixed string as a host text value, which getAsString returns unchanged.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

/** A text value. */
public class FMText extends FMType {
    private final String text;

    public FMText(PluginContext context, String text) {
        this.text = text;
    }

    @Override
    public String getAsString(PluginContext context) {
        return text;
    }
}
