// Stand-in for the bank's PKI (http://www.bank.example/pki): a test CA with its CRL, participant and TSA certificates, served by reference.
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Creates the CA, the participants' keys, the TSA certificate and the CRL at start, writes the
 * files the agents need into dataDir and answers /pki/crl/ca.crl, /pki/cert/?digest and
 * /pki/crl/?digest. The CRL bytes stay the same while the stand-in runs.
 */
public class TestPki extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String[] PARTICIPANTS = { "BANKAAAA", "BANKBBBB", "BANKCCCC", "BANKDDDD", "BANKRRRR" };
	/** the participant whose certificate the CRL revokes */
	private static final String REVOKED = "BANKRRRR";
	private static final String CRL_URL = "http://www.bank.example/pki/crl/ca.crl";

	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
	private final KeyPair caKeys;
	private final X509Certificate caCert;
	final KeyPair tsaKeys;
	final X509Certificate tsaCert;
	private final byte[] crl;
	/** Base64 SHA-1 and SHA-256 of each certificate -> its CertificateValues content. */
	private final Map<String, String> certValues = new HashMap<>();
	private final String crlDigest;

	public TestPki(File dataDir) throws Exception {
		dataDir.mkdirs();
		Date now = new Date();
		caKeys = newKeys();
		X500Principal caName = new X500Principal("CN=LB-LITAS-CA Test, O=Test Bank, C=LT");
		JcaX509v3CertificateBuilder cab = builder(caName, caName, caKeys, now, 3650);
		cab.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		cab.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		caCert = sign(cab);
		register(caCert);

		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("lb-litas-ca", caCert);
		store(trust, new File(dataDir, "ca.truestore"), "changeit");

		X509Certificate revoked = null;
		for (String bic : PARTICIPANTS) {
			KeyPair keys = newKeys();
			X509Certificate cert = issue(new X500Principal("CN=Test " + bic + ", UID=" + bic + ", O=Test Bank, C=LT"), keys, now,
					new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation), null);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry(bic.toLowerCase(), keys.getPrivate(), "test1234".toCharArray(), new Certificate[] { cert, caCert });
			store(ks, new File(dataDir, bic.toLowerCase() + ".p12"), "test1234");
			Files.write(new File(dataDir, bic.toLowerCase() + ".cer").toPath(), cert.getEncoded());
			if (REVOKED.equals(bic)) {
				revoked = cert;
			}
		}

		tsaKeys = newKeys();
		tsaCert = issue(new X500Principal("CN=Test TSA, O=Test Bank, C=LT"), tsaKeys, now,
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation), new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		Files.write(new File(dataDir, "tsa.cer").toPath(), tsaCert.getEncoded());

		X509v2CRLBuilder crlb = new JcaX509v2CRLBuilder(caCert, now);
		crlb.setNextUpdate(new Date(now.getTime() + 24L * 3600 * 1000));
		crlb.addCRLEntry(revoked.getSerialNumber(), new Date(now.getTime() - 3600 * 1000), CRLReason.keyCompromise);
		crlb.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCert));
		crlb.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.ONE));
		crl = crlb.build(signer()).getEncoded();
		crlDigest = b64(MessageDigest.getInstance("SHA-1").digest(crl));
	}

	private static KeyPair newKeys() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	private JcaX509v3CertificateBuilder builder(X500Principal issuer, X500Principal subject, KeyPair keys, Date now, int days) throws Exception {
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial.incrementAndGet()),
				new Date(now.getTime() - 24L * 3600 * 1000), new Date(now.getTime() + days * 24L * 3600 * 1000), subject, keys.getPublic());
		b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keys.getPublic()));
		return b;
	}

	private X509Certificate issue(X500Principal subject, KeyPair keys, Date now, KeyUsage ku, ExtendedKeyUsage eku) throws Exception {
		JcaX509v3CertificateBuilder b = builder(caCert.getSubjectX500Principal(), subject, keys, now, 730);
		b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCert));
		b.addExtension(Extension.keyUsage, true, ku);
		if (null != eku) {
			b.addExtension(Extension.extendedKeyUsage, true, eku);
		}
		GeneralNames crlName = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, CRL_URL));
		b.addExtension(Extension.cRLDistributionPoints, false,
				new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(crlName), null, null) }));
		X509Certificate cert = sign(b);
		register(cert, caCert);
		return cert;
	}

	private ContentSigner signer() throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
	}

	private X509Certificate sign(X509v3CertificateBuilder b) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(b.build(signer()));
	}

	private void register(X509Certificate... certs) throws Exception {
		StringBuilder values = new StringBuilder();
		for (X509Certificate c : certs) {
			values.append("<EncapsulatedX509Certificate>").append(b64(c.getEncoded())).append("</EncapsulatedX509Certificate>");
		}
		for (String alg : new String[] { "SHA-1", "SHA-256" }) {
			certValues.put(b64(MessageDigest.getInstance(alg).digest(certs[0].getEncoded())), values.toString());
		}
	}

	private static void store(KeyStore ks, File file, String pass) throws Exception {
		try (OutputStream os = new FileOutputStream(file)) {
			ks.store(os, pass.toCharArray());
		}
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo();
		String ref = null == req.getQueryString() ? "" : req.getQueryString();
		if (ref.contains("%")) {
			ref = URLDecoder.decode(ref.replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		StringBuilder xml = new StringBuilder("<QualifyingProperties>");
		if ("/crl/ca.crl".equals(path)) {
			Stubs.send(resp, 200, "application/pkix-crl", crl);
			return;
		} else if ("/cert/".equals(path) && certValues.containsKey(ref)) {
			xml.append("<CertificateValues>").append(certValues.get(ref)).append("</CertificateValues>");
		} else if ("/crl/".equals(path) && crlDigest.equals(ref)) {
			xml.append("<RevocationValues><CRLValues><EncapsulatedCRLValue>").append(b64(crl))
					.append("</EncapsulatedCRLValue></CRLValues></RevocationValues>");
		} else {
			Stubs.send(resp, 404, "text/plain", ("Unknown reference: " + path + "?" + ref).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Stubs.send(resp, 200, "text/xml; charset=UTF-8", xml.append("</QualifyingProperties>").toString().getBytes(StandardCharsets.UTF_8));
	}
}
