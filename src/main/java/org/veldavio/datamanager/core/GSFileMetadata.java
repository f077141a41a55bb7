/*
 * A snapshot of what the service reported; nothing updates it, so after a move or delete the old
 * instance keeps its old path.
 */
package org.veldavio.datamanager.core;

import java.net.URL;

/** A file or directory stored in the data manager. */
public interface GSFileMetadata
{
	String getName();

	/** The absolute path, such as /Home/alice/a.csv. */
	String getPath();

	/** The URL that a GET of the file's content goes to. */
	URL getUrl();

	boolean isDirectory();

	/** The file's own data format, or null when it has none. */
	GSDataFormat getDataFormat();
}
