package org.evsazo.xml;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of an alternative {@code UriDereferencer}. It delegates to the
 * default one of the DSIG API and, if that fails, resolves the URI itself
 * against the given document.
 * 
 * The fallback supports simple fragment URIs: the fragment must be the same value
 * as an Id attribute of an element in the document. An empty URI refers to the
 * whole document.
 */
public class CustomUriDereferencer implements URIDereferencer
{
	private static final String ERROR_OBTAINING_XML_STREAM_DATA = "Error obtaining XML stream data";
	private static final String ID_ATTR_NAME = "Id";
	private final URIDereferencer defaultUriDereferencer;
	private final Document doc;

	public CustomUriDereferencer(Document doc) {
		this.doc = doc;
		defaultUriDereferencer = XMLSignatureFactory.getInstance("DOM").getURIDereferencer();
	}

	@Override
	public Data dereference(URIReference uriRef, XMLCryptoContext context) throws URIReferenceException {
		try {
			// Any failure of the default dereferencer falls through to the local resolution below.
			return defaultUriDereferencer.dereference(uriRef, context);
		} catch (Exception e) {
			String uri = uriRef.getURI();
			// The fallback requires a DOM reference; any other URIReference implementation fails
			// this cast.
			DOMURIReference domRef = (DOMURIReference) uriRef;

			// When set, the here node is taken to be the URI attribute itself, and its raw value
			// is used.
			String uriValue = domRef.getHere() != null 
					? ((Attr) domRef.getHere()).getNodeValue()
					: uri;

			Node targetNode = resolveTargetNode(uriValue, doc);
			if (targetNode == null) {
				throw new URIReferenceException("Cannot resolve URI: " + uri, e);
			}
			try {
				return getStreamData(targetNode);
			} catch (Exception ex) {
				throw new URIReferenceException(ERROR_OBTAINING_XML_STREAM_DATA + ": " + ex, ex);
			}
		}
	}

	/**
	 * Returns the node-set data for the subtree whose root node is the one given as argument. 
	 * The nodes are traversed breadth-first.
	 */
	private static Data getStreamData(Node root) {
		// Each iterator() call builds a fresh queue, so the set can be walked repeatedly.
		return (NodeSetData) () -> new Iterator<Node>() {
			private final Queue<Node> queue = initQueue(root);

			private Queue<Node> initQueue(Node rootNode) {
				Queue<Node> q = new LinkedList<>();
				q.add(rootNode);
				return q;
			}

			@Override
			public boolean hasNext() {
				return !queue.isEmpty();
			}

			@Override
			public Node next() {
				if(queue.isEmpty()) {
					throw new NoSuchElementException("No more nodes in the iterator");
				}
				Node node = queue.poll();
				// Children are queued only when their parent is returned, giving level order;
				// attributes are not children and never appear.
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
					queue.add(child);
				}
				return node;
			}
		};
	}

	/**
	 * The target node is determined through its id value. This, in the context of this class, should
	 * refer to the "Id" attribute of an XML element.
	 * Relative uri-references are only resolved against the given document.
	 */
	private static Node resolveTargetNode(String uriValue, Document doc) {
		if (uriValue == null || uriValue.isEmpty()) {
			return doc;
		}

		// "#a1" and "a1" both become "a1".
		String id = uriValue.startsWith("#") ? uriValue.substring(1) : uriValue;
		// getElementById only sees attributes registered as ID type; the scan below covers plain
		// Id attributes.
		Element byId = doc.getElementById(id);
		return byId != null 
				? byId 
						: getElementByIdFallback(doc, id);
	}

	/**
	 * Finds an element with Id=nodeId. This method is case-insensitive only wrt to the attribute considered 
	 * to hold the value (Id or id etc). 
	 * @param doc the document to search at
	 * @param nodeId the value of the "Id" attribute (regardless of the attribute name's case)
	 * @return the matching element or {@code null} if not found or not unique
	 */
	private static Element getElementByIdFallback(Document doc, String nodeId) {
		// An id carried by more than one element resolves to none.
		Element found = null;
		NodeList nodes = doc.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap attrs = node.getAttributes();
				for (int j = 0; j < attrs.getLength(); j++) {
					Node attr = attrs.item(j);
					// The name match ignores case but includes any prefix; the value must match
					// exactly.
					if (ID_ATTR_NAME.equalsIgnoreCase(attr.getNodeName())
							&& nodeId.equals(attr.getNodeValue())
							&& node instanceof Element) {
						if (null != found && found != node) {
							return null;
						}
						found = (Element) node;
					}
				}
			}
		}
		return found;
	}
}
