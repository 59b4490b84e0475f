/*
 * Produces XAdES signatures over XML requests with xades4j and writes the signed document to a
 * stream. Each public "Current" method forwards to its protected worker with the key and
 * certificate from the inherited getSignPk and getSignCertificate. Both workers parse the input
 * into a DOM and build a signing profile with fixed signature properties, SHA-256 digests and
 * RSA-SHA256. They add an HTTP time-stamp provider when the inherited TSA_URL is set and may
 * attach CRL data before signing. signXadesBes wraps the input in an EDoc element and signs under
 * it, while signXadesBesT2 signs into an existing empty Sgntr element and also references
 * "#KeyInfo".
 */
package org.evsazo.crypto;

import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.xml.security.utils.XMLUtils;
import org.evsazo.crypto.xml.VerifyXmlSignature;
import org.evsazo.server.ConsoleServlet;
import org.evsazo.server.LogWrapper;
import org.evsazo.xml.XmlHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;
import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.algorithms.ExclusiveCanonicalXMLWithoutComments;
import xades4j.production.BasicSignatureOptions;
import xades4j.production.DataObjectReference;
import xades4j.production.SignatureAlgorithms;
import xades4j.production.SignedDataObjects;
import xades4j.production.SignerBESDefault;
import xades4j.production.SigningCertificateMode;
import xades4j.production.XadesSigner;
import xades4j.production.XadesSigningProfile;
import xades4j.production.XadesTSigningProfile;
import xades4j.properties.DataObjectDesc;
import xades4j.properties.SignatureProductionPlaceProperty;
import xades4j.properties.SignerRoleProperty;
import xades4j.properties.SigningTimeProperty;
import xades4j.properties.UnsignedQualifyingProperties;
import xades4j.properties.UnsignedQualifyingPropertiesGen;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.SignaturePropertiesCollector;
import xades4j.providers.SignaturePropertiesProvider;
import xades4j.providers.impl.DefaultMessageDigestProvider;
import xades4j.providers.impl.DirectKeyingDataProvider;
import xades4j.providers.impl.HttpTimeStampTokenProvider;
import xades4j.providers.impl.HttpTsaConfiguration;

/**
 * Adds the XAdES signing paths on top of CryptoCore, from which it takes the signing key, the
 * certificate and TSA_URL.
 */
public class SignCryptoCore extends CryptoCore {

    private static Logger log = LoggerFactory.getLogger(SignCryptoCore.class);

    /**
     * Only delegates to the superclass constructor; its checked exceptions pass through unchanged.
     */
    public SignCryptoCore() throws KeyStoreException, NoSuchAlgorithmException, CertStoreException,
	    CertificateException, CRLException, IOException {
	super();
    }
    
    /**
     * Signs with the instance's own key and certificate; the output is the EDoc-wrapped document
     * with the signature inside the wrapper.
     */
    public void signXadesBesCurrent(String requestXML, DataOutputStream wr,
	    LocalDateTime localDatetime, X509CRL crl)
	    throws ParserConfigurationException, SAXException, IOException, XAdES4jException, 
	    NoSuchAlgorithmException, CRLException, XPathExpressionException, InvalidKeyException {
	
	signXadesBes(requestXML, getSignPk(), getSignCertificate(), wr, localDatetime, crl);
    }

    /**
     * The key must be RSA, since the algorithm table below maps only RSA; localDateTime becomes
     * the SigningTime property, and a null crl skips all CRL handling.
     */
    protected void signXadesBes(String xmlrequest, PrivateKey pk, X509Certificate cert, DataOutputStream wr,
	    LocalDateTime localDateTime, X509CRL crl)
	    throws ParserConfigurationException, SAXException, IOException, XAdES4jException,
	    NoSuchAlgorithmException, CRLException, XPathExpressionException, InvalidKeyException {
	
	if (null == cert || null == pk) {
	    throw new InvalidKeyException("Missing signing certificate or private key for Xades signing");
	}

	// The certificate's full text and the key's algorithm name are logged at debug level between
	// marker lines; no key material is logged.
	LogWrapper.log(log, Level.DEBUG, "--------------------");
	LogWrapper.log(log, Level.DEBUG, cert.toString());
	LogWrapper.log(log, Level.DEBUG, pk.getAlgorithm());
	LogWrapper.log(log, Level.DEBUG, "--------------------");
	
	// The request is wrapped in an EDoc element so that a fragment or several top-level elements
	// still parse as one document. The signature is added under EDoc, and the wrapper is part of
	// what gets signed and written out. A leading XML declaration cannot stand inside the wrapper
	// and is dropped.
	Document doc = XmlHelper.loadDocumentFromString("<EDoc>" + xmlrequest.replaceFirst("^\\s*<\\?xml\\s[^>]*>", "") + "</EDoc>");
	Element root = doc.getDocumentElement();

        KeyingDataProvider keyingProvider = new DirectKeyingDataProvider(cert, pk);

	// The anonymous subclass keeps the XAdES-T profile's setup but makes newSigner build a
	// SignerBESDefault, which the later casts to SignerBESDefault depend on.
	XadesSigningProfile p = new XadesTSigningProfile(keyingProvider) {
            @Override
            protected Class<? extends XadesSigner> getSignerClass() {
                return SignerBESDefault.class;
            }
        };

	p.withPropertyDataObjectGenerator(UnsignedQualifyingProperties.class, new UnsignedQualifyingPropertiesGen());
	
	//Neither the public key nor the signing certificate is embedded in the signature
	BasicSignatureOptions sop = new BasicSignatureOptions()
		//DO NOT TOUCH THIS!
		.includePublicKey(false)
		.includeSigningCertificate(SigningCertificateMode.NONE)
		.checkCertificateValidity(ConsoleServlet.VALIDATE);
	p.withBasicSignatureOptions(sop);

	// The provider runs when the signer collects properties, so localDateTime is read at that
	// point; production place, claimed role and signing time are set on every signature.
	p.withSignaturePropertiesProvider((props) -> {
	    Calendar calendar = Calendar.getInstance();
	    // clear() zeroes every field, milliseconds included, so no part of the current time leaks
	    // into the signing time; the fields set below are read in the JVM's default time zone.
	    calendar.clear();
		
	    // LocalDateTime months run 1 to 12 but Calendar months run 0 to 11, so for March
	    // getMonthValue() returns 3 and Calendar receives 2; nanoseconds of localDateTime are
	    // dropped.
	    calendar.set(
		localDateTime.getYear(), 
		localDateTime.getMonthValue() - 1,
		localDateTime.getDayOfMonth(), 
		localDateTime.getHour(), 
		localDateTime.getMinute(), 
		localDateTime.getSecond()
	    );


	    SigningTimeProperty sigTime = new SigningTimeProperty(calendar);

	    props.setSignatureProductionPlace( new SignatureProductionPlaceProperty("City", "State", "PostalCode", "Country") );
	    props.setSignerRole( new SignerRoleProperty().withClaimedRole("Some role") );
	    props.setSigningTime(sigTime);
	} );

	// Exclusive canonicalization without comments is used for SignedInfo, while time-stamp
	// canonicalization keeps "ds" and "xades" as inclusive namespace prefixes. SHA-256 covers
	// every digest, and only an RSA key is mapped to a signature algorithm.
	SignatureAlgorithms algorithms = new SignatureAlgorithms()
		.withCanonicalizationAlgorithmForSignature(new ExclusiveCanonicalXMLWithoutComments())
		.withCanonicalizationAlgorithmForTimeStampProperties(new ExclusiveCanonicalXMLWithoutComments("ds", "xades"))
		.withDigestAlgorithmForDataObjectReferences("http://www.w3.org/2001/04/xmlenc#sha256")
		.withDigestAlgorithmForReferenceProperties("http://www.w3.org/2001/04/xmlenc#sha256")
		.withDigestAlgorithmForTimeStampProperties("http://www.w3.org/2001/04/xmlenc#sha256")
		.withSignatureAlgorithm("RSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")
		;
	XadesSigner signer = null;

	// With TSA_URL set, the signer gets an HTTP time-stamp token provider for that address and
	// setWithTimeStamp(true); otherwise no time-stamp provider is configured.
	if (null != TSA_URL){
	    signer = p.withSignatureAlgorithms(algorithms)
	        .withTimeStampTokenProvider(new HttpTimeStampTokenProvider(new DefaultMessageDigestProvider(), new HttpTsaConfiguration(TSA_URL)))
	        .newSigner();
	    ((SignerBESDefault)signer).setWithTimeStamp(true);
	} else {
	    signer = p.withSignatureAlgorithms(algorithms)
	        .newSigner();
	}

	Element elementToSign = root;
	// The reference URI
	        String refUri;
	        // An Id on the root gives a fragment reference, for example "#req1" for Id="req1"; a
	        // root without one gets the empty URI, which references the whole document.
	        if (elementToSign.hasAttribute("Id"))
	            refUri = "#" + elementToSign.getAttribute("Id");
	        else if (elementToSign.getParentNode().getNodeType() == Node.DOCUMENT_NODE)
	            refUri = "";
	        else
	            throw new IllegalArgumentException("Element without Id must be the document root");
	
        // The signature ends up inside the element it signs, so the enveloped-signature transform
        // removes it from the digested content before canonicalization.
        DataObjectDesc dataObjRef = new DataObjectReference(refUri)
                .withTransform(new EnvelopedSignatureTransform())
                .withTransform(new ExclusiveCanonicalXMLWithoutComments());


        // A document that already holds a Signature element is rejected, so this lookup must run
        // after parsing and before sign.
        Element sig = VerifyXmlSignature.getSignatureElementFromDocument(doc);
        if (null != sig) {
            throw new IllegalArgumentException("Document already contains element Signature");
        }

        if (null != crl){
	    // For issuers whose X.500 name contains this substring, only a digest of the CRL is passed
	    // to setCrlRef; other issuers get no CRL data on this path.
	    if (cert.getIssuerX500Principal().getName().contains("LB-LITAS-CA")){
		// SHA-1 hash over the encoded CRL, Base64 encoded
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		// getEncoded returns the CRL's DER bytes; the 20-byte SHA-1 digest becomes a 28-character
		// Base64 string.
		digest.update(crl.getEncoded());
		byte [] digestBytes = digest.digest();
    		((SignerBESDefault)signer).setCrlRef(
    		    Base64.getEncoder().encodeToString(digestBytes)
    		);
	    }
    	}
        // The signature is placed under root, the EDoc wrapper, so it lies within the signed
        // content and depends on the enveloped transform.
        signer.sign(
            new SignedDataObjects().withSignedDataObject(dataObjRef),
            root
        );
	// Passing true writes an XML declaration first, then the whole document including the EDoc
	// wrapper.
	XMLUtils.outputDOM(doc, wr, true);
    }
    
    
    /**
     * Same key source as signXadesBesCurrent, but the request must already contain an empty Sgntr
     * element to receive the signature.
     */
    public void signXadesBesT2Current(String requestXML, DataOutputStream wr,
	    LocalDateTime localDatetime, X509CRL crl)
	    throws ParserConfigurationException, SAXException, IOException, XAdES4jException, 
	    NoSuchAlgorithmException, CRLException, XPathExpressionException, InvalidKeyException {

	signXadesBesT2(requestXML, getSignPk(), getSignCertificate(), wr, localDatetime, crl);
    }

    /**
     * The input is parsed as is, so it must be a single well-formed document. Unlike signXadesBes,
     * it signs into Sgntr, adds a KeyInfo reference and embeds the CRL for issuers other than the
     * named one.
     */
    protected void signXadesBesT2(String xmlrequest, PrivateKey pk, X509Certificate cert, DataOutputStream wr,
	    LocalDateTime localDateTime, X509CRL crl)
	    throws ParserConfigurationException, SAXException, IOException, XAdES4jException,
	    NoSuchAlgorithmException, CRLException, XPathExpressionException, InvalidKeyException {
	
	if (null == cert || null == pk) {
	    throw new InvalidKeyException("Missing signing certificate or private key for Xades signing");
	}

	LogWrapper.log(log, Level.DEBUG, "--------------------");
	LogWrapper.log(log, Level.DEBUG, cert.toString());
	LogWrapper.log(log, Level.DEBUG, pk.getAlgorithm());
	LogWrapper.log(log, Level.DEBUG, "--------------------");

	Document doc = XmlHelper.loadDocumentFromString(xmlrequest);
	
	Element root = doc.getDocumentElement();

        KeyingDataProvider keyingProvider = new DirectKeyingDataProvider(cert, pk);

	XadesSigningProfile p = new XadesTSigningProfile(keyingProvider) {
            @Override
            protected Class<? extends XadesSigner> getSignerClass() {
                return SignerBESDefault.class;
            }
        };

	p.withPropertyDataObjectGenerator(UnsignedQualifyingProperties.class, new UnsignedQualifyingPropertiesGen());

	//The public key is not embedded in the signature
	BasicSignatureOptions sop = new BasicSignatureOptions()
		.checkCertificateValidity(ConsoleServlet.VALIDATE)
		//DO NOT TOUCH THIS!
		.includePublicKey(false);
	// includeSigningCertificate is not set here, unlike signXadesBes, so the library's default
	// mode applies.
	p.withBasicSignatureOptions(sop);

	// Sets the same properties as in signXadesBes through an anonymous class; localDateTime is
	// read when the signer calls provideProperties.
	p.withSignaturePropertiesProvider(new SignaturePropertiesProvider() {
	    @Override
	    public void provideProperties(SignaturePropertiesCollector collector) {

		Calendar calendar = Calendar.getInstance();
		calendar.clear();

		calendar.set(
		    localDateTime.getYear(), 
		    localDateTime.getMonthValue() - 1,
		    localDateTime.getDayOfMonth(), 
		    localDateTime.getHour(), 
		    localDateTime.getMinute(), 
		    localDateTime.getSecond()
		);
		
		SigningTimeProperty sigTime =  new SigningTimeProperty(calendar);
		
		collector.setSignatureProductionPlace( new SignatureProductionPlaceProperty("City", "State", "PostalCode", "Country") );
		collector.setSignerRole( new SignerRoleProperty().withClaimedRole("Some role") );
		collector.setSigningTime(sigTime);
	    }
	});

	SignatureAlgorithms algorithms = new SignatureAlgorithms()
		.withCanonicalizationAlgorithmForSignature(new ExclusiveCanonicalXMLWithoutComments())
		.withCanonicalizationAlgorithmForTimeStampProperties(new ExclusiveCanonicalXMLWithoutComments("ds", "xades"))
		.withDigestAlgorithmForDataObjectReferences("http://www.w3.org/2001/04/xmlenc#sha256")
		.withDigestAlgorithmForReferenceProperties("http://www.w3.org/2001/04/xmlenc#sha256")
		.withDigestAlgorithmForTimeStampProperties("http://www.w3.org/2001/04/xmlenc#sha256")
		.withSignatureAlgorithm("RSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")
		;
	XadesSigner signer = null;

	if (null != TSA_URL){
	    signer = p.withSignatureAlgorithms(algorithms)
	        .withTimeStampTokenProvider(new HttpTimeStampTokenProvider(new DefaultMessageDigestProvider(), new HttpTsaConfiguration(TSA_URL)))
	        .newSigner();
	    ((SignerBESDefault)signer).setWithTimeStamp(true);
	} else {
	    signer = p.withSignatureAlgorithms(algorithms)
	        .newSigner();
	}

	Element elementToSign = root;
	// The reference URI
	        String refUri;
	        if (elementToSign.hasAttribute("Id"))
	            refUri = "#" + elementToSign.getAttribute("Id");
	        else if (elementToSign.getParentNode().getNodeType() == Node.DOCUMENT_NODE)
	            refUri = "";
	        else
	            throw new IllegalArgumentException("Element without Id must be the document root");
	
        // The root reference follows the same Id or empty-URI rule as in signXadesBes; the
        // enveloped transform removes the signature from the digest even though it sits deep
        // inside the root.
        DataObjectDesc dataObjRef = new DataObjectReference(refUri)
                .withTransform(new EnvelopedSignatureTransform())
                .withTransform(new ExclusiveCanonicalXMLWithoutComments());

        
        // Reference to KeyInfo of the cert
        DataObjectDesc keyInfoRef = new DataObjectReference("#KeyInfo")
        	.withTransform(new ExclusiveCanonicalXMLWithoutComments());
        
        
        Element sig = VerifyXmlSignature.getSignatureElementFromDocument(doc);
        if (null != sig) {
            throw new IllegalArgumentException("Document already contains element Signature");
        }
        // getElementsByTagName searches every descendant in document order and matches the raw tag
        // name. item(0) is therefore the first PyldDesc at any depth, and a prefixed name such as
        // "x:PyldDesc" does not match.
        Element pyldDesc = (Element) root.getElementsByTagName("PyldDesc").item(0);
        if (null == pyldDesc){
            throw new IllegalArgumentException("Error locating PyldDesc in root");
        }
        // The lookup is scoped to the found PyldDesc, so an ApplSpcfcInf elsewhere in the document
        // is ignored; Sgntr below is likewise looked up only inside this element.
        Element applSpcfcInf = (Element) pyldDesc.getElementsByTagName("ApplSpcfcInf").item(0);
        if (null == applSpcfcInf){
            throw new IllegalArgumentException("Error locating ApplSpcfcInf in PyldDesc");
        }
        Element sgntr = (Element) applSpcfcInf.getElementsByTagName("Sgntr").item(0);
        if (null == sgntr){
            throw new IllegalArgumentException("Error locating Sgntr in ApplSpcfcInf");
        }
        // Any child node counts, so even whitespace, as in "<Sgntr> </Sgntr>", is rejected.
        if (sgntr.hasChildNodes()){
            throw new IllegalArgumentException("Sgntr is not empty");
        }
        
	// The named issuer gets the same SHA-1 digest reference as in signXadesBes; any other issuer's
	// CRL object is passed to setKeyInfoCrl instead.
	if (null != crl){
	    if (cert.getIssuerX500Principal().getName().contains("LB-LITAS-CA")){
		// SHA-1 hash over the encoded CRL, Base64 encoded
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.update(crl.getEncoded());
		byte [] digestBytes = digest.digest();
    		((SignerBESDefault)signer).setCrlRef(
    		    Base64.getEncoder().encodeToString(digestBytes)
    		);
	    } else {
                // Other issuers get the CRL embedded in KeyInfo
                ((SignerBESDefault)signer).setKeyInfoCrl(crl);
	    }
    	}

        // Two references are signed: the whole document and the fragment with Id KeyInfo, which
        // gets exclusive canonicalization but no enveloped transform. The signature element is
        // created inside sgntr.
        signer.sign(
            new SignedDataObjects().withSignedDataObject(dataObjRef).withSignedDataObject(keyInfoRef),
            sgntr
        );
        // Writes an XML declaration followed by the document; unlike signXadesBes, no wrapper
        // element is added.
        XMLUtils.outputDOM(doc, wr, true);
    }
}
