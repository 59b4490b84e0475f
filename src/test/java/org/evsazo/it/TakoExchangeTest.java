/*
 * Starts five participant agents once for the class, BANKAAAA to BANKRRRR on ports 18201 to 18205,
 * and moves messages among them. The Exchange helpers place messages in per-BIC folders, call send
 * and receive under a token, and read folders back. The agents are shared, so tests leave effects
 * for each other. Several tests end with receive calls under "drain" to pick up answers their
 * messages produced. Ids of received messages come from /api/received per token.
 */
package org.evsazo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TAKO participants exchanging messages through the DPS stand-in: A and B in FILE mode, C in REST
 * mode with its business system, D with a WWW configuration, R signing with its revoked key.
 */
public class TakoExchangeTest
{
	private static Agent a, b, c, d, r;

	@BeforeAll
	static void start() throws Exception
	{
		Exchange.clean("BANKAAAA", "BANKBBBB", "BANKCCCC", "BANKDDDD", "BANKRRRR");
		a = Exchange.participant("tako-a", 18201, "BANKAAAA", "TAKO");
		b = Exchange.participant("tako-b", 18202, "BANKBBBB", "TAKO");
		c = Exchange.participant("tako-c", 18203, "BANKCCCC", "TAKO");
		d = Exchange.participant("tako-d", 18204, "BANKDDDD", "TAKO");
		// Only R is started with the extra validate=off setting.
		r = Exchange.participant("tako-r", 18205, "BANKRRRR", "TAKO", "validate=off");
	}

	@AfterAll
	static void stop() throws Exception
	{
		for (Agent agent : new Agent[] { a, b, c, d, r })
		{
			if (null != agent)
			{
				agent.close();
			}
		}
	}

	@Test
	void identityTokenLoginVerifyRetractAndRegister() throws Exception
	{
		// The checked endpoint yields a token, which the plain endpoint then returns unchanged.
		Map<String, Object> checked = a.get("/api/identity/token/checked", false).json();
		assertEquals(true, checked.get("success"), checked.toString());
		String token = (String) checked.get("token");
		assertNotNull(token);
		assertEquals(token, a.get("/api/identity/token", false).json().get("token"));

		// Registering yields a participant value other than the token. After logout the plain
		// endpoint gives null, and the checked one yields a new value that differs from the
		// registered one.
		String registered = (String) a.get("/api/register", true).json().get("participant");
		assertNotEquals(token, registered);
		assertEquals(true, a.get("/api/logout", true).json().get("success"));
		assertNull(a.get("/api/identity/token", false).json().get("token"));
		String again = (String) a.get("/api/identity/token/checked", false).json().get("token");
		assertNotNull(again);
		assertNotEquals(registered, again);

		assertEquals(true, a.get("/api/cookies", true).json().get("success"));
		assertEquals(true, a.get("/api/mainpage", true).json().get("success"));
		assertEquals(true, a.call("/api/event", Map.of("type", "INFO", "message", "operator note")).get("success"));
	}

	@Test
	void processConfigurationAndServerTime() throws Exception
	{
		// A runs in FILE send mode, and its first receive system is PAYMENTS.
		Map<?, ?> send = (Map<?, ?>) a.get("/api/send_config", true).json().get("config");
		assertEquals("FILE", send.get("SendType"));
		Object[] systems = (Object[]) a.get("/api/receive_config", true).json().get("systems");
		assertEquals("PAYMENTS", ((Map<?, ?>) systems[0]).get("System"));
		Map<String, Object> time = a.get("/api/time", true).json();
		assertEquals(true, time.get("success"));
		assertTrue(time.get("time").toString().startsWith("20"), time.toString());
	}

	@Test
	void fileModeQueueReserveDispatchSendAndReceive() throws Exception
	{
		// Four messages, F1 to F4 from BANKAAAA to BANKBBBB, wait in A's out folder as f1.xml to
		// f4.xml.
		for (int i = 1; i <= 4; i++)
		{
			Exchange.put(Exchange.dir("BANKAAAA", "out"), "f" + i + ".xml", "F" + i, "BANKAAAA", "BANKBBBB");
		}
		Object[] queue = (Object[]) a.get("/api/queue", true).json().get("files");
		assertEquals(4, queue.length);
		// Reserving by name takes f1.xml; a second call without a name takes the next, f2.xml,
		// under the same token r1, giving two reserved.
		assertEquals("f1.xml", a.call("/api/reserve", Map.of("token", "r1", "name", "f1.xml")).get("reserved"));
		assertEquals("f2.xml", a.call("/api/reserve", Map.of("token", "r1")).get("reserved"));
		assertEquals(2, ((Object[]) a.get("/api/reserved", true).json().get("reserved")).length);

		// one answer listing both files of the token
		assertEquals(2, ((Object[]) a.call("/api/dispatch", Map.of("token", "r1")).get("dispatched")).length);
		// s1 sends f3.xml by name; s2, with no name, sends what remains, f4.xml among it.
		assertEquals(true, Exchange.send(a, "s1", "f3.xml").get("success"));
		assertEquals(true, Exchange.send(a, "s2", null).get("success"));
		Object[] sent = (Object[]) a.call("/api/sent", Map.of("token", "r1")).get("sent");
		assertEquals("f1.xml", ((Map<?, ?>) sent[0]).get("filename"));

		List<String> four = List.of("f1.xml", "f2.xml", "f3.xml", "f4.xml");
		// Afterwards none of the four is left in out; each is in sent, and a signed copy of each
		// is in outsigned.
		assertFalse(Exchange.files(Exchange.dir("BANKAAAA", "out")).stream().anyMatch(four::contains));
		assertTrue(Exchange.files(Exchange.dir("BANKAAAA", "sent")).containsAll(four));
		assertTrue(Exchange.files(Exchange.dir("BANKAAAA", "outsigned")).containsAll(four));
		assertTrue(Exchange.contents(Exchange.dir("BANKAAAA", "outsigned")).contains("<ds:SignatureValue>"));
		// Each file sent under s2 leaves a file in results named by its correlation id.
		for (Object sentFile : (Object[]) a.call("/api/sent", Map.of("token", "s2")).get("sent"))
		{
			String correlationId = (String) ((Map<?, ?>) sentFile).get("correlationId");
			assertTrue(Exchange.files(Exchange.dir("BANKAAAA", "results")).contains(correlationId));
		}

		// B stores what it receives in insigned as <id>-<sender>-<receiver>-NORM.xml and lists the
		// ids under token rb.
		Exchange.receive(b, "rb", true);
		assertTrue(Exchange.files(Exchange.dir("BANKBBBB", "insigned")).containsAll(List.of("F1-BANKAAAA-BANKBBBB-NORM.xml",
			"F2-BANKAAAA-BANKBBBB-NORM.xml", "F3-BANKAAAA-BANKBBBB-NORM.xml", "F4-BANKAAAA-BANKBBBB-NORM.xml")));
		assertTrue(ids(b, "rb").containsAll(List.of("F1", "F2", "F3", "F4")));

		// B answered each with a signed admi.007 built from the template
		Exchange.receive(a, "ra", true);
		// contents joins the folder's files, so one string holds all answers; Ref MSG-F4 ties one
		// of them to F4, and SysUsr carries B's BIC.
		String answers = Exchange.contents(Exchange.dir("BANKAAAA", "insigned"));
		assertTrue(answers.contains("<DocTp>admi.007_LB</DocTp>"), answers);
		assertTrue(answers.contains("<Ref>MSG-F4</Ref>") && answers.contains("<StsCd>CTRL</StsCd>"), answers);
		assertTrue(answers.contains("<SysUsr>BANKBBBB</SysUsr>"), answers);
	}

	@Test
	void sendAndReceiveStopAtTheLimitOfTenACall() throws Exception
	{
		// Eleven messages, l10 to l20, exceed the ten a send may take. The first send reports
		// limit true and leaves l20.xml, and the second sends it and reports no limit.
		for (int i = 10; i <= 20; i++)
		{
			Exchange.put(Exchange.dir("BANKAAAA", "out"), "l" + i + ".xml", "L" + i, "BANKAAAA", "BANKBBBB");
		}
		assertEquals(true, Exchange.send(a, "limit", null).get("limit"));
		assertEquals(List.of("l20.xml"), Exchange.files(Exchange.dir("BANKAAAA", "out")));
		assertNull(Exchange.send(a, "limit", null).get("limit"));

		assertEquals(true, Exchange.receive(b, "limit", true).get("limit"));
		assertNull(Exchange.receive(b, "limit", true).get("limit"));
		assertTrue(ids(b, "limit").containsAll(List.of("L10", "L15", "L20")));
		// B answered eleven messages, so A needs two receive calls of at most ten each to take all
		// the answers.
		Exchange.receive(a, "drain", true);
		Exchange.receive(a, "drain", true);
	}

	@Test
	void messageSignedWithARevokedKeyIsNotSaved() throws Exception
	{
		// R's send itself succeeds, but B must not store the message signed with the revoked key.
		// B must also leave REV1 out of its received ids and log cert_exception.
		Exchange.put(Exchange.dir("BANKRRRR", "out"), "rev.xml", "REV1", "BANKRRRR", "BANKBBBB");
		assertEquals(true, Exchange.send(r, "rev", null).get("success"));
		Exchange.receive(b, "rev", true);
		assertFalse(Exchange.files(Exchange.dir("BANKBBBB", "insigned")).contains("REV1-BANKRRRR-BANKBBBB-NORM.xml"));
		assertFalse(ids(b, "rev").contains("REV1"));
		assertTrue(b.log().contains("cert_exception"));
	}

	@Test
	void restModeWithTheBusinessSystem() throws Exception
	{
		// For C the outgoing message comes from its business system's next folder. The saved
		// folder must then hold the signed copy and Status ACCP.
		Exchange.put(Exchange.dir("BANKCCCC", "bis/next"), "c1.xml", "C1", "BANKCCCC", "BANKAAAA");
		assertEquals(true, Exchange.send(c, "rest", null).get("success"));
		String saved = Exchange.contents(Exchange.dir("BANKCCCC", "bis/saved"));
		assertTrue(saved.contains("<PyldIdr>C1</PyldIdr>") && saved.contains("<ds:SignatureValue>"), saved);
		assertTrue(saved.contains("<Status>ACCP</Status>"), saved);
		Exchange.receive(a, "rest", true);
		assertTrue(Exchange.files(Exchange.dir("BANKAAAA", "insigned")).contains("C1-BANKCCCC-BANKAAAA-NORM.xml"));

		// The reverse way: A's message to C is saved by C's business system, which answers with an
		// admi.007 that A receives with Ref MSG-A2C.
		Exchange.put(Exchange.dir("BANKAAAA", "out"), "toc.xml", "A2C", "BANKAAAA", "BANKCCCC");
		Exchange.send(a, "rest", "toc.xml");
		Exchange.receive(c, "rest", true);
		assertTrue(Exchange.contents(Exchange.dir("BANKCCCC", "bis/saved")).contains("<PyldIdr>A2C</PyldIdr>"));
		assertTrue(ids(c, "rest").contains("A2C"));
		Exchange.receive(a, "rest", true);
		assertTrue(Exchange.contents(Exchange.dir("BANKAAAA", "insigned")).contains("<Ref>MSG-A2C</Ref>"));
		Exchange.receive(c, "drain", true);
	}

	@Test
	void dpsRequestSignedFirstAndSavedBySendType() throws Exception
	{
		// The Time response is checked as a JSON string, hence the leading quote.
		Map<?, ?> time = (Map<?, ?>) a.call("/api/dps", Map.of("endpoint", "Time", "request", "GET"));
		assertTrue(time.get("response").toString().startsWith("\"20"), time.toString());

		// A, C and D each send a signed message through /api/dps, and where the signed copy lands
		// follows the sender's configuration. For A it is the outsigned folder; for C and D it is
		// the business system's saved folder.
		for (Agent sender : new Agent[] { a, c, d })
		{
			String id = "DPS-" + sender.name;
			Map<String, Object> resp = sender.call("/api/dps", Map.of("endpoint", "/Message/Send", "sign", true,
				"request", Messages.xchg(id, "BANKAAAA", "BANKBBBB")));
			assertEquals("Success", ((Map<?, ?>) resp.get("response")).get("status"), resp.toString());
		}
		assertTrue(Exchange.contents(Exchange.dir("BANKAAAA", "outsigned")).contains("<PyldIdr>DPS-tako-a</PyldIdr>"));
		assertTrue(Exchange.contents(Exchange.dir("BANKCCCC", "bis/saved")).contains("<PyldIdr>DPS-tako-c</PyldIdr>"));
		assertTrue(Exchange.contents(Exchange.dir("BANKDDDD", "bis/saved")).contains("<PyldIdr>DPS-tako-d</PyldIdr>"));
		Exchange.receive(b, "dps", true);
		assertTrue(ids(b, "dps").containsAll(List.of("DPS-tako-a", "DPS-tako-c", "DPS-tako-d")));
		Exchange.receive(a, "drain", true);
	}

	@Test
	void saveToTheBusinessSystemAndGetUrl() throws Exception
	{
		// The WWW save to D's saveout must answer <Ok/>, and the REST save to C's must answer with
		// a response containing true; only C's saved folder is checked afterwards.
		String xmlb64 = Base64.getEncoder().encodeToString("<Saved>www</Saved>".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> www = a.call("/api/save", Map.of("type", "WWW", "xmlb64", xmlb64,
			"name", StandIns.BASE + "/bis/BANKDDDD/saveout"));
		assertEquals("<Ok/>", www.get("response").toString().trim(), www.toString());
		Map<String, Object> rest = a.call("/api/save", Map.of("type", "REST", "xmlb64", xmlb64, "correlationId", "corr-1",
			"name", StandIns.BASE + "/bis/BANKCCCC/saveout"));
		assertTrue(rest.get("response").toString().contains("true"), rest.toString());
		assertTrue(Exchange.contents(Exchange.dir("BANKCCCC", "bis/saved")).contains("<Saved>www</Saved>"));

		// GET on next hands out, and removes, the oldest queued message of D's business system,
		// here GET1.
		Exchange.put(Exchange.dir("BANKDDDD", "bis/next"), "get.xml", "GET1", "BANKDDDD", "BANKAAAA");
		Map<String, Object> got = a.call("/api/geturl", Map.of("url", StandIns.BASE + "/bis/BANKDDDD/next"));
		assertTrue(got.get("response").toString().contains("<PyldIdr>GET1</PyldIdr>"), got.toString());
	}

	@Test
	void harmlessMistakesAreAnswered() throws Exception
	{
		// The name key is absent here, and the send is refused as insufficient.
		Map<String, Object> noName = a.call("/api/send", Map.of("token", "x"));
		assertEquals("Insufficient request arguments", ((Map<?, ?>) noName.get("error")).get("message"));
		// B has nothing in its out folder to reserve.
		Map<String, Object> nothing = b.call("/api/reserve", Map.of("token", "x"));
		assertEquals(false, nothing.get("success"));
		assertEquals("There are no files to reserve from", ((Map<?, ?>) nothing.get("error")).get("message"));
	}

	@Test
	void wwwModeIsNotSupportedInTako() throws Exception
	{
		Map<String, Object> resp = Exchange.send(d, "www", null);
		assertEquals(false, resp.get("success"));
		assertTrue(((Map<?, ?>) resp.get("error")).get("message").toString().contains("WWW mode is not supported in TAKO"));
	}

	/** The message ids that the agent lists as received with this token. */
	static List<String> ids(Agent agent, String token) throws Exception
	{
		List<String> ids = new java.util.ArrayList<>();
		for (Object file : (Object[]) agent.call("/api/received", Map.of("token", token)).get("received"))
		{
			ids.add((String) ((Map<?, ?>) file).get("id"));
		}
		return ids;
	}
}
