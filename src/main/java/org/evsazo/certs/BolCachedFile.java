package org.evsazo.certs;

import java.io.Serializable;

/**
 * A certificate or CRL document fetched from the PKI, as it is kept in the on-disk cache.
 */
public class BolCachedFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long lastModified;
	private String content;

	public long getLastModified ()
	{
		return lastModified;
	}

	public void setLastModified (long lastModified)
	{
		this.lastModified = lastModified;
	}

	public String getContent ()
	{
		return content;
	}

	public void setContent (String content)
	{
		this.content = content;
	}
}
