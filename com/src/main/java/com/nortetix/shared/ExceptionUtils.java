package com.nortetix.shared;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import org.jetbrains.annotations.Nullable;

public class ExceptionUtils {
    private static final Logger log = Logger.getLogger(ExceptionUtils.class.getName());

    /**
     * Throws t as it is, checked or not, without declaring it. The return type only lets callers
     * write {@code throw ExceptionUtils.rethrowUnchecked(e)}; nothing is ever returned.
     */
    public static RuntimeException rethrowUnchecked(Throwable t) {
        throw ExceptionUtils.<RuntimeException>sneakyThrow(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /** The first throwable in t's cause chain, t included, that is a type, or null. */
    public static <T extends Throwable> T getSpecificCause(Throwable t, Class<T> type) {
        for (Throwable each = t; each != null; each = each.getCause() == each ? null : each.getCause()) {
            if (type.isInstance(each)) return type.cast(each);
        }
        return null;
    }

    /** The last throwable in t's cause chain. */
    public static Throwable getRootCause(Throwable t) {
        Throwable result = t;
        while (result.getCause() != null && result.getCause() != result) {
            result = result.getCause();
        }
        return result;
    }

    /** A label showing html wrapped to the given width in pixels. */
    public static JComponent createFixedWidthHtmlMessage(String html, int width) {
        JLabel label = new JLabel(html);
        View view = (View) label.getClientProperty(BasicHTML.propertyKey);
        if (view != null) {
            view.setSize(width, 0);
            label.setPreferredSize(new Dimension(width, (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS))));
        }
        return label;
    }

    /** Logs t with message, and shows them to the user in an error dialog when there is a screen. */
    public static void reportAndLogException(Level level, @Nullable Component parent, String message, Throwable t) {
        log.log(level, message, t);
        if (GraphicsEnvironment.isHeadless()) return;
        String text = (message == null || message.isEmpty() ? "" : message + "\n") + t;
        Runnable show = () -> JOptionPane.showMessageDialog(parent, text, "Error", level.intValue() >= Level.SEVERE.intValue() ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE);
        if (EventQueue.isDispatchThread()) show.run();
        else EventQueue.invokeLater(show);
    }
}
