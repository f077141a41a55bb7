/*
 * Turns the service's JSON answers into the core metadata objects. A listing is read as one
 * directory entry plus an array of entries, and each entry is built by the same per-file method.
 * Any missing key or bad URL becomes a GSClientException, so callers see one failure type.
 */
package org.veldavio.datamanager.core.impl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSFileMetadata;

/** Reads file metadata and directory listings from the service's JSON answers. */
public class CoreObjectBuilder
{

	/** Reads {"name", "path", "url", "isDirectory", "dataFormat"}; dataFormat may be absent. */
	public GSFileMetadata buildGSFileMetadata(JSONObject json)
	{
		try
		{
			// optJSONObject gives null when the key is absent or is not an object, which leaves
			// the file without a data format instead of failing.
			JSONObject format = json.optJSONObject("dataFormat");
			return new GSFileMetadataImpl(json.getString("name"), json.getString("path"), new URL(
					json.getString("url")), json.getBoolean("isDirectory"), format == null ? null
					: new GSDataFormatImpl(format));
		}
		catch (JSONException e)
		{
			throw new GSClientException("Could not read file metadata from JSON", e);
		}
		catch (MalformedURLException e)
		{
			throw new GSClientException("Could not read file metadata from JSON", e);
		}
	}

	/** Reads {"directory": metadata, "contents": [metadata, ...]}. */
	public GSDirectoryListing buildGSDirectoryListing(JSONObject json)
	{
		try
		{
			JSONArray jsonContents = json.getJSONArray("contents");
			List<GSFileMetadata> contents = new ArrayList<GSFileMetadata>();
			for (int i = 0; i < jsonContents.length(); i++)
			{
				// Entries keep the array's order. One bad entry fails the whole listing, and an
				// empty array gives an empty list.
				contents.add(buildGSFileMetadata(jsonContents.getJSONObject(i)));
			}
			return new GSDirectoryListingImpl(buildGSFileMetadata(json.getJSONObject("directory")), contents);
		}
		catch (JSONException e)
		{
			throw new GSClientException("Could not read a directory listing from JSON", e);
		}
	}
}
