/*
 * Reuses the whole LITAS WWW flow and changes just the signature type, so messages it signs go out
 * in the Xchg envelope rather than EDoc.
 */
package org.evsazo.transport;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.text.ParseException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

/**
 * DPS transport for NEOLITAS. As LITAS, but messages are signed in the Xchg envelope.
 */
public class NeoLitasDpsTransport extends LitasDpsTransport {

	public NeoLitasDpsTransport(HttpsTransport httpsTransport) throws XPathExpressionException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException,
			IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException,
			XAdES4jException, ParseException, GeneralSecurityException {
		super(httpsTransport);
	}

	/**
	 * The "xchg" type applies wherever the inherited code calls getDefaultSignType, including the
	 * WWW send lambda.
	 */
	@Override
	public String getDefaultSignType() {
		return "xchg";
	}
}
