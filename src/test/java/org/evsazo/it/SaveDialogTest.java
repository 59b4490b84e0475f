/*
 * Drives the FILE form of /api/save through the agent's real file dialog. A background thread
 * posts Base64-encoded XML, while the test thread keeps pressing one key in the window titled like
 * the request until the HTTP answer arrives. Return must write the XML to the proposed path, and
 * Escape must write nothing and report 'No File Selected!'.
 */
package org.evsazo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.jupiter.api.Test;

/**
 * The save dialog of /api/save (type FILE) on the X display of DISPLAY (Xvfb in CI), answered
 * with keys sent by xdotool.
 */
public class SaveDialogTest
{
	static final String XML = "<Msg Id=\"M1\">Saved</Msg>";

	@Test
	void approvingTheDialogWritesTheXmlToTheProposedFile() throws Exception
	{
		Path file = Agent.IT_DIR.resolve("saved").resolve("receipt.xml").toAbsolutePath();
		Files.createDirectories(file.getParent());
		// Removing any earlier copy means the later readString passes only if this run wrote the
		// file.
		Files.deleteIfExists(file);
		try (Agent agent = Agent.start("save", 18301, "type=DEMO", "sysgroup=TAKO"))
		{
			Map<String, Object> answer = saveWithDialog(agent, "Save the receipt", file.toString(), "Return");
			assertEquals(true, answer.get("success"), answer.toString());
			assertEquals(file.toString(), answer.get("path"));
			assertEquals(XML, Files.readString(file));

			// An empty name is refused with 403, and a named body that is not XML gets a JSON
			// answer with success false and an error.
			assertEquals(403, agent.post("/api/save", save("FILE", "", "t", XML), false).code);
			Map<String, Object> notXml = agent.post("/api/save", save("FILE", file.toString(), "t", "no xml"), false).json();
			assertEquals(false, notXml.get("success"));
			assertNotNull(notXml.get("error"));
		}
	}

	@Test
	void cancellingTheDialogSavesNothing() throws Exception
	{
		Path file = Agent.IT_DIR.resolve("saved").resolve("cancelled.xml").toAbsolutePath();
		Files.deleteIfExists(file);
		try (Agent agent = Agent.start("save", 18301, "type=DEMO", "sysgroup=TAKO"))
		{
			Map<String, Object> answer = saveWithDialog(agent, "Cancel the receipt", file.toString(), "Escape");
			assertEquals(false, answer.get("success"));
			assertEquals("No File Selected!", ((Map<?, ?>) answer.get("error")).get("message"));
			assertFalse(Files.exists(file));
		}
	}

	/**
	 * Posts the save and presses KEY in the dialog titled TITLE until the agent answers. The key
	 * goes by XTEST (--window 0) to the focus Java gave the dialog; xdotool's windowfocus would
	 * take that focus away.
	 */
	static Map<String, Object> saveWithDialog(Agent agent, String title, String name, String key) throws Exception
	{
		assertNotNull(System.getenv("DISPLAY"), "DISPLAY is not set: the save dialog needs an X display (Xvfb)");
		// The post blocks until the dialog closes, so it runs asynchronously; Supplier cannot
		// throw checked exceptions, hence the wrap.
		CompletableFuture<Agent.Response> answer = CompletableFuture.supplyAsync(() ->
		{
			try
			{
				return agent.post("/api/save", save("FILE", name, title, XML), false);
			}
			catch (Exception exc)
			{
				throw new IllegalStateException(exc);
			}
		});
		// Up to 60 rounds of a key press plus a one-second wait; pressing again each round covers
		// a dialog that was not up yet or missed the key.
		for (int i = 0; i < 60; i++)
		{
			// The anchored pattern matches only a window titled exactly TITLE; xdotool's output
			// and exit code are ignored.
			new ProcessBuilder("xdotool", "search", "--name", "^" + title + "$", "key", "--window", "0", key)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
			try
			{
				// A cancelled save still answers 200; the outcome is in the JSON success field.
				Agent.Response resp = answer.get(1, TimeUnit.SECONDS);
				assertEquals(200, resp.code, resp.body);
				return resp.json();
			}
			catch (TimeoutException notYet)
			{
				// the dialog is not up yet or missed the key
			}
		}
		throw new AssertionError("no answer from the save dialog titled " + title + ":\n" + agent.log());
	}

	/**
	 * Map.of rejects null, so every argument must be non-null; the XML goes as Base64 of its UTF-8
	 * bytes.
	 */
	static String save(String type, String name, String title, String xml)
	{
		return JSON.toString(Map.of("type", type, "name", name, "title", title, "xmlb64",
			Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8))));
	}
}
