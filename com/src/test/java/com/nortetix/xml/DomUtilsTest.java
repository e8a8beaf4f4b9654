/*
 * Parses a small XML document with DomUtils and reads child text by element name. It then writes
 * the document out with dumpXml and parses the bytes again, showing that a non-ASCII character
 * survives the round trip.
 */
package com.nortetix.xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.*;

class DomUtilsTest {
    @Test
    void readsChildTextAndDumpsTextThatAByteParserAccepts() throws Exception {
        Document doc = DomUtils.parse("<tomcat-users><role rolename=\"manager\"/><user><name>bob</name></user><name>é</name></tomcat-users>");
        Element root = doc.getDocumentElement();
        // getChildText looks only at direct children, so it finds the name at root level and not
        // the one inside user.
        assertEquals("é", DomUtils.getChildText(root, "name"));
        // The recursive variant reaches the name nested in user, which appears before the direct
        // one in the document.
        assertEquals("bob", DomUtils.getRecursiveChildText(root, "name"));
        // Following the path user, then name, yields the single nested element.
        assertEquals(1, ((java.util.List<?>) DomUtils.getChildElements(root, "user", "name")).size());

        // With null as the second argument, the output still declares UTF-8.
        String xml = DomUtils.dumpXml(doc, null);
        assertTrue(xml.contains("encoding=\"UTF-8\""), xml);
        // written as UTF-8 and read back from bytes, as Tomcat reads tomcat-users.xml
        Document reread = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("é", DomUtils.getChildText(reread.getDocumentElement(), "name", false));
    }
}
