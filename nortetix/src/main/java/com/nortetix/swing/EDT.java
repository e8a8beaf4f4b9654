package com.nortetix.swing;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Whether a method must be called on the Swing event dispatch thread (true) or off it (false). */
@Documented
@Target(ElementType.METHOD)
public @interface EDT {
    boolean value();
}
