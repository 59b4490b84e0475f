package org.evsazo.server;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Logging front of the whole program. It keeps the process-wide log level, which the third
 * program argument and POST /api/level set, and writes byte dumps in the form that
 * POST /api/buffer/decode reads back.
 */
public class LogWrapper
{
	private static volatile Level logLevel = Level.INFO;

	private LogWrapper ()
	{
	}

	public static Level getLogLevel ()
	{
		return logLevel;
	}

	public static void setLogLevel (Level level)
	{
		logLevel = level;
	}

	/**
	 * @param level a level name such as "debug" or "INFO"
	 * @return the matching level; an unknown name throws IllegalArgumentException
	 */
	public static Level strToLevel (String level)
	{
		return Level.valueOf(level.trim().toUpperCase());
	}

	public static boolean isEnabled (Level level)
	{
		return level.compareTo(logLevel) <= 0;
	}

	/**
	 * Logs a message with slf4j {} arguments; a trailing Throwable is logged with its stack trace.
	 */
	public static void log (Logger log, Level level, String message, Object... args)
	{
		if (!isEnabled(level))
		{
			return;
		}
		switch (level)
		{
			case ERROR: log.error(message, args); break;
			case WARN: log.warn(message, args); break;
			case INFO: log.info(message, args); break;
			case DEBUG: log.debug(message, args); break;
			default: log.trace(message, args); break;
		}
	}

	public static void logException (Logger log, Throwable exc)
	{
		log(log, Level.ERROR, exc.toString(), exc);
	}

	/**
	 * Logs the bytes as lines of a 5-character offset, 16 two-digit hex values separated by
	 * single spaces, two spaces, '|' and the printable characters.
	 */
	public static void dumpBytes (Logger log, Level level, String title, byte[] bytes)
	{
		if (!isEnabled(level) || null == bytes)
		{
			return;
		}
		StringBuilder dump = new StringBuilder(title).append(" (").append(bytes.length).append(" bytes)");
		for (int offset = 0; offset < bytes.length; offset += 16)
		{
			StringBuilder hex = new StringBuilder();
			StringBuilder text = new StringBuilder();
			for (int i = offset; i < Math.min(offset + 16, bytes.length); i++)
			{
				int b = bytes[i] & 0xff;
				hex.append(hex.length() > 0 ? " " : "").append(String.format("%02x", b));
				text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
			}
			dump.append(System.lineSeparator()).append(String.format("%04x ", offset & 0xffff))
				.append(hex).append("  |").append(text);
		}
		log(log, level, dump.toString());
	}

	/**
	 * Logs a request before it is sent: method, URL and request headers.
	 */
	public static void logRequest (Logger log, HttpURLConnection conn)
	{
		if (isEnabled(Level.DEBUG))
		{
			log(log, Level.DEBUG, "REQUEST " + conn.getRequestMethod() + " <" + conn.getURL() + "> Headers: "
				+ headersToString(conn.getRequestProperties()));
		}
	}

	/**
	 * Logs the response code and headers of a request whose response has arrived.
	 */
	public static void logRequestResponse (Logger log, HttpURLConnection conn)
	{
		if (isEnabled(Level.DEBUG))
		{
			try
			{
				log(log, Level.DEBUG, "RESPONSE " + conn.getResponseCode() + " <" + conn.getURL() + "> Headers: "
					+ headersToString(conn.getHeaderFields()));
			}
			catch (Exception exc)
			{
				logException(log, exc);
			}
		}
	}

	private static String headersToString (Map<String, List<String>> headers)
	{
		StringBuilder bld = new StringBuilder();
		for (Map.Entry<String, List<String>> header : headers.entrySet())
		{
			bld.append(System.lineSeparator()).append("  ").append(null == header.getKey() ? "" : header.getKey() + ": ")
				.append(String.join(", ", header.getValue()));
		}
		return bld.toString();
	}
}
