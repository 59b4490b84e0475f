/*
 * Checks settings that change how the agent signs, guards its API and ends. Each test starts its
 * own agent on its own port inside try-with-resources, so close runs even when an assertion fails.
 * Bad settings are seen through Agent.start's exception, which quotes the log. Exit, stop and the
 * heart beat are judged by whether the process is still alive, using Process.waitFor.
 */
package org.evsazo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Settings that change how the agent signs, protects its API and ends: DEMO keys, Basic
 * authentication, the exit and stop calls, and the heart beat on standard input.
 */
public class AgentSettingsTest
{
	@Test
	void demoKeySignsWithTheConfiguredSerialAndSubject() throws Exception
	{
		try (Agent agent = Agent.start("demo", 18102, "type=DEMO", "demo_sn=1a2b3c4d5e", "demo_subj=CN=Demo Signer, C=LT",
			"sysgroup=TAKO"))
		{
			// The DEMO key is only used after /api/initialize has succeeded.
			assertEquals(true, agent.call("/api/initialize", Map.of()).get("success"));
			String signed = SignAndVerifyTest.sign(agent, "edoc", "<Msg>Demo</Msg>");
			Map<String, Object> verified = agent.call("/api/verify", Map.of("signed", signed));
			assertEquals(true, verified.get("success"), verified.toString());
			Map<?, ?> cert = (Map<?, ?>) verified.get("certificate");
			// The serial is compared as the hex string given in demo_sn.
			assertEquals("1a2b3c4d5e", cert.get("serNrHex"));
			assertTrue(cert.get("subject").toString().contains("CN=Demo Signer"));
		}
	}

	@Test
	void badSettingStopsTheStartAndUnknownKeyIsOnlyLogged() throws Exception
	{
		IllegalStateException bad = assertThrows(IllegalStateException.class,
			() -> Agent.start("bad", 18106, "type=DEMO", "sysgroup=NOWHERE"));
		assertTrue(bad.getMessage().contains("Invalid system group: NOWHERE"), bad.getMessage());
		try (Agent agent = Agent.start("unknown", 18107, "type=DEMO", "colour=blue"))
		{
			assertTrue(agent.log().contains("Unknown config line: colour=blue"));
			// An unknown key does not stop the start; an invalid level value is answered with
			// success false rather than an HTTP error.
			Map<String, Object> level = agent.call("/api/level", Map.of("level", "loud"));
			assertEquals(false, level.get("success"));
		}
	}

	@Test
	void securityOnRequiresBasicAuthentication() throws Exception
	{
		try (Agent agent = Agent.start("basic", 18103, "type=DEMO", "security=on", "basic_auth_user=alice",
			"basic_auth_pass=secret"))
		{
			// No Basic header gives 401; Agent.start still returned, because any HTTP code counts
			// as up.
			assertEquals(401, agent.get("/api", false).code);
			agent.basicAuth = "alice:wrong";
			assertEquals(401, agent.get("/api", false).code);
			agent.basicAuth = "alice:secret";
			assertEquals(200, agent.get("/api", false).code);
		}
	}

	@Test
	void exitSignalsTheParentAndStopEndsTheServer() throws Exception
	{
		try (Agent agent = Agent.start("lifecycle", 18104, "type=DEMO"))
		{
			assertEquals(true, agent.call("/api/exit", Map.of()).get("success"));
			// Exit only writes a Terminate command to standard output, which is captured in the
			// log; the process keeps running.
			assertTrue(agent.log().contains("{\"command\":\"Terminate\"}"));
			assertTrue(agent.process.isAlive());

			// Without the token header (auth false), stop is refused with 403 and the agent keeps
			// running for the call below.
			assertEquals(403, agent.post("/api/stop", "{}", false).code);
			assertEquals(true, agent.call("/api/stop", Map.of()).get("success"));
			assertTrue(agent.process.waitFor(20, TimeUnit.SECONDS), agent.log());
		}
	}

	@Test
	void heartBeatStopsTheServerWhenStandardInputCloses() throws Exception
	{
		try (Agent agent = Agent.start("heartbeat", 18105, Agent.TOKEN, true, Map.of(), "type=DEMO", "heart_beat=on"))
		{
			// A false result here shows the agent is still alive after 2 seconds while its input
			// pipe is open.
			assertFalse(agent.process.waitFor(2, TimeUnit.SECONDS));
			agent.process.getOutputStream().close();
			assertTrue(agent.process.waitFor(20, TimeUnit.SECONDS), agent.log());
		}
	}

	@Test
	void heartBeatStopsTheServerStartedWithClosedStandardInput() throws Exception
	{
		// Standard input is /dev/null here, so the agent may end before or after the API answers.
		// Either a later exit or a start failure with the parent-terminated message passes.
		try (Agent agent = Agent.start("nostdin", 18108, Agent.TOKEN, false, Map.of(), "type=DEMO", "heart_beat=on"))
		{
			assertTrue(agent.process.waitFor(20, TimeUnit.SECONDS), agent.log());
		}
		catch (IllegalStateException endedAtStart)
		{
			assertTrue(endedAtStart.getMessage().contains("Parent process has terminated"), endedAtStart.getMessage());
		}
	}
}
