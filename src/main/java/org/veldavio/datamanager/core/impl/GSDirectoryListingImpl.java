/*
 * Holds a directory and its children as CoreObjectBuilder builds them. The list passed in is kept,
 * not copied, and getContents hands out that same list, so a change made through either reference
 * shows in both.
 */
package org.veldavio.datamanager.core.impl;

import java.util.List;

import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSFileMetadata;

/** A directory listing as CoreObjectBuilder reads it from the service's JSON. */
public class GSDirectoryListingImpl implements GSDirectoryListing
{
	private GSFileMetadata directory;
	private List<GSFileMetadata> contents;

	public GSDirectoryListingImpl(GSFileMetadata directory, List<GSFileMetadata> contents)
	{
		this.directory = directory;
		this.contents = contents;
	}

	@Override
	public GSFileMetadata getDirectory()
	{
		return directory;
	}

	@Override
	public List<GSFileMetadata> getContents()
	{
		return contents;
	}
}
