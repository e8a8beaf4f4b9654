package com.nortetix.fmkit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a plug-in method that the host may call as a function. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FMFunction {
    /** The parameters as the host shows them; optional ones go in braces. */
    String prototype() default "";

    String[] typeAheadText();

    String description();

    GuiMode gui() default GuiMode.None;

    String resultName() default "Result";

    boolean showInScriptSteps() default true;
}
