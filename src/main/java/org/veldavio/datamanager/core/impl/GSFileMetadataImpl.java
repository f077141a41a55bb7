/*
 * Plain holder of the five values CoreObjectBuilder reads for one file; nothing is checked or
 * computed here. Fields are set only by the constructor, and dataFormat is null when the JSON has
 * none. There is no equals override, so two instances for the same path are different objects.
 */
package org.veldavio.datamanager.core.impl;

import java.net.URL;

import org.veldavio.datamanager.core.GSDataFormat;
import org.veldavio.datamanager.core.GSFileMetadata;

/** File metadata as CoreObjectBuilder reads it from the service's JSON. */
public class GSFileMetadataImpl implements GSFileMetadata
{
	private String name;
	private String path;
	private URL url;
	private boolean directory;
	private GSDataFormat dataFormat;

	public GSFileMetadataImpl(String name, String path, URL url, boolean directory, GSDataFormat dataFormat)
	{
		this.name = name;
		this.path = path;
		this.url = url;
		this.directory = directory;
		this.dataFormat = dataFormat;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getPath()
	{
		return path;
	}

	@Override
	public URL getUrl()
	{
		return url;
	}

	@Override
	public boolean isDirectory()
	{
		return directory;
	}

	@Override
	public GSDataFormat getDataFormat()
	{
		return dataFormat;
	}
}
