/*
 * Holds a data format as the URL parsed from its JSON; a missing key or malformed URL throws
 * GSClientException. Equality and hashing both use the URL's string form, so the same format read
 * from different answers matches.
 */
package org.veldavio.datamanager.core.impl;

import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.datamanager.core.GSDataFormat;

/** A data format read from its JSON form {"url": ...}. Two formats are equal when their URLs are. */
public class GSDataFormatImpl implements GSDataFormat
{
	private URL url;

	public GSDataFormatImpl(JSONObject json)
	{
		try
		{
			this.url = new URL(json.getString("url"));
		}
		catch (JSONException e)
		{
			throw new GSClientException("Could not read a data format from JSON", e);
		}
		catch (MalformedURLException e)
		{
			throw new GSClientException("Could not read a data format from JSON", e);
		}
	}

	@Override
	public URL getUrl()
	{
		return url;
	}

	@Override
	public boolean equals(Object other)
	{
		// URL.equals would resolve host names; the string forms are compared instead.
		return other instanceof GSDataFormat
				&& url.toString().equals(((GSDataFormat) other).getUrl().toString());
	}

	@Override
	public int hashCode()
	{
		return url.toString().hashCode();
	}
}
