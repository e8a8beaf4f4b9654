package com.nortetix.beanshell.compilation;

import groovy.lang.GroovyClassLoader;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.tools.GroovyClass;

/** Compiles a Groovy script into class files, as groovyc would. */
public class FunctionCompiler {
    /**
     * @param className the script's file name; the script class is named after it without its
     *                  extension, so "scriptmaster_Module_X.script" gives scriptmaster_Module_X
     * @param classLoader resolves the classes the script uses
     * @return the script class and any classes it declares
     */
    public List<CompiledClass> compile(String className, String script, ClassLoader classLoader) {
        CompilationUnit unit = new CompilationUnit(new CompilerConfiguration(), null, new GroovyClassLoader(classLoader));
        unit.addSource(className, script);
        unit.compile(Phases.CLASS_GENERATION);
        List<CompiledClass> result = new ArrayList<>();
        for (GroovyClass each : unit.getClasses()) {
            result.add(new CompiledClass(each.getName(), each.getBytes()));
        }
        return result;
    }
}
