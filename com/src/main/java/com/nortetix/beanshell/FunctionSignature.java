/*
 * Parses a signature such as "name(a; b?; rest...)" into its parameters and rebuilds a normalized
 * signature text from them. getPrototype writes optional and var-arg parameters inside one pair of
 * braces and throws if a required parameter follows them. The argument counts are derived from the
 * same parameter list.
 */
package com.nortetix.beanshell;

import com.nortetix.shared.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class FunctionSignature {

    private final String signature;

    private final List<FunctionParameter> parameters = new ArrayList<>();

    FunctionSignature(String signature) {
        // Text without '(' is kept as a bare name with no parameters, so both argument counts are
        // zero.
        int index = signature.indexOf('(');
        if (index != -1) {
            String functionName = signature.substring(0, index).trim();
            // Everything between the first '(' and the final character is taken as the argument
            // list, so the text is expected to end with ')'.
            String argList = signature.substring(index + 1, signature.length() - 1).trim();
            // "f()" has no parameters at all
            String[] sigParts = argList.isEmpty() ? new String[0] : argList.split(";");
            // enforce the rule that trailing three dots parameters must be the last arg
            FunctionParameter lastParam = null;
            for (String sigPart : sigParts) {
                FunctionParameter param = FunctionParameter.valueOf(sigPart);
                // For example, "f(a; rest...; rest...)" keeps a and rest once each, while a
                // different name after rest... throws.
                if (lastParam != null && lastParam.isVarArg()) {
                    // make sure the next parameter must have the same name
                    if (param.getName().equals(lastParam.getName()))
                        // repeat signature (length varies)
                        continue;
                    else {
                        throw new IllegalArgumentException(lastParam.getName() + " must be the last defined parameter, as it defines a variable number of arguments.");
                    }
                }
                parameters.add(param);
                lastParam = param;
            }
            //rebuild the signature
            this.signature = functionName + "( " + getPrototype() + " )";
        } else {
            this.signature = signature.trim();
        }
    }

    public String getSignature() {
        return signature;
    }

    public String getPrototype() {
        StringBuilder sb = new StringBuilder();
        boolean optional = false;
        for (FunctionParameter parameter : parameters) {
            if (sb.length() != 0)
                sb.append(" ; ");
            // The first optional or varArg parameter opens the one brace that is closed at the end.
            if (parameter.isOptional() || parameter.isVarArg()) {
                if (!optional) sb.append("{ ");
                optional = true;
            } else
            if (optional) {
                // For example, "f(a?; b)" fails when b is reached.
                throw new IllegalArgumentException(parameter.getName() + " must be optional (by naming it '" + parameter.getName() + "?') if it follows other optional parameters");
            }
            sb.append(parameter.getName());
            if (parameter.isVarArg())
                sb.append(" ; ...");
        }
        if (optional)
            sb.append(" }");
        return sb.toString();
    }

    public List<String> getArgNames() {
        List<String> list = new ArrayList<>(parameters.size());
        for (FunctionParameter parameter : parameters) {
            list.add(parameter.getName());
        } return list;
    }

    /**
     * Counts only required parameters, so "f(a; b?; rest...)" gives 1.
     */
    public int getMinArgs() {
        int result = 0;
        for (FunctionParameter parameter : parameters) {
            if (parameter.isOptional() || parameter.isVarArg())
                continue;
            result++;
        }
        return result;
    }

    public int getMaxArgs() {
        // For example, "f(a; b?)" gives 2 and "f(a; rest...)" gives -1.
        if (parameters.isEmpty())
            return 0;
        else
        if (CollectionUtils.last(parameters).isVarArg())
            // -1 means no upper limit
            return -1;
        else
            return parameters.size();
    }

    public String getName() {
        int index = signature.indexOf('(');
        return index == -1 ? signature : signature.substring(0, index).trim();
    }

    public List<FunctionParameter> getParameters() {
        // Returns the live list, so changes made through it also change the counts and the
        // prototype.
        return parameters;
    }
}
