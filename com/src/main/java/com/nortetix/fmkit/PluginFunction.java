package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A function a plug-in offers the host. */
public interface PluginFunction {
    String getName();

    /** The parameters as the host shows them, such as "a ; b { ; c }". */
    String getPrototype();

    String getDescription();

    int getMinArgs();

    /** The largest number of arguments, or -1 for no limit. */
    int getMaxArgs();

    int getCalculationFunctionFlags(PluginContext context);

    int getScriptStepFlags(PluginContext context);

    String[] getTypeAheadList();

    /** The host's arguments as the values invoke takes. */
    Object[] convertParams(FMData[] rawParams, PluginContext context);

    Object invoke(Plugin plugin, Object[] converted) throws IllegalAccessException, InvocationTargetException;

    Method getJavaMethod();

    void setEnumStartingIndex(int whichParam, int startingIndex);

    boolean isGuiFunction();
}
