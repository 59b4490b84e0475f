/*
 * Tests one agent shared by all methods. @BeforeAll starts StandIns and an agent on port 18101
 * with type=TEST, the TAKO group and schedule=off, and requires /api/initialize to succeed before
 * any test runs. Because the agent and its log live across tests, log checks compare counts before
 * and after an action rather than fixed numbers. Helpers wrap /api/sign and /api/verify, send raw
 * HTTP from a chosen local address, count substrings in the log and cut hex dump lines out of it.
 */
package org.evsazo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent with a generated TEST key (TAKO, schedule off): service info, configuration, the
 * signing self-test, signing and verifying both signature types, log level and dump decoding.
 */
public class SignAndVerifyTest
{
	private static Agent agent;

	@BeforeAll
	static void start() throws Exception
	{
		StandIns.start();
		agent = Agent.start("sign", 18101, StandIns.settings("type=TEST", "sysgroup=TAKO", "schedule=off"));
		assertEquals(true, agent.call("/api/initialize", Map.of()).get("success"));
	}

	@AfterAll
	static void stop() throws Exception
	{
		agent.close();
	}

	@Test
	void bannerServiceInfoAndProtectedConfig() throws Exception
	{
		Agent.Response banner = agent.get("/", false);
		assertEquals(200, banner.code);
		assertEquals("Security, 1.0.0 Service", banner.body.trim());
		Map<String, Object> api = agent.get("/api", false).json();
		assertEquals("Security", api.get("service"));
		assertEquals("1.0.0", api.get("version"));
		assertEquals("TAKO", api.get("sysgroup"));

		// Without the flag /api/config answers 403; with it the config is returned and reports
		// type TEST.
		assertEquals(403, agent.get("/api/config", false).code);
		Map<String, Object> config = agent.get("/api/config", true).json();
		assertEquals(true, config.get("success"));
		assertEquals("TEST", ((Map<?, ?>) config.get("config")).get("type"));
	}

	@Test
	void schedulePathsAreForbiddenWithScheduleOff() throws Exception
	{
		// With schedule=off both calls are 403 even with the flag set.
		assertEquals(403, agent.get("/api/queue", true).code);
		assertEquals(403, agent.post("/api/send", "{\"token\":\"t\",\"name\":null}", true).code);
	}

	@Test
	void initializeRunsTheSigningSelfTest() throws Exception
	{
		int before = count(agent.log(), "Produced XML signature is OK");
		assertEquals(true, agent.call("/api/initialize", Map.of()).get("success"));
		assertTrue(count(agent.log(), "Produced XML signature is OK") > before);
	}

	@Test
	void edocIsSignedVerifiedAndATamperedCopyFails() throws Exception
	{
		String signed = sign("edoc", "<Msg Id=\"M1\">Hello</Msg>");
		assertTrue(signed.contains("<EDoc>"), signed);
		Map<String, Object> verified = verify(signed);
		assertEquals(true, verified.get("success"), verified.toString());
		// The verify answer names the signer; the subject must contain CN=Test.
		assertTrue(((Map<?, ?>) verified.get("certificate")).get("subject").toString().contains("CN=Test"));

		// One changed letter in the signed content must leave exactly one reference with valid
		// false; the loop collects those entries from error.references.
		Map<String, Object> tampered = verify(signed.replace(">Hello<", ">Hellp<"));
		assertEquals(false, tampered.get("success"));
		Object[] references = (Object[]) ((Map<?, ?>) tampered.get("error")).get("references");
		List<Object> invalid = new ArrayList<>();
		for (Object ref : references)
		{
			if (Boolean.FALSE.equals(((Map<?, ?>) ref).get("valid")))
			{
				invalid.add(ref);
			}
		}
		assertEquals(1, invalid.size(), tampered.toString());
	}

	@Test
	void xchgIsSignedInSgntrVerifiedAndNotSignedTwice() throws Exception
	{
		String signed = sign("xchg", Messages.xchg("X1", "BANKAAAA", "BANKBBBB"));
		// (?s) lets . cross newlines; the signature must sit directly inside Sgntr.
		assertTrue(signed.matches("(?s).*<Sgntr><ds:Signature.*</ds:Signature></Sgntr>.*"), signed);
		assertTrue(signed.contains("Id=\"KeyInfo\""), signed);
		Map<String, Object> verified = verify(signed);
		assertEquals(true, verified.get("success"), verified.toString());

		Map<String, Object> again = agent.call("/api/sign", Map.of("type", "xchg", "request", signed));
		assertEquals(false, again.get("success"));
		assertTrue(((Map<?, ?>) again.get("error")).get("message").toString().contains("already contains element Signature"));
	}

	@Test
	void aValidationThatThrowsLeavesTheErrorStreamWorking() throws Exception
	{
		String signed = sign("xchg", Messages.xchg("X2", "BANKAAAA", "BANKBBBB"));
		// With the KeyInfo Id renamed, verify must fail, and the agent must still log afterwards:
		// /api/exit has to add exactly one Terminate command line.
		Map<String, Object> broken = Map.of("signed", signed.replace("Id=\"KeyInfo\"", "Id=\"KeyInfo2\""), "reversed", false);
		assertEquals(false, agent.call("/api/verify", broken).get("success"));
		int before = count(agent.log(), "{\"command\":\"Terminate\"}");
		assertEquals(true, agent.call("/api/exit", Map.of()).get("success"));
		assertEquals(before + 1, count(agent.log(), "{\"command\":\"Terminate\"}"));
	}

	@Test
	void signWithoutTypeIsRefused() throws Exception
	{
		Map<String, Object> resp = agent.call("/api/sign", Map.of("request", "<Msg>Hello</Msg>"));
		assertEquals(false, resp.get("success"));
		assertEquals("Insufficient request arguments", ((Map<?, ?>) resp.get("error")).get("message"));
	}

	@Test
	void signIsLocalOnlyAndVerifyingAFileNeedsTheToken() throws Exception
	{
		String request = "{\"type\":\"edoc\",\"request\":\"<Msg>Hello</Msg>\"}";
		assertTrue(raw("127.0.0.2", "POST /api/sign", request, "").startsWith("HTTP/1.1 403"));

		// Verifying by file path is 403 without the flag and succeeds with it.
		Path file = Files.writeString(Agent.IT_DIR.resolve("signed.xml"), sign("edoc", "<Msg Id=\"M2\">File</Msg>"));
		String byPath = JSON.toString(Map.of("path", file.toAbsolutePath().toString()));
		assertEquals(403, agent.post("/api/verify", byPath, false).code);
		assertEquals(true, agent.post("/api/verify", byPath, true).json().get("success"));
	}

	@Test
	void pagesOfOtherOriginsAreNotAllowedCredentials() throws Exception
	{
		// The Origin is echoed in Access-Control-Allow-Origin, but Allow-Credentials must be
		// absent.
		String answer = raw("127.0.0.1", "GET /api", null, "Origin: http://pages.example\r\n");
		assertTrue(answer.contains("Access-Control-Allow-Origin: http://pages.example"), answer);
		assertFalse(answer.contains("Access-Control-Allow-Credentials"), answer);
	}

	@Test
	void levelIsSetAndDumpLinesDecodeToTheBytes() throws Exception
	{
		Map<String, Object> level = agent.call("/api/level", Map.of("level", "trace"));
		assertEquals("TRACE", level.get("level"));
		assertEquals("DEBUG", agent.call("/api/level", Map.of("level", "debug")).get("level"));

		// The three non-ASCII letters take two UTF-8 bytes each, so the byte count in the log
		// title differs from the string length; dumpAfter is given the byte count.
		String body = "{\"level\":\"debug\",\"note\":\"dump me: \u0105\u010d\u0119 and more than sixteen bytes\"}";
		agent.post("/api/level", body, true);
		String dump = dumpAfter(agent.log(), "API POST HTTP </api/level>  Body", body.getBytes(StandardCharsets.UTF_8).length);
		// The dump text goes to /api/buffer/decode as Base64 and must come back, also as Base64,
		// as the exact body bytes.
		Map<String, Object> decoded = agent.call("/api/buffer/decode",
			Map.of("encoded", Base64.getEncoder().encodeToString(dump.getBytes(StandardCharsets.UTF_8))));
		assertEquals(true, decoded.get("success"));
		assertEquals(body, new String(Base64.getDecoder().decode((String) decoded.get("decoded")), StandardCharsets.UTF_8));
	}

	/** One HTTP request over a socket from the local address given; the whole answer. */
	static String raw(String from, String line, String body, String headers) throws Exception
	{
		// Local port 0 lets the system pick a free port; the local address sets where the agent
		// sees the request coming from.
		try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), agent.port, InetAddress.getByName(from), 0))
		{
			byte[] content = null == body ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// Connection: close makes the server end the connection after answering, so
			// readAllBytes returns the whole answer; each entry in headers must end in CRLF.
			socket.getOutputStream().write((line + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n" + headers
				+ "Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().write(content);
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String sign(String type, String xml) throws Exception
	{
		return sign(agent, type, xml);
	}

	/**
	 * Fails the test unless signing succeeds, then returns the signed XML.
	 */
	static String sign(Agent signer, String type, String xml) throws Exception
	{
		Map<String, Object> resp = signer.call("/api/sign", Map.of("type", type, "request", xml));
		assertEquals(true, resp.get("success"), resp.toString());
		return (String) resp.get("signed");
	}

	static Map<String, Object> verify(String signed) throws Exception
	{
		return agent.call("/api/verify", Map.of("signed", signed));
	}

	static int count(String text, String what)
	{
		// The -1 limit keeps trailing empty strings so that a match at the very end counts: "aXbX"
		// split on X gives three pieces, count 2. Pattern.quote makes the braces literal.
		return text.split(java.util.regex.Pattern.quote(what), -1).length - 1;
	}

	/** The dump lines that follow the last log entry with this title and byte count. */
	static String dumpAfter(String log, String title, int size)
	{
		String[] lines = log.split("\n");
		StringBuilder dump = null;
		for (String line : lines)
		{
			// Each matching title restarts the buffer, so the dump after the last match is
			// returned.
			if (line.contains(title + " (" + size + " bytes)"))
			{
				dump = new StringBuilder();
			}
			else if (null != dump && line.matches("[0-9a-f]{4} .*"))
			{
				dump.append(line).append('\n');
			}
			else if (null != dump && dump.length() > 0)
			{
				break;
			}
		}
		// Fails when the title never appears or has no dump lines after it.
		assertFalse(null == dump || 0 == dump.length(), "no dump of " + title);
		return dump.toString();
	}
}
