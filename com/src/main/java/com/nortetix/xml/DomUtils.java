/*
 * DOM helpers for parsing, querying and serializing XML. The parse overloads wrap their input in
 * an InputSource and build it with one shared factory, whose static setup tries to turn off
 * external entities and DTD loading. Child lookups walk direct children by name, or by a path of
 * names with one level per entry. getRecursiveChildText instead searches all descendants, and the
 * two-argument getChildText compares both lookups and logs when they differ. dumpXml turns a
 * document or element back into text.
 */
package com.nortetix.xml;

import com.nortetix.shared.Bool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class DomUtils {
    @SuppressWarnings({"WeakerAccess", "unused"})
    private static final Logger log = Logger.getLogger(DomUtils.class.getName());

    @SuppressWarnings({"WeakerAccess"})
    public static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

    static {
        // keep parsed documents from pulling in external entities or DTDs
        try {
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DOCUMENT_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // If the parser rejects a feature, the error is only logged, and any features set
            // before the failure stay off.
            log.log(Level.WARNING, "Could not disable external entities for XML parsing", e);
        }
    }

    /**
     * getElementsByTagName searches all descendants in document order, not only direct children.
     * For <a><b><c>x</c></b><c>y</c></a> and tag c, this returns x. When nothing matches, it
     * returns null.
     */
    public static String getRecursiveChildText(Element xml, String childTag) {
        final NodeList nodeList = xml.getElementsByTagName(childTag);
        if (nodeList.getLength() == 0) return null;

        return nodeList.item(0).getTextContent();
    }

    /**
     * Comparison is on, so every lookup also searches the whole subtree.
     */
    public static String getChildText(@Nullable Element xml, String childTag) {
        return getChildText(xml, childTag, true);
    }

    /**
     * Returns the text of the first direct child element with the given tag.
     * @param xml parent element, may be null
     * @param childTag tag name of the child
     * @param validateThatRecursiveCallMatches if true, logs when a recursive lookup would give a different result
     * @return the child's text, or null if there is no such child
     */
    @SuppressWarnings({"unused", "RedundantIfStatement"})
    public static String getChildText(@Nullable Element xml, String childTag, boolean validateThatRecursiveCallMatches) {
        // Only the first direct child with the tag counts. A null parent gives an empty iteration
        // and so a null result.
        String result = null;
        for (Element element : getChildElements(xml, childTag)) {
            result = element.getTextContent();
            break;
        }

        // The check only logs and never changes the result. For <a><b><c>x</c></b><c>y</c></a>,
        // the shallow result is y and the recursive one is x, so a message and a stack trace are
        // written.
        if (validateThatRecursiveCallMatches && xml != null) {
            final String recursiveResult = getRecursiveChildText(xml, childTag);
            if (!Bool.equals(result, recursiveResult)) {
                log.log(Level.INFO, "Recursive result for child tag '" + childTag + "' is not the same as shallow result. This is not generally a problem, but it could be for legacy classes that assumed that all calls are recursive.\nShallow result: " + result + "\nRecursive result: " + recursiveResult + "\nXML input: " + dumpXml(xml.getOwnerDocument(), xml), new RuntimeException("Stack trace"));
            }
        }

        return result;
    }


    /**
     * Each name is one level down: {"b","c"} collects every c under any direct child b of parent,
     * in document order. A null parent yields an empty list.
     */
    public static Iterable<Element> getChildElements(@Nullable Node parent, @Nullable String... childNames) {
        if (parent == null) return Collections.emptyList();
        List<Element> result = new LinkedList<>();
        getChildElements(parent, result, childNames);
        return result;
    }


    private static void getChildElements(@NotNull Node parent, List<Element> result, @Nullable String... childName) {
        // The tail of the path is copied once here and passed to every recursive call. For a
        // one-name path it stays null and is never used.
        String[] descendents = null;
        if (childName != null && childName.length > 1) {
            descendents = new String[childName.length - 1];
            System.arraycopy(childName, 1, descendents, 0, descendents.length);
        }

        final NodeList nodeList = parent.getChildNodes();
        for (int n = 0; n < nodeList.getLength(); n++) {
            final Node item = nodeList.item(n);
            if (item instanceof Element) {
                if (childName == null) {
                    // collect all child elements
                    result.add((Element) item);
                    continue;
                }

                // getNodeName is the qualified name, so a prefixed element ns:b matches only
                // "ns:b", not "b".
                if (item.getNodeName().equals(childName[0])) {
                    if (childName.length == 1) {
                        // collect all elements with a matched names whose end of heirarchy matches
                        result.add((Element) item);
                    } else {
                        // collect all descendents with matching childName heirarchy
                        getChildElements(item, result, descendents);
                    }
                }
            }
        }
    }

    /**
     * The cast passes a null array rather than an array holding one null, which selects the branch
     * that collects every element child.
     */
    public static Iterable<Element> getChildElements(@Nullable Node parent) {
        return getChildElements(parent, (String[]) null);
    }


    static public String dumpXml(@NotNull Element element) {
        return dumpXml(element.getOwnerDocument(), element);
    }

    static public String dumpXml(Document document, @Nullable Element element) {
        // The cast requires a DOM implementation with the Load and Save interfaces, as the JDK's
        // default one provides.
        DOMImplementationLS domImplementation = (DOMImplementationLS) document.getImplementation();
        LSSerializer lsSerializer = domImplementation.createLSSerializer();
        // The text declares UTF-8, the encoding callers write it in. With a null element, the
        // whole document is serialized.
        LSOutput output = domImplementation.createLSOutput();
        output.setEncoding("UTF-8");
        StringWriter writer = new StringWriter();
        output.setCharacterStream(writer);
        lsSerializer.write(element == null ? document : element, output);
        return writer.toString();
    }


    /**
     * The charset decodes the bytes before the parser sees them, so an encoding named in the XML
     * declaration is not used.
     */
    public static Document parse(InputStream xml, Charset charset) throws SAXParseException {
        return parse(new InputSource(new InputStreamReader(xml, charset)));
    }

    public static Document parse(File xml, Charset charset) throws SAXParseException, IOException {
        // Try-with-resources closes the reader and the file stream even when parsing throws.
        try (Reader reader = new InputStreamReader(new FileInputStream(xml), charset)) {
            return parse(new InputSource(reader));
        }
    }

    public static Document parse(String xml) throws SAXParseException {
        return parse(new InputSource(new StringReader(xml)));
    }

    public static Document parse(InputSource xml) throws SAXParseException {
        try {
            // A new builder per call keeps concurrent parses from sharing one builder.
            final DocumentBuilder documentBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
            return documentBuilder.parse(xml);
        } catch (SAXParseException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
