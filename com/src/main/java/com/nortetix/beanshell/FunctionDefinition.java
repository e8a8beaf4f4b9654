/*
 * Holds a function's signature text, its script source and its GUI-thread flag, and derives from
 * the signature the class name under which the compiled script is stored.
 */
package com.nortetix.beanshell;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Defines a ScriptMaster function including its signature, backend code,
 * and whether it should be executed on the GUI thread.
 */
public final class FunctionDefinition implements Serializable {

    static final long serialVersionUID = 1L;

    private final String signature;

    private final String script;

    private boolean guiFunction;

    public FunctionDefinition(String signature, String script, boolean guiFunction) {
        this.signature = signature;
        this.script = script;
        this.guiFunction = guiFunction;
    }


    public String getSignature() {
        return signature;
    }

    public String getScript() {
        return script;
    }

    public String getClassName() {
        // The signature's hashCode, written in decimal, is Base64-encoded and any '=' padding
        // becomes 'X'. For example, a hash of 12 encodes to "MTI=", giving
        // scriptmaster_Module_MTIX.script. Equal signatures always produce the same name, and
        // CompiledFunction strips the ".script" suffix before loading the class.
        return "scriptmaster_Module_" + new String(Base64.getEncoder().encode(String.valueOf(signature.hashCode()).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8).replace('=', 'X') + ".script";
    }

    @Override
    public String toString() {
        return "FunctionDefinition{" +
                "signature='" + signature + '\'' +
                '}';
    }

    public boolean isGuiFunction() {
        return guiFunction;
    }
}
