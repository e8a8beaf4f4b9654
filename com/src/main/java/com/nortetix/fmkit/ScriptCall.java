package com.nortetix.fmkit;

/** A request to run a script of the host's, with an optional parameter. */
public class ScriptCall {
    private final String file;
    private final String script;
    private final String parameter;

    public ScriptCall(String file, String script, String parameter) {
        this.file = file;
        this.script = script;
        this.parameter = parameter;
    }

    @Override
    public String toString() {
        return "script '" + script + "' in '" + file + "'" + (parameter == null ? "" : " with parameter '" + parameter + "'");
    }
}
