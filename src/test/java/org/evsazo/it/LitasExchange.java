/*
 * Runs a three-participant exchange through the DPS for one system group; each subclass's
 * @BeforeAll calls start with its group, base port and expected signature mark. The agents and the
 * mark live in static fields shared by every test in the class. Senders use Exchange.put and
 * Exchange.send, and receivers use Exchange.receive, after which the tests read their exchange
 * folders. @AfterAll closes whichever agents were started.
 */
package org.evsazo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The exchange of a LITAS group through the DPS stand-in: A and B in FILE mode, D in the WWW mode
 * of its business system. Subclasses start the agents of one group.
 */
public abstract class LitasExchange
{
	protected static Agent a, b, d;
	/**
	 * Text that only a message signed in this group's format contains; the tests look for it in
	 * received and saved files.
	 */
	protected static String signedMark;

	protected static void start(String group, int port, String mark) throws Exception
	{
		// Old files from an earlier run or group would otherwise show up in Exchange.contents and
		// in the expected file names.
		Exchange.clean("BANKAAAA", "BANKBBBB", "BANKDDDD");
		signedMark = mark;
		a = Exchange.participant(group + "-a", port, "BANKAAAA", group);
		b = Exchange.participant(group + "-b", port + 1, "BANKBBBB", group);
		// The ports are port, port+1 and port+2; LITAS starts at 18221 and NEOLITAS at 18231, so
		// the groups do not collide.
		d = Exchange.participant(group + "-d", port + 2, "BANKDDDD", group);
	}

	@AfterAll
	static void stop() throws Exception
	{
		for (Agent agent : new Agent[] { a, b, d })
		{
			// Skipped when start failed part-way and left later fields null.
			if (null != agent)
			{
				agent.close();
			}
		}
	}

	@Test
	void fileModeSendReachesTheOtherParticipantWhoAnswers() throws Exception
	{
		Exchange.put(Exchange.dir("BANKAAAA", "out"), "file.xml", "LF1", "BANKAAAA", "BANKBBBB");
		assertEquals(true, Exchange.send(a, "file", "file.xml").get("success"));
		Exchange.receive(b, "file", true);
		// The received file name is built from the payload id, sender BIC, receiver BIC and the
		// NORM priority from Messages.xchg.
		String received = new String(Files.readAllBytes(Exchange.dir("BANKBBBB", "insigned")
			.resolve("LF1-BANKAAAA-BANKBBBB-NORM.xml")), StandardCharsets.UTF_8);
		assertTrue(received.contains(signedMark), received);
		assertTrue(TakoExchangeTest.ids(b, "file").contains("LF1"));

		// A then receives B's answer, which refers back to the business message id MSG-LF1.
		Exchange.receive(a, "file", true);
		String answers = Exchange.contents(Exchange.dir("BANKAAAA", "insigned"));
		assertTrue(answers.contains("<Ref>MSG-LF1</Ref>") && answers.contains(signedMark), answers);
	}

	@Test
	void wwwModeSendTakesTheNextMessageAndPostsTheSignedCopyAndResult() throws Exception
	{
		Exchange.put(Exchange.dir("BANKDDDD", "bis/next"), "www.xml", "LW1", "BANKDDDD", "BANKBBBB");
		// A null name sends every waiting message, here the one placed in D's bis/next folder.
		assertEquals(true, Exchange.send(d, "www", null).get("success"));
		String saved = Exchange.contents(Exchange.dir("BANKDDDD", "bis/saved"));
		assertTrue(saved.contains("<PyldIdr>LW1</PyldIdr>") && saved.contains(signedMark), saved);
		// The saved files must hold both the signed copy and a result with status ACCP.
		assertTrue(saved.contains("<Status>ACCP</Status>"), saved);
		Exchange.receive(b, "www", true);
		assertTrue(TakoExchangeTest.ids(b, "www").contains("LW1"));
		// Takes whatever is left queued for D, so other tests in the class do not receive it.
		Exchange.receive(d, "drain", true);
	}

	@Test
	void wwwModeReceivePostsToTheBusinessSystemAndSendsItsAnswer() throws Exception
	{
		Exchange.put(Exchange.dir("BANKAAAA", "out"), "tod.xml", "LR1", "BANKAAAA", "BANKDDDD");
		assertEquals(true, Exchange.send(a, "wwwin", "tod.xml").get("success"));
		Exchange.receive(d, "wwwin", true);
		assertTrue(Exchange.contents(Exchange.dir("BANKDDDD", "bis/saved")).contains("<PyldIdr>LR1</PyldIdr>"));
		assertTrue(TakoExchangeTest.ids(d, "wwwin").contains("LR1"));
		Exchange.receive(a, "wwwin", true);
		String answers = Exchange.contents(Exchange.dir("BANKAAAA", "insigned"));
		assertTrue(answers.contains("<Ref>MSG-LR1</Ref>") && answers.contains("<StsCd>ACPT</StsCd>"), answers);
		Exchange.receive(d, "drain", true);
	}
}
