package org.evsazo.xml;

import java.nio.charset.StandardCharsets;

/**
 * Sends the XML unchanged, as UTF-8.
 */
public class DefaultXmlContentProducer implements XmlContentProducer
{
	@Override
	public byte[] onProduceXml (String xml)
	{
		return xml.getBytes(StandardCharsets.UTF_8);
	}
}
