/*
 * Extends the xades4j BES signer with per-instance options: a signature timestamp, a
 * QualifyingPropertiesReference that names a CRL by its hash, and a CRL placed in KeyInfo. The
 * options are plain fields set before signing and kept for later signatures on the same instance.
 * The timestamp and CRL reference are added as unsigned properties in
 * getFormatSpecificSignatureProperties. KeyInfo is changed by KeyInfoCompleter, which wraps the
 * injected signed-properties marshaller and edits the ds:Signature tree when the signed properties
 * are marshalled. KeyInfo, when present, always gets Id="KeyInfo", whether or not a CRL is set.
 */
package xades4j.production;

import jakarta.inject.Inject;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import xades4j.properties.SignedSignatureProperty;
import xades4j.properties.UnsignedQualifyingProperties;
import xades4j.properties.UnsignedSignatureProperty;
import xades4j.properties.data.SigAndDataObjsPropertiesData;
import xades4j.providers.DataObjectPropertiesProvider;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.SignaturePropertiesProvider;
import xades4j.providers.ValidationDataException;
import xades4j.providers.X500NameStyleProvider;
import xades4j.utils.PropertiesUtils;
import xades4j.xml.marshalling.MarshalException;
import xades4j.xml.marshalling.SignedPropertiesMarshaller;
import xades4j.xml.marshalling.UnsignedPropertiesMarshaller;
import xades4j.xml.marshalling.algorithms.AlgorithmsParametersMarshallingProvider;

/**
 * The signer of SignCryptoCore: XAdES-BES, with a signature timestamp when asked (as SignerT adds
 * it), the CRL reference property, and the CRL in KeyInfo's X509Data. {@code ds:KeyInfo} carries
 * {@code Id="KeyInfo"}, which the {@code #KeyInfo} reference of the Xchg signature needs.
 * <p> It stands in this package because SignerBES is package-private. </p>
 */
public class SignerBESDefault extends SignerBES
{
	/**
	 * Must match the fragment of the #KeyInfo reference, since that reference resolves by this Id.
	 */
	public static final String KEY_INFO_ID = "KeyInfo";

	/**
	 * The same instance that super received as its SignedPropertiesMarshaller, so setKeyInfoCrl
	 * reaches the object that edits KeyInfo.
	 */
	private final KeyInfoCompleter keyInfoCompleter;
	private boolean withTimeStamp = false;
	/**
	 * Both options stay set across signings until changed; a null crlRef adds no reference.
	 */
	private String crlRef = null;

	@Inject
	protected SignerBESDefault(
			KeyingDataProvider keyingProvider,
			SignatureAlgorithms signatureAlgorithms,
			BasicSignatureOptions basicSignatureOptions,
			SignedDataObjectsProcessor dataObjectDescsProcessor,
			SignaturePropertiesProvider signaturePropsProvider,
			DataObjectPropertiesProvider dataObjPropsProvider,
			PropertiesDataObjectsGenerator propsDataObjectsGenerator,
			SignedPropertiesMarshaller signedPropsMarshaller,
			UnsignedPropertiesMarshaller unsignedPropsMarshaller,
			AlgorithmsParametersMarshallingProvider algorithmsParametersMarshaller,
			X500NameStyleProvider x500NameStyleProvider,
			ElementIdGeneratorFactory idGeneratorFactory)
	{
		// The completer must exist before super is called and also be kept in a field; routing it
		// through a private constructor lets one instance serve both, which a field initializer
		// cannot do because it runs after super.
		this(new KeyInfoCompleter(signedPropsMarshaller), keyingProvider, signatureAlgorithms, basicSignatureOptions,
				dataObjectDescsProcessor, signaturePropsProvider, dataObjPropsProvider, propsDataObjectsGenerator,
				unsignedPropsMarshaller, algorithmsParametersMarshaller, x500NameStyleProvider, idGeneratorFactory);
	}

	private SignerBESDefault(
			KeyInfoCompleter keyInfoCompleter,
			KeyingDataProvider keyingProvider,
			SignatureAlgorithms signatureAlgorithms,
			BasicSignatureOptions basicSignatureOptions,
			SignedDataObjectsProcessor dataObjectDescsProcessor,
			SignaturePropertiesProvider signaturePropsProvider,
			DataObjectPropertiesProvider dataObjPropsProvider,
			PropertiesDataObjectsGenerator propsDataObjectsGenerator,
			UnsignedPropertiesMarshaller unsignedPropsMarshaller,
			AlgorithmsParametersMarshallingProvider algorithmsParametersMarshaller,
			X500NameStyleProvider x500NameStyleProvider,
			ElementIdGeneratorFactory idGeneratorFactory)
	{
		super(keyingProvider, signatureAlgorithms, basicSignatureOptions, dataObjectDescsProcessor, signaturePropsProvider,
				dataObjPropsProvider, propsDataObjectsGenerator, keyInfoCompleter, unsignedPropsMarshaller,
				algorithmsParametersMarshaller, x500NameStyleProvider, idGeneratorFactory);
		this.keyInfoCompleter = keyInfoCompleter;
	}

	/** Adds a SignatureTimeStamp from the profile's timestamp token provider. */
	public void setWithTimeStamp(boolean withTimeStamp)
	{
		this.withTimeStamp = withTimeStamp;
	}

	/** Adds the QualifyingPropertiesReference to the CRL with this Base64 SHA-1 hash. */
	public void setCrlRef(String crlRef)
	{
		this.crlRef = crlRef;
	}

	/** Puts the CRL into KeyInfo's X509Data. */
	public void setKeyInfoCrl(X509CRL crl)
	{
		// Stored on the completer and read at the next marshal; null leaves KeyInfo without a CRL.
		keyInfoCompleter.crl = crl;
	}

	@Override
	protected void getFormatSpecificSignatureProperties(
			Collection<SignedSignatureProperty> formatSpecificSignedSigProps,
			Collection<UnsignedSignatureProperty> formatSpecificUnsignedSigProps,
			List<X509Certificate> signingCertificateChain) throws ValidationDataException
	{
		// The base properties come first; the extras are only appended to the unsigned collection.
		super.getFormatSpecificSignatureProperties(formatSpecificSignedSigProps, formatSpecificUnsignedSigProps, signingCertificateChain);
		if (withTimeStamp)
		{
			PropertiesUtils.addXadesTProperties(formatSpecificUnsignedSigProps);
		}
		if (null != crlRef)
		{
			formatSpecificUnsignedSigProps.add(new UnsignedQualifyingProperties(crlRef));
		}
	}

	/**
	 * SignerBES.sign is final. The signed properties are marshalled after KeyInfo is built and
	 * before the signature value is computed, so this marshaller completes KeyInfo, then marshals.
	 */
	private static class KeyInfoCompleter implements SignedPropertiesMarshaller
	{
		private final SignedPropertiesMarshaller marshaller;
		private X509CRL crl = null;

		KeyInfoCompleter(SignedPropertiesMarshaller marshaller)
		{
			this.marshaller = marshaller;
		}

		@Override
		public void marshal(SigAndDataObjsPropertiesData props, Node qualifyingPropsNode) throws MarshalException
		{
			// QualifyingProperties stands in ds:Object, a child of ds:Signature
			Node signature = qualifyingPropsNode.getParentNode().getParentNode();
			// Only direct children of ds:Signature are checked; without a KeyInfo nothing is
			// changed and only the delegate marshals.
			Element keyInfo = childElement(signature, Constants._TAG_KEYINFO);
			if (null != keyInfo)
			{
				keyInfo.setAttributeNS(null, Constants._ATT_ID, KEY_INFO_ID);
				// Declaring Id as an ID attribute lets same-document references such as #KeyInfo
				// resolve to this element by getElementById.
				keyInfo.setIdAttributeNS(null, Constants._ATT_ID, true);
				if (null != crl)
				{
					Element x509Data = childElement(keyInfo, Constants._TAG_X509DATA);
					// An existing X509Data, such as one holding the certificate, receives the CRL;
					// otherwise a new one is appended as KeyInfo's last child.
					if (null == x509Data)
					{
						x509Data = dsElement(keyInfo, Constants._TAG_X509DATA);
						keyInfo.appendChild(x509Data);
					}
					Element x509Crl = dsElement(keyInfo, Constants._TAG_X509CRL);
					try
					{
						// The CRL's DER encoding in standard Base64, with no line breaks.
						x509Crl.setTextContent(Base64.getEncoder().encodeToString(crl.getEncoded()));
					}
					catch (CRLException ex)
					{
						// Wrapped in xades4j's MarshalException, the only checked exception
						// marshal may throw.
						throw new MarshalException("Unable to encode the KeyInfo CRL", ex);
					}
					x509Data.appendChild(x509Crl);
				}
			}
			// The signed properties are marshalled after the edits, so a failure above stops them
			// from being written.
			marshaller.marshal(props, qualifyingPropsNode);
		}

		private static Element childElement(Node parent, String localName)
		{
			// Only direct children are scanned, and the first element with the XML Signature
			// namespace and the given local name wins; prefixes are ignored.
			for (Node child = parent.getFirstChild(); null != child; child = child.getNextSibling())
			{
				if (Node.ELEMENT_NODE == child.getNodeType() && Constants.SignatureSpecNS.equals(child.getNamespaceURI())
						&& localName.equals(child.getLocalName()))
				{
					return (Element) child;
				}
			}
			return null;
		}

		private static Element dsElement(Element sibling, String localName)
		{
			// The new element copies the sibling's prefix, so under a ds-prefixed KeyInfo it is
			// named ds:X509CRL, and under an unprefixed one just X509CRL.
			String prefix = sibling.getPrefix();
			return sibling.getOwnerDocument().createElementNS(Constants.SignatureSpecNS,
					(null == prefix ? "" : prefix + ":") + localName);
		}
	}
}
