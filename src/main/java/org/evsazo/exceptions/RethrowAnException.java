package org.evsazo.exceptions;

/**
 * Carries an exception that a request could not handle on to the caller.
 */
public class RethrowAnException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RethrowAnException (String message, Throwable cause)
	{
		super(message, cause);
	}
}
