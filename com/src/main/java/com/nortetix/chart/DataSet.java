/*
 * Given non-null Comparable min and max bounds, supplies an iterable of elements.
 */
package com.nortetix.chart;

import org.jetbrains.annotations.NotNull;

public interface DataSet<E> {

    public Iterable<E> getObjects(@NotNull Comparable min, @NotNull Comparable max);

}
