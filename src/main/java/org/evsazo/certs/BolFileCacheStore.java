package org.evsazo.certs;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.evsazo.server.LogWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the {@link BolCachedFile} entries that HttpTransport writes into the cache folder.
 */
public class BolFileCacheStore
{
	private static Logger log = LoggerFactory.getLogger(BolFileCacheStore.class);

	/**
	 * @param path the cache file
	 * @return the cached content, or null when there is none
	 */
	public String getFileFromCache (String path)
	{
		File file = new File(path);
		if (!file.isFile())
		{
			return null;
		}
		try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(file)))
		{
			return ((BolCachedFile) is.readObject()).getContent();
		}
		catch (Exception exc)
		{
			LogWrapper.logException(log, exc);
			return null;
		}
	}
}
