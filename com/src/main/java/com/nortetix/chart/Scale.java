/*
 * Declares a member-less interface, used as the type of Chart's scaleY field.
 */
package com.nortetix.chart;

public interface Scale {



}
