/*
 * Creates the HTTP client that a data manager client talks through: Jersey over Apache HttpClient
 * with a multi-threaded connection manager and cookie handling on. Request and response logging is
 * added when asked for. Its destroy also shuts the connection manager down, which keeps a
 * destroyed client from sending anything more.
 */
package org.veldavio.client.utils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

import com.sun.jersey.api.client.filter.LoggingFilter;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.ApacheHttpClientHandler;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;

public class WebClientBuilder
{

	/**
	 * Builds the Apache HttpClient based web client that the data manager client needs: cookie
	 * handling is on, since the authentication token travels as a cookie.
	 */
	public static ApacheHttpClient build(boolean enableHttpLogging)
	{
		DefaultApacheHttpClientConfig config = new DefaultApacheHttpClientConfig();
		config.getProperties().put(ApacheHttpClientConfig.PROPERTY_HANDLE_COOKIES, true);
		// Declared final so that the anonymous subclass below can reach it in destroy.
		final MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		ApacheHttpClient client = new ApacheHttpClient(new ApacheHttpClientHandler(new HttpClient(connectionManager),
				config))
		{
			@Override
			public void destroy()
			{
				// Client.destroy() alone leaves the connections usable. Shutting the connection
				// manager down makes any later request fail.
				super.destroy();
				connectionManager.shutdown();
			}
		};
		if (enableHttpLogging)
		{
			// Prints each request and response as it passes through the client.
			client.addFilter(new LoggingFilter());
		}
		return client;
	}
}
