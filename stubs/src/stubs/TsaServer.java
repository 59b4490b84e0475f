// Stand-in for the time-stamping authority (tsa_url): RFC 3161 time stamps over HTTP, signed by the test PKI's TSA certificate.
package stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Answers a POSTed application/timestamp-query with an application/timestamp-reply. The TSA
 * certificate goes into the token when the request sets certReq.
 */
public class TsaServer extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
	private final TimeStampResponseGenerator generator;

	public TsaServer(TestPki pki) throws Exception {
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", pki.tsaKeys.getPrivate(), pki.tsaCert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier("2.999.1" /* example arc: a test policy */));
		tokens.addCertificates(new JcaCertStore(Collections.singletonList(pki.tsaCert)));
		generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		byte[] answer;
		try {
			TimeStampRequest tsq = new TimeStampRequest(Stubs.body(req));
			synchronized (generator) {
				answer = generator.generate(tsq, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
			}
		} catch (Exception ex) {
			// A body that does not parse as a time-stamp query gets HTTP 400 with a plain-text
			// message instead of a DER time-stamp reply.
			Stubs.send(resp, 400, "text/plain", ("Bad time-stamp request: " + ex.getMessage()).getBytes());
			return;
		}
		Stubs.send(resp, 200, "application/timestamp-reply", answer);
	}
}
