package com.nortetix.beanshell.compilation;

/** One class file made by the Groovy compiler. */
public class CompiledClass {
    private final String name;
    private final byte[] bytes;

    public CompiledClass(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    /** The class's binary name, such as "scriptmaster_Module_X". */
    public String getName() {
        return name;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
