package org.evsazo.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.util.ajax.JSON;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Keeps the files reserved for sending, keyed by absolute path, and the records of sent and
 * received files.
 */
public class FileRepository
{
	private static Logger log = LoggerFactory.getLogger ( FileRepository.class );

	private final Map<String, ReservedFile> reservedFiles = new LinkedHashMap<>();
	private final List<SentFile> sentFiles = new ArrayList<>();
	private final List<ReceivedFile> receivedFiles = new ArrayList<>();

	/**
	 * @return the *.xml files in dir that are not reserved, sorted by name; empty for a missing dir
	 */
	public synchronized List<File> getWaitingFiles (String dir)
	{
		List<File> waiting = new ArrayList<>();
		File[] files = new File(dir).listFiles((d, name) -> name.endsWith(".xml"));
		if (null != files)
		{
			Arrays.sort(files);
			for (File file : files)
			{
				if (file.isFile() && !reservedFiles.containsKey(file.getAbsolutePath()))
				{
					waiting.add(file);
				}
			}
		}
		return waiting;
	}

	/**
	 * Reserves the file called name in dir, or the next waiting file when name is null.
	 * 
	 * @return the reservation, or null when there is no such file or it is already reserved
	 */
	public synchronized ReservedFile reserveFileForSending (String dir, String token, String name) throws IOException
	{
		File file = null;
		if (null != name)
		{
			// Only a plain name of a file directly in dir is accepted.
			File named = new File(dir, name);
			if (name.equals(named.getName()) && named.isFile() && !reservedFiles.containsKey(named.getAbsolutePath()))
			{
				file = named;
			}
		}
		else
		{
			List<File> waiting = getWaitingFiles(dir);
			file = waiting.isEmpty() ? null : waiting.get(0);
		}
		if (null == file)
		{
			return null;
		}
		ReservedFile reserved = new ReservedFile(file.getPath(), token);
		reservedFiles.put(file.getAbsolutePath(), reserved);
		Map<String, Object> logRes = Map.of("message", "Reserved file for sending", "file", file.getName());
		LogWrapper.log(log, Level.INFO, JSON.toString(logRes));
		return reserved;
	}

	/**
	 * @return the send reservations made with token, or all of them when token is null
	 */
	public synchronized Collection<ReservedFile> getReservedFiles (String token)
	{
		return reservedFiles.values().stream().filter(f -> null == token || token.equals(f.getToken())).collect(Collectors.toList());
	}

	/**
	 * Reserves any path, creating its parent folders, for example to write an output file. The
	 * reservation is not listed among the send reservations.
	 */
	public ReservedFile reserveFile (String path) throws IOException
	{
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (null != parent)
		{
			parent.mkdirs();
		}
		return new ReservedFile(path, null);
	}

	/**
	 * Forgets the send reservation and moves the file into dir, replacing a file of the same name.
	 * The caller releases the reservation afterwards.
	 */
	public synchronized void remReservedFileAndMove (ReservedFile file, String dir) throws IOException
	{
		reservedFiles.remove(file.getAbsolutePath());
		File target = new File(dir, file.getName());
		target.getAbsoluteFile().getParentFile().mkdirs();
		Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Map<String, Object> logMove = Map.of("message", "Moved sent file", "file", file.getName(), "dir", dir);
		LogWrapper.log(log, Level.INFO, JSON.toString(logMove));
	}

	public synchronized void registerSentFile (SentFile file)
	{
		sentFiles.add(file);
	}

	/**
	 * @return the sent files registered with token, or all of them when token is null
	 */
	public synchronized Collection<SentFile> getSentFiles (String token)
	{
		return sentFiles.stream().filter(f -> null == token || token.equals(f.getToken())).collect(Collectors.toList());
	}

	public synchronized void registerReceivedFile (ReceivedFile file)
	{
		receivedFiles.add(file);
	}

	/**
	 * @return the received files registered with token, or all of them when token is null
	 */
	public synchronized Collection<ReceivedFile> getReceivedFiles (String token)
	{
		return receivedFiles.stream().filter(f -> null == token || token.equals(f.getToken())).collect(Collectors.toList());
	}
}
