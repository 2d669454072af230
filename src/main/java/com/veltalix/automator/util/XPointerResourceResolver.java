/*
 * Lets Apache Santuario resolve signature references against one fixed document.
 * engineCanResolveURI accepts the four same-document forms, and engineResolveURI picks the target
 * node and the comment rule, then wraps them in an XMLSignatureInput. Element lookup walks the
 * tree depth-first from the root. Besides registered ID attributes, it treats unregistered
 * attributes named ID, Id or id as identifiers.
 */
package com.veltalix.automator.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Resolves the same-document references of a signature against the document of a given element:
 * {@code ""} and {@code "#xpointer(/)"} (the whole document), {@code "#id"} and
 * {@code "#xpointer(id('id'))"} (the element whose ID attribute equals id). An ID attribute is
 * one registered as an ID or named "ID", "Id" or "id". As the XML Signature spec says, the forms
 * without xpointer exclude comments.
 */
public class XPointerResourceResolver extends ResourceResolverSpi {
    private static final Logger logger = LogManager.getLogger(XPointerResourceResolver.class);

    private static final String XPOINTER_ROOT = "#xpointer(/)";
    /**
     * The backreference requires matching quotes, single or double, around a non-empty id that
     * contains no quotes. For example, #xpointer(id('_a1')) gives group 2 = _a1.
     */
    private static final Pattern XPOINTER_ID = Pattern.compile("#xpointer\\(id\\((['\"])([^'\"]+)\\1\\)\\)");

    /**
     * The owner document is fixed at construction, and every URI is resolved against it, whatever
     * the context holds.
     */
    private final Document document;

    /**
     * @param element any node of the signed document, e.g. the Signature element
     */
    public XPointerResourceResolver(Element element) {
        this.document = element.getOwnerDocument();
    }

    @Override
    public boolean engineCanResolveURI(ResourceResolverContext context) {
        String uri = context.uriToResolve;
        if (uri == null) {
            // A null URI is declined.
            return false;
        }
        if (uri.isEmpty() || uri.equals(XPOINTER_ROOT) || XPOINTER_ID.matcher(uri).matches()) {
            return true;
        }
        // A bare "#" and any other "#xpointer(" form are declined, so only the shapes that
        // engineResolveURI handles reach it.
        return uri.startsWith("#") && uri.length() > 1 && !uri.startsWith("#xpointer(");
    }

    @Override
    public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
        String uri = context.uriToResolve;
        Node node;
        boolean excludeComments;
        // matches() must run before group(2) is read, which the branch order below ensures.
        Matcher idMatcher = XPOINTER_ID.matcher(uri);
        if (uri.isEmpty()) {
            node = document;
            excludeComments = true;
        } else if (uri.equals(XPOINTER_ROOT)) {
            node = document;
            excludeComments = false;
        } else if (idMatcher.matches()) {
            node = findElementById(idMatcher.group(2), context);
            excludeComments = false;
        } else {
            // A plain fragment drops its leading "#", so "#_a1" looks up _a1.
            node = findElementById(uri.substring(1), context);
            excludeComments = true;
        }
        // node is never null here, because findElementById throws instead of returning null.
        logger.debug("Resolved reference \"{}\" to {}", uri, node.getNodeName());

        XMLSignatureInput result = new XMLSignatureInput(node);
        // Carries the context's secure-validation setting into the new input.
        result.setSecureValidation(context.secureValidation);
        result.setExcludeComments(excludeComments);
        result.setMIMEType("text/xml");
        result.setSourceURI(uri);
        return result;
    }

    /**
     * Finds the first element, in document order, whose ID attribute equals id.
     */
    private Element findElementById(String id, ResourceResolverContext context) throws ResourceResolverException {
        // Duplicate IDs raise no error; the earlier element in document order wins.
        Element found = findElementWithId(document.getDocumentElement(), id);
        if (found == null) {
            // A missing target throws, so the reference cannot resolve to an empty input.
            throw new ResourceResolverException("generic.EmptyMessage",
                    new Object[] {"No element has the ID \"" + id + "\""},
                    context.uriToResolve, context.baseUri);
        }
        return found;
    }

    private static Element findElementWithId(Element element, String id) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            // The local name is null for attributes created without namespace support, so the
            // qualified name is used then.
            String name = attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
            // isId covers attributes declared or registered as IDs. The name rule applies only to
            // attributes in no namespace, so xml:id or a namespaced Id counts only if registered.
            boolean isIdAttribute = attr.isId()
                    || (attr.getNamespaceURI() == null && (name.equals("ID") || name.equals("Id") || name.equals("id")));
            if (isIdAttribute && id.equals(attr.getValue())) {
                return element;
            }
        }
        // An element's own attributes are checked before its children, depth-first, which gives
        // document order. Deep nesting grows the call stack.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element found = findElementWithId((Element) child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
