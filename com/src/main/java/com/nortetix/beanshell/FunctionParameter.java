package com.nortetix.beanshell;

/**
 * Parameter properties:
 * - name
 * - optional (denoted as such by a question mark after the name)
 * - isVarArg (denoted as such by trailing three dots "...")
 */
final class FunctionParameter {
    private final String name;
    private final boolean varArg;
    private final boolean optional;

    FunctionParameter(String name, boolean varArg, boolean optional) {
        this.name = name;
        this.varArg = varArg;
        this.optional = optional;
    }

    /**
     * @param eachSigPart one parameter of a function signature
     * @return the parsed parameter
     * @throws IllegalArgumentException if the parameter name is invalid
     */
    static FunctionParameter valueOf(String eachSigPart) throws IllegalArgumentException {
        // Suffixes are removed in a fixed order, "?" first, so "items...?" parses as optional
        // varArg but "items?..." leaves "items?", which is rejected.
        eachSigPart = eachSigPart.trim();
        boolean varArg = false, optional = false;
        if (eachSigPart.endsWith("?")) {
            eachSigPart = eachSigPart.substring(0, eachSigPart.length() - 1);
            optional = true;
        }
        if (eachSigPart.endsWith("...")) {
            eachSigPart = eachSigPart.substring(0, eachSigPart.length() - 3);
            varArg = true;
        }
        // An empty part, such as from "a;;b", fails here because \w+ needs at least one
        // character.
        if (!eachSigPart.matches("\\w+"))
            throw new IllegalArgumentException("Invalid parameter name '" + eachSigPart + "': parameter names can only contain alphanumeric characters and underscores");
        // \w matches digits, so a leading digit needs its own check.
        if (Character.isDigit(eachSigPart.charAt(0)))
            throw new IllegalArgumentException("Invalid parameter name '" + eachSigPart + "': parameter names cannot start with a digit");
        return new FunctionParameter(eachSigPart, varArg, optional);
    }

    public String getName() {
        return name;
    }

    public boolean isVarArg() {
        return varArg;
    }

    public boolean isOptional() {
        return optional;
    }
}
