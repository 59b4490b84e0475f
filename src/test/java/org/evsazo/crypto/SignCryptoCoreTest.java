/*
 * Tests SignCryptoCore end to end with keys and CRLs generated at run time. signXchg signs a fixed
 * Xchg document with signXadesBesT2, checks that the signature verifies, and hands the parsed
 * result to the CRL tests, which tell the two issuer cases apart by the issuer name. The EDoc and
 * timestamp tests use the shared core the same way. The TLS test builds its own core from a
 * temporary PKCS12 keystore and changes JVM-wide system properties and CryptoCore static fields.
 */
package org.evsazo.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.xml.security.Init;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.evsazo.crypto.xml.VerifyXmlSignature;
import org.evsazo.xml.XmlHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xades4j.providers.TimeStampTokenVerificationException;

/**
 * The Xchg signature's CRL handling: a CRL reference for LB-LITAS-CA issuers, the CRL in KeyInfo
 * for other issuers, and the KeyInfo that the #KeyInfo reference signs; an EDoc request with an XML
 * declaration, the timestamp check of a signature without one, and the TLS client key of a keystore.
 */
public class SignCryptoCoreTest
{
	private static final String XCHG = "<Xchg><PyldDesc><ApplSpcfcInf><Sgntr/></ApplSpcfcInf></PyldDesc><Pyld><A>1</A></Pyld></Xchg>";

	/**
	 * One SignCryptoCore shared by every test except the TLS one, created after XML Security is
	 * initialized.
	 */
	private static SignCryptoCore core;

	@BeforeAll
	static void init() throws Exception
	{
		// Apache XML Security must be initialized before any XML signature is created or checked.
		Init.init();
		core = new SignCryptoCore();
	}

	@Test
	void litasCaIssuerGetsACrlReferenceByTheCrlHash() throws Exception
	{
		// The issuer name carries the LITAS CA marker, which here leads to the CRL reference path.
		Issued issued = new Issued("CN=LB-LITAS-CA Unit, C=LT");
		Document doc = signXchg(issued);
		Element ref = (Element) doc.getElementsByTagNameNS("*", "QualifyingPropertiesReference").item(0);
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(issued.crl.getEncoded());
		// The URI is a fixed prefix followed by the Base64 SHA-1 of the CRL's DER bytes, and the
		// CRL itself must not also appear in the document.
		assertEquals("http://www.bank.example/pki/crl/?" + Base64.getEncoder().encodeToString(hash), ref.getAttribute("URI"));
		assertEquals(0, doc.getElementsByTagNameNS("*", "X509CRL").getLength());
	}

	@Test
	void otherIssuerGetsTheCrlInKeyInfo() throws Exception
	{
		Issued issued = new Issued("CN=Other CA, C=LT");
		Document doc = signXchg(issued);
		Element keyInfo = (Element) doc.getElementsByTagNameNS("*", "KeyInfo").item(0);
		// KeyInfo must carry Id="KeyInfo", and its X509CRL must hold the CRL's DER bytes in
		// Base64, with no QualifyingPropertiesReference present.
		assertEquals("KeyInfo", keyInfo.getAttribute("Id"));
		Element crl = (Element) keyInfo.getElementsByTagNameNS("*", "X509CRL").item(0);
		assertEquals(Base64.getEncoder().encodeToString(issued.crl.getEncoded()), crl.getTextContent());
		assertEquals(0, doc.getElementsByTagNameNS("*", "QualifyingPropertiesReference").getLength());
	}

	@Test
	void edocRequestWithAnXmlDeclarationIsSigned() throws Exception
	{
		Issued issued = new Issued("CN=Other CA, C=LT");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The input starts with an XML declaration and a newline; the output's root must still be
		// EDoc and must verify.
		core.signXadesBes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Msg Id=\"M1\">Hello</Msg>", issued.key.getPrivate(),
			issued.cert, new DataOutputStream(out), LocalDateTime.now(), null);
		Document doc = XmlHelper.loadDocumentFromString(new String(out.toByteArray(), StandardCharsets.UTF_8));
		assertEquals("EDoc", doc.getDocumentElement().getNodeName());
		// verifySignature returns null when the signature checks out, which every assertNull here
		// relies on.
		assertNull(VerifyXmlSignature.verifySignature(doc, issued.cert, false, false));
	}

	@Test
	void signatureWithoutTimestampFailsTheTimestampCheck() throws Exception
	{
		Document doc = signXchg(new Issued("CN=Other CA, C=LT"));
		// A signature made without a timestamp must make verifyTimeStamp throw
		// TimeStampTokenVerificationException rather than pass.
		assertThrows(TimeStampTokenVerificationException.class,
			() -> VerifyXmlSignature.verifyTimeStamp(doc, null, null, new HashMap<>()));
	}

	@Test
	void clientKeyIsOfferedToAServerThatNamesNoAuthorities() throws Exception
	{
		char[] pass = "test1234".toCharArray();
		Issued issued = new Issued("CN=Other CA, C=LT");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("client", issued.key.getPrivate(), pass, new X509Certificate[] { issued.cert });
		File p12 = File.createTempFile("client", ".p12");
		p12.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(p12))
		{
			ks.store(out, pass);
		}
		// the client trusts the server, which shows the same certificate
		System.setProperty("javax.net.ssl.trustStore", p12.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "test1234");
		// The static CryptoCore settings select the PKCS12 type, the temporary keystore file and
		// its password before the client core is initialized.
		CryptoCore.PROVIDER_TYPE = CryptoCore.PROVIDER_TYPES.PKCS12;
		CryptoCore.PKCS11_DLL = p12.getPath();
		CryptoCore.ETOKEN_PASS = "test1234";
		// checkSignCertOrAlias is overridden to accept any entry, so the self-made certificate is
		// usable.
		SignCryptoCore client = new SignCryptoCore() {
			@Override
			protected boolean checkSignCertOrAlias(X509Certificate cert, String alias)
			{
				return true;
			}
		};
		client.initialize(null);

		// TLS 1.3 with a client certificate required and no certificate authorities named
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The server uses the same keystore, so it presents the very certificate the client
		// trusts.
		kmf.init(ks, pass);
		SSLContext serverContext = SSLContext.getInstance("TLSv1.3");
		serverContext.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			// An empty accepted-issuers list makes the server's certificate request name no
			// authorities; the client must still offer its key.
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		// Port 0 takes a free port, with a backlog of one, on loopback only.
		try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 1,
			InetAddress.getLoopbackAddress()))
		{
			server.setNeedClientAuth(true);
			// The server side accepts on another thread; getSession completes the handshake there
			// and yields the client's chain.
			CompletableFuture<Certificate[]> peer = CompletableFuture.supplyAsync(() -> {
				try (SSLSocket socket = (SSLSocket) server.accept())
				{
					return socket.getSession().getPeerCertificates();
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
			});
			try (SSLSocket socket = (SSLSocket) client.getSslFactory().createSocket(server.getInetAddress(), server.getLocalPort()))
			{
				socket.startHandshake();
				// The first peer certificate seen by the server must be the client's, waiting at
				// most 10 seconds for the server thread.
				assertEquals(issued.cert, peer.get(10, TimeUnit.SECONDS)[0]);
			}
		}
	}

	private static Document signXchg(Issued issued) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The CRL goes in as the last argument; how it is placed depends on the issuer name.
		core.signXadesBesT2(XCHG, issued.key.getPrivate(), issued.cert, new DataOutputStream(out), LocalDateTime.now(), issued.crl);
		Document doc = XmlHelper.loadDocumentFromString(new String(out.toByteArray(), StandardCharsets.UTF_8));
		// the document and #KeyInfo references verify
		assertNull(VerifyXmlSignature.verifySignature(doc, issued.cert, false, false));
		assertTrue(doc.getElementsByTagNameNS("*", "Reference").getLength() >= 3);
		return doc;
	}

	/** A signing certificate and the CRL of the CA that issued it. */
	private static class Issued
	{
		final KeyPair key;
		final X509Certificate cert;
		final X509CRL crl;

		Issued(String caName) throws Exception
		{
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048);
			KeyPair ca = gen.generateKeyPair();
			key = gen.generateKeyPair();
			Date now = new Date();
			// 86400000 ms is 24 hours, so the certificate and the CRL's nextUpdate both end one
			// day from now.
			Date later = new Date(now.getTime() + 86400000L);
			X500Name issuer = new X500Name(caName);
			// The signer certificate, serial 10, names caName as issuer and is signed with the
			// CA's key; no CA certificate is built, only its key pair.
			cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuer, BigInteger.TEN,
				now, later, new X500Name("CN=Unit Signer, C=LT"), key.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
			// The CRL has the same issuer name and CA key, lists no revoked entries, and runs from
			// now until later.
			crl = new JcaX509CRLConverter().getCRL(new X509v2CRLBuilder(issuer, now).setNextUpdate(later)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
		}
	}
}
