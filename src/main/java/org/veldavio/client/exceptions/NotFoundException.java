/*
 * Raised for a path that names nothing, and for a file after it is deleted.
 */
package org.veldavio.client.exceptions;

/** The service answered 404: the object does not exist. */
public class NotFoundException extends GSClientException
{

	public NotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
