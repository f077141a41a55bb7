/*
 * Returned by list calls; each child carries full metadata that later calls accept.
 */
package org.veldavio.datamanager.core;

import java.util.List;

/** A directory and the files and directories directly inside it. */
public interface GSDirectoryListing
{
	GSFileMetadata getDirectory();

	List<GSFileMetadata> getContents();
}
