package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.QuadChar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** A container value, holding its data in one or more stream types. */
public class FMBinary extends FMType implements FMBinaryInterface {
    private final String fileName;
    private final Map<QuadChar, byte[]> streams = new LinkedHashMap<>();

    public FMBinary(String fileName) {
        this.fileName = fileName;
    }

    /** Adds data of a stream type, such as FILE or PNGf. */
    public FMBinary putStream(QuadChar type, byte[] data) {
        streams.put(type, data);
        return this;
    }

    @Override
    public String getFileName(PluginContext context) {
        return fileName;
    }

    @Override
    public InputStream getStreamForType(QuadChar type, PluginContext context) {
        byte[] data = streams.get(type);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /** The file data if there is any, else the first stream. */
    public InputStream getBestInputStream(PluginContext context) {
        InputStream file = getStreamForType(QuadChar.FileData, context);
        return file != null || streams.isEmpty() ? file : new ByteArrayInputStream(streams.values().iterator().next());
    }

    public Collection<QuadChar> getStreamTypes(PluginContext context) {
        return streams.keySet();
    }

    @Override
    public FMBinary getFMBinary(PluginContext context) {
        return this;
    }

    @Override
    public String getAsString(PluginContext context) {
        return fileName == null ? "" : fileName;
    }

    /** A container holding the stream's bytes as file data. */
    public static FMBinary fmBinaryForData(InputStream data, String fileName, PluginContext context) throws IOException {
        return new FMBinary(fileName).putStream(QuadChar.FileData, data.readAllBytes());
    }

    /** A container holding the image as a PNG picture. */
    public static FMBinary fmBinaryForImage(BufferedImage image, String fileName, PluginContext context) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new FMBinary(fileName).putStream(new QuadChar("PNGf"), png.toByteArray());
    }
}
