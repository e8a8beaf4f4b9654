package com.nortetix.fmkit;

import com.nortetix.fm.ClipboardType;
import com.nortetix.fm.InvalidClipboardException;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.license.client.InvalidLicenseException;

import java.io.IOException;
import java.util.Map;

/**
 * What the host database application offers a plug-in during one call: its fields, calculations,
 * scripts, SQL and clipboard. The host hands it in with each call.
 */
public interface PluginContext {
    Object getFieldValue(String fileName, String fieldName) throws FmCalculationException;

    FMData evaluateExpression(String expression) throws FmCalculationException;

    void triggerScript(ScriptCall scriptCall, Plugin plugin) throws FmCalculationException, FmScriptException;

    String executeSql(String sql, char columnDelimiter, char rowDelimiter) throws FmCalculationException;

    String executeSql13(String sql, String fileName, char columnDelimiter, char rowDelimiter, String... arguments) throws FmCalculationException;

    String getBestFileMakerClipboardFormat();

    String getClipboardDataString(String format, boolean asText);

    void setClipboardData(String format, byte[] data, boolean asText, boolean clearExisting);

    String[] getClipboardFormats();

    String getFileMakerClipboardFormat(ClipboardType type) throws InvalidClipboardException;

    void callback(CodeToParent code, Object argument1, Object argument2);

    /** The main attributes of the manifest of the jar at path. */
    Map<String, String> getManifestAttributes(String path) throws IOException;
}
