package org.evsazo.server;

import java.util.HashMap;

/**
 * The record of a received file, listed as JSON by POST /api/received.
 */
public class ReceivedFile extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	private final String token;

	public ReceivedFile (String token)
	{
		this.token = token;
	}

	public String getToken ()
	{
		return token;
	}
}
