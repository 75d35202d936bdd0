/*
 * Parses the bytes into a DOM document once, in the constructor, then answers path queries by
 * walking down one level of child elements per path name. The document is never changed after
 * construction, so a query can be repeated with the same result.
 */
package com.altero.pugpig.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses an XML document and finds elements by a slash-separated path of element names from the
 * root, such as "resources/string".
 */
public class XMLDOMParser {

    private final Document document;

    public XMLDOMParser(byte[] data) {
        Document parsed = null;
        try {
            // The default factory is not namespace-aware, so node names include any prefix as
            // written, such as "dc:title".
            parsed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            // Unreadable XML leaves no document, so every query finds nothing.
        }
        document = parsed;
    }

    /**
     * Every element at the end of the path, in document order. Null when the document could not
     * be read or no element matches.
     */
    public Node[] nodesFromQuery(String path) {
        if (document == null) {
            return null;
        }
        // "resources/string" gives ["resources", "string"]: the root must be named "resources",
        // then its direct children named "string" are kept; a leading "/" gives an empty first
        // name that no root matches.
        String[] names = path.split("/");
        List<Node> matches = new ArrayList<>();
        Element root = document.getDocumentElement();
        if (root != null && root.getNodeName().equals(names[0])) {
            matches.add(root);
        }
        for (int i = 1; i < names.length; i++) {
            List<Node> children = new ArrayList<>();
            for (Node parent : matches) {
                // Only direct children are searched at each step, so an element nested deeper than
                // the path says is not found.
                for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(names[i])) {
                        children.add(child);
                    }
                }
            }
            matches = children;
        }
        return matches.isEmpty() ? null : matches.toArray(new Node[0]);
    }
}
