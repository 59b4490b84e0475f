/*
 * Static helpers that parse XML into namespace-aware DOM documents and turn DOM nodes back into
 * strings without an XML declaration.
 */
package org.evsazo.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Namespace-aware DOM loading and serialization.
 */
public class XmlHelper
{
	private XmlHelper ()
	{
	}

	public static Document loadDocumentFromInputStream (InputStream is)
		throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness fills in getNamespaceURI and getLocalName, which lookups such as
		// getElementsByTagNameNS and the signer's childElement rely on.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(is);
	}

	public static Document loadDocumentFromString (String xml)
		throws ParserConfigurationException, SAXException, IOException
	{
		// The string reaches the parser as its UTF-8 bytes; a leading XML declaration is accepted,
		// as the EDoc test input shows.
		return loadDocumentFromInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @return the element's text, or null for a null element
	 */
	public static String getCharacterDataFromElement (Element element)
	{
		return (null == element) ? null : element.getTextContent();
	}

	/**
	 * @return the node serialized without an XML declaration
	 */
	public static String nodeToString (Node node)
	{
		try
		{
			// A new factory and identity transformer per call, which copies the node unchanged
			// apart from the omitted declaration.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		}
		catch (TransformerException exc)
		{
			// TransformerException is wrapped unchecked so callers such as sendWww need not
			// declare it.
			throw new IllegalStateException("Unable to serialize xml node", exc);
		}
	}

	/**
	 * @return the XML read from the stream, serialized without an XML declaration
	 */
	public static String loadXmlFromInputStreamOmmitDeclaration (InputStream is)
		throws ParserConfigurationException, SAXException, IOException
	{
		// Only the document element is serialized, so comments or processing instructions outside
		// the root are dropped along with the declaration.
		return nodeToString(loadDocumentFromInputStream(is).getDocumentElement());
	}
}
