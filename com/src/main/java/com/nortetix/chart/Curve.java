/*
 * Base for a drawable curve: subclasses supply its DataSet, configureForPlotting applies the
 * curve's colour, blue by default, and plot takes an optional centre point.
 */
package com.nortetix.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

import org.jetbrains.annotations.Nullable;

public abstract class Curve {

    private Color color = Color.BLUE;

    abstract DataSet getDataSet();

    protected void configureForPlotting(Graphics2D graphics) {
        graphics.setColor(color);
    }

    protected void plot(Graphics2D graphics, @Nullable Point center ) {

    }


}
