package com.nortetix.fmkit.types;

import com.nortetix.fmkit.FmCalculationException;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** A value of one of the host's types. */
public abstract class FMType implements FMData {
    /** The value as the host shows it as text. */
    public abstract String getAsString(PluginContext context);

    @Override
    public FMType getFMType(PluginContext context) {
        return this;
    }

    @Override
    public String getStringData(PluginContext context, boolean convertLineBreaks) {
        String text = getAsString(context);
        return convertLineBreaks ? PluginUtils.convertLineBreaksFromFilemaker(text) : text;
    }

    @Override
    public String getStringData(PluginContext context) {
        return getAsString(context);
    }

    @Override
    public FMBinary getFMBinary(PluginContext context) {
        return null;
    }

    @Override
    public String toString() {
        return getAsString(null);
    }

    /**
     * The host type for a Java value: itself when it already is one, a container for bytes or an
     * image, null for null, and text for anything else.
     */
    public static FMType bestTypeForJavaObject(PluginContext context, Object value) {
        try {
            if (value == null) return null;
            if (value instanceof FMType) return (FMType) value;
            if (value instanceof byte[]) return FMBinary.fmBinaryForData(new ByteArrayInputStream((byte[]) value), null, context);
            if (value instanceof BufferedImage) return FMBinary.fmBinaryForImage((BufferedImage) value, "image.png", context);
            return new FMText(context, String.valueOf(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A converter from host values to type: String, boolean, int or a host value itself. */
    public static Converter converterForClass(Class type) throws UnsupportedTypeConversionException {
        if (type == String.class) {
            return (data, t, context) -> {
                try {
                    return data.getStringData(context, true);
                } catch (FmCalculationException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            };
        }
        if (type == boolean.class || type == Boolean.class) {
            Converter text = converterForClass(String.class);
            return (data, t, context) -> PluginUtils.booleanForString((String) text.convertData(data, String.class, context));
        }
        if (type == int.class || type == Integer.class) {
            Converter text = converterForClass(String.class);
            return (data, t, context) -> {
                String s = (String) text.convertData(data, String.class, context);
                return s == null || s.isBlank() ? 0 : (int) Double.parseDouble(s.trim());
            };
        }
        if (type.isAssignableFrom(FMData.class)) {
            return (data, t, context) -> data;
        }
        throw new UnsupportedTypeConversionException("Host values cannot be converted to " + type.getName());
    }

    /** No converter exists for the requested Java type. */
    public static class UnsupportedTypeConversionException extends Exception {
        public UnsupportedTypeConversionException(String message) {
            super(message);
        }
    }
}
