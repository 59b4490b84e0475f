/*
 * Starts the agent jar as a child process for one test and gives that test HTTP helpers for the
 * agent's API. start writes target/it/NAME.conf and sends the process's combined output to
 * NAME.log. It then polls GET /api until any HTTP answer comes, the process dies, or 60 seconds
 * pass. request, which get, post and call all use, reads the mutable basicAuth field on every
 * call. close asks the process to end and kills it if it is still running after 10 seconds.
 */
package org.evsazo.it;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * One agent, started the README's way ({@code java -jar target/security.jar <token> <config>}) in
 * the project folder, with its own configuration file and log under target/it/.
 */
public class Agent implements AutoCloseable
{
	/**
	 * Sent in the Authorize header by every request with auth set, whichever token start gave the
	 * process.
	 */
	public static final String TOKEN = "it-token";
	public static final Path IT_DIR = Paths.get("target", "it");

	public final String name;
	public final int port;
	public final Process process;
	public final Path logFile;
	/**
	 * When set, as "user:password", every later request carries it Base64-encoded in a Basic
	 * Authorization header.
	 */
	public String basicAuth = null;

	private Agent(String name, int port, Process process, Path logFile)
	{
		this.name = name;
		this.port = port;
		this.process = process;
		this.logFile = logFile;
	}

	/**
	 * Writes target/it/NAME.conf (127.0.0.1, the port, heart beat off, a cert store folder of its
	 * own, then the settings, which
	 * may repeat a key to override it) and starts the agent at debug level.
	 */
	public static Agent start(String name, int port, String... settings) throws Exception
	{
		return start(name, port, TOKEN, false, Map.of(), settings);
	}

	/**
	 * @param keepStdin leaves the agent's standard input open as a pipe (for the heart beat)
	 * @param env variables added to the agent's environment
	 */
	public static Agent start(String name, int port, String token, boolean keepStdin, Map<String, String> env,
		String... settings) throws Exception
	{
		// cached is created inside the cert store up front; PkiTest later lists pki-a-certs/cached
		// to see what the agent cached.
		Files.createDirectories(IT_DIR);
		Path certStore = IT_DIR.resolve(name + "-certs");
		Files.createDirectories(certStore.resolve("cached"));
		List<String> lines = new ArrayList<>(List.of("bind_address=127.0.0.1", "port=" + port, "heart_beat=off",
			"cert_store=" + certStore));
		lines.addAll(List.of(settings));
		Path conf = IT_DIR.resolve(name + ".conf");
		Files.write(conf, lines);
		Path log = IT_DIR.resolve(name + ".log");
		// Errors and output share the log, so the exceptions below can quote everything the agent
		// printed.
		ProcessBuilder pb = new ProcessBuilder(javaBin(), "-jar", "target/security.jar", token, conf.toString(), "debug")
			.redirectErrorStream(true).redirectOutput(log.toFile());
		pb.environment().putAll(env);
		// With /dev/null the agent reads end of input at once; with a pipe, input stays open until
		// the test closes process.getOutputStream().
		if (!keepStdin)
		{
			pb.redirectInput(new File("/dev/null"));
		}
		Agent agent = new Agent(name, port, pb.start(), log);
		long until = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < until)
		{
			// A dead process is reported at once, with its log, instead of waiting out the full 60
			// seconds.
			if (!agent.process.isAlive())
			{
				throw new IllegalStateException(name + " exited at start:\n" + agent.log());
			}
			try
			{
				// Any code above zero counts as started, so a 401 from an agent with security on
				// still ends the wait. Only a refused connection (IOException) leads to the 200 ms
				// sleep.
				if (agent.get("/api", false).code > 0)
				{
					return agent;
				}
			}
			catch (IOException notYet)
			{
				Thread.sleep(200);
			}
		}
		// The process is stopped before the timeout is reported, so no agent is left holding the
		// port.
		agent.close();
		throw new IllegalStateException(name + " did not start:\n" + agent.log());
	}

	static String javaBin()
	{
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}

	public String log() throws IOException
	{
		// A missing log gives an empty string, so the start error messages can always append it.
		return Files.exists(logFile) ? new String(Files.readAllBytes(logFile), StandardCharsets.UTF_8) : "";
	}

	public Response get(String path, boolean auth) throws IOException
	{
		return request("GET", path, null, auth);
	}

	public Response post(String path, String body, boolean auth) throws IOException
	{
		return request("POST", path, body, auth);
	}

	/** POST of a JSON object with the API token; the answer must be HTTP 200 JSON. */
	public Map<String, Object> call(String path, Map<String, Object> body) throws IOException
	{
		Response resp = post(path, JSON.toString(body), true);
		if (200 != resp.code)
		{
			// Non-200 answers become exceptions carrying the path, code and body, so tests can
			// treat the returned map as the answer.
			throw new IllegalStateException(path + " answered " + resp.code + ": " + resp.body);
		}
		return resp.json();
	}

	public Response request(String method, String path, String body, boolean auth) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(5000);
		// A long read timeout, since calls such as /api/receive with loop can keep the connection
		// busy.
		conn.setReadTimeout(120000);
		if (auth)
		{
			conn.setRequestProperty("Authorize", TOKEN);
		}
		if (null != basicAuth)
		{
			conn.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString(basicAuth.getBytes(StandardCharsets.UTF_8)));
		}
		if (null != body)
		{
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream os = conn.getOutputStream())
			{
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = conn.getResponseCode();
		// HttpURLConnection throws on getInputStream for codes of 400 and above, so those bodies
		// are read from the error stream. That stream may be null, which gives an empty body.
		InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
		String text = null == is ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
		return new Response(code, text);
	}

	@Override
	public void close() throws Exception
	{
		// A normal termination request first, so the agent can end itself.
		process.destroy();
		if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS))
		{
			process.destroyForcibly().waitFor();
		}
	}

	public static class Response
	{
		public final int code;
		public final String body;

		Response(int code, String body)
		{
			this.code = code;
			this.body = body;
		}

		@SuppressWarnings("unchecked")
		public Map<String, Object> json()
		{
			// Only a JSON object body fits the cast. Jetty's parser turns nested arrays into
			// Object[], which is why the tests cast crl_list and signers that way.
			return (Map<String, Object>) JSON.parse(body);
		}
	}
}
