/*
 * Stands for: nothing on its own; the XML documents the XSI stand-in keeps (services as BroadWorks stores them):
 * parse, merge a PUT into the stored document the way XSI does (each element sent replaces the stored one), print.
 */
package org.belrito.iris.host.servers;

import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class XsiDocs {

    static final String NS = "http://schema.belrito.com/xsi";

    private XsiDocs() {
    }

    static Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("not XML: " + xml, e);
        }
    }

    static String print(Node node) {
        try {
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each child element of the sent document replaces the stored child of that name (or is added). */
    static String merge(String stored, String sent) {
        Document base = parse(stored);
        Element root = base.getDocumentElement();
        for (Element child : children(parse(sent).getDocumentElement())) {
            Node copy = base.importNode(child, true);
            Element old = child(root, child.getLocalName());
            if (old != null) {
                root.replaceChild(copy, old);
            } else {
                root.appendChild(copy);
            }
        }
        return print(base);
    }

    static java.util.List<Element> children(Element parent) {
        java.util.List<Element> list = new java.util.ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element child(Element parent, String name) {
        for (Element e : children(parent)) {
            if (name.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    /** The text of the first element of that name anywhere in the document, or null. */
    static String text(String xml, String name) {
        org.w3c.dom.NodeList list = parse(xml).getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    /** A document {@code <root xmlns=xsi>inner</root>}. */
    static String doc(String root, String inner) {
        return "<" + root + " xmlns=\"" + NS + "\">" + inner + "</" + root + ">";
    }
}
