package org.evsazo.exceptions;

/**
 * Thrown when a send or receive call has handled as many files as one call may.
 */
public class LimitReachedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LimitReachedException (String message)
	{
		super(message);
	}
}
