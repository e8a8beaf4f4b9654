/*
 * Checks how FunctionSignature parses a function's text into a name and a parameter list, and
 * which parameter layouts it refuses with IllegalArgumentException.
 */
package com.nortetix.beanshell;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FunctionSignatureTest {
    @Test
    void parsesNamesRequiredOptionalAndVariableParameters() {
        // A bare name, with its surrounding spaces trimmed, gives a function without parentheses
        // that takes at most zero arguments.
        FunctionSignature plain = new FunctionSignature(" hello ");
        assertEquals("hello", plain.getName());
        assertEquals(0, plain.getMaxArgs());

        FunctionSignature empty = new FunctionSignature("f()");
        assertEquals("f", empty.getName());
        assertEquals(0, empty.getParameters().size());
        assertEquals("f(  )", empty.getSignature());

        // Parameters marked with ? are optional. One required parameter and two optional ones give
        // a minimum of 1 and a maximum of 3, and the prototype puts the optional ones in braces.
        FunctionSignature optional = new FunctionSignature("g( a ; b? ; c? )");
        assertEquals("a ; { b ; c }", optional.getPrototype());
        assertEquals(1, optional.getMinArgs());
        assertEquals(3, optional.getMaxArgs());

        // A parameter ending in ... makes the count unbounded, which is reported as -1. The
        // repeated name after it appears only once in the argument names.
        FunctionSignature rest = new FunctionSignature("h(a; items...; items)");
        assertEquals("a ; { items ; ... }", rest.getPrototype());
        assertEquals(-1, rest.getMaxArgs());
        assertEquals(java.util.List.of("a", "items"), rest.getArgNames());
    }

    @Test
    void rejectsMisplacedAndInvalidParameters() {
        // A required parameter may not follow an optional or variable one. Empty slots, names
        // starting with a digit and names containing a dash are also refused.
        assertThrows(IllegalArgumentException.class, () -> new FunctionSignature("f(a?; b)"));
        assertThrows(IllegalArgumentException.class, () -> new FunctionSignature("f(rest...; b)"));
        assertThrows(IllegalArgumentException.class, () -> new FunctionSignature("f(a;;b)"));
        assertThrows(IllegalArgumentException.class, () -> new FunctionSignature("f(1a)"));
        assertThrows(IllegalArgumentException.class, () -> new FunctionSignature("f(a-b)"));
    }
}
