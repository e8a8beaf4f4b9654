/*
 * Checks ArgsParser, which fills the @Arg-annotated fields of an options object from a
 * command-line array. Flagged fields take the value after their flag. The other fields are filled
 * in declaration order from positional values, and a list or array field takes all the values that
 * remain. The tests also cover failure reasons, the usage text, and what ignoring unknown
 * parameters changes.
 */
package com.nortetix.shared;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ArgsParserTest {
    /**
     * Combines a required positional string, a list of integers, a file with both a short and a
     * long flag, and a boolean switch that takes no value.
     */
    static class Options {
        @Arg(required = true)
        String input;
        @Arg
        List<Integer> counts;
        @Arg(shortFlag = "-o", longFlag = "--out")
        File out;
        @Arg(shortFlag = "-v")
        boolean verbose;
    }

    /**
     * One optional positional value and one flagged value, used to show surplus positional values
     * being either rejected or skipped.
     */
    static class Single {
        @Arg
        String action;
        @Arg(shortFlag = "-u")
        String user;
    }

    static class Ports {
        @Arg
        int[] ports;
    }

    @Test
    void lastOptionalTakesPrimitiveArrayOrRejectsSecondScalarValue() throws ArgParsingException {
        Ports ports = new Ports();
        // Both values go into the int array because it is the only positional field.
        new ArgsParser().parse(ports, new String[]{"80", "8080"});
        assertArrayEquals(new int[]{80, 8080}, ports.ports);
        // The String positional takes one value, so the second value has nowhere to go.
        ArgParsingException e = assertThrows(ArgParsingException.class, () -> new ArgsParser().parse(new Single(), new String[]{"install", "remove"}));
        assertEquals("Too many parameters were supplied", e.getFailureReason());
    }

    @Test
    void fillsFlagsPositionalsAndTypedCollection() throws ArgParsingException {
        Options options = new Options();
        // Flags may appear between positional values: -o takes /tmp/x, while 1 and 22 still reach
        // counts after input.
        new ArgsParser().parse(options, new String[]{"in.txt", "-o", "/tmp/x", "1", "22", "-v"});
        assertEquals("in.txt", options.input);
        assertEquals(new File("/tmp/x"), options.out);
        assertTrue(options.verbose);
        // the collection's elements take its element type, not the collection's
        assertEquals(List.of(1, 22), options.counts);
    }

    @Test
    void rejectsWrongCaseMissingValueAndSurplus() {
        // Flags match case-sensitively, and an unknown -V is reported together with the nearest
        // known flag.
        ArgParsingException e = assertThrows(ArgParsingException.class, () -> new ArgsParser().parse(new Options(), new String[]{"in", "-V"}));
        assertTrue(e.getFailureReason().contains("did you mean '-v'"));
        // A trailing -o has no value after it to take.
        e = assertThrows(ArgParsingException.class, () -> new ArgsParser().parse(new Options(), new String[]{"in", "-o"}));
        assertEquals("No value specified for out", e.getFailureReason());
        e = assertThrows(ArgParsingException.class, () -> new ArgsParser().parse(new Options(), new String[0]));
        assertEquals("Missing required parameters", e.getFailureReason());
        // The usage line shows the long flag when a field has both, puts optional parts in
        // brackets and marks the collection with an ellipsis.
        assertEquals("Usage: [--out out] [-v] input [counts...]", e.getUsageMessage());
    }

    @Test
    void ignoringUnknownParamsSkipsOtherFlagsAndSurplusValues() throws ArgParsingException {
        Single single = new Single();
        // --silent and -p are unknown and skipped, and secret is dropped as a surplus value rather
        // than causing a failure, while -u still fills user.
        new ArgsParser().setIgnoreUnknownParams(true).parse(single, new String[]{"install", "--silent", "-u", "admin", "-p", "secret"});
        assertEquals("install", single.action);
        assertEquals("admin", single.user);
    }
}
