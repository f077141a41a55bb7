/*
 * Thrown when credentials are missing or wrong, including a failed login.
 */
package org.veldavio.client.exceptions;

/** The service answered 401: no valid credentials or token. */
public class AuthorizationException extends GSClientException
{

	public AuthorizationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
