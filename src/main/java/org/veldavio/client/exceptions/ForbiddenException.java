/*
 * Raised for another user's file until READ is granted to that user.
 */
package org.veldavio.client.exceptions;

/** The service answered 403: the user may not do this. */
public class ForbiddenException extends GSClientException
{

	public ForbiddenException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
