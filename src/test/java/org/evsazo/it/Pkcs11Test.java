/*
 * Tests an agent signing over PKCS#11 with a SoftHSM2 token that is rebuilt under target/softhsm
 * before the tests. token() creates the token and writes two labelled key and certificate pairs
 * onto it with softhsm2-util, keytool and pkcs11-tool, all run through run. agent() starts an
 * agent with PKCS11 settings, and SOFTHSM2_CONF points the agent and the tools at the same token
 * folder. signAndVerify initializes the agent, signs, verifies, checks the subject and closes the
 * agent. The tests differ only in the settings that pick a key.
 */
package org.evsazo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent signing with a SoftHSM2 token over PKCS#11: the token holds a participant's key and
 * certificate from the test CA (label bankaaaa) and a self-signed key under an lp- label.
 */
public class Pkcs11Test
{
	/**
	 * A fixed library path, so the tests need SoftHSM2 installed at exactly this location.
	 */
	private static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
	private static final String PIN = "1234";
	private static final Path DIR = Paths.get("target", "softhsm").toAbsolutePath();
	private static final Path CONF = DIR.resolve("softhsm2.conf");
	/**
	 * Set by token() from softhsm2-util's output and used by the slot test.
	 */
	private static String slot;

	@BeforeAll
	static void token() throws Exception
	{
		StandIns.start();
		if (Files.exists(DIR))
		{
			try (Stream<Path> paths = Files.walk(DIR))
			{
				// Reverse order deletes children before their folders; a failed delete is ignored.
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		Files.createDirectories(DIR.resolve("tokens"));
		Files.write(CONF, List.of("directories.tokendir = " + DIR.resolve("tokens"), "objectstore.backend = file"));
		String out = run("softhsm2-util", "--init-token", "--free", "--label", "agent", "--pin", PIN, "--so-pin", "5678");
		// Keeps only the digits after "reassigned to slot". If that text is missing, replaceAll
		// leaves the whole output unchanged.
		slot = out.replaceAll("(?s).*reassigned to slot (\\d+).*", "$1");
		put(StandIns.DATA.resolve("bankaaaa.p12"), "bankaaaa", "bankaaaa", "01");
		Path lp = DIR.resolve("lp.p12");
		// A self-signed RSA 2048 key valid for 30 days, stored with the same password that put
		// opens PKCS12 files with.
		run(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "lp",
			"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=LP Person, C=LT", "-validity", "30", "-storetype", "PKCS12",
			"-keystore", lp.toString(), "-storepass", "test1234");
		// Different CKA_IDs, 01 and 02, keep the two pairs apart on one token.
		put(lp, "lp", "lp-person", "02");
	}

	@Test
	void takoChoosesTheCertificateOfTheTrustedCa() throws Exception
	{
		// Two certificates are on the token; TAKO must pick the one from the test CA.
		signAndVerify(agent("p11-tako", 18401, "sysgroup=TAKO"), "CN=Test BANKAAAA");
	}

	@Test
	void aliasChoosesTheNamedCertificate() throws Exception
	{
		signAndVerify(agent("p11-alias", 18402, "sysgroup=TAKO", "alias=lp-person"), "CN=LP Person");
	}

	@Test
	void lbindividualsChoosesTheLpKey() throws Exception
	{
		signAndVerify(agent("p11-lp", 18403, "sysgroup=LBINDIVIDUALS"), "CN=LP Person");
	}

	@Test
	void signingCertFileFindsItsKeyOnTheToken() throws Exception
	{
		signAndVerify(agent("p11-cert", 18404, "sysgroup=TAKO",
			"signing_cert=" + StandIns.DATA.resolve("bankaaaa.cer").toAbsolutePath()), "CN=Test BANKAAAA");
	}

	@Test
	void slotAndSlotIndexSelectTheToken() throws Exception
	{
		signAndVerify(agent("p11-slot", 18405, "sysgroup=TAKO", "slot=" + slot), "CN=Test BANKAAAA");
		// The same slot value is given twice, once with use_slot_index on.
		signAndVerify(agent("p11-index", 18406, "sysgroup=TAKO", "slot=" + slot, "use_slot_index=on"), "CN=Test BANKAAAA");
	}

	@Test
	void wrongPinAnswersAnErrorAndTheServerKeepsServing() throws Exception
	{
		// pin=0000 comes after the default pin in the settings, so it overrides it.
		try (Agent agent = agent("p11-pin", 18407, "sysgroup=TAKO", "pin=0000"))
		{
			Map<String, Object> resp = agent.call("/api/initialize", Map.of());
			assertEquals(false, resp.get("success"));
			assertTrue(resp.get("error").toString().contains("CKR_PIN_INCORRECT"), resp.toString());
			assertEquals(200, agent.get("/api", false).code);
			// Initialization fails a second time too, after the server has gone on answering.
			assertEquals(false, agent.call("/api/initialize", Map.of()).get("success"));
		}
	}

	@Test
	void signingCertFileWithAWrongPinAnswersAnError() throws Exception
	{
		try (Agent agent = agent("p11-cert-pin", 18408, "sysgroup=TAKO", "pin=0000",
			"signing_cert=" + StandIns.DATA.resolve("bankaaaa.cer").toAbsolutePath()))
		{
			Map<String, Object> resp = agent.call("/api/initialize", Map.of());
			assertEquals(false, resp.get("success"));
			// the search goes on past the slot whose login failed
			assertFalse(resp.get("error").toString().contains("NullPointerException"), resp.toString());
			assertTrue(agent.log().contains("CKR_PIN_INCORRECT"));
		}
	}

	/** Initializes the agent, signs and verifies an EDoc with the certificate of this subject, and stops it. */
	static void signAndVerify(Agent agent, String subject) throws Exception
	{
		// Closing here means a test that calls this twice, like the slot test, ends each agent
		// before starting the next.
		try (agent)
		{
			assertEquals(true, agent.call("/api/initialize", Map.of()).get("success"), agent.log());
			String signed = SignAndVerifyTest.sign(agent, "edoc", "<Msg Id=\"M1\">Hello</Msg>");
			Map<String, Object> verified = agent.call("/api/verify", Map.of("signed", signed));
			assertEquals(true, verified.get("success"), verified.toString());
			assertTrue(((Map<?, ?>) verified.get("certificate")).get("subject").toString().contains(subject), verified.toString());
		}
	}

	static Agent agent(String name, int port, String... more) throws Exception
	{
		String[] key = { "type=PKCS11", "library=" + LIBRARY, "pin=" + PIN, "schedule=off" };
		// Stream.of(key, more) puts the defaults first, so a test's extra settings can repeat and
		// override a key such as pin.
		return Agent.start(name, port, Agent.TOKEN, false, Map.of("SOFTHSM2_CONF", CONF.toString()),
			StandIns.settings(Stream.of(key, more).flatMap(Arrays::stream).toArray(String[]::new)));
	}

	/** Writes the key and certificate of a PKCS12 entry onto the token under one label and CKA_ID. */
	static void put(Path p12, String alias, String label, String id) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(p12.toFile(), "test1234".toCharArray());
		Path key = DIR.resolve(label + ".key");
		Path cert = DIR.resolve(label + ".cer");
		// getEncoded gives the DER form of the key and of the certificate, which pkcs11-tool
		// writes as privkey and cert objects.
		Files.write(key, ks.getKey(alias, "test1234".toCharArray()).getEncoded());
		Files.write(cert, ks.getCertificate(alias).getEncoded());
		for (String[] object : new String[][] { { key.toString(), "privkey" }, { cert.toString(), "cert" } })
		{
			// Key and certificate get the same id and label so the token pairs them.
			run("pkcs11-tool", "--module", LIBRARY, "--token-label", "agent", "--login", "--pin", PIN, "--write-object",
				object[0], "--type", object[1], "--id", id, "--label", label);
		}
	}

	static String run(String... command) throws Exception
	{
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		pb.environment().put("SOFTHSM2_CONF", CONF.toString());
		Process process = pb.start();
		// All output is read before waitFor, so the child never blocks on a full pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A non-zero exit fails the test with the command line and its output.
		assertEquals(0, process.waitFor(), String.join(" ", command) + "\n" + out);
		return out;
	}
}
