/*
 * Parses clipboard text as XML, checks that its root element is fmxmlsnippet, and maps the name of
 * the root's first child element to one of the enum's kinds; every failure, including text that is
 * not XML, surfaces as InvalidClipboardException.
 */
package com.nortetix.fm;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

/** The kinds of object the host application copies to the clipboard as an fmxmlsnippet. */
public enum ClipboardType {
    Script, ScriptStep, Field, Table, CustomFunction, LayoutObject, ValueList, Theme;

    /** The kind of snippet xml holds, told by the first element inside its fmxmlsnippet. */
    public static ClipboardType getClipboardType(String xml) throws InvalidClipboardException {
        Element root;
        try {
            root = DomUtils.parse(xml).getDocumentElement();
        } catch (SAXParseException e) {
            throw new InvalidClipboardException("The clipboard text is not XML: " + e.getMessage());
        }
        if (!"fmxmlsnippet".equals(root.getNodeName())) {
            throw new InvalidClipboardException("The clipboard text is not an fmxmlsnippet");
        }
        // Every branch of the switch returns or throws, so only the first element decides the kind
        // and later siblings are never looked at.
        for (Element first : DomUtils.getChildElements(root)) {
            switch (first.getNodeName()) {
                case "Script": return Script;
                case "Step": return ScriptStep;
                case "Field": return Field;
                case "BaseTable": return Table;
                case "CustomFunction": return CustomFunction;
                // A whole layout and a single layout object both count as LayoutObject.
                case "Layout": case "LayoutObject": return LayoutObject;
                case "ValueList": return ValueList;
                case "Theme": return Theme;
                default: throw new InvalidClipboardException("Unknown clipboard object: " + first.getNodeName());
            }
        }
        // Reached only when the root has no child element to iterate.
        throw new InvalidClipboardException("The fmxmlsnippet is empty");
    }
}
