package org.evsazo.it;

import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.Stubs;

/**
 * The stand-ins of stubs/, started once for all tests on 127.0.0.1, and the agent settings that
 * point at them.
 */
public final class StandIns
{
	public static final int PORT = 9100;
	public static final Path DATA = Paths.get("target", "stubdata");
	public static final String BASE = "http://127.0.0.1:" + PORT;

	private static boolean started = false;

	private StandIns()
	{
	}

	public static synchronized void start() throws Exception
	{
		if (!started)
		{
			Stubs.start(DATA.toFile(), PORT);
			started = true;
		}
	}

	/** Settings of an agent that uses the stand-ins, with the given settings after them. */
	public static String[] settings(String... more)
	{
		String[] base = {
			"pki_url=" + BASE,
			"dps_url=" + BASE + "/dps-api",
			"dps_config_url=" + BASE,
			"identity_url=" + BASE + "/idsvc",
			"identity_user=user1",
			"identity_pass=pass1",
			"ca_keystore=" + DATA.resolve("ca.truestore"),
			"ca_keystore_pass=changeit",
		};
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}

	/** Settings of a participant that signs with its PKCS12 key from the test CA. */
	public static String[] participant(String bic, String... more)
	{
		String[] key = {
			"type=PKCS12",
			"library=" + DATA.resolve(bic.toLowerCase() + ".p12"),
			"pin=test1234",
		};
		String[] all = new String[key.length + more.length];
		System.arraycopy(key, 0, all, 0, key.length);
		System.arraycopy(more, 0, all, key.length, more.length);
		return settings(all);
	}
}
