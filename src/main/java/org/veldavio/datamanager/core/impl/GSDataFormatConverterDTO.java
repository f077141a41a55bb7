/*
 * Reads a converter from JSON when it is constructed. Both formats must be present and valid;
 * otherwise the constructor throws GSClientException and no half-built converter is returned.
 */
package org.veldavio.datamanager.core.impl;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.datamanager.core.GSDataFormat;
import org.veldavio.datamanager.core.GSDataFormatConverter;

/** A converter read from its JSON form {"source": format, "target": format}. */
public class GSDataFormatConverterDTO implements GSDataFormatConverter
{
	private GSDataFormat sourceFormat;
	private GSDataFormat targetFormat;

	public GSDataFormatConverterDTO(JSONObject json)
	{
		try
		{
			// Each side is a full GSDataFormatImpl, so a converter's formats compare equal to
			// listed formats by URL, as a search for a csv-to-tsv pair needs.
			this.sourceFormat = new GSDataFormatImpl(json.getJSONObject("source"));
			this.targetFormat = new GSDataFormatImpl(json.getJSONObject("target"));
		}
		catch (JSONException e)
		{
			throw new GSClientException("Could not read a data format converter from JSON", e);
		}
	}

	@Override
	public GSDataFormat getSourceFormat()
	{
		return sourceFormat;
	}

	@Override
	public GSDataFormat getTargetFormat()
	{
		return targetFormat;
	}
}
