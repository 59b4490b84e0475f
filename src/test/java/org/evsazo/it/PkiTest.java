/*
 * Checks signing with a PKCS12 key from the test CA and verifying against the CA, its CRL and PKI
 * look-ups served by StandIns. Agent A, for BANKAAAA with a TSA URL, starts once in @BeforeAll and
 * does every verification. Other participants' agents start inside single tests. They only sign,
 * through SignAndVerifyTest.sign, or show an initialization error.
 */
package org.evsazo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A participant signing with its PKCS12 key from the test CA, with a TSA timestamp, and
 * verifying signatures against the CA, its CRL and the PKI look-ups of the stand-ins.
 */
public class PkiTest
{
	/**
	 * Shared by all tests; if a verification test fails, the agent stays up for the next one.
	 */
	private static Agent a;

	@BeforeAll
	static void start() throws Exception
	{
		StandIns.start();
		a = Agent.start("pki-a", 18111, StandIns.participant("BANKAAAA", "sysgroup=TAKO", "tsa_url=" + StandIns.BASE + "/tsa"));
		assertEquals(true, a.call("/api/initialize", Map.of()).get("success"), a.log());
	}

	@AfterAll
	static void stop() throws Exception
	{
		a.close();
	}

	@Test
	void edocAndXchgCarryATimestampAndVerifyAgainstTheCaCrl() throws Exception
	{
		// Each of the two envelope types must carry a timestamp and pass every check below.
		for (String type : new String[] { "edoc", "xchg" })
		{
			String signed = SignAndVerifyTest.sign(a, type, Messages.xchg("P-" + type, "BANKAAAA", "BANKBBBB"));
			assertTrue(signed.contains("EncapsulatedTimeStamp"), signed);
			Map<String, Object> verified = a.call("/api/verify", Map.of("signed", signed));
			assertEquals(true, verified.get("success"), verified.toString());
			Map<?, ?> cert = (Map<?, ?>) verified.get("certificate");
			assertTrue(cert.get("subject").toString().contains("UID=BANKAAAA"));
			assertEquals(true, cert.get("trusted_ca"));
			// JSON arrays come back as Object[]; the first CRL must be issued by the LB-LITAS-CA.
			Object[] crls = (Object[]) cert.get("crl_list");
			assertTrue(((Map<?, ?>) crls[0]).get("issuer").toString().contains("LB-LITAS-CA"), verified.toString());
			// The timestamp's first signer is the TSA, whose certificate must also chain to a
			// trusted CA.
			Object[] signers = (Object[]) ((Map<?, ?>) verified.get("timestamp")).get("signers");
			Map<?, ?> tsa = (Map<?, ?>) ((Map<?, ?>) signers[0]).get("certificate");
			assertEquals(true, tsa.get("trusted_ca"), verified.toString());
			assertNotNull(((Map<?, ?>) signers[0]).get("signing_time"));
		}
	}

	@Test
	void edocOfAnotherParticipantFindsItsCertificateThroughThePkiAndTheCache() throws Exception
	{
		try (Agent b = Agent.start("pki-b", 18112, StandIns.participant("BANKBBBB", "sysgroup=TAKO")))
		{
			assertEquals(true, b.call("/api/initialize", Map.of()).get("success"), b.log());
			String signed = SignAndVerifyTest.sign(b, "edoc", "<Msg>from B</Msg>");
			// Two rounds: the first must fetch B's certificate by DigestValue, the second must
			// find it in A's cache, as the log checks below show.
			for (int i = 0; i < 2; i++)
			{
				Map<String, Object> verified = a.call("/api/verify", Map.of("signed", signed));
				assertEquals(true, verified.get("success"), verified.toString());
				assertTrue(((Map<?, ?>) verified.get("certificate")).get("subject").toString().contains("UID=BANKBBBB"));
			}
			assertTrue(a.log().contains("Fetching certificate by DigestValue"));
			assertTrue(a.log().contains("was Found Cached"), a.log());
			// The cache lives in A's cert store folder, created by Agent.start.
			assertFalse(Exchange.files(Agent.IT_DIR.resolve("pki-a-certs/cached")).isEmpty());
		}
	}

	@Test
	void signatureOfTheRevokedParticipantAnswersACertException() throws Exception
	{
		try (Agent r = Agent.start("pki-r", 18113, StandIns.participant("BANKRRRR", "sysgroup=TAKO", "validate=off")))
		{
			assertEquals(true, r.call("/api/initialize", Map.of()).get("success"), r.log());
			String signed = SignAndVerifyTest.sign(r, "xchg", Messages.xchg("R1", "BANKRRRR", "BANKAAAA"));
			// The revoked signer's signature is verified by A, which must answer success false
			// with a cert_exception.
			Map<String, Object> verified = a.call("/api/verify", Map.of("signed", signed));
			assertEquals(false, verified.get("success"));
			assertTrue(((Map<?, ?>) verified.get("error")).get("cert_exception").toString().contains("revoked"), verified.toString());
		}
	}

	@Test
	void wrongKeystorePasswordFailsTheInitialization() throws Exception
	{
		try (Agent w = Agent.start("pki-w", 18114, StandIns.participant("BANKAAAA", "sysgroup=TAKO", "pin=wrong")))
		{
			Map<String, Object> resp = w.call("/api/initialize", Map.of());
			assertEquals(false, resp.get("success"));
			// A wrong pin for the PKCS12 file fails initialization with an IOException in the
			// error message.
			assertTrue(((Map<?, ?>) resp.get("error")).get("message").toString().contains("IOException"), resp.toString());
		}
	}
}
