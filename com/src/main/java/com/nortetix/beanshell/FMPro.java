/*
 * Gives Groovy scripts, where it is bound as the "fmpro" variable, a facade over the host's
 * PluginContext. Through it they read fields and containers, evaluate calculations, trigger
 * scripts, run SQL queries and use the clipboard. The constructor does not set the context:
 * GroovyFunction calls setPluginContext before each script run, and every context-backed method
 * needs that call to have happened. Several SQL and clipboard methods call the plugin's
 * excludeFreeLicense first, so under a free license they throw InvalidLicenseException before the
 * context is reached.
 */
package com.nortetix.beanshell;

import com.nortetix.fm.ClipboardType;
import com.nortetix.fm.FMFileUtils;
import com.nortetix.fm.InvalidClipboardException;
import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.FmCalculationException;
import com.nortetix.fmkit.FmScriptException;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.ScriptCall;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class FMPro {

    private static final Logger log = Logger.getLogger(FMPro.class.getName());

    private BeanShellPlugin plugin;
    /**
     * Replaced before each script run, and must be set through setPluginContext before any method
     * that uses it is called.
     */
    private PluginContext pluginContext;

    public FMPro(BeanShellPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the value of the named field in the given file.
     */
    public Object getFieldValue(String fileName, String fieldName) throws FmCalculationException {
        return pluginContext.getFieldValue(fileName, fieldName);
    }

    public String evaluate(String calc) throws FmCalculationException {
        FMData d = pluginContext.evaluateExpression(calc);
        // A null evaluation result is passed back as null instead of being turned into text.
        return d == null ? null : d.getStringData(pluginContext, false);
    }

    public InputStream getContainerStream(String containerFieldName) throws FmCalculationException, IOException {
        FMData d = pluginContext.evaluateExpression(containerFieldName);
        // Returns null both when the expression yields nothing and when its value carries no
        // binary data. Otherwise it returns the stream chosen by getBestInputStream.
        return d == null || d.getFMBinary(pluginContext) == null ? null :
                d.getFMBinary(pluginContext).getBestInputStream(pluginContext);
    }

    public String getStreamTypes(String containerFieldName) throws FmCalculationException, IOException {
        FMData d = pluginContext.evaluateExpression(containerFieldName);
        // Follows the same null rule as getContainerStream, and the available stream types are
        // returned as the text of their toString.
        return d == null || d.getFMBinary(pluginContext) == null ? null :
                d.getFMBinary(pluginContext).getStreamTypes(pluginContext).toString();
    }

    public InputStream getContainerStream(String containerFieldName, String streamType) throws FmCalculationException, IOException {
        FMData d = pluginContext.evaluateExpression(containerFieldName);
        // The type text is wrapped in a QuadChar to ask the container for the stream stored under
        // that type.
        return d == null || d.getFMBinary(pluginContext) == null ? null :
                d.getFMBinary(pluginContext).getStreamForType(new QuadChar(streamType), pluginContext);

    }

    public FMType getFMTypeByName(String fieldName) throws FmCalculationException {
        FMData fmData = pluginContext.evaluateExpression(fieldName);
        // Returns null when the expression evaluates to null.
        return fmData == null ? null : fmData.getFMType(pluginContext);
    }


    public String getContainerFileName(String containerFieldName) throws FmCalculationException {
        FMData d = pluginContext.evaluateExpression(containerFieldName);
        return d == null || d.getFMBinary(pluginContext) == null ? null :
                d.getFMBinary(pluginContext).getFileName(pluginContext);
    }

    public void performScript(String filename, String scriptName) throws FmCalculationException, FmScriptException {
        // Triggers the script with no script parameter.
        performScript(filename, scriptName, null);
    }

    public void performScript(String filename, String scriptName, String parameters) throws FmCalculationException, FmScriptException {
        pluginContext.triggerScript(new ScriptCall(filename, scriptName, parameters), plugin);
    }

    /**
     * Merges the template string using the current plugin context.
     */
    public String merge(String template) {
        return PluginUtils.mergeString(pluginContext, template, null, false);
    }

    /**
     * Builds a FileMaker container from the given stream and filename. The stream is closed afterwards.
     * @return A new container which can be placed in the FileMaker or returned normally from a function.
     */
    public FMBinary getAsContainer(InputStream bytes, String filename) throws IOException {
        try {
            // The stream is closed in the finally block even when building the container fails, so
            // the caller must not use it afterwards.
            return FMBinary.fmBinaryForData(bytes, filename, pluginContext);
        } finally {
            bytes.close();
        }
    }

    public FMBinary getAsImage(BufferedImage image, String filename) throws IOException {
        // Unlike getAsContainer, this takes no stream, so there is nothing to close.
        return FMBinary.fmBinaryForImage(image, filename, pluginContext);
    }

    public String convertPathToFileMaker(String file) {
        return FMFileUtils.convertToFileMaker(file);
    }

    public File fileForFMPath(String file) {
        return PluginUtils.fileForFMPath(file);
    }

    public String executeSql(String sql) throws FmCalculationException, InvalidLicenseException {
        // Defaults to comma-separated columns and newline-separated rows.
        return executeSql(sql, ',', '\n');
    }

    public String executeSql(String sql, String columnDelimiter, String rowDelimiter) throws FmCalculationException, InvalidLicenseException {
        // Both delimiters are checked before the license check and the query. A delimiter of the
        // wrong length therefore fails with IllegalArgumentException even under a free license.
        if (columnDelimiter.length() != 1) throw new IllegalArgumentException("columnDelimiter must be exactly 1 character long");
        if (rowDelimiter.length() != 1) throw new IllegalArgumentException("rowDelimiter must be exactly 1 character long");
        return executeSql(sql, columnDelimiter.charAt(0), rowDelimiter.charAt(0));
    }



    /**
     * Not available with a free license.
     */
    public String executeSql(String sql, char columnDelimiter, char rowDelimiter) throws FmCalculationException, InvalidLicenseException {
        // The license check comes first, so with a free license the query never reaches the
        // context.
        plugin.excludeFreeLicense();
        return pluginContext.executeSql(sql, columnDelimiter, rowDelimiter);
    }

    public String executeSql(String sql, String columnDelimiter, String rowDelimiter, String...args) throws InvalidLicenseException, FmCalculationException {
        if (columnDelimiter.length() != 1) throw new IllegalArgumentException("columnDelimiter must be exactly 1 character long");
        if (rowDelimiter.length() != 1) throw new IllegalArgumentException("rowDelimiter must be exactly 1 character long");
        return executeSql(sql, columnDelimiter.charAt(0), rowDelimiter.charAt(0), args);
    }

    /**
     * Not available with a free license.
     */
    public String executeSql(String sql, char columnDelimiter, char rowDelimiter, String...args) throws InvalidLicenseException, FmCalculationException {
        plugin.excludeFreeLicense();
        // The current file's name, read through the Get ( FileName ) calculation, is passed to
        // executeSql13 together with the query, the delimiters and the arguments.
        String baseName = pluginContext.evaluateExpression("Get ( FileName )").getStringData(pluginContext);
        return pluginContext.executeSql13(sql, baseName, columnDelimiter, rowDelimiter, args);
    }

    /**
     * Not available with a free license.
     */
    public String[][] executeSqlArray(String sql) throws FmCalculationException, InvalidLicenseException {
        // These two characters act as column and row delimiters in the raw result and are split
        // out again below. Values must not contain either one, or their text is cut into extra
        // cells.
        char colDelim = '\uFFFB';
        char rowDelim = '\uFFFC';
        String rawResult = executeSql(sql, colDelim, rowDelim);
        String[] rowSplit = rawResult.split("" + rowDelim);
        int rowCount = rowSplit.length;
        List<String[]> result = new LinkedList<>();
        for (int i = 0; i < rowCount; i++) {
            result.add(rowSplit[i].split("" + colDelim));
        }
        // Each row is split on its own, so rows may differ in length.
        return result.toArray(new String[result.size()][]);
    }

    /**
     * Not available with a free license.
     */
    public String getFileMakerClipboard() throws InvalidLicenseException {
        plugin.excludeFreeLicense();
        // The host's preferred format decides which clipboard data is read, and
        // getClipboardContents repeats the license check.
        String format = pluginContext.getBestFileMakerClipboardFormat();
        return getClipboardContents(format);
    }

    /**
     * Not available with a free license.
     */
    public void setFileMakerClipboard(String xmlData) throws InvalidLicenseException, InvalidClipboardException {
        plugin.excludeFreeLicense();
        // The clipboard type is derived from the XML text itself, and that type selects the host
        // format the data is stored under.
        ClipboardType type = ClipboardType.getClipboardType(xmlData);
        String fmFormat = pluginContext.getFileMakerClipboardFormat(type);
        // Goes through the two-argument overload, so clearExisting is true and the data is stored
        // as UTF-8 bytes.
        setClipboardContents(fmFormat, xmlData.getBytes(StandardCharsets.UTF_8));
    }

    public String getBestFileMakerClipboardFormat() throws InvalidLicenseException {
        plugin.excludeFreeLicense();
        return pluginContext.getBestFileMakerClipboardFormat();
    }

    /**
     * Not available with a free license.
     */
    public String getClipboardContents(@Nullable String format) throws InvalidLicenseException {
        plugin.excludeFreeLicense();
        // The format may be null, as the annotation allows, and the data is returned as a string.
        return pluginContext.getClipboardDataString(format, true);
    }

    public void setClipboardContents(String format, byte[] data) throws InvalidLicenseException {
        // Defaults clearExisting to true.
        setClipboardContents(format, data, true);
    }

    public void setClipboardContents(String format, String data) throws InvalidLicenseException {
        // Converts with the platform default charset, unlike setFileMakerClipboard, which uses
        // UTF-8.
        setClipboardContents(format, data.getBytes());
    }

    public void setClipboardContents(String format, byte[] data, boolean clearExisting) throws InvalidLicenseException {
        // The third argument is always true here, and only clearExisting varies between the
        // overloads.
        pluginContext.setClipboardData(format, data, true, clearExisting);
    }

    public String[] getClipboardFormats() throws InvalidLicenseException {
        plugin.excludeFreeLicense();
        return pluginContext.getClipboardFormats();
    }

    public void setPluginContext(PluginContext pluginContext) {
        this.pluginContext = pluginContext;
    }

    public void showGuiDialog() {
        // Sends the host the showFauxWindow callback with no further arguments.
        pluginContext.callback(CodeToParent.showFauxWindow, null, null);
    }

    public Frame getFrame() {
        // The frame comes from the plugin rather than the context, so this works before
        // setPluginContext has been called.
        return plugin.getFrame();
    }
}
