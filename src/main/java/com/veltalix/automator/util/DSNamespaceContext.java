/*
 * Supplies a fixed one-entry NamespaceContext for XPath. Only "ds" resolves, in both directions,
 * and every other lookup gets the no-namespace or no-prefix answer.
 */
package com.veltalix.automator.util;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Binds the prefix "ds" to the XML Signature namespace, for XPath expressions such as
 * "//ds:Signature".
 */
public class DSNamespaceContext implements NamespaceContext {
    private static final String DS_PREFIX = "ds";
    private static final String DS_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

    @Override
    public String getNamespaceURI(String prefix) {
        // An unknown prefix maps to XMLConstants.NULL_NS_URI, the standard no-namespace value,
        // rather than null.
        return DS_PREFIX.equals(prefix) ? DS_NAMESPACE : XMLConstants.NULL_NS_URI;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        // Any other namespace gives null, meaning no prefix is bound to it.
        return DS_NAMESPACE.equals(namespaceURI) ? DS_PREFIX : null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        return DS_NAMESPACE.equals(namespaceURI)
                ? Collections.singletonList(DS_PREFIX).iterator()
                : Collections.emptyIterator();
    }
}
