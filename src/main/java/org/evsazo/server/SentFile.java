package org.evsazo.server;

import java.util.HashMap;

/**
 * The record of a sent file, listed as JSON by POST /api/sent and /api/dispatch.
 */
public class SentFile extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	private final String token;

	public SentFile (String token)
	{
		this.token = token;
	}

	public String getToken ()
	{
		return token;
	}
}
