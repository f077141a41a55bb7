/*
 * Unchecked base of every client failure, so callers can catch one type; subclasses mark
 * particular HTTP answers.
 */
package org.veldavio.client.exceptions;

/** Any failure of a data manager client call. */
public class GSClientException extends RuntimeException
{

	public GSClientException(String message)
	{
		super(message);
	}

	public GSClientException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
