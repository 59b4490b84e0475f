package org.evsazo.xml;

/**
 * Produces the bytes that a request sends for the given XML, for example the signed document.
 */
@FunctionalInterface
public interface XmlContentProducer
{
	byte[] onProduceXml (String xml) throws Exception;
}
