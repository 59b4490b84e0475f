package org.evsazo.server;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Reads from the locked channel of a {@link ReservedFile}. Closing it leaves the channel, and so
 * the lock, open until {@link ReservedFile#release()}.
 */
public class ChannelProtectedInputStream extends FilterInputStream
{
	public ChannelProtectedInputStream (InputStream in)
	{
		super(in);
	}

	@Override
	public void close ()
	{
	}
}
