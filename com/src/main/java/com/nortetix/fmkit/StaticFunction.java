/*
 * Turns one annotated plug-in method into a function the host can call. The prototype,
 * description, type-ahead list and GUI mode come from the FMFunction annotation, and the argument
 * limits come from the prototype text and the parameter types. convertParams builds an array that
 * matches the method's parameter list, using one FMType converter per parameter, and invoke passes
 * that array to the method by reflection. The name starts as the method's name until setName
 * replaces it.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.Converter;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A function backed by a plug-in method marked {@link FMFunction}. A trailing String[] parameter
 * takes all remaining arguments; parameters in the prototype's braces are optional.
 */
public class StaticFunction implements PluginFunction {
    private final Method method;
    private final FMFunction annotation;
    private String name;

    public StaticFunction(Method method) {
        this.method = method;
        this.annotation = method.getAnnotation(FMFunction.class);
        this.name = method.getName();
    }

    @Override
    public String getName() {
        return name;
    }

    /** Renames the function as the host will show it. */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getPrototype() {
        return annotation.prototype();
    }

    @Override
    public String getDescription() {
        return annotation.description();
    }

    @Override
    public int getMinArgs() {
        // Counts the semicolon-separated, non-blank pieces before the first brace: "a; b {; c}"
        // keeps "a; b" and gives 2, and a prototype that starts with a brace gives 0.
        String required = annotation.prototype().split("\\{", 2)[0].trim();
        if (required.isEmpty()) return 0;
        return (int) Arrays.stream(required.split(";")).filter(each -> !each.isBlank()).count();
    }

    @Override
    public int getMaxArgs() {
        Class<?>[] types = method.getParameterTypes();
        // A trailing array parameter takes any number of arguments, which is reported as -1.
        return types.length > 0 && types[types.length - 1].isArray() ? -1 : types.length;
    }

    @Override
    public int getCalculationFunctionFlags(PluginContext context) {
        return 65281;
    }

    @Override
    public int getScriptStepFlags(PluginContext context) {
        return annotation.showInScriptSteps() ? 126 : 0;
    }

    @Override
    public String[] getTypeAheadList() {
        return annotation.typeAheadText();
    }

    @Override
    public Object[] convertParams(FMData[] rawParams, PluginContext context) {
        Class<?>[] types = method.getParameterTypes();
        Object[] result = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Only the last parameter, and only when it is an array, collects the remaining
            // arguments; the converter is then chosen for its element type.
            boolean rest = i == types.length - 1 && types[i].isArray();
            Class<?> type = rest ? types[i].getComponentType() : types[i];
            Converter converter;
            try {
                converter = FMType.converterForClass(type);
            } catch (FMType.UnsupportedTypeConversionException e) {
                // A parameter type with no converter fails the whole call, with the function's
                // name in the message.
                throw new IllegalStateException(name + ": " + e.getMessage(), e);
            }
            if (rest) {
                // With 2 arguments and the rest parameter at index 3, the count would be -1, so it
                // is clamped to an empty array.
                int count = Math.max(0, rawParams.length - i);
                Object array = java.lang.reflect.Array.newInstance(type, count);
                for (int n = 0; n < count; n++) {
                    java.lang.reflect.Array.set(array, n, convert(converter, rawParams[i + n], type, context));
                }
                result[i] = array;
            } else if (i < rawParams.length) {
                result[i] = convert(converter, rawParams[i], type, context);
            } else if (type.isPrimitive()) {
                result[i] = type == boolean.class ? Boolean.FALSE : 0;
            }
        }
        return result;
    }

    private static Object convert(Converter converter, FMData value, Class<?> type, PluginContext context) {
        // A null host value skips the converter: a boolean parameter gets false and any other type
        // gets null.
        return value == null ? (type == boolean.class ? Boolean.FALSE : null) : converter.convertData(value, type, context);
    }

    @Override
    public Object invoke(Plugin plugin, Object[] converted) throws IllegalAccessException, InvocationTargetException {
        // An exception thrown by the plug-in method arrives wrapped in InvocationTargetException.
        return method.invoke(plugin, converted);
    }

    @Override
    public Method getJavaMethod() {
        return method;
    }

    @Override
    public void setEnumStartingIndex(int whichParam, int startingIndex) {
        throw new UnsupportedOperationException("Enumerated parameters are not supported");
    }

    @Override
    public boolean isGuiFunction() {
        return annotation.gui() != GuiMode.None;
    }

    @Override
    public String toString() {
        return name + "(" + getPrototype() + ")";
    }
}
