/*
 * Runs a Groovy Script as a plugin function. convertParams turns the host's raw values into
 * Strings and gathers any var-arg tail into one list. invoke binds those values to script
 * variables by parameter name, adds the fmpro facade, runs the script and converts its result for
 * the host. The script is either compiled from source by the first constructor or handed in
 * already compiled, and the script and its Binding are reused across calls. Functions flagged for
 * the GUI run on the Swing event thread while the caller waits for the result.
 */
package com.nortetix.beanshell;

import com.nortetix.fmkit.Plugin;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginFunction;
import com.nortetix.fmkit.types.Converter;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.shared.ExceptionUtils;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

/**
 * Plugin function that runs a Groovy script, passing the function parameters as script variables.
 */
public class GroovyFunction implements PluginFunction, Serializable {

    private Script compiledScript;
    private boolean isGuiFunction;
    /**
     * One converter is shared by all instances and turns any FMData into a String. If it cannot be
     * built, class initialization fails.
     */
    private static Converter paramConverter;
    static {
        try{
            paramConverter = FMType.converterForClass(String.class);
        }catch (FMType.UnsupportedTypeConversionException e) {
            throw new RuntimeException(e);
        }
    }

    private FunctionSignature functionSignature;

    GroovyFunction(ClassLoader classLoader, FunctionSignature functionSignature, String script, boolean isGuiFunction) {
        this.functionSignature = functionSignature;
        // The map is only sized by the argument count, because the actual variables are set on
        // each invocation.
        GroovyShell shell = new GroovyShell(classLoader, new Binding(new HashMap(functionSignature.getArgNames().size())));
        compiledScript = shell.parse(script);
        Package package_ = compiledScript.getClass().getPackage();
        // Scripts in the default package have a null or empty package name, and any named package
        // is rejected.
        if (package_ != null && package_.getName().length() > 0)
            throw new IllegalArgumentException("You cannot specify a package for ScriptMaster modules. Please remove the first line of your script with the package statement and try again.");
        this.isGuiFunction = isGuiFunction;
    }

    /**
     * Creates a function from an already compiled script.
     */
    GroovyFunction(FunctionSignature functionSignature, Script compiledScript, boolean isGuiFunction) {
        this.functionSignature = functionSignature;
        this.compiledScript = compiledScript;
        this.isGuiFunction = isGuiFunction;
    }

    @Override
    public boolean isGuiFunction() {
        return isGuiFunction;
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
        // Sized by declared parameters, not by raw values. Missing trailing arguments stay null,
        // and a var-arg parameter takes one slot that holds a list.
        Object[] result = new Object[functionSignature.getParameters().size()];
        List<String> varArgs = null;
        for (int i = 0; i < rawParams.length; i++) {
            FMData eachRaw = rawParams[i];
            // A null raw value stays null rather than being converted.
            String s = eachRaw == null ? null : (String) paramConverter.convertData(eachRaw, String.class, pluginContext);
            // from the var-arg parameter on, the remaining arguments are collected into one list
            if (varArgs != null || functionSignature.getParameters().get(i).isVarArg()) {
                if (varArgs == null) {
                    // For example, with parameters (a; rest...) and raw values x, y, z, the result
                    // is ["x", ["y", "z"]].
                    varArgs = new ArrayList<>(rawParams.length - i);
                    result[i] = varArgs;
                }
                varArgs.add(s);
                continue;
            }
            // plain parameter, passed as a String
            result[i] = s;
        }
        return result;
    }

    @Override
    public Object invoke(Plugin pluginInstance, Object[] converted) throws InvocationTargetException {
        if (isGuiFunction) {
            try {
                // Wrapping _invoke in a FutureTask lets its result or exception be collected on
                // the calling thread.
                FutureTask<Object> groovyScript = new FutureTask<>(() -> _invoke(pluginInstance, converted));
                SwingUtilities.invokeLater(groovyScript);
                // Blocks the calling thread until the Swing event thread has run the script.
                return groovyScript.get();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                // The script's failure is unwrapped to its root cause, so callers see the original
                // exception inside the InvocationTargetException.
                throw new InvocationTargetException(ExceptionUtils.getRootCause(e));
            }
        } else {
            return _invoke(pluginInstance, converted);
        }
    }

    /**
     * @param pluginInstance BeanShellPlugin
     * @param converted Object[]
     * @return FMType
     */
    private Object _invoke(Plugin pluginInstance, Object[] converted) {
        // The cast requires the plugin instance to be a BeanShellPlugin.
        BeanShellPlugin plugin = (BeanShellPlugin) pluginInstance;
        BeanShellModel model = plugin.getBeanShellModel();
        // run the script with the model's class loader
        Thread.currentThread().setContextClassLoader(model.getClassLoader());
        // reset state left over from earlier calls
        model.clearOldVariables();
        // Error variables are replaced on every call so earlier errors are not carried over; they
        // hold this call's arguments, which SMLastError shows if the script fails.
        Map<String, Object> errorVars = new HashMap<>();
        plugin.errorVars = errorVars;
        Binding binding = compiledScript.getBinding();
        for (int i = 0; i < converted.length; i++) {
            // converted comes from convertParams, so its length equals the parameter count and
            // index i names the matching parameter. A null value still overwrites whatever an
            // earlier call left in the shared binding.
            binding.setVariable(functionSignature.getArgNames().get(i), converted[i]);
            errorVars.put(functionSignature.getArgNames().get(i), converted[i]);
        }
        FMPro fmpro = model.getFmpro();
        fmpro.setPluginContext(pluginInstance.getContext());
        // Bound after the arguments, so a parameter named fmpro is replaced by the facade.
        binding.setVariable("fmpro", fmpro);
        // If run throws, setBinding below is skipped, and plugin.errorVars still holds this call's
        // arguments.
        FMType result = BeanShellPlugin.convertedResult(pluginInstance.getContext(), compiledScript.run());
        model.setBinding(binding);
        return result;
    }

    @Override
    public String toString() {
        return "PluginFunction{" +
                "name='" + getName() + '\'' +
                '}';
    }

    @Override @Nullable
    public Method getJavaMethod() {
        return null;
    }

    @Override
    public void setEnumStartingIndex(int whichParam, int startingIndex) {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }
}
