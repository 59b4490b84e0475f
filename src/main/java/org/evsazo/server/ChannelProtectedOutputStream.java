package org.evsazo.server;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to the locked channel of a {@link ReservedFile}. Closing it flushes, and leaves the
 * channel, and so the lock, open until {@link ReservedFile#release()}.
 */
public class ChannelProtectedOutputStream extends FilterOutputStream
{
	public ChannelProtectedOutputStream (OutputStream out)
	{
		super(out);
	}

	@Override
	public void write (byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	@Override
	public void close () throws IOException
	{
		flush();
	}
}
