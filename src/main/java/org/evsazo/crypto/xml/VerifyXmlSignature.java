/*
 * Verifies an XML signature on EDoc or Xchg documents with a given certificate's public key, and
 * checks the XAdES signature timestamp embedded in that signature. verifySignature and
 * verifyTimeStamp both start from getSignatureElementFromDocument, which picks the Signature
 * element by root name and parent path. verifySignature returns null on success and, on failure, a
 * diagnostic map built by dumpSignatureValidationData. verifyTimeStamp canonicalizes the
 * SignatureValue, parses the CMS timestamp, finds the TSA certificate and verifies its signature.
 * It then hands the digest check to verifyTimeStampLB or verifyTimeStampDefault, filling the
 * caller's tstDesc map along the way. Shared state is limited to the logger, a fixed digest
 * OID-to-URI table and a temporary swap of System.err.
 */
package org.evsazo.crypto.xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.xml.security.c14n.Canonicalizer;
import org.evsazo.certs.CertTrustStore;
import org.evsazo.server.ConsoleServlet;
import org.evsazo.server.LogWrapper;
import org.evsazo.xml.CustomUriDereferencer;
import org.evsazo.xml.XmlHelper;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.Store;
import org.eclipse.jetty.util.ajax.JSON;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xades4j.UnsupportedAlgorithmException;
import xades4j.algorithms.ExclusiveCanonicalXMLWithoutComments;
import xades4j.providers.CertificateValidationException;
import xades4j.providers.MessageDigestEngineProvider;
import xades4j.providers.TimeStampTokenDigestException;
import xades4j.providers.TimeStampTokenStructureException;
import xades4j.providers.TimeStampTokenVerificationException;
import xades4j.providers.impl.DefaultMessageDigestProvider;
import xades4j.verification.UnexpectedJCAException;

public class VerifyXmlSignature {
	private static Logger log = LoggerFactory.getLogger(VerifyXmlSignature.class);

	private VerifyXmlSignature() {
	}

	/**
	 * Converts each signed byte to its unsigned value 0..255 for logging; for example byte -1
	 * becomes 255 and -128 becomes 128, while non-negative bytes stay as they are.
	 */
	public static int[] bytearray2unsignedshort(byte[] barray) {
		int[] iarray = new int[barray.length];
		int i = 0;
		for (byte b : barray) {
			iarray[i++] = b >= 0 ? b : 256 + b;
		}
		return iarray;
	}

	/**
	 * Builds the diagnostic map returned for a failed signature. Key "core" holds whether the
	 * SignatureValue itself validates, and "references" holds one map per SignedInfo reference in
	 * SignedInfo order. "hash" is added only when decryption was requested and succeeded. The
	 * reversed flag only changes log text.
	 */
	@SuppressWarnings("unchecked")
	protected static Map<String, Object> dumpSignatureValidationData(XMLSignature signature,
			DOMValidateContext valContext, X509Certificate cert, boolean reversed, boolean tryToDecriptSignatureHash)
			throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
			XMLSignatureException, InvalidKeyException, IOException {
		Map<String, Object> errorMap = new HashMap<String, Object>();

		// RSA/PKCS1 decryption under the signer's public key strips the padding and recovers the
		// bytes the signer encoded, which can be compared with a recomputed digest. This fails for
		// non-RSA keys, and any failure is logged as a warning and leaves "hash" out instead of
		// aborting the dump.
		if (tryToDecriptSignatureHash) {
			try {
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
				byte[] hash = rsa.doFinal(signature.getSignatureValue().getValue());
				LogWrapper.log(log, Level.INFO, "Hash for signature length: " + hash.length);
				LogWrapper.log(log, Level.INFO, Arrays.toString(bytearray2unsignedshort(hash)));
				errorMap.put("hash", Base64.getEncoder().encodeToString(hash));
			} catch (Exception exc) {
				LogWrapper.log(log, Level.WARN, "Failed getting signature value hash:" + exc.getMessage());
			}
		}

		// Set before the per-reference validate calls so references may keep the canonicalized
		// bytes they digest, which getDigestInputStream reads further down; without it that stream
		// can be null and no dump is logged.
		valContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
		boolean coreValid = signature.getSignatureValue().validate(valContext);
		LogWrapper.log(log, Level.DEBUG, (reversed ? "Reversed " : "") + "core validation: " + coreValid);
		List<Map<String, Object>> refList = new ArrayList<Map<String, Object>>();
		errorMap.put("core", coreValid);

		Iterator<?> refIterator = signature.getSignedInfo().getReferences().iterator();

		int refIndex = 0;
		while (refIterator.hasNext()) {
			Reference reference = (Reference) refIterator.next();
			boolean refValid = reference.validate(valContext);

			// Base64 forms of the digest stored in the XML and the one recomputed by validate;
			// both feed the map and the match or mismatch log line.
			String digest = Base64.getEncoder().encodeToString(reference.getDigestValue());
			String calculatedDigest = Base64.getEncoder().encodeToString(reference.getCalculatedDigestValue());

			LogWrapper.log(log, Level.DEBUG, "Rererence[" + refIndex + "] " + reference.toString());
			LogWrapper.log(log, Level.DEBUG, "Reference[" + refIndex + "] Id: " + reference.getId());
			LogWrapper.log(log, Level.DEBUG, "Reference[" + refIndex + "] Type: " + reference.getType());
			LogWrapper.log(log, Level.DEBUG, "Reference[" + refIndex + "] Uri: " + reference.getURI());
			LogWrapper.log(log, Level.DEBUG, "Reference[" + refIndex + "] Transforms: " + reference.getTransforms());

			Map<String, Object> refMap = new HashMap<String, Object>();

			refMap.put("valid", refValid);
			refMap.put("id", reference.getId());
			refMap.put("type", reference.getType());
			refMap.put("uri", reference.getURI());

			List<?> transformList = reference.getTransforms();

			// A reference without transforms gets no "transforms" key at all rather than an empty
			// list.
			if (null != transformList) {
				List<Map<String, Object>> refTransformList = new ArrayList<Map<String, Object>>();
				Iterator<?> transformItr = transformList.iterator();

				while (transformItr.hasNext()) {
					Transform trObj = (Transform) transformItr.next();
					String algorithm = trObj.getAlgorithm();
					Map<String, Object> transformMap = new HashMap<String, Object>();
					transformMap.put("algorithm", algorithm);

					refTransformList.add(transformMap);
				}
				refMap.put("transforms", refTransformList);
			}

			refMap.put("digest", digest);
			refMap.put("calculated", calculatedDigest);

			if (!refValid) {
				LogWrapper.log(log, Level.DEBUG,
						"Error validating of reference[" + refIndex + "]. " + digest + " <> " + calculatedDigest);
			} else {
				LogWrapper.log(log, Level.DEBUG,
						"Ref validated OK for reference[" + refIndex + "]. " + digest + " == " + calculatedDigest);
			}

			// Copies the whole cached digest input in 4096-byte chunks until read returns -1, then
			// logs its size and a byte dump, so the exact bytes that were hashed can be compared.
			if (null != reference.getDigestInputStream()) {
				byte[] buffer = new byte[4096];
				BufferedInputStream bis = new BufferedInputStream(reference.getDigestInputStream());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int bytes = 0;

				while ((bytes = bis.read(buffer, 0, buffer.length)) > 0) {
					baos.write(buffer, 0, bytes);
				}

				bis.close();
				baos.close();

				LogWrapper.log(log, Level.DEBUG,
						"Reference " + refIndex + " Uri: " + reference.getURI() + " dump size: " + baos.size() + " bytes");
				LogWrapper.dumpBytes(log, Level.DEBUG,
						"Reference " + refIndex + " Uri: " + reference.getURI() + " dump : ", baos.toByteArray());
			}

			refList.add(refMap);
			++refIndex;
		}

		errorMap.put("references", refList);

		return (errorMap);
	}

	/**
	 * Cross-checks the signature against the certificate used for verification. When the signature
	 * contains a SigningCertificate element, the first X509SerialNumber under the signature
	 * element must equal the certificate's serial number. Without SigningCertificate nothing is
	 * checked.
	 */
	protected static void verifyEdocCertificateSerialNumber(Element sig, BigInteger verifyCertSerNr) {
		Element signingCert = (Element) sig.getElementsByTagNameNS("*", "SigningCertificate").item(0);
		if (null != signingCert) {
			LogWrapper.log(log, Level.DEBUG, "Verifying certificate nr...");
			Element serNr = (Element) sig.getElementsByTagNameNS("*", "X509SerialNumber").item(0);
			if (null == serNr) {
				throw new IllegalStateException("X509SerialNumber not found in SigningCertificate");
			}
			String snr = XmlHelper.getCharacterDataFromElement(serNr);
			// The text is parsed as a decimal integer, so a non-numeric value throws
			// NumberFormatException; the mismatch message prints both numbers in hex.
			BigInteger serNrAsBI = new BigInteger(snr);
			if (!serNrAsBI.equals(verifyCertSerNr)) {
				throw new IllegalStateException("certificate serial number mismatch: " + verifyCertSerNr.toString(16)
						+ " <> " + serNrAsBI.toString(16));
			}
		}
	}

	/**
	 * Builds a slash-separated path of local names from the node upward, prepending each parent,
	 * and stops at the document element or a node with no parent; e.g. an Sgntr element under
	 * ApplSpcfcInf under PyldDesc under an Xchg root gives "/Xchg/PyldDesc/ApplSpcfcInf/Sgntr".
	 */
	private static String getNodePath(Document doc, Node el) {
		Element root = doc.getDocumentElement();
		String res = null;
		Node nextel = el;
		while (null != nextel) {
			if (null == res)
				res = "/" + nextel.getLocalName();
			else
				res = "/" + nextel.getLocalName() + res;
			if (nextel.getParentNode() == null || nextel == root)
				break;
			nextel = nextel.getParentNode();
		}
		return (res);
	}

	/**
	 * Returns the first Signature element, in document order and in any namespace, that sits in
	 * one of two accepted places, or null when none does or the root is neither EDoc nor Xchg.
	 */
	public static Element getSignatureElementFromDocument(Document signedXml) throws XPathExpressionException {
		Element root = signedXml.getDocumentElement();

		NodeList sigs = root.getElementsByTagNameNS("*", "Signature");
		Element sig = null;

		for (int i = 0; i < sigs.getLength(); i++) {
			Node parentNode = sigs.item(i).getParentNode();
			String npath = getNodePath(signedXml, sigs.item(i).getParentNode());
			// Since && binds tighter than ||, this accepts either a Signature directly under an
			// EDoc root or a Signature whose parent path is exactly the Xchg Sgntr path; root
			// names are compared by node name, including any prefix.
			if (parentNode == root && root.getNodeName().equals("EDoc")
					|| (root.getNodeName().equals("Xchg") && !(null == npath)
							&& npath.equals("/Xchg/PyldDesc/ApplSpcfcInf/Sgntr"))) {
				sig = (Element) sigs.item(i);
				break;
			}
		}

		return (sig);
	}

	/**
	 * Validates the selected signature with the public key of cert. It returns null when the
	 * signature validates or none is found, and the diagnostic map otherwise. reverseSignature
	 * checks the byte-reversed SignatureValue, and fixedCheck asks the dump to try RSA decryption
	 * and logs the map as JSON.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> verifySignature(Document doc, X509Certificate cert, boolean reverseSignature,
			boolean fixedCheck) throws MarshalException, XMLSignatureException, XPathExpressionException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, IOException {

		Map<String, Object> retValue = null;

		Element root = doc.getDocumentElement();
		Element sig = getSignatureElementFromDocument(doc);

		if (null != sig) {
			Element sigvalue = (Element) sig.getElementsByTagNameNS("*", "SignatureValue").item(0);
			// Whitespace is removed before decoding because Base64 text in XML is often wrapped
			// across lines, which the basic decoder rejects.
			byte[] signature = Base64.getDecoder()
					.decode(XmlHelper.getCharacterDataFromElement(sigvalue).replaceAll("\\s+", ""));

			// The reversal is written back into the DOM because validation reads the
			// SignatureValue from the element, not from this array; after validation it is
			// reversed again to restore the text.
			if (reverseSignature) {
				LogWrapper.log(log, Level.DEBUG, "Verification with REVERSED SignatureValue");

				ArrayUtils.reverse(signature);
				sigvalue.setTextContent(Base64.getEncoder().encodeToString(signature));
			}

			LogWrapper.log(log, Level.DEBUG, Arrays.toString(bytearray2unsignedshort(signature)));

			// Runs before any cryptographic work, so a serial mismatch throws
			// IllegalStateException and no map is returned.
			verifyEdocCertificateSerialNumber(sig, cert.getSerialNumber());

			DOMValidateContext valContext = new DOMValidateContext(cert.getPublicKey(), sig);
			// The same flag is set under both the Apache and the JDK-internal property names so
			// that whichever XML signature implementation is loaded honours it.
			valContext.setProperty("org.apache.jcp.xml.dsig.secureValidation",
					ConsoleServlet.SECURE_VALIDATION ? Boolean.TRUE : Boolean.FALSE);
			valContext.setProperty("org.jcp.xml.dsig.secureValidation",
					ConsoleServlet.SECURE_VALIDATION ? Boolean.TRUE : Boolean.FALSE);

			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
			XMLSignature xmlSignature = factory.unmarshalXMLSignature(valContext);

			XPathFactory xpf = XPathFactory.newInstance();
			XPath xp = xpf.newXPath();

			// Every element with a non-empty Id attribute is registered as an ID so same-document
			// references such as URI="#x" resolve; an Id value that is already registered throws
			// XMLSignatureException, so duplicate Ids fail verification.
			NodeList idAttributes = (NodeList) xp.evaluate("//*[@Id]", root, XPathConstants.NODESET);

			for (int i = 0; i < idAttributes.getLength(); i++) {
				if (!idAttributes.item(i).getAttributes().getNamedItem("Id").getNodeValue().isEmpty()) {
					LogWrapper.log(log, Level.DEBUG, "setting id for:" + ((Element) idAttributes.item(i)).getNodeName());
					if (null != valContext.getElementById(((Element) idAttributes.item(i)).getAttribute("Id")))
						throw new XMLSignatureException("Id is not unique: " + ((Element) idAttributes.item(i)).getAttribute("Id"));
					valContext.setIdAttributeNS((Element) idAttributes.item(i), null, "Id");
				}
			}

			// References are then dereferenced by CustomUriDereferencer over this document instead
			// of the default dereferencer.
			valContext.setURIDereferencer(new CustomUriDereferencer(doc));

			boolean validated;
			// System.err is process-wide, so the swap happens under the class lock. The
			// replacement stream wraps a FileDescriptor that is not open, and PrintStream records
			// write errors instead of throwing, so anything printed to stderr during validation is
			// discarded. The finally block restores the original stream even if validate throws.
			synchronized (VerifyXmlSignature.class) {
				PrintStream err = System.err;
				System.setErr(new PrintStream(new FileOutputStream(new FileDescriptor())));
				try {
					validated = xmlSignature.validate(valContext);
				} finally {
					System.setErr(err);
				}
			}

			LogWrapper.log(log, Level.DEBUG,
					(reverseSignature ? "Reversed" : "Regular") + " Signature validated: " + validated);

			if (!validated) {
				retValue = dumpSignatureValidationData(xmlSignature, valContext, cert, reverseSignature, fixedCheck);
				if (fixedCheck)
					LogWrapper.log(log, Level.DEBUG, JSON.toString(retValue));
			}

			// Restores the original SignatureValue text so the caller's document is unchanged
			// after a normal run.
			if (reverseSignature) {
				ArrayUtils.reverse(signature);
				sigvalue.setTextContent(Base64.getEncoder().encodeToString(signature));
			}
		} else
			LogWrapper.log(log, Level.INFO, "XML Root is not [EDoc,Xchg] or Signature missing");

		return (retValue);
	}

	/**
	 * Produces the bytes a signature timestamp covers: the SignatureValue element canonicalized
	 * with the given algorithm URI. Any failure, including an unknown URI, becomes
	 * IllegalArgumentException.
	 */
	private static byte[] generateTimestampDigestInput(Element signatureValue, String c14nMethodValue) {
		try {
			final Canonicalizer canon = Canonicalizer.getInstance(c14nMethodValue);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			canon.canonicalizeSubtree(signatureValue, baos);
			return baos.toByteArray();
		} catch (final Exception ex) {
			throw new IllegalArgumentException("Unable to calculateDigest", ex);
		}
	}

	/**
	 * Maps timestamp message-imprint hash OIDs to XML digest URIs for
	 * DefaultMessageDigestProvider; an OID outside these six entries yields null from
	 * uriForDigest.
	 */
	private static final Map<ASN1ObjectIdentifier, String> digestOidToUriMappings = new HashMap<>(5);
	static {
		digestOidToUriMappings.put(TSPAlgorithms.MD5, "http://www.w3.org/2001/04/xmldsig-more#md5");
		digestOidToUriMappings.put(TSPAlgorithms.RIPEMD160, "http://www.w3.org/2001/04/xmlenc#ripemd160");
		digestOidToUriMappings.put(TSPAlgorithms.SHA1, "http://www.w3.org/2000/09/xmldsig#sha1");
		digestOidToUriMappings.put(TSPAlgorithms.SHA256, "http://www.w3.org/2001/04/xmlenc#sha256");
		digestOidToUriMappings.put(TSPAlgorithms.SHA384, "http://www.w3.org/2001/04/xmldsig-more#sha384");
		digestOidToUriMappings.put(TSPAlgorithms.SHA512, "http://www.w3.org/2001/04/xmlenc#sha512");
	}

	private static String uriForDigest(ASN1ObjectIdentifier digestalgOid) {
		return digestOidToUriMappings.get(digestalgOid);
	}

	/**
	 * Checks the timestamp by reading TSTInfo straight from the CMS content without building a
	 * TimeStampToken. It hashes tsDigestInput with the imprint's algorithm and compares the result
	 * with the imprint, storing the algorithm URI under "digest_alg_uri". Every exception,
	 * including a digest mismatch, is rethrown as TimeStampTokenStructureException.
	 * verifyTimeStamp checks the CMS signer signature before calling this.
	 */
	public static TSTInfo verifyTimeStampLB(
			CMSSignedData cmSignedData, byte[] tsDigestInput, Map<String, Object> tstDesc)
			throws TimeStampTokenVerificationException, UnsupportedAlgorithmException {

		try {
			// validate TimeStampToken digest
			final TSTInfo tstinfo = TSTInfo.getInstance(cmSignedData.getSignedContent().getContent());
			final String digestAlgUri = uriForDigest(tstinfo.getMessageImprint().getHashAlgorithm().getAlgorithm());
			tstDesc.put("digest_alg_uri", digestAlgUri);
			final MessageDigestEngineProvider messageDigestProvider = new DefaultMessageDigestProvider();
			final MessageDigest md = messageDigestProvider.getEngine(digestAlgUri);
			final byte[] signatureValueDigest = md.digest(tsDigestInput);
			final byte[] messageImprintDigest = tstinfo.getMessageImprint().getHashedMessage();
			if (!Arrays.equals(signatureValueDigest, messageImprintDigest)) {
				throw new TimeStampTokenDigestException();
			}
			return tstinfo;
		} catch (Exception ex) {
			throw new TimeStampTokenStructureException("Invalid token", ex);
		}
	}

	/**
	 * Performs the same digest check, but first builds a BouncyCastle TimeStampToken, whose
	 * constructor checks the token structure. Parse failures become
	 * TimeStampTokenStructureException and an unsupported digest becomes
	 * TimeStampTokenVerificationException. A mismatch throws TimeStampTokenDigestException
	 * directly.
	 */
	public static TSTInfo verifyTimeStampDefault(
			CMSSignedData cmSignedData, byte[] tsDigestInput, Map<String, Object> tstDesc)
			throws TimeStampTokenVerificationException, UnsupportedAlgorithmException, IOException, TSPException {

		TimeStampToken tsToken = null;
		try {
			tsToken = new TimeStampToken(cmSignedData);
		} catch (IOException ex) {
			throw new TimeStampTokenStructureException("Error parsing encoded token", ex);
		} catch (Exception ex) {
			throw new TimeStampTokenStructureException("Invalid token", ex);
		}
		final TimeStampTokenInfo tsTokenInfo = tsToken.getTimeStampInfo();
		try {
			// validate TimeStampToken digest
			final String digestAlgUri = uriForDigest(tsTokenInfo.getMessageImprintAlgOID());
			tstDesc.put("digest_alg_uri", digestAlgUri);
			final MessageDigestEngineProvider messageDigestProvider = new DefaultMessageDigestProvider();
			final MessageDigest md = messageDigestProvider.getEngine(digestAlgUri);
			final byte[] signatureValueDigest = md.digest(tsDigestInput);
			final byte[] messageImprintDigest = tsTokenInfo.getMessageImprintDigest();
			if (!Arrays.equals(signatureValueDigest, messageImprintDigest)) {
				throw new TimeStampTokenDigestException();
			}
		} catch (UnsupportedAlgorithmException ex) {
			throw new TimeStampTokenVerificationException("The token's digest algorithm is not supported", ex);
		}
		return tsTokenInfo.toASN1Structure();
	}

	/**
	 * Verifies the signature timestamp and returns its TSTInfo. tstDesc receives "digest_alg_uri"
	 * and a "signers" list describing the TSA certificate and signing time. crls must be mutable,
	 * since a CA CRL found only in the trust store is appended to it.
	 */
	public static TSTInfo verifyTimeStamp(Document doc, CertTrustStore ts, Collection<X509CRL> crls, Map<String, Object> tstDesc)
			throws TimeStampTokenVerificationException, UnsupportedAlgorithmException, OperatorCreationException,
			CertificateException, IOException, CMSException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, TSPValidationException, TSPException, NoSuchProviderException, ParseException,
			KeyStoreException, CertificateValidationException, UnexpectedJCAException, XPathExpressionException,
			InvalidKeyException, CRLException, SignatureException, CertPathBuilderException, CertPathValidatorException {

		Element sig = getSignatureElementFromDocument(doc);
		if (null == sig)
			throw new IllegalArgumentException("Unable to locate signature element");

		Element sigValueElem = (Element) sig.getElementsByTagNameNS("*", "SignatureValue").item(0);
		Element signatureTimeStamp = (Element) sig.getElementsByTagNameNS("*", "SignatureTimeStamp").item(0);
		Element timeStampValue = null == signatureTimeStamp ? null
				: (Element) signatureTimeStamp.getElementsByTagNameNS("*", "EncapsulatedTimeStamp").item(0);

		// A missing SignatureTimeStamp or EncapsulatedTimeStamp ends in the final else with
		// TimeStampTokenVerificationException.
		if (!(null == timeStampValue)
				&& !(null == XmlHelper.getCharacterDataFromElement(timeStampValue).replaceAll("\\s+", ""))) {
			byte[] timeStampToken = Base64.getDecoder()
					.decode(XmlHelper.getCharacterDataFromElement(timeStampValue).replaceAll("\\s+", ""));
			// Exclusive canonicalization without comments is the default, replaced by the
			// Algorithm of a CanonicalizationMethod inside the SignatureTimeStamp when present.
			String canMethod = new ExclusiveCanonicalXMLWithoutComments().getUri();

			Element signatureCanonMethod = (Element) signatureTimeStamp
					.getElementsByTagNameNS("*", "CanonicalizationMethod").item(0);
			if (!(null == signatureCanonMethod) && signatureCanonMethod.hasAttribute("Algorithm"))
				canMethod = signatureCanonMethod.getAttribute("Algorithm");

			byte[] tsDigestInput = generateTimestampDigestInput(sigValueElem, canMethod);
			Collection<X509Certificate> timeStampCerts = ts.getTimeStampCertificates();

			ContentInfo ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(timeStampToken));
			CMSSignedData cmSignedData = new CMSSignedData(ci);

			SignerInformationStore signerInfos = cmSignedData.getSignerInfos();
			@SuppressWarnings("unchecked")
			Collection<SignerInformation> signers = signerInfos.getSigners();

			Store<X509CertificateHolder> certStore = cmSignedData.getCertificates();
			// Each branch below either throws or returns, so only the first signer is ever
			// processed; the exception after the loop is reached only when the token has no
			// signers.
			for (SignerInformation signerInfo : signers) {
				final SignerId signerId = signerInfo.getSID();

				X509Certificate tsaCert;
				List<X509Certificate> certificates = new ArrayList<X509Certificate>();

				@SuppressWarnings("unchecked")
				final Collection<X509CertificateHolder> matches = certStore.getMatches(signerId);
				// When the token embeds no certificate for the signer, trust store timestamp
				// certificates are matched by serial number alone; in either case the first
				// candidate in the list is used.
				if (matches.isEmpty()) {
					// no certificate on timestamp;
					if (null != timeStampCerts) {
						Iterator<X509Certificate> tscitr = timeStampCerts.iterator();

						while (tscitr.hasNext()) {
							X509Certificate timeStampCert = tscitr.next();
							if (signerId.getSerialNumber().equals(timeStampCert.getSerialNumber()))
								certificates.add(timeStampCert);
						}
					}

					if (certificates.isEmpty())
						throw new TimeStampTokenVerificationException("Error locating timestamp certificate");
				} else {
					Iterator<X509CertificateHolder> mci = matches.iterator();
					while (mci.hasNext()) {
						X509CertificateHolder holder = mci.next();
						certificates.add(
								new JcaX509CertificateConverter().setProvider("BC")
										.getCertificate(holder));
					}
				}

				if (!certificates.isEmpty()) {
					tsaCert = certificates.get(0);

					HashMap<String, Object> certDesc = new HashMap<String, Object>();
					BigInteger verifyCertSerNr = tsaCert.getSerialNumber();
					certDesc.put("serNrBInt", verifyCertSerNr.toString());
					certDesc.put("serNrHex", verifyCertSerNr.toString(16));
					certDesc.put("subject", tsaCert.getSubjectX500Principal());
					certDesc.put("issuer", tsaCert.getIssuerX500Principal());
					certDesc.put("trusted_ca", ts.certificateIssuedByTrustedCA(tsaCert));
					certDesc.put("valid_from", tsaCert.getNotBefore().toInstant());
					certDesc.put("valid_to", tsaCert.getNotAfter().toInstant());

					Map<String, Object> signerDesc = new HashMap<String, Object>();
					signerDesc.put("certificate", certDesc);

					List<Map<String, Object>> mSignerList = new ArrayList<Map<String, Object>>();
					mSignerList.add(signerDesc);
					tstDesc.put("signers", mSignerList);

					// Verifies the CMS signer signature with the chosen certificate using the BC
					// provider; a failure throws before any digest or certificate checks.
					if (!signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(tsaCert)))
						throw new TimeStampTokenVerificationException("Timestamp token signature is invalid");

					TSTInfo res = null;

					// The digest check, signing time and certificate validation happen only when
					// the trust store returns a timestamp certificate collection; otherwise res
					// stays null and null is returned after the signature check. A token signed by
					// a trust-store timestamp certificate takes the LB path, and any other goes
					// through verifyTimeStampDefault.
					if (null != timeStampCerts) {
						X509Certificate lbTimeStampCert = timeStampCerts.stream()
								.filter(certificate -> signerId.getSerialNumber().equals(certificate.getSerialNumber()))
								.findAny().orElse(null);
						if (null != lbTimeStampCert
								&& signerId.getSerialNumber().equals(lbTimeStampCert.getSerialNumber())) {
							res = verifyTimeStampLB(cmSignedData, tsDigestInput, tstDesc);
						} else {
							res = verifyTimeStampDefault(cmSignedData, tsDigestInput, tstDesc);
						}

						signerDesc.put("signing_time", res.getGenTime().getDate().toInstant());

						// Only certificates issued by a trusted CA are validated here, at the
						// timestamp's generation time rather than now. A missing CRL is only
						// logged, and validation still proceeds with crls.
						if (ts.certificateIssuedByTrustedCA(tsaCert)) {
							X509CRL caCrl = ts.findCAIssuerCertCRL(tsaCert, crls);
							if (null == caCrl) {
								caCrl = ts.findCAIssuerCertCRL(tsaCert, ts.getCrlList());
								if (null != caCrl) {
									crls.add(caCrl);
								}
							}

							if (null == caCrl)
								LogWrapper.log(log, Level.WARN, "Unable to find CA CRL for timestamp certificate <"
										+ tsaCert.getSubjectX500Principal() + ">");

							ts.validateCertificate(tsaCert, res.getGenTime().getDate(), crls);
						}
					}

					return res;
				}
			}

			throw new TimeStampTokenVerificationException("Cannot locate timestamp SignerInformation");

		} else
			throw new TimeStampTokenVerificationException("Error getting timestamp token value");
	}
}
