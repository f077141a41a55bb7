/*
 * Hands a login token to the Jersey client by adding it to the underlying Apache HttpClient cookie
 * store. Only an ApacheHttpClient, such as the one WebClientBuilder makes, passes the cast; any
 * other Client fails with ClassCastException.
 */
package org.veldavio.client.utils;

import java.net.URL;

import org.apache.commons.httpclient.Cookie;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.client.apache.ApacheHttpClient;

public class AuthenticationTokenManager
{

	static final String TOKEN_COOKIE_NAME = "gs-token";

	/**
	 * Attaches the token to the client as the gs-token cookie for the service host, path "/", so
	 * that every later request to the service carries it.
	 */
	public static void setAuthenticationToken(Client client, URL serviceUrl, String token)
	{
		((ApacheHttpClient) client).getClientHandler().getHttpClient().getState().addCookie(
				new Cookie(serviceUrl.getHost(), TOKEN_COOKIE_NAME, token, "/", null, false));
	}
}
