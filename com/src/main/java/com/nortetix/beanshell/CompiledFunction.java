/*
 * Exposes a function whose Groovy script was compiled ahead of time as a plugin function. Name,
 * prototype and argument counts come from a FunctionSignature parsed once in the constructor.
 * Converting parameters and invoking both go through getGroovyFunction. On first need it loads the
 * script class named by the FunctionDefinition through the given class loader, instantiates it and
 * wraps it in a GroovyFunction, and later calls reuse that wrapper.
 */
package com.nortetix.beanshell;

import com.nortetix.fmkit.Plugin;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginFunction;
import com.nortetix.fmkit.types.FMData;

import groovy.lang.Script;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

/**
 * Plugin function backed by a precompiled Groovy script class, which is loaded and instantiated on first use.
 */
public class CompiledFunction implements PluginFunction {

    private FunctionSignature functionSignature;
    private GroovyFunction groovyFunction;
    private FunctionDefinition functionDefinition;
    private ClassLoader classLoader;

    CompiledFunction(ClassLoader classLoader, FunctionDefinition functionDefinition) {
        this.functionDefinition = functionDefinition;
        // Parsing here makes a malformed signature fail with IllegalArgumentException when the
        // function is built, not when it is first called.
        functionSignature = new FunctionSignature(functionDefinition.getSignature());
        this.classLoader = classLoader;
    }

    @Override
    public String getName() {
        return functionSignature.getName();
    }

    @Override
    public String getPrototype() {
        return functionSignature.getPrototype();
    }

    @Override
    public int getMinArgs() {
        return functionSignature.getMinArgs();
    }

    @Override
    public int getMaxArgs() {
        return functionSignature.getMaxArgs();
    }

    @Override
    public int getCalculationFunctionFlags(PluginContext context) {
        return 65281;
    }

    @Override
    public int getScriptStepFlags(PluginContext context) {
        return 126;
    }

    @Override
    public String[] getTypeAheadList() {
        return new String[0];
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public Object[] convertParams(FMData[] rawParams, PluginContext pluginContext) {
        // Either this or invoke may be the first call, and whichever comes first triggers loading
        // the compiled class.
        return getGroovyFunction().convertParams(rawParams, pluginContext);
    }

    @Override
    public Object invoke(Plugin _instance, Object[] converted) throws IllegalAccessException, InvocationTargetException {
        return getGroovyFunction().invoke(_instance, converted);
    }

    /**
     * Builds the delegate lazily. If loading or instantiating fails, the field stays null, so the
     * next call tries again and fails the same way unless the class has become loadable.
     */
    private PluginFunction getGroovyFunction() {
        if (groovyFunction == null) {
            try {
                String s = functionDefinition.getClassName();
                if (s.endsWith(".script"))
                    // strip the suffix to get the name of the compiled script class
                    s = s.substring(0, s.lastIndexOf(".script"));
                // FunctionDefinition.getClassName always ends in ".script", so a name like
                // scriptmaster_Module_MTIX.script is loaded as class scriptmaster_Module_MTIX.
                Class<?> c = classLoader.loadClass(s);
                // A class that is not a Groovy Script fails this cast, and like a missing class it
                // ends up in the RuntimeException below.
                Script compiledScript = (Script) c.newInstance();
                groovyFunction = new GroovyFunction(functionSignature, compiledScript, functionDefinition.isGuiFunction());
            } catch (ThreadDeath e) {
                // ThreadDeath is rethrown unchanged, so stopping the thread is not turned into an
                // ordinary instantiation failure.
                throw e;
            }catch (Throwable e) {
                throw new RuntimeException("Unable to instantiate compiled ScriptMaster function: " + functionSignature.getSignature(), e);
            }
        }
        return groovyFunction;
    }

    @Override @Nullable
    public Method getJavaMethod() {
        return null;
    }

    @Override
    public void setEnumStartingIndex(int whichParam, int startingIndex) {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    @Override
    public boolean isGuiFunction() {
        return functionDefinition.isGuiFunction();
    }
}
