/*
 * Holds a y-axis Scale and a collection of curves; getPreferredSize walks the curves and returns a
 * Dimension.
 */
package com.nortetix.chart;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Collection;

public class Chart {

    Scale scaleY;
    Collection<Curve> curves;

    Dimension getPreferredSize() {
        Rectangle r = new Rectangle();
        for (Curve curve : curves) {

        }
        return new Dimension();
    }



}
