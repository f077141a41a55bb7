/*
 * The URL is what getFileUrl takes to ask for a file in this format.
 */
package org.veldavio.datamanager.core;

import java.net.URL;

/** A data format, known by its URL. */
public interface GSDataFormat
{
	URL getUrl();
}
