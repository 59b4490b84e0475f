package org.evsazo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Participants of a DPS exchange: agents with schedule on, keys from the test CA, the stand-ins'
 * DPS and business systems, and the exchange folders of their process configuration.
 */
public final class Exchange
{
	private Exchange()
	{
	}

	/** Empties a participant's exchange folders (target/exchange/BIC). */
	public static void clean(String... bics) throws IOException
	{
		for (String bic : bics)
		{
			Path dir = Paths.get("target", "exchange", bic);
			if (Files.exists(dir))
			{
				try (Stream<Path> paths = Files.walk(dir))
				{
					for (Path p : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
					{
						Files.delete(p);
					}
				}
			}
		}
	}

	public static Path dir(String bic, String folder)
	{
		return Paths.get("target", "exchange", bic, folder);
	}

	/**
	 * Starts a participant's agent, initializes it, loads its process configuration and takes
	 * what the DPS still holds for it.
	 */
	public static Agent participant(String name, int port, String bic, String sysgroup, String... more) throws Exception
	{
		StandIns.start();
		String[] settings = new String[more.length + 3];
		settings[0] = "sysgroup=" + sysgroup;
		settings[1] = "schedule=on";
		settings[2] = "tsa_url=" + StandIns.BASE + "/tsa";
		System.arraycopy(more, 0, settings, 3, more.length);
		Agent agent = Agent.start(name, port, StandIns.participant(bic, settings));
		assertEquals(true, agent.call("/api/initialize", Map.of()).get("success"), agent.log());
		assertEquals(true, agent.get("/api/send_config", true).json().get("success"));
		assertEquals(true, agent.get("/api/receive_config", true).json().get("success"));
		receive(agent, "drain", true);
		return agent;
	}

	public static Map<String, Object> receive(Agent agent, String token, boolean loop) throws IOException
	{
		Map<String, Object> resp = agent.call("/api/receive", Map.of("token", token, "loop", loop));
		assertEquals(true, resp.get("success"), resp.toString());
		return resp;
	}

	/** POST /api/send with a file name, or all waiting files when name is null. */
	public static Map<String, Object> send(Agent agent, String token, String name) throws IOException
	{
		Map<String, Object> body = new HashMap<>();
		body.put("token", token);
		body.put("name", name);
		return agent.call("/api/send", body);
	}

	/** Puts an Xchg message into a folder (OutPath, or the business system's next folder). */
	public static void put(Path dir, String fileName, String id, String from, String to) throws IOException
	{
		Files.createDirectories(dir);
		Files.write(dir.resolve(fileName), Messages.xchg(id, from, to).getBytes(StandardCharsets.UTF_8));
	}

	/** The names of the files in a folder, sorted; none for a missing folder. */
	public static List<String> files(Path dir) throws IOException
	{
		if (!Files.isDirectory(dir))
		{
			return List.of();
		}
		try (Stream<Path> paths = Files.list(dir))
		{
			return paths.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	/** The text of the files in a folder, one string. */
	public static String contents(Path dir) throws IOException
	{
		StringBuilder all = new StringBuilder();
		for (String name : files(dir))
		{
			all.append(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8)).append('\n');
		}
		return all.toString();
	}
}
