package com.melretor;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * XMLNode - An element of the XML that the application sends to its client renderer.
 */
public class XMLNode {
    private String iName;
    private LinkedHashMap<String, String> iAttributes = new LinkedHashMap<String, String>();
    private LinkedList<XMLNode> iChildren = new LinkedList<XMLNode>();

    public XMLNode(String name) {
        iName = name;
    }

    /**
     * Appends a new child element and returns it.
     */
    public XMLNode AddNewElement(String name) {
        XMLNode child = new XMLNode(name);
        iChildren.add(child);
        return child;
    }

    public void SetAttribute(String name, String value) {
        iAttributes.put(name, value);
    }

    /**
     * The XML text of this element and its children.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(iName);
        for (Map.Entry<String, String> a : iAttributes.entrySet()) {
            String v = a.getValue() == null ? "" : a.getValue();
            sb.append(" ").append(a.getKey()).append("=\"").append(v.replace("&", "&amp;")
                    .replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")).append("\"");
        }
        if (iChildren.isEmpty())
            return sb.append("/>").toString();
        sb.append(">");
        for (XMLNode child : iChildren)
            sb.append(child);
        return sb.append("</").append(iName).append(">").toString();
    }
}
